/*
 * ScheduledProcessRunnerWithLog calls validateSettings first and execute only when it returns
 * true. execute reads both settings again and relies on that check. For each business unit of the
 * plant, in ascending ID order, the qualifying items are loaded one by one. Each gets a
 * return-to-stock DTO whose transaction type depends on its status, and is then ragged with the
 * configured reason. Each business unit ends with a count line.
 */
package obvatia.bl.scan;

import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (151): per business unit of the plant, the items recorded as possibly lost
 * (UNIQUEITEMLOSS, see FindItemsLostPerBU) that were not scanned since and whose loss date lies
 * LOSTITEMWEEKS weeks back are taken out of circulation with the rag reason of the plant setting
 * RAGREASONLOSTITEMS. Each item is ragged on its own; a failure is logged and the next one goes on.
 */
@Service
@Scope("prototype")
public class MarkItemsLostPerBU implements IScheduledProcessProcessor, MethodObject {

	static final String SETTING_RAGREASON = "RAGREASONLOSTITEMS";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private ScanService scanService;
	private UniqueItemLoadService uniqueItemLoadService;

	/**
	 * The checks short-circuit, so ragReasonID, which trims the code, is never reached with a null
	 * or blank code.
	 */
	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		String ragReasonCode = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), SETTING_RAGREASON);
		if (ragReasonCode == null || ragReasonCode.trim().isEmpty() || ragReasonID(ragReasonCode) <= 0) {
			logFile.addMessageLinePlusNewLine("The setting " + SETTING_RAGREASON + " does not name a rag reason", 3);
			return false;
		}
		// An unset or non-positive week count fails here, so execute never computes a cutoff from
		// zero weeks.
		if (systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), FindItemsLostPerBU.SETTING_WEEKS) <= 0) {
			logFile.addMessageLinePlusNewLine("The setting " + FindItemsLostPerBU.SETTING_WEEKS + " is not set", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The lookup assumes a valid setting; with a null setting the trim in ragReasonID would
		// throw.
		RagReason ragReason = new RagReason(ragReasonID(systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), SETTING_RAGREASON)));
		int weeks = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess.getPlant(), FindItemsLostPerBU.SETTING_WEEKS);
		// With weeks = 4, the cutoff is 28 days before today; losses dated on or before it
		// qualify.
		Date lossDateBefore = Date.valueOf(LocalDate.now().minusWeeks(weeks));
		List<Long> businessUnits = BillingSql.list("select BUSINESSUNIT_ID from BUSINESSUNIT where PLANT_ID = ? order by BUSINESSUNIT_ID",
				rs -> rs.getLong(1), plantProcess.getPlant().getID());
		for (Long businessUnitID : businessUnits) {
			// An item qualifies when it was never scanned or its last scan is earlier than its
			// loss date; a scan on the loss date itself excludes it.
			List<Long> lostItems = BillingSql.list("select UI.UNIQUEITEM_ID from UNIQUEITEMLOSS L join UNIQUEITEM UI on UI.UNIQUEITEM_ID = L.UNIQUEITEM_LINK_ID"
					+ " where UI.BUSINESSUNIT_ID = ? and L.LOSSDATE <= ? and (UI.LASTSCANDATE is null or UI.LASTSCANDATE < L.LOSSDATE)"
					+ " order by UI.UNIQUEITEM_ID", rs -> rs.getLong(1), businessUnitID, lossDateBefore);
			int marked = 0;
			for (Long itemID : lostItems) {
				try {
					UniqueItem item = uniqueItemLoadService.getUniqueItem(itemID);
					ReturnToStockUIPO dto = scanService.fillReturnToStockUiPo(null, 0, 0d, false, item, item.getSizeDefinition(),
							item.getUniqueItemFixedInfo() == null ? null : item.getUniqueItemFixedInfo().getQualityGrade());
					// An item whose status code is "20" gets transaction type 3; any other status,
					// including none, gets 4.
					dto.setTransactionType(item.getStatus() != null && "20".equals(item.getStatus().getCode()) ? 3 : 4);
					scanService.ragUniqueItemOnTrans(dto, ragReason);
					marked++;
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, "Marking item " + itemID + " as lost failed");
					logFile.addMessageLinePlusNewLine("Item " + itemID + " could not be marked as lost: " + e.getMessage(), 3);
				}
			}
			// For example, "2 of 5" when three of five items failed.
			logFile.addMessageLinePlusNewLine("Business unit " + businessUnitID + ": " + marked + " of " + lostItems.size() + " lost items taken out of circulation");
		}
	}

	private static long ragReasonID(String code) throws ServerArchipelException {
		return HelperService.getIDByCode("RAGREASON", "RAGREASON_ID", "CODE", code.trim());
	}
}
