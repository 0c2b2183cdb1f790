/*
 * Runs one filtered join twice: once to build semicolon-separated lines ordered by transaction
 * timestamp, then, after the file is written, to stamp EXPORTDATE on the matching rows. Nothing is
 * marked when no rows match or the write fails, so those transactions stay unexported and come
 * back on the next run.
 */
package obvatia.bl.garment;

import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.FileEncodingWriter;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.sql.Date;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Exports the stock transactions of the plant's stock rooms in the period to the stock interface:
 * a file STOCKTRANS_<time>.csv (transaction date, stock room, product, size, grade, transaction type,
 * quantity, unique) in the given folder or that of the plant setting STOCKTRANSEXPORTPATH; the
 * transactions exported are marked, so only new ones are exported unless resend.
 */
@Service
public class ExportStockTransactionsInterface {

	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void exportStockTransactions(PlantProcess plantProcess, boolean resend, Date fromDate, Date toDate, String exportPath) throws ServerArchipelException {
		// Shared by the select and the update so both reach the same rows; its three placeholders
		// are plant, from date and to date, bound in that order in both calls. Without resend,
		// rows with EXPORTDATE already set are skipped.
		String where = " from STOCKTRANSACTION ST join STOCKRESERVATIONPERGRADE SRG on SRG.STOCKRESERVATIONPERGRADE_ID = ST.STOCKRESERVATIONPERGRADE_ID"
				+ " join STOCKDEFINITIONPERITEM SDI on SDI.STOCKDEFINITIONPERITEM_ID = SRG.STOCKDEFINITIONPERITEM_ID join STOCKROOM SR on SR.STOCKROOM_ID = SDI.STOCKROOM_ID"
				+ " where SR.PLANT_ID = ? and ST.TRANSACTIONDATE between ? and ?" + (resend ? "" : " and ST.EXPORTDATE is null");
		// Each row becomes one line, as date;room;product;size;grade;type;quantity;unique; a
		// missing code shows as the text null because the strings are concatenated.
		List<String> lines = BillingSql.list("select ST.TRANSACTIONDATE, SR.CODE, (select CODE from PRODUCT where PRODUCT_ID = SDI.PRODUCT_ID),"
				+ " (select CODE from SIZEDEFINITION where SIZEDEFINITION_ID = SDI.SIZEDEFINITION_ID), (select CODE from QUALITYGRADE where QUALITYGRADE_ID = SRG.QUALITYGRADE_ID),"
				+ " ST.TRANSACTIONTYPE_ID, ST.QUANTITY, ST.UNIQUE" + where + " order by ST.TRANSACTIONTIMESTAMP",
				rs -> rs.getDate(1) + ";" + rs.getString(2) + ";" + rs.getString(3) + ";" + rs.getString(4) + ";" + rs.getString(5) + ";" + rs.getLong(6) + ";" + rs.getInt(7)
						+ ";" + rs.getString(8), plantProcess.getPlant().getID(), fromDate, toDate);
		// No matching rows means no file is created and nothing is updated.
		if (lines.isEmpty()) {
			return;
		}
		// A non-null exportPath takes precedence over the plant setting.
		String folder = exportPath != null ? exportPath : systemSettingsAndModulesMgr.getStringSettingValue(plantProcess.getPlant(), "STOCKTRANSEXPORTPATH");
		// Named after the current time to the second.
		File file = new File(folder, "STOCKTRANS_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + ".csv");
		try (Writer out = new FileEncodingWriter(file)) {
			for (String line : lines) {
				out.write(line + "\r\n");
			}
		} catch (IOException e) {
			// Returning here skips the update below, so the transactions stay unmarked.
			ExceptionHandlerServer.handle(e, "Cannot write " + file.getPath());
			return;
		}
		// Stamps the rows matching the same filter with the current time, so a later run without
		// resend leaves them out.
		BillingSql.update("update STOCKTRANSACTION set EXPORTDATE = ? where STOCKTRANSACTION_ID in (select ST.STOCKTRANSACTION_ID" + where + ")", PDRowSupport.now(),
				plantProcess.getPlant().getID(), fromDate, toDate);
	}
}
