/*
 * Scheduled-process processor for the Galaxie export. validateSettings writes the reason to the
 * process log and returns false when the Galaxie module is off or the plant's export path is not a
 * writable directory. execute counts pool items with status UI 20 per customer, product and size.
 * It counts them only over the plant's product-list lines that are active today and flagged for
 * the loss pool, then writes one timestamped CSV per run. Both methods read the path setting for
 * the process's plant separately and report through the scheduled process log file.
 */
package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (154): exports the pool items in circulation per customer, product and size
 * of the product list lines included in the Galaxie loss pool (GALAXIEINCINLOSSPOOLWS) to a
 * semicolon separated file in the directory of the setting GALAXIEEXPORTPATH.
 */
@Service
@Scope("prototype")
public class ExportToGalaxie implements IScheduledProcessProcessor, MethodObject {

	static final String SETTING_PATH = "GALAXIEEXPORTPATH";

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	private AppServerCache appServerCache;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The module is checked first, so without it the path is never inspected.
		if (!systemSettingsAndModulesMgr.hasModule(ABSModules.GALAXIE)) {
			logFile.addMessageLinePlusNewLine("The Galaxie module is not active", 3);
			return false;
		}
		String path = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), SETTING_PATH);
		// A null path, a path that is not a directory, and a directory without write permission
		// all fail here with the path in the message.
		if (path == null || !new File(path).isDirectory() || !new File(path).canWrite()) {
			logFile.addMessageLinePlusNewLine("The setting " + SETTING_PATH + " does not name a writable directory: " + path, 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// The same date bounds both ends of validity: DATEACTIVE on or before today and
		// DATEINACTIVE empty or after today, so a line that ends today is excluded.
		Date today = Date.valueOf(LocalDate.now());
		// The status ID for type UI and code 20 is bound as the item status filter inside the
		// join.
		long inCirculation = appServerCache.getStatusID("UI", "20", Locale.getDefault());
		// The item conditions are in the left join's on clause, not the where clause. That way
		// product-list lines without matching pool items still produce a row, with count 0,
		// because count of a column skips nulls. Customers are limited to the plant through the
		// plant department subquery.
		List<String> lines = BillingSql.list("select C.CUSTOMERNUMBER, P.CODE, SD.CODE, count(UI.UNIQUEITEM_ID) from PRODUCTLISTPERCUSTOMER PLPC"
				+ " join CUSTOMER C on C.CUSTOMER_ID = PLPC.CUSTOMER_ID join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID"
				+ " left join UNIQUEITEM UI on UI.RELATEDCUSTOMER_ID = PLPC.CUSTOMER_ID and UI.PRODUCT_ID = PLPC.PRODUCT_ID"
				+ " and UI.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID and UI.POOLITEM = 'Y' and UI.STATUS_ID = ?"
				+ " where PLPC.GALAXIEINCINLOSSPOOLWS = 'Y' and PLPC.DATEACTIVE <= ? and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > ?)"
				+ " and C.PLANTDEPARTMENT_ID in (select PLANTDEPARTMENT_ID from PLANTDEPARTMENT where PLANT_ID = ?)"
				+ " group by C.CUSTOMERNUMBER, P.CODE, SD.CODE order by C.CUSTOMERNUMBER, P.CODE, SD.CODE",
				rs -> rs.getLong(1) + ";" + rs.getString(2) + ";" + rs.getString(3) + ";" + rs.getLong(4), inCirculation, today, today,
				plantProcess.getPlant().getID());
		// The path is read again rather than taken from validateSettings.
		String path = systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), SETTING_PATH);
		// The name carries the run time to the second, so each run normally writes a new file.
		File file = new File(path, "galaxie_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
		try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			// Unlike the PassePartout export, this file starts with a header row.
			writer.println("CUSTOMER;PRODUCT;SIZE;INCIRCULATION");
			for (String line : lines) {
				writer.println(line);
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
		// The count is logged even when writing failed and the handler returned.
		logFile.addMessageLinePlusNewLine(lines.size() + " lines exported to " + file.getAbsolutePath());
	}
}
