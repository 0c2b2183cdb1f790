package obvatia.bl.garment;

import obvatia.bl.GenericService;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;

import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.Iterator;

import org.springframework.stereotype.Service;

@Service
public class GarmentService extends GenericService {

    private PDWearerEmployment pdWearerEmployment;

    /**
     * Updates the inactive date of the wearer's inventories when the wearer
     * is made inactive earlier or is reactivated.
     *
     * @param wearer     the wearer with the new inactive date
     * @param prevWearer the wearer as it was before the change
     * @throws ServerArchipelException
     */
    private void updateEndDateWearerInventory(final Wearer wearer, Wearer prevWearer)
            throws ServerArchipelException {
        for (Iterator<WearerEmployment> it = wearer.getWearerEmployments().iterator(); it.hasNext();) {
            WearerEmployment we = it.next();
            // Loads the inventories of each employment before they are read; employments with none
            // are skipped.
            pdWearerEmployment.load(we);
            if (we.getWearerInventories() == null || we.getWearerInventories().isEmpty()) {
                continue;
            }
            for (WearerInventory wi : we.getWearerInventories()) {
                // The current date is read again for each inventory, so one run can see two dates
                // if it spans midnight.
                Date currentDate = new Date(ABSCalendar.getInstance().getTime().getTime());
                // inventory already ended, or the wearer has no end date
                if (ABSDateUtils.compareSQLDates(wi.getDateInActive(), currentDate) <= 0
                        || ABSDateUtils.compareSQLDates(wearer.getDateInactive(),
                            ABSDateUtils.getABSMaxDate()) == 0) {
                    // now active again
                    if (ABSDateUtils.compareSQLDates(currentDate, wearer.getDateInactive()) < 0) {
                        // Set only when the wearer's new inactive date is after today, so the
                        // second check can rewrite an inventory that was ended together with the
                        // wearer.
                        wi.setReactivate(true);
                    }
                }

                // check if the resource is being made inactive (backdated)
                // or is made reactive
                if (ABSDateUtils.compareSQLDates(wearer.getDateInactive(), wi.getDateInActive()) < 0
                        || (wi.isReactivate() && ABSDateUtils.compareSQLDates(prevWearer.getDateInactive(),
                            wi.getDateInActive()) == 0)) {
                    // A column update is done only when the new inactive date is earlier than the
                    // inventory's, or when a reactivated inventory still carries the wearer's
                    // previous inactive date.
                    HashMap<String, Object> updateColumns = new HashMap<>();
                    updateColumns.put("DATEINACTIVE", wearer.getDateInactive());
                    // Each write also stamps the change time and the session user's ID.
                    updateColumns.put("TIMESTAMP", Timestamp.valueOf(LocalDateTime.now()));
                    updateColumns.put("SYSTEMUSER_ID", getSession().getSysUserProfile().getID());

                    helperService.updateColumns("WEARERINVENTORY", "WEARERINVENTORY_ID", wi.getID(),
                            updateColumns);
                }
            }
        }
    }

}
