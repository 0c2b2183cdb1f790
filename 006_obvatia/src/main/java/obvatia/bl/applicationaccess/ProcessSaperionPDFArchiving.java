/*
 * Archives the plant's pending documents as PDFs. doExport first checks the PDF export folder and
 * the report server, then fetches each document type in turn. It hands every document to archive
 * together with a deferred step that makes the PDF and writes its index file. The client delivery
 * note and sales note queries get this object; its two public methods archive single rows and rely
 * on the plant, log, folder and language code that doExport sets first. archived and failed count
 * across all types and decide the final status.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.MethodObject;
import obvatia.bl.billing.ExportToDocuware;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.WeighingTicket;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.ClientDeliveryNote;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.dal.billing.PDGenericInvoiceHeaderForExport;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDWeighingTicket;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.pwb.PDClientDeliveryNote;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Scheduled process: puts the plant's finished documents not archived yet (invoices, delivery
 * notes, weighing tickets, client delivery notes and sales notes) into the PDF archive: per
 * document a PDF and an index file (same name, .idx) with the fields the archive files it under,
 * in the folder Saperion below the PDF export folder. Archived documents are marked (PDFARCHIVED Y).
 * Ends with status 2 when all were archived, 6 when some failed and 3 when none could be archived.
 */
@Service
@Scope("prototype")
public class ProcessSaperionPDFArchiving implements MethodObject {

	private PDGenericInvoiceHeaderForExport pdGenericInvoiceHeaderForExport;
	private PDPackingNote pdPackingNote;
	private PDWeighingTicket pdWeighingTicket;
	private PDClientDeliveryNote pdClientDeliveryNote;
	private PDWorkOrder pdWorkOrder;
	private PDPlant pdPlant;
	private ExportToDocuware exportToDocuware;

	/**
	 * Run state set by doExport and read by the callbacks and helpers; the public export methods
	 * need it filled before they are called.
	 */
	private Plant plant;
	private String languageCode;
	private String archiveFolder;
	private ScheduledProcessLogFile log;
	/**
	 * Counted by archive for every document of every type; together the two counters choose the
	 * status at the end.
	 */
	private int archived;
	private int failed;

