/*
 * Builds reports on the report server and exports them as PDF files into a folder, returning the
 * path of each file. Each export method makes a ReportEngineNew for a named .rpt report, sets its
 * parameters as text and names the file; export (or, for appendices, its own copy of those steps)
 * then connects to the report server and runs the export. Invoice reports go through
 * invoiceReport, which picks the customer variant by customFormatsID, and exportInvoice, which
 * attaches the invoice info. initialize must run first so the folder and format set are known; the
 * consignment note and order form exports replace the folder on the instance, and the appendix
 * export keeps its page count there.
 */
package obvatia.util;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

import obvatia.bl.Main;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.InvoiceAppendix;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.plant.Plant;
import obvatia.bl.product.WebOrder;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;

/**
 * Exports documents of the server processes (invoices, work orders, web orders, consignment
 * notes ...) to PDF files on the report server. The report parameters go through a report run
 * (ReportParamCreator); the file lands in the export folder given to initialize. A new instance is
 * made for every use.
 */
@Service
@Scope("prototype")
public class SendReportsFromServer {

	/**
	 * Invoice types of getInvoiceType.
	 */
	public static final int INVOICE_CONSOLIDATED = 1;
	/**
	 * Together with INVOICE_CONSOLIDATED these values are the results of getInvoiceType and the
	 * type each invoice export passes into the invoice info.
	 */
	public static final int INVOICE_DIRECT_EU = 2;
	public static final int INVOICE_DIRECT_US = 3;
	public static final int INVOICE_PERIODICAL = 4;

	/**
	 * Folder text that file names are appended to; set by initialize and replaced by
	 * exportConsignmentNote and exportOrderForm, so later exports on the same instance use the
	 * last folder set.
	 */
	private String pdfExportPath;
	/**
	 * Above 0 it prefixes the invoice report names (see invoiceReport); the other documents do not
	 * read it.
	 */
	private int customFormatsID;
	/**
	 * Written only by exportInvoiceAppendix; it holds 0 until then and keeps the last appendix's
	 * value through other exports.
	 */
	private int pageCount;

	/**
	 * @param pdfExportPath   the folder the PDF files go to
	 * @param customFormatsID 0 for the standard reports, otherwise the set of customer reports
	 */
	public void initialize(String pdfExportPath, int customFormatsID) {
		this.pdfExportPath = pdfExportPath;
		this.customFormatsID = customFormatsID;
	}

	/**
	 * Whether the report server can be reached.
	 */
	public boolean testConnection() {
		try {
			// Only ServerArchipelException counts as unreachable: it is logged and false returned,
			// while any other exception from the connect passes to the caller.
			PrintingEngineManager.getInstance().connectReportServer();
			return true;
		} catch (ServerArchipelException e) {
			ExceptionHandler.handleWithLogOnly(e, "Report server not reachable");
			return false;
		}
	}

	/**
	 * The number of pages of the last appendix exported.
	 */
	public int getPageCount() {
		return pageCount;
	}

	/**
	 * 1 consolidated (its parent is itself), 2 direct invoice (frequency 0), 3 direct invoice of
	 * route settlement (frequency 0 with settlement active), 4 periodical.
	 */
	public static int getInvoiceType(long invoiceHeaderID, long parentInvoiceHeaderID, int invoiceFrequencyNumber, boolean settlementActive) {
		// The parent check comes first, so a consolidated invoice is type 1 whatever its
		// frequency: IDs 10 and 10 with frequency 0 give 1; IDs 11 and 10 with frequency 0 give 2
		// without settlement and 3 with it; frequency 4 gives 4.
		if (parentInvoiceHeaderID == invoiceHeaderID) {
			return INVOICE_CONSOLIDATED;
		}
		if (invoiceFrequencyNumber == 0) {
			return settlementActive ? INVOICE_DIRECT_US : INVOICE_DIRECT_EU;
		}
		return INVOICE_PERIODICAL;
	}

	/**
	 * Makes the report run of one invoice (by header ID, or by invoice number for the direct
	 * invoices of route settlement).
	 *
	 * @return the report run ID
	 */
	public long createReportParamForPeriodicalInvoice(long invoiceKey, int customFormatsID) throws ServerArchipelException {
		// A run of one parameter for the given key; the returned ID is what the invoice exports
		// take as reportRunID.
		return createRun(List.of(invoiceKey));
	}

	private static long createRun(List<Long> ids) throws ServerArchipelException {
		List<ReportParam> parameters = new ArrayList<>();
		for (Long id : ids) {
			// An ID is added only when none of the parameters collected so far reports the same
			// ID, so a repeated ID is meant to give a single parameter.
			if (parameters.stream().noneMatch(p -> p.getID() == id)) {
				parameters.add(new ReportParam(id));
			}
		}
		// The creator stores the parameters and returns the run ID that the reports read through
		// PARAM_REPORT_RUN_ID.
		return Main.getBean(ReportParamCreator.class).createReportParams(parameters);
	}

