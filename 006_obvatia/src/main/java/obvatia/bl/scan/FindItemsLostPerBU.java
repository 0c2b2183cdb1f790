/*
 * Scheduled process that records possibly lost items per business unit of the plant.
 * validateSettings rejects the run when the week setting is not above zero. execute turns the
 * setting into a cutoff date and looks up the in-circulation status ID. It then runs one
 * insert-select per business unit of the plant and logs how many rows each one added. Items that
 * already have a UNIQUEITEMLOSS row are skipped, so repeated runs add no duplicates.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (152): per business unit of the plant, the items in circulation that were not
 * scanned for the number of weeks of the plant setting LOSTITEMWEEKS are recorded as possibly
 * lost (UNIQUEITEMLOSS, valued at their replacement price). MarkItemsLostPerBU takes them out of
 * circulation later when they are still not found.
 */
@Service
@Scope("prototype")
public class FindItemsLostPerBU implements IScheduledProcessProcessor, MethodObject {

	/**
	 * Package visible, so the same setting name can be used elsewhere in the package.
	 */
	static final String SETTING_WEEKS = "LOSTITEMWEEKS";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private AppServerCache appServerCache;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		if (systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), SETTING_WEEKS) <= 0) {
			// Written with message level 3, and the run is refused.
			logFile.addMessageLinePlusNewLine("The setting " + SETTING_WEEKS + " (weeks without scan before an item counts as lost) is not set", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Read again here rather than taken from validateSettings; a value of 0 would put the
		// cutoff at today.
		int weeks = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), SETTING_WEEKS);
		// With 8 weeks the cutoff is 56 days before today, and because the test is strict, an item
		// last scanned on the cutoff day itself is not counted.
		Date lastScanBefore = Date.valueOf(LocalDate.now().minusWeeks(weeks));
		// The default locale is used here, not a session locale.
		long inCirculation = appServerCache.getStatusID("UI", "20", java.util.Locale.getDefault());
		List<Long> businessUnits = BillingSql.list("select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ? order by BUSINESSUNIT_ID",
				rs -> rs.getLong(1), plantProcess.getPlant().getID());
		for (Long businessUnitID : businessUnits) {
			// The returned count is the number of inserted rows. Items with no last scan date fail
			// the comparison and are never recorded. AMOUNT falls back to 0 without a replacement
			// price, and the user ID is -1 when there is no current session.
			int found = BillingSql.update("insert into UNIQUEITEMLOSS (UNIQUEITEMLOSS_ID, COSTCENTER_ID, UNIQUEITEM_LINK_ID, CUSTOMER_LINK_ID, PRODUCT_LINK_ID,"
					+ " SIZEDEFINITION_LINK_ID, LOSSDATE, AMOUNT, SYSTEMUSER_ID, TIMESTAMP)"
					+ " select SEQ_UNIQUEITEMLOSS.nextval, null, UI.UNIQUEITEM_ID, UI.RELATEDCUSTOMER_ID, UI.PRODUCT_ID, UI.SIZEDEFINITION_ID, ?,"
					+ " nvl(UI.REPLACEMENTPRICE, 0), ?, ? from UNIQUEITEM UI where UI.BUSINESSUNIT_ID = ? and UI.STATUS_ID = ? and UI.LASTSCANDATE < ?"
					+ " and not exists (select 1 from UNIQUEITEMLOSS L where L.UNIQUEITEM_LINK_ID = UI.UNIQUEITEM_ID)",
					Date.valueOf(LocalDate.now()), ServerSessionMgr.getCurrentSession() == null ? -1L : ServerSessionMgr.getCurrentSession().getSysUserProfile().getID(), PDRowSupport.now(), businessUnitID, inCirculation, lastScanBefore);
			logFile.addMessageLinePlusNewLine("Business unit " + businessUnitID + ": " + found + " items not scanned since " + lastScanBefore
					+ " recorded as possibly lost");
		}
	}
}