	public void doExport(PlantProcess plantProcess) throws ServerArchipelException {
		plant = plantProcess.getPlant();
		log = ScheduledProcessLogFile.forPlantProcess(plantProcess, "ProcessSaperionPDFArchiving");
		try {
			String pdfExportPath = getStringSettingValue(plant, "PDFEXPORTPATH");
			// A missing setting and a path that is not a folder both end the run with status 3
			// before anything is archived or marked.
			if (pdfExportPath == null || !new File(pdfExportPath).isDirectory()) {
				log.addMessageLinePlusNewLine("The folder " + pdfExportPath + " of system setting PDFEXPORTPATH does not exist", 3);
				plantProcess.setStatus(3);
				return;
			}
			File folder = new File(pdfExportPath, "Saperion");
			folder.mkdirs();
			archiveFolder = folder.getPath();
			SendReportsFromServer sendReports = new SendReportsFromServer();
			sendReports.initialize(archiveFolder, 0);
			// Checked before the first document, so an unreachable server ends the run with status
			// 3 instead of failing every document one by one.
			if (!sendReports.testConnection()) {
				log.addMessageLinePlusNewLine("The report server cannot be reached", 3);
				plantProcess.setStatus(3);
				return;
			}
			Language language = pdPlant.getLanguageFromPlantID(plant.getID());
			// Stays null when the plant has no language; it is passed to the reports as their
			// language parameter.
			languageCode = language == null ? null : language.getCode();

			boolean settlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
			for (Object row : pdGenericInvoiceHeaderForExport.exportToSaperionPDFArchiving(sendReports, plant)) {
				InvoiceHeader invoice = (InvoiceHeader) row;
				// The lambda runs inside archive, so an error while making this invoice's PDF or
				// index counts as one failure and the loop goes on with the next invoice.
				archive("Invoice", invoice.getInvoiceNumber(), "INVOICEHEADER", invoice.getID(), () -> {
					String fileName = exportToDocuware.createPDFFile(invoice, sendReports, plant, settlementActive);
					return index(fileName, "Invoice", invoice.getInvoiceNumber(), invoice.getInvoiceBusinessUnit(), invoice.getBillToCustomer(),
							invoice.getInvoiceDate());
				});
			}
			// Delivery notes are rendered with the DeliveryNote report; the note number, 1 and the
			// language code make up its run parameter.
			for (PackingNote note : pdPackingNote.exportToSaperionPDFArchiving(sendReports, plant.getID(), this)) {
				archive("DeliveryNote", note.getNoteNumber(), "PACKINGNOTE", note.getID(), () -> index(
						exportReport("DeliveryNote", note.getNoteNumber(), new ReportParam(note.getNoteNumber(), 1, String.valueOf(languageCode))),
						"DeliveryNote", note.getNoteNumber(), note.getProcessBU(), note.getDistributionPoint().getDepartment().getCustomer(),
						note.getDeliveryDate()));
			}
			for (WeighingTicket ticket : pdWeighingTicket.exportToSaperionPDFArchiving(sendReports, plant.getID(), this)) {
				archive("WeighingTicket", ticket.getTicketNumber(), "WEIGHINGTICKET", ticket.getID(), () -> index(
						exportReport("WeighingTicket", ticket.getTicketNumber(), new ReportParam(ticket.getID())), "WeighingTicket",
						ticket.getTicketNumber(), ticket.getProcessBU(), ticket.getCustomer(), ticket.getWeighingDate()));
			}
			// These two queries get this object; its public methods below archive single client
			// delivery notes and sales notes.
			pdClientDeliveryNote.exportToSaperionPDFArchiving(sendReports, plant.getID(), this);
			pdWorkOrder.exportToSaperionPDFArchiving(sendReports, plant.getID(), this);
			log.addMessageLinePlusNewLine(archived + " documents archived, " + failed + " failed");
			// No failure gives 2, even when nothing was due; 5 archived and 1 failed give 6; 0
			// archived and 3 failed give 3.
			plantProcess.setStatus(failed == 0 ? 2 : (archived > 0 ? 6 : 3));
		} finally {
			// Runs on the early returns too, so the log is ended in every case.
			ScheduledProcessLogFile.close(log);
		}
	}

	/**
	 * Called for each client delivery note to archive.
	 */
	public void exportClientDeliveryNote(SendReportsFromServer sendReportsFromServer, ClientDeliveryNote note) throws ServerArchipelException {
		// Marked in CLIENTDELIVERYNOTE once its PDF and index exist.
		archive("ClientDeliveryNote", note.getNoteNumber(), "CLIENTDELIVERYNOTE", note.getID(), () -> index(
				exportReport("ClientDeliveryNote", note.getNoteNumber(), new ReportParam(note.getID())), "ClientDeliveryNote", note.getNoteNumber(),
				note.getInvoiceBU(), note.getCustomer(), note.getDeliveryDate()));
	}

