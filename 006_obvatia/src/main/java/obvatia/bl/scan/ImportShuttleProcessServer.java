package obvatia.bl.scan;

import obvatia.bl.MethodObject;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.exceptions.ServerArchipelException;

import java.util.ArrayList;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * One line of a shuttle (transport between plants) import: "ID code;..." — the item of the code
 * in the business unit is scanned in; the result tells whether the item was found and scanned.
 */
@Service
@Scope("prototype")
public class ImportShuttleProcessServer implements MethodObject {

	private ScanService scanService;
	private PDUniqueItem pdUniqueItem;

	public ImportShuttleDataDTO parseAndProcessShuttleImportLine(long businessUnitID, String importLine) throws ServerArchipelException {
		// Only the first field is used. A null line gives an empty code.
		String idCode = importLine == null ? "" : importLine.split(";")[0].trim();
		ImportShuttleDataDTO result = new ImportShuttleDataDTO();
		result.setIdCode(idCode);
		// An empty code is not looked up. An ID of 0 or below means the code is unknown in the
		// business unit.
		long itemID = idCode.isEmpty() ? -1 : pdUniqueItem.getUniqueItemID(idCode, businessUnitID);
		if (itemID <= 0) {
			result.setProcessed(false);
			result.setMessage("Unknown ID code " + idCode);
			return result;
		}
		UniqueItem item = (UniqueItem) scanService.getUniqueItemOnTrans(itemID);
		ScanProcedures procedures = scanService.getScanProcedures();
		procedures.addUI(item);
		// A shuttle line always results in an in-scan.
		procedures.processInScan(item, new ArrayList(), true, null, null, 0d);
		result.setID(itemID);
		result.setProcessed(true);
		return result;
	}
}
