/*
 * Writes the stock count export for one customer and one count date. The weekday of the count date
 * selects a day row, and the shared handheld export helper yields one line per department
 * scheduled that day within the given schedule code range. These lines follow a header line in a
 * UTF-8 file in the configured directory. Progress is started first and always ended in the
 * finally block, even when a step throws.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Stock counting with EasyMobiDik: the departments of the customer to count on the count date
 * (its stock count schedules in the code range for that day) are written to a file in the
 * directory of the setting EASYMOBIDIKEXPORTPATH.
 */
@Service
@Scope("prototype")
public class EasyMobiDikImportExport implements MethodObject {

	static final String SETTING_PATH = "EASYMOBIDIKEXPORTPATH";

	private PDStockCountSchedule pdStockCountSchedule;

	public void exportStockCountScheduleToEasyMobiDik(CallbackObject callback, long customerID, String minStockCountSchedule, String maxStockCountSchedule,
			Date countDate) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			long dayID = BillingSql.longValue("select DAY_ID from DAY where DAYNUMBER = ?",
					ABSDateUtils.getABSDayOfWeek(countDate));
			List<String> lines = HHTImportExport.scheduledDepartments(pdStockCountSchedule, customerID, minStockCountSchedule, maxStockCountSchedule, dayID);
			// For customer 42 the file is EMD_42_ followed by the count date in the yyyy-mm-dd
			// form of java.sql.Date. A second export for the same customer and date therefore
			// overwrites the first, because PrintWriter truncates an existing file.
			File file = new File(getStringSettingValue(SETTING_PATH), "EMD_" + customerID + "_" + countDate + ".txt");
			try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
				writer.println("C;" + customerID + ";" + countDate);
				for (String line : lines) {
					writer.println(line);
				}
			} catch (IOException e) {
				ExceptionHandlerServer.handle(e);
			}
			progress.setMessage(lines.size() + " departments exported to " + file.getAbsolutePath());
		} finally {
			progress.endProcess();
		}
	}
}