	/**
	 * Called for each sales note (work order) to archive; the caller marks it archived.
	 */
	public void exportSalesNote(SendReportsFromServer sendReportsFromServer, WorkOrder order) throws ServerArchipelException {
		// No table name is given, so archive marks nothing for sales notes.
		archive("SalesNote", order.getWorkOrderNumber(), null, order.getID(), () -> {
			List<ReportParam> parameters = new ArrayList<>();
			parameters.add(new ReportParam(order.getID()));
			// The run parameters are written and committed before the export so the report can
			// read them; the returned run ID links the two.
			long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);
			String fileName = sendReportsFromServer.exportWorkOrder(plant, List.of(order), reportRunID, order.getWorkOrderNumber(), languageCode);
			return index(fileName, "SalesNote", order.getWorkOrderNumber(), order.getInvoiceBusinessUnit(),
					order.getDistributionPoint().getDepartment().getCustomer(), order.getConfirmationDate());
		});
	}

	/**
	 * Lets a step throw checked exceptions, which the standard Supplier cannot, so archive can
	 * catch every kind of failure in one place.
	 */
	private interface ArchiveStep {
		String run() throws Exception;
	}

	/**
	 * Runs one document's export; marks the row of the table archived when a table is given.
	 */
	private void archive(String documentType, long number, String tableName, long id, ArchiveStep step) throws ServerArchipelException {
		try {
			// The step makes the PDF and the index; marking happens only after it returns, so a
			// document whose export fails stays unmarked.
			String fileName = step.run();
			if (tableName != null) {
				// The key column is the table name plus _ID, e.g. PACKINGNOTE_ID for table
				// PACKINGNOTE.
				SqlRunner.update("update " + tableName + " set PDFARCHIVED = 'Y' where " + tableName + "_ID = ?", id);
			}
			archived++;
			log.addMessageLinePlusNewLine(documentType + " " + number + " archived as " + fileName);
		} catch (Exception e) {
			// Any exception, including one from the mark update, is counted and logged here and
			// not passed on, so one failing document does not stop the run.
			failed++;
			ExceptionHandlerServer.handleWithLogOnly(e, documentType + " " + number + " not archived");
			log.addMessageLinePlusNewLine(documentType + " " + number + " not archived: " + e.getMessage(), 3);
		}
	}

	/**
	 * Renders reportName.rpt on the report server with a freshly committed run ID and the language
	 * code. It writes the PDF into the archive folder as reportName_number, e.g. DeliveryNote_1234
	 * for note 1234, and returns the engine's file name, which index checks for null.
	 */
	private String exportReport(String reportName, long number, ReportParam parameter) throws ServerArchipelException {
		List<ReportParam> parameters = new ArrayList<>();
		parameters.add(parameter);
		long reportRunID = getBean(ReportParamCreator.class).createReportParams(parameters);
		ReportEngineNew report = new ReportEngineNew(reportName + ".rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", String.valueOf(languageCode));
		report.setPdfExportPath(archiveFolder);
		report.setFileNameForExport(reportName + "_" + number);
		PrintingEngineManager engine = PrintingEngineManager.getInstance();
		// Connected before each export, on the shared instance from getInstance.
		engine.connectReportServer();
		return engine.exportReportOnServer(report, null, false);
	}

	/**
	 * Writes the index file beside the PDF and returns the PDF's name.
	 */
	private String index(String fileName, String documentType, long number, BusinessUnit businessUnit, Customer customer, Date date)
			throws Exception {
		// A null name means no PDF came back; throwing makes archive count the document as failed
		// and leave it unmarked.
		if (fileName == null) {
			throw new ServerArchipelException("no PDF made");
		}
		// Insertion order is kept, so the index lines always appear in this order.
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("DOCUMENTTYPE", documentType);
		fields.put("DOCUMENTNUMBER", number);
		fields.put("PLANT", plant.getCode());
		fields.put("BUSINESSUNIT", businessUnit == null ? null : businessUnit.getCode());
		fields.put("CUSTOMERNUMBER", customer == null ? null : customer.getNumber());
		fields.put("CUSTOMERNAME", customer == null ? null : customer.getName());
		fields.put("LEGACYCUSTOMERNUMBER", customer == null ? null : customer.getLegacyCustomerNumber());
		fields.put("DOCUMENTDATE", date);
		fields.put("FILE", new File(fileName).getName());
		StringBuilder text = new StringBuilder();
		// Each field becomes one KEY=value line ending in CRLF. A null value leaves the part after
		// = empty, and the date is written as Date.toString gives it.
		fields.forEach((key, value) -> text.append(key).append('=').append(value == null ? "" : value).append("\r\n"));
		String pdfName = new File(fileName).getName();
		// Only the last extension is cut: Invoice_77.pdf gives Invoice_77.idx, and a name without
		// a dot is used whole.
		String baseName = pdfName.contains(".") ? pdfName.substring(0, pdfName.lastIndexOf('.')) : pdfName;
		// Written into the archive folder, where exportReport also puts its PDFs; an existing
		// index of the same name is overwritten.
		Files.write(new File(archiveFolder, baseName + ".idx").toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
		return fileName;
	}
}
