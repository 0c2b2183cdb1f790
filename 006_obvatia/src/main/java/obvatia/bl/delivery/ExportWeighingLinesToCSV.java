package obvatia.bl.delivery;

import obvatia.bl.MethodObject;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.LocalDateTime;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Keeps the file weighinglines.csv in the export directory up to date with the changes of
 * weighing ticket lines: "+" added, "*" changed, "-" deleted, with the line's ticket, customer,
 * weighing category and weights (a deleted line only with its ID).
 */
@Service
@Scope("prototype")
public class ExportWeighingLinesToCSV implements MethodObject {

	/**
	 * Appends one line per call; the file is opened in append mode and created when absent.
	 */
	public void addLine(String exportPath, String action, long weighingTicketLineID) throws ServerArchipelException {
		// A deleted line may no longer exist, so "-" skips the query. A line not found leaves only
		// timestamp, action and ID.
		String details = "-".equals(action) ? "" : BillingSql.first("select WT.TICKETNUMBER, C.CUSTOMERNUMBER, WTL.WEIGHINGCATEGORY_ID, WTL.GROSSWEIGHT,"
				+ " WTL.TAREWEIGHT, WTL.WEIGHINGTIMESTAMP from WEIGHINGTICKETLINE WTL join WEIGHINGTICKET WT on WT.WEIGHINGTICKET_ID = WTL.WEIGHINGTICKET_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = WT.CUSTOMER_ID where WTL.WEIGHINGTICKETLINE_ID = ?",
				rs -> ";" + rs.getLong(1) + ";" + rs.getLong(2) + ";" + rs.getLong(3) + ";" + rs.getDouble(4) + ";" + rs.getDouble(5) + ";" + rs.getTimestamp(6),
				weighingTicketLineID);
		try (FileWriter writer = new FileWriter(new File(exportPath, "weighinglines.csv"), true)) {
			// Lines end in CR LF whatever the platform; the timestamp is in ISO-8601 form.
			writer.write(LocalDateTime.now() + ";" + action + ";" + weighingTicketLineID + (details == null ? "" : details) + "\r\n");
		} catch (IOException e) {
			ExceptionHandlerServer.handle(e);
		}
	}
}
