/*
 * Reads the summed delivered quantity per customer, note, delivery date, product and size in one
 * grouped query and formats each row as a semicolon-separated line. It writes all the lines to one
 * CSV file named after the two dates. The progress listener wrapped around the callback is started
 * before the query and ended in the finally block, so the caller's progress display is closed even
 * when the query or the setting lookup throws.
 */
package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.callback.CallbackObject;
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
 * Export of the delivered quantities of the processed delivery notes (PN 30) of the session's
 * plant between two delivery dates to the accounting package PassePartout: one semicolon
 * separated line per note, product and size in a file in the directory of the setting
 * PASSEPARTOUTEXPORTPATH.
 */
@Service
@Scope("prototype")
public class ExportDeliveryInfoToPassePartout implements MethodObject {

	static final String SETTING_PATH = "PASSEPARTOUTEXPORTPATH";

	public void exportDeliveryInfoToPassePartout(CallbackObject callback, Date minDate, Date maxDate) throws ServerArchipelException {
		ProxyCallbackProgressListener progress = new ProxyCallbackProgressListener(callback);
		progress.startProcess();
		try {
			// Grouping merges repeated product and size rows of one note into a single summed
			// quantity. The between clause includes both dates, and the plant is matched through
			// the note's processing business unit.
			List<String> lines = BillingSql.list("select C.CUSTOMERNUMBER, PN.NOTENUMBER, PN.DELIVERYDATE, P.CODE, SD.CODE, sum(L.DELIVEREDAMOUNT)"
					+ " from PACKINGNOTE PN join STATUS S on S.STATUS_ID = PN.STATUS_ID join PACKINGNOTELINE L on L.PACKINGNOTE_ID = PN.PACKINGNOTE_ID"
					+ " join PRODUCT P on P.PRODUCT_ID = L.PRODUCT_ID join SIZEDEFINITION SD on SD.SIZEDEFINITION_ID = L.SIZEDEFINITION_ID"
					+ " join DISTRIBUTIONPOINT DP on DP.DISTRIBUTIONPOINT_ID = PN.DISTRIBUTIONPOINT_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID"
					+ " join CUSTOMER C on C.CUSTOMER_ID = D.CUSTOMER_ID join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = PN.PROCESSBUSINESSUNIT_ID"
					+ " where S.STATUSTYPE = 'PN' and S.CODE = '30' and PN.DELIVERYDATE between ? and ? and BU.PLANT_ID = ?"
					+ " group by C.CUSTOMERNUMBER, PN.NOTENUMBER, PN.DELIVERYDATE, P.CODE, SD.CODE order by PN.NOTENUMBER, P.CODE, SD.CODE",
					rs -> rs.getLong(1) + ";" + rs.getLong(2) + ";" + rs.getDate(3) + ";" + rs.getString(4) + ";" + rs.getString(5) + ";" + rs.getLong(6),
					minDate, maxDate, getCurrentPlant().getID());
			// Both bounds appear in java.sql.Date's yyyy-mm-dd form, so a second export of the
			// same range writes to the same file name.
			File file = new File(getStringSettingValue(SETTING_PATH), "passepartout_" + minDate + "_" + maxDate + ".csv");
			// This PrintWriter constructor truncates an existing file rather than appending to it.
			try (PrintWriter writer = new PrintWriter(file, StandardCharsets.UTF_8.name())) {
				for (String line : lines) {
					writer.println(line);
				}
			} catch (IOException e) {
				// The IOException goes to the handler and execution continues, so the message
				// below is still set with the query's line count.
				ExceptionHandlerServer.handle(e);
			}
			progress.setMessage(lines.size() + " lines exported to " + file.getAbsolutePath());
		} finally {
			progress.endProcess();
		}
	}
}
