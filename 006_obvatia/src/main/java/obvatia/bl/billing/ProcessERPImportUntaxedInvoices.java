/*
 * Writes the plant's invoices that have tax status 0 and are not cancelled to a
 * semicolon-separated file for the ERP, then sets them to tax status 1. validateSettings rejects a
 * plant with no export directory. execute reads the invoices, writes the whole file, and only
 * after the file is closed changes the tax status. So a write failure leaves every invoice at
 * status 0, and the next run picks them up again.
 */
package obvatia.bl.billing;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.scan.IScheduledProcessProcessor;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process (179): the plant's untaxed invoices (INVOICEHEADEREXTRAINFO.TAXSTATUS 0, not cancelled) are written
 * for the ERP to import and tax, as the Axapta invoice export does (UNTAXEDINV_plant_time.csv in FINEXPORTDIRECTORY,
 * lines customer number;invoice number;amount excluding VAT;invoice date;plant code), and get tax status 1 (pending).
 */
@Service
@Scope("prototype")
public class ProcessERPImportUntaxedInvoices implements IScheduledProcessProcessor, MethodObject {

	static final String SETTING_DIRECTORY = "FINEXPORTDIRECTORY";
	/**
	 * Invoices waiting to be written to the file.
	 */
	static final int TAX_STATUS_NEW = 0;
	/**
	 * Invoices already written and waiting for the ERP.
	 */
	static final int TAX_STATUS_PENDING = 1;

	@Override
	public boolean validateSettings(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		String directory = getStringSettingValue(plantProcess.getPlant(), SETTING_DIRECTORY);
		// An empty or all-blank directory counts as unset; severity 3 marks the message as an
		// error.
		if (directory == null || directory.isBlank()) {
			logFile.addMessageLinePlusNewLine("The setting " + SETTING_DIRECTORY + " is not set", 3);
			return false;
		}
		return true;
	}

	@Override
	public void execute(PlantProcess plantProcess, ScheduledProcessLogFile logFile) throws ServerArchipelException {
		// Each row holds: 0 invoice ID, 1 customer number, 2 invoice number, 3 amount excluding
		// VAT, 4 invoice date, 5 plant code. Cancelled invoices, those whose status is type "IN"
		// code "3", are left out.
		List<Object[]> invoices = BillingSql.list("select IH.INVOICEHEADER_ID, C.CUSTOMERNUMBER, IH.INVOICENUMBER, IH.TOTALAMOUNTEXCLVAT, IH.INVOICEDATE, P.CODE"
				+ " from INVOICEHEADER IH join INVOICEHEADEREXTRAINFO IHE on IHE.INVOICEHEADER_ID = IH.INVOICEHEADER_ID"
				+ " join BUSINESSUNIT BU on BU.BUSINESSUNIT_ID = IH.INVOICEBUSINESSUNIT_ID join PLANT P on P.PLANT_ID = BU.PLANT_ID"
				+ " join CUSTOMER C on C.CUSTOMER_ID = IH.BILLTOCUSTOMER_LINK_ID"
				+ " where P.PLANT_ID = ? and IHE.TAXSTATUS = ? and IH.STATUS_ID <> (select S.STATUS_ID from STATUS S where S.STATUSTYPE = ? and S.CODE = ?)"
				+ " order by IH.INVOICENUMBER", rs -> new Object[] { rs.getLong(1), rs.getLong(2), rs.getLong(3), rs.getDouble(4), rs.getDate(5), rs.getString(6) },
				plantProcess.getPlant().getID(), TAX_STATUS_NEW, "IN", "3");
		// With no invoices, no file is created and no status changes.
		if (invoices.isEmpty()) {
			logFile.addMessageLinePlusNewLine("No untaxed invoices");
			return;
		}
		File dir = new File(getStringSettingValue(plantProcess.getPlant(), SETTING_DIRECTORY).trim());
		if (!dir.isDirectory()) {
			// Missing folders are created; mkdirs' result is not checked, so a folder that cannot
			// be made shows up as the write error below.
			dir.mkdirs();
		}
		// The file name carries the time to the second, e.g. UNTAXEDINV_P1_20240131_142501.csv, so
		// runs do not overwrite each other's files.
		File file = new File(dir, "UNTAXEDINV_" + plantProcess.getPlant().getCode() + "_"
				+ LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".csv");
		SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
		try (BufferedWriter out = new BufferedWriter(new FileEncodingWriter(file))) {
			for (Object[] invoice : invoices) {
				// The amount is formatted with '.' and 2 decimals, then '.' becomes ','; a missing
				// invoice date gives an empty field.
				out.write(invoice[1] + ";" + invoice[2] + ";" + ABSStringUtils.getDouble((Double) invoice[3], '.', 2).replace('.', ',') + ";"
						+ (invoice[4] == null ? "" : dateFormat.format((java.util.Date) invoice[4])) + ";" + invoice[5]);
				out.newLine();
			}
		} catch (IOException e) {
			// The method returns before any status change, so the invoices stay at status 0 and
			// are written again next run.
			plantProcess.setStatus(3);
			logFile.addMessageLinePlusNewLine("The export file " + file.getPath() + " could not be written: " + e.getMessage(), 3);
			ExceptionHandlerServer.handleWithLogOnly(e, "ERP import untaxed invoices");
			return;
		}
		for (Object[] invoice : invoices) {
			// The TAXSTATUS = 0 condition changes only rows still new, so an invoice changed in
			// the meantime keeps its status.
			BillingSql.update("update INVOICEHEADEREXTRAINFO set TAXSTATUS = ? where INVOICEHEADER_ID = ? and TAXSTATUS = ?", TAX_STATUS_PENDING, invoice[0],
					TAX_STATUS_NEW);
		}
		logFile.addMessageLinePlusNewLine(invoices.size() + " untaxed invoices written to " + file.getPath());
	}
}
