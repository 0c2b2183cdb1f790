/*
 * Removes lost-item flags from the plant's unique items that were scanned in after the flag was
 * set. getLostItemFlags supplies the flag IDs, and IDs of zero or below are skipped in both
 * methods, so validation fails only when no ID is positive. For each found item, that flag's row
 * is deleted and the lost item history marks the item as found.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.garment.mua.PDLostItemsHistory;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.exceptions.ServerArchipelException;

import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: an item reported lost that has been scanned in again since the lost item
 * flag was set is found, so its lost item flags are removed and its lost item reports closed.
 */
@Service
@Scope("prototype")
public class ProcessCleanUpLostItemsFlags implements IScheduledProcessProcessor, MethodObject {

	private PDAutomaticFlag pdAutomaticFlag;
	private PDLostItemsHistory pdLostItemsHistory;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		for (long flagID : pdAutomaticFlag.getLostItemFlags()) {
			if (flagID > 0) {
				return true;
			}
		}
		logFile.addMessageLinePlusNewLine("No flags are linked to the lost item automatic flags", 3);
		return false;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		long plantID = plantProcess.getPlant().getID();
		int items = 0;
		for (long flagID : pdAutomaticFlag.getLostItemFlags()) {
			if (flagID <= 0) {
				continue;
			}
			// An item counts as found when its last in-scan date is later than the flag's start
			// date. The plant is taken from the item's business unit.
			List<Long> foundItems = SqlRunner.list("select UIF.UNIQUEITEM_ID from UNIQUEITEMFLAG UIF "
					+ "join UNIQUEITEM UI on UI.UNIQUEITEM_ID = UIF.UNIQUEITEM_ID "
					+ "join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = UI.BUSINESSUNIT_ID "
					+ "where UIF.FLAG_ID = ? and BU.PLANT_ID = ? and UI.LASTINSCANDATE > UIF.STARTDATE", rs -> rs.getLong(1), flagID, plantID);
			for (long uniqueItemID : foundItems) {
				// Only this flag's row for the item is removed; other flags on the item stay.
				SqlRunner.update("delete from UNIQUEITEMFLAG where UNIQUEITEM_ID = ? and FLAG_ID = ?", uniqueItemID, flagID);
				pdLostItemsHistory.updateLostItemAsFound(uniqueItemID);
			}
			// The count is summed per flag, so an item carrying two lost item flags is counted
			// twice.
			items += foundItems.size();
		}
		logFile.addMessageLinePlusNewLine(items + " lost item flags removed from items scanned in again");
	}
}
