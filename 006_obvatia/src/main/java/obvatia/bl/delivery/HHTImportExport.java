/*
 * Two exports for one customer build their lines in memory and share the private write step, which
 * turns them into one text file each. exportFixedInfoToHHT gathers "DP;" lines first and then "P;"
 * lines, so the distribution points always come before the products in the file.
 * exportStockCountScheduleToHHT gets its "D;" lines from the static scheduledDepartments. Both
 * exports open the progress listener before any query and close it in a finally block, so the
 * listener is ended even when a query or the write throws.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.bl.customer.Department;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.delivery.PDStockCountSchedule;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ProxyCallbackProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Stock counting on hand held terminals (HHT): the customer's fixed information (its
 * distribution points and the products of its product list) and its stock count schedules are
 * written as semicolon separated files to the directory of the setting HHTEXPORTPATH.
 */
@Service
@Scope("prototype")
public class HHTImportExport implements MethodObject {

	/**
	 * Both exports resolve their directory from this one setting, so the fixed file and the
	 * schedule file of a customer end up side by side.
	 */
	static final String SETTING_PATH = "HHTEXPORTPATH";

	/**
	 * Read only by exportStockCountScheduleToHHT, which hands it to the static helper.
	 */
	private PDStockCountSchedule pdStockCountSchedule;

	public void exportFixedInfoToHHT(CallbackObject callback, long customerID) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// The whole line is concatenated in SQL, so each row arrives as a finished string such
			// as "DP;<number>;<description>". The customer is reached through the department join,
			// and the rows are sorted by distribution point number.
			List<String> lines = BillingSql.list("select 'DP;' || DP.DISTRIBUTIONPOINTNUMBER || ';' || DP.DESCRIPTION from DISTRIBUTIONPOINT DP"
					+ " join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where D.CUSTOMER_ID = ? order by DP.DISTRIBUTIONPOINTNUMBER", rs -> rs.getString(1),
					customerID);
			// distinct merges rows that produce the same product and size code into one "P;" line.
			// A product list entry counts as active while DATEINACTIVE is null or in the future.
			// These lines have no ORDER BY, so their order comes from the database.
			lines.addAll(BillingSql.list("select distinct 'P;' || P.CODE || ';' || SD.CODE from PRODUCTLISTPERCUSTOMER PLPC join PRODUCT P on P.PRODUCT_ID = PLPC.PRODUCT_ID"
					+ " join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = PLPC.SIZEDEFINITION_ID where PLPC.CUSTOMER_ID = ?"
					+ " and (PLPC.DATEINACTIVE is null or PLPC.DATEINACTIVE > sysdate)", rs -> rs.getString(1), customerID));
			// The file name carries the customer ID, e.g. customer 42 gives HHT_FIXED_42.txt, so
			// each customer's export replaces only its own earlier file.
			write(progress, "HHT_FIXED_" + customerID + ".txt", lines);
		} finally {
			progress.endProcess();
		}
	}

	public void exportStockCountScheduleToHHT(CallbackObject callback, long customerID, String minStockCountSchedule, String maxStockCountSchedule)
			throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// -1 as the day selects departments scheduled on any day. The min and max schedule
			// codes are passed on unchanged.
			List<String> lines = scheduledDepartments(pdStockCountSchedule, customerID, minStockCountSchedule, maxStockCountSchedule, -1);
			write(progress, "HHT_SCHEDULE_" + customerID + ".txt", lines);
		} finally {
			progress.endProcess();
		}
	}

	/** One line per department scheduled (on the day, -1 any day) in the schedule code range. */
	static List<String> scheduledDepartments(PDStockCountSchedule pdStockCountSchedule, long customerID, String min, String max, long dayID)
			throws ServerArchipelException {
		List<String> lines = new java.util.ArrayList<>();
		// The schedule query returns untyped objects, which are cast to Department one by one. An
		// empty result gives an empty list, and write then still produces an empty file.
		for (Object o : pdStockCountSchedule.getAllDeptScheduledForCustomer(customerID, min, max, dayID)) {
			Department department = (Department) o;
			// A null description is written as an empty last field, e.g. "D;17;5;", so the text
			// "null" never appears in the file.
			lines.add("D;" + department.getID() + ";" + department.getNumber() + ";" + (department.getDescription() == null ? "" : department.getDescription()));
		}
		return lines;
	}

	private void write(ProxyCallbackProgressListener progress, String fileName, List<String> lines) throws ServerArchipelException {
		File file = new File(getStringSettingValue(SETTING_PATH), fileName);
		// PrintWriter creates the file or truncates an existing one. try-with-resources closes it,
		// and so flushes it, before the progress message is set.
		try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
			for (String line : lines) {
				writer.println(line);
			}
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
		// The message reports the number of lines handed to the writer and the absolute path, e.g.
		// "12 lines exported to /exports/HHT_FIXED_42.txt".
		progress.setMessage(lines.size() + " lines exported to " + file.getAbsolutePath());
	}
}