	// ---------------------------------------------------------------- invoices

	public String exportPeriodicalInvoice(InvoiceHeader invoice, long reportRunID, String languageCode, boolean hasChildInvoices)
			throws ServerArchipelException {
		return exportPeriodicalInvoice(invoice, reportRunID, languageCode, hasChildInvoices, null);
	}

	/**
	 * @param listInvoiceNumbers the numbers of the child invoices printed with it; null for none
	 */
	public String exportPeriodicalInvoice(InvoiceHeader invoice, long reportRunID, String languageCode, boolean hasChildInvoices,
			List<Long> listInvoiceNumbers) throws ServerArchipelException {
		// Periodical invoices and consolidated children share this report, but only here are the
		// child flag and child numbers set, and the numbers only when the list has entries.
		ReportEngineNew report = invoiceReport("PeriodicalInvoice.rpt", reportRunID, languageCode);
		report.setParameter("{?PARAM_HAS_CHILD_INVOICES}", String.valueOf(hasChildInvoices));
		if (listInvoiceNumbers != null && !listInvoiceNumbers.isEmpty()) {
			// The child numbers are passed as one text built for an SQL IN clause.
			report.setParameter("{?PARAM_CHILD_INVOICES}", ABSStringUtils.getStringForInClause(listInvoiceNumbers));
		}
		return exportInvoice(report, invoice, INVOICE_PERIODICAL, "Invoice");
	}

	public String exportConsolidatedInvoice(InvoiceHeader invoice, long reportRunID, String languageCode) throws ServerArchipelException {
		return exportInvoice(invoiceReport("ConsolidatedInvoice.rpt", reportRunID, languageCode), invoice, INVOICE_CONSOLIDATED, "Invoice");
	}

	/**
	 * Exports an invoice that belongs to a consolidated invoice.
	 */
	public String exportConsolidatedInvoiceChild(InvoiceHeader invoice, long reportRunID, String languageCode) throws ServerArchipelException {
		// Uses the periodical report and type 4 rather than the consolidated ones, so a child
		// prints like a periodical invoice of its own.
		return exportInvoice(invoiceReport("PeriodicalInvoice.rpt", reportRunID, languageCode), invoice, INVOICE_PERIODICAL, "Invoice");
	}

	/**
	 * @param sendInvoice the file is sent on (true) or kept for the process's own use
	 */
	public String exportDirectInvoiceEU(InvoiceHeader invoice, long reportRunID, String languageCode, boolean sendInvoice)
			throws ServerArchipelException {
		return exportDirectInvoiceEU(invoice, reportRunID, languageCode, sendInvoice, "Invoice");
	}

	/**
	 * @param fileNamePrefix the start of the file name
	 */
	public String exportDirectInvoiceEU(InvoiceHeader invoice, long reportRunID, String languageCode, boolean sendInvoice,
			String fileNamePrefix) throws ServerArchipelException {
		ReportEngineNew report = invoiceReport("DirectInvoice.rpt", reportRunID, languageCode);
		// Both direct invoice reports are told to sort ascending.
		report.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
		return exportInvoice(report, invoice, INVOICE_DIRECT_EU, fileNamePrefix);
	}

	public String exportDirectInvoiceUS(InvoiceHeader invoice, long reportRunID, String languageCode, boolean sendInvoice)
			throws ServerArchipelException {
		ReportEngineNew report = invoiceReport("DirectInvoiceUS.rpt", reportRunID, languageCode);
		report.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
		return exportInvoice(report, invoice, INVOICE_DIRECT_US, "Invoice");
	}

