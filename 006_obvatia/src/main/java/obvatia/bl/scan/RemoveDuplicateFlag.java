/*
 * validateSettings requires a flag to be linked to event type 43. execute looks that flag up again
 * and goes through every business unit in the database, not only those of the given plant. For
 * each one it asks the data layer to clear the flag, and it logs only the units where codes were
 * cleared.
 */
package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (180): the duplicate ID code flag (automatic flag event 43) is removed from
 * the items whose ID code is no longer used twice in their business unit, for all business units.
 */
@Service
@Scope("prototype")
public class RemoveDuplicateFlag implements IScheduledProcessProcessor, MethodObject {

	private static final int EVENT_DUPLICATE_IDCODE = 43;

	private PDAutomaticFlag pdAutomaticFlag;
	private PDUniqueItemFlag pdUniqueItemFlag;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// A result of zero or less means no flag is linked, and execute is then not run.
		if (pdAutomaticFlag.getFlagIDForEventType(EVENT_DUPLICATE_IDCODE) <= 0) {
			logFile.addMessageLinePlusNewLine("No flag is linked to the automatic flag for duplicate ID codes", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		long flagID = pdAutomaticFlag.getFlagIDForEventType(EVENT_DUPLICATE_IDCODE);
		// The query has no plant filter, so each scheduled run covers all business units.
		List<Long> businessUnits = BillingSql.list("select BUSINESSUNIT_ID from BUSINESSUNIT order by BUSINESSUNIT_ID", rs -> rs.getLong(1));
		for (Long businessUnitID : businessUnits) {
			List<String> cleared = pdUniqueItemFlag.removeFlagDuplicate(null, businessUnitID, flagID);
			// Units where nothing was cleared add no log line, so a quiet run leaves no trace
			// here.
			if (!cleared.isEmpty()) {
				logFile.addMessageLinePlusNewLine("Business unit " + businessUnitID + ": duplicate flag removed for " + cleared.size() + " ID codes "
						+ String.join(", ", cleared));
			}
		}
	}
}
