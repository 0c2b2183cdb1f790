/*
 * Exports the plant's invoices selected for PDF export into the PDFEXPORTPATH folder. run only
 * gathers the invoices and the folder; exportInvoices does the work. ProcessExportToItella also
 * calls exportInvoices, passing its own folder setting and an InvoiceExportStep. For each invoice,
 * exportInvoices creates the PDF, runs the extra step, and then stamps EXPORTITELLA, so an invoice
 * whose PDF or step failed stays unstamped.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.plant.Plant;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: exports the plant's final invoices not exported yet as PDF files into the
 * PDF export folder and stamps them exported.
 */
@Service
@Scope("prototype")
public class ProcessExportInvoicesToPDF implements MethodObject {

	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private ExportToDocuware exportToDocuware;

	public void run(PlantProcess plantProcess) throws ServerArchipelException {
		Plant plant = plantProcess.getPlant();
		ScheduledProcessLogFile log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessExportInvoicesToPDF");
		try {
			List<InvoiceHeader> invoices = pdGenericInvoiceHeaderForExport.getInvoicesForExportToPDF(plant.getID());
			// No extra step is passed, so only the PDF is written.
			exportInvoices(plantProcess, invoices, getStringSettingValue(plant, "PDFEXPORTPATH"), "PDFEXPORTPATH", log, null);
		} finally {
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Writes the PDF of each invoice into the folder (and what the extra step adds), stamps the
	 * exported ones and sets the process status: 2 all exported, 6 some, 3 none.
	 */
	void exportInvoices(PlantProcess plantProcess, List<InvoiceHeader> invoices, String folder, String settingName, ScheduledProcessLogFile log,
			InvoiceExportStep extraStep) throws ServerArchipelException {
		// With no invoices the status is left unchanged.
		if (invoices.isEmpty()) {
			log.addMessageLinePlusNewLine("No invoices to export");
			return;
		}
		// A null setting, or a path that is not a directory, ends the run with status 3 before any
		// invoice is touched.
		if (folder == null || !new File(folder).isDirectory()) {
			log.addMessageLinePlusNewLine("The folder " + folder + " of system setting " + settingName + " does not exist", 3);
			plantProcess.setStatus(3);
			return;
		}
		SendReportsFromServer sendReports = new SendReportsFromServer();
		// The report sender is initialized with the target folder. testConnection must succeed,
		// otherwise no invoice is tried and the status is 3.
		sendReports.initialize(folder, 0);
		if (!sendReports.testConnection()) {
			log.addMessageLinePlusNewLine("The report server cannot be reached", 3);
			plantProcess.setStatus(3);
			return;
		}
		boolean settlementActive = getBooleanSettingValue(plantProcess.getPlant(), "SETTLEMENTACTIVE");
		int failed = 0;
		for (InvoiceHeader invoice : invoices) {
			try {
				String fileName = exportToDocuware.createPDFFile(invoice, sendReports, plantProcess.getPlant(), settlementActive);
				// A null file name counts as a failed invoice.
				if (fileName == null) {
					throw new ServerArchipelException("no PDF made");
				}
				if (extraStep != null) {
					extraStep.export(invoice, folder, fileName);
				}
				// The stamp, holding the current time, is written only after both the PDF and the
				// extra step succeeded.
				SqlRunner.update("update INVOICEHEADER set EXPORTITELLA = ? where INVOICEHEADER_ID = ?", Timestamp.valueOf(LocalDateTime.now()),
						invoice.getID());
				log.addMessageLinePlusNewLine("Invoice " + invoice.getInvoiceNumber() + " exported to " + fileName);
			} catch (Exception e) {
				failed++;
				ExceptionHandlerServer.handleWithLogOnly(e, "Invoice " + invoice.getInvoiceNumber() + " not exported");
				log.addMessageLinePlusNewLine("Invoice " + invoice.getInvoiceNumber() + " not exported: " + e.getMessage(), 3);
			}
		}
		// For example, 5 invoices with 2 failures gives 6 because 2 < 5, while 5 failures gives 3.
		plantProcess.setStatus(failed == 0 ? 2 : (failed < invoices.size() ? 6 : 3));
	}

	/**
	 * What an export writes besides the invoice's PDF.
	 */
	interface InvoiceExportStep {
		/**
		 * Receives the invoice, the export folder and the PDF's file name. Throwing marks the
		 * invoice as not exported and leaves it unstamped.
		 */
		void export(InvoiceHeader invoice, String folder, String pdfFileName) throws Exception;
	}
}