	/**
	 * Exports an appendix of the invoice; getPageCount then tells its number of pages.
	 *
	 * @param weighingUnit   the weight unit printed
	 * @param fileNamePrefix the start of the file name; null for "Appendix"
	 */
	public String exportInvoiceAppendix(InvoiceHeader invoice, InvoiceAppendix appendix, Language language,
			boolean filterOnCustomerLanguage, long debtorNumber, String weighingUnit, String fileNamePrefix)
			throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("InvoiceAppendix.rpt");
		// Unlike the other invoice exports, the appendix makes its own report run from the invoice
		// ID instead of taking one, and skips invoiceReport, so customFormatsID does not change
		// its report name.
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createRun(List.of(invoice.getID()))));
		report.setParameter("{?PARAM_APPENDIX_TYPE}", String.valueOf(appendix.getInvoiceAppendixType()));
		report.setParameter("{?PARAM_LANGUAGECODE}", language.getCode());
		report.setParameter("{?PARAM_FILTER_ON_CUST_LANGUAGECODE}", String.valueOf(filterOnCustomerLanguage));
		report.setParameter("{?PARAM_WEIGHT_UNIT}", weighingUnit == null ? "" : weighingUnit);
		report.setPdfExportPath(pdfExportPath);
		// With a null prefix, invoice number 1001, appendix type 3 and debtor 42 the file name is
		// Appendix_1001_3_42.
		report.setFileNameForExport((fileNamePrefix == null ? "Appendix" : fileNamePrefix) + "_" + invoice.getInvoiceNumber() + "_"
				+ appendix.getInvoiceAppendixType() + "_" + debtorNumber);
		PrintingEngineManager engine = PrintingEngineManager.getInstance();
		engine.connectReportServer();
		// This engine call returns the page count, which is why the appendix repeats the steps of
		// export instead of calling it.
		pageCount = engine.exportReportOnServerAndReturnPageCount(report, null, "PDF", null, PrintingEngineManager.OPERATION_EXPORT_PDF);
		// Folder and name are joined directly: folder C:/exports/ gives
		// C:/exports/Appendix_1001_3_42.pdf, and a folder without a trailing separator runs into
		// the name.
		return pdfExportPath + report.getFileNameForExport() + ".pdf";
	}

	private ReportEngineNew invoiceReport(String reportName, long reportRunID, String languageCode) {
		// With customFormatsID 7, DirectInvoice.rpt becomes 7_DirectInvoice.rpt; with 0 or less
		// the standard name stays.
		ReportEngineNew report = new ReportEngineNew(customFormatsID > 0 ? customFormatsID + "_" + reportName : reportName);
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		return report;
	}

	private String exportInvoice(ReportEngineNew report, InvoiceHeader invoice, int invoiceType, String fileNamePrefix)
			throws ServerArchipelException {
		// A missing debtor or customer is passed as number 0; the fourth value of the invoice info
		// is always 0 here.
		long debtorNumber = invoice.getDebtor() == null ? 0 : invoice.getDebtor().getNumber();
		long customerNumber = invoice.getCustomer() == null ? 0 : invoice.getCustomer().getNumber();
		report.setInvoiceInfo(new ReportInvoiceInfo(invoice.getInvoiceNumber(), invoiceType, debtorNumber, 0, customerNumber));
		// Invoice number 1001 with prefix Invoice gives the file name Invoice_1001.
		return export(report, fileNamePrefix + "_" + invoice.getInvoiceNumber());
	}

	private String export(ReportEngineNew report, String fileName) throws ServerArchipelException {
		// Path and name go onto the report before the export; the connect runs on every call, and
		// the returned text is what the engine gives back, which exportOnsiteScanList tests for
		// null.
		report.setPdfExportPath(pdfExportPath);
		report.setFileNameForExport(fileName);
		PrintingEngineManager engine = PrintingEngineManager.getInstance();
		engine.connectReportServer();
		return engine.exportReportOnServer(report, null, false);
	}

	// ---------------------------------------------------------------- other documents

	/**
	 * @param oneWONumber the number the file is named after
	 */
	public String exportWorkOrder(Plant plant, List<WorkOrder> workOrders, long reportRunID, long oneWONumber, String languageCode)
			throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("WorkOrder.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		report.setParameter("{?PARAM_SPLITWORKORDER}", String.valueOf(false));
		report.setParameter("{?PARAM_PLANT}", plant.getCode());
		// Number 500 with three work orders gives WorkOrder_500_3 and with one order
		// WorkOrder_500; the list is read only for its size.
		return export(report, "WorkOrder_" + oneWONumber + (workOrders.size() > 1 ? "_" + workOrders.size() : ""));
	}

	public String exportWebOrder(Customer customer, Plant plant, long webUserID, List<WebOrder> webOrders, long reportRunID,
			String languageCode, Date deliveryDate, String webSessionID, int showLevel, boolean pagePerConsPoint,
			boolean allDepartments) throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("WebOrder.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		report.setParameter("{?PARAM_PLANT}", plant.getCode());
		report.setParameter("{?PARAM_WEBUSER_ID}", String.valueOf(webUserID));
		// String.valueOf gives yyyy-mm-dd for a java.sql.Date and the text null for a null date.
		report.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
		report.setParameter("{?PARAM_SHOW_LEVEL}", String.valueOf(showLevel));
		report.setParameter("{?PARAM_PAGE_PER_CONSPOINT}", String.valueOf(pagePerConsPoint));
		report.setParameter("{?PARAM_ALL_DEPARTMENTS}", String.valueOf(allDepartments));
		return export(report, "WebOrder_" + customer.getNumber() + "_" + webSessionID);
	}

	public String exportInternetOrder(Customer customer, List<WebOrder> webOrders, long reportRunID, String languageCode,
			boolean showCounts, boolean showOrders, Date deliveryDate, int showLevel, boolean pagePerConsPoint,
			boolean showWebOrderTotals, String dayDescription, boolean productDescriptionOnly) throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("InternetOrder.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		report.setParameter("{?PARAM_SHOW_COUNTS}", String.valueOf(showCounts));
		report.setParameter("{?PARAM_SHOW_ORDERS}", String.valueOf(showOrders));
		report.setParameter("{?PARAM_DELIVERYDATE}", String.valueOf(deliveryDate));
		report.setParameter("{?PARAM_SHOW_LEVEL}", String.valueOf(showLevel));
		report.setParameter("{?PARAM_PAGE_PER_CONSPOINT}", String.valueOf(pagePerConsPoint));
		report.setParameter("{?PARAM_SHOW_TOTALS}", String.valueOf(showWebOrderTotals));
		// A null day text is sent as an empty text, as are the other optional text parameters of
		// these exports.
		report.setParameter("{?PARAM_DAY}", dayDescription == null ? "" : dayDescription);
		report.setParameter("{?PARAM_PRODUCT_DESCRIPTION_ONLY}", String.valueOf(productDescriptionOnly));
		// The file is named after the customer and the run ID, where the web order export uses the
		// web session ID.
		return export(report, "InternetOrder_" + customer.getNumber() + "_" + reportRunID);
	}

	/**
	 * Exports the consignment notes of the note number and ranges to the folder.
	 */
	public String exportConsignmentNote(long reportRunID, long noteNumber, long customerNumber, boolean corrections, String minBU,
			String maxBU, long minDep, long maxDep, String minDp, String maxDp, String externalOrderNr, String languageCode,
			String exportPath) throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("ConsignmentNote.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		report.setParameter("{?PARAM_CORRECTIONS}", String.valueOf(corrections));
		setRanges(report, minBU, maxBU, minDep, maxDep);
		report.setParameter("{?PARAM_FROM_DISTRIBUTIONPOINT}", minDp == null ? "" : minDp);
		report.setParameter("{?PARAM_TO_DISTRIBUTIONPOINT}", maxDp == null ? "" : maxDp);
		report.setParameter("{?PARAM_EXTERNAL_ORDERNR}", externalOrderNr == null ? "" : externalOrderNr);
		// The folder given here replaces the one from initialize for this and all later exports of
		// the instance.
		pdfExportPath = exportPath;
		return export(report, "ConsignmentNote_" + noteNumber + "_" + customerNumber);
	}

	/**
	 * Exports the order forms of the note number and ranges of the plant to the folder.
	 */
	public String exportOrderForm(Plant plant, long reportRunID, long noteNumber, long customerNumber, String minBU, String maxBU,
			long minDep, long maxDep, String languageCode, String exportPath) throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("OrderForm.rpt");
		report.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(reportRunID));
		report.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		report.setParameter("{?PARAM_PLANT}", plant.getCode());
		setRanges(report, minBU, maxBU, minDep, maxDep);
		pdfExportPath = exportPath;
		return export(report, "OrderForm_" + noteNumber + "_" + customerNumber);
	}

	/**
	 * Exports the on-site scan list of the stop (the scans of the scan type).
	 *
	 * @return whether the file was made
	 */
	public boolean exportOnsiteScanList(Plant plant, long stopID, long customerNumber, int scanType) throws ServerArchipelException {
		ReportEngineNew report = new ReportEngineNew("OnsiteScanList.rpt");
		report.setParameter("{?PARAM_STOP_ID}", String.valueOf(stopID));
		report.setParameter("{?PARAM_SCANTYPE}", String.valueOf(scanType));
		report.setParameter("{?PARAM_PLANT}", plant.getCode());
		// Success means only that the engine returned a value; the path itself is not passed on.
		return export(report, "OnsiteScanList_" + customerNumber + "_" + stopID) != null;
	}

	/**
	 * Missing business unit bounds become empty texts; the department bounds are always sent as
	 * numbers.
	 */
	private static void setRanges(ReportEngineNew report, String minBU, String maxBU, long minDep, long maxDep) {
		report.setParameter("{?PARAM_FROM_BU}", minBU == null ? "" : minBU);
		report.setParameter("{?PARAM_TO_BU}", maxBU == null ? "" : maxBU);
		report.setParameter("{?PARAM_FROM_DEPARTMENT}", String.valueOf(minDep));
		report.setParameter("{?PARAM_TO_DEPARTMENT}", String.valueOf(maxDep));
	}
}
