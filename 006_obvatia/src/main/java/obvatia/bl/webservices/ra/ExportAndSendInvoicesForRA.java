/*
 * Exports a batch of invoice headers to PDF and then emails the results. initialize stores the
 * batch, plant and log and reads three plant settings, keeping a default and logging an error for
 * each one that cannot be read. exportAndEmailInvoices calls exportFilesToPDF and then
 * emailPdfFiles, and closes the log in all cases. exportFilesToPDF sorts each header into a
 * statement list or an invoice list, and emailPdfFiles later reads those two lists, so the calls
 * must run in that order on the same instance.
 */
package obvatia.bl.webservices.ra;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.billing.EmailInvoicesProcess;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.RALogFile;
import obvatia.bl.billing.StatementGeneratorProcess;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Language;
import obvatia.bl.message.MessageInvoiceService;
import obvatia.bl.message.MessageService;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SendReportsFromServer;

import java.util.ArrayList;
import java.util.List;
import java.sql.Types;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives each bean lookup a new instance, so the per-run fields below (lists,
 * settings, log) are not shared between runs.
 */
@Service
@Scope("prototype")
public class ExportAndSendInvoicesForRA implements MethodObject {

	private ABSResourceBundle res;
	/**
	 * Read once when the object is built; it later supplies the locale for messages and the
	 * current business unit for statements and email routing.
	 */
	private Session session = ServerSessionMgr.getCurrentSession();
	private PDLanguage pdLanguage;
	private PDBusinessUnit pdBusinessUnit;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDReportParam pdReportParam;
	private PDRouteTransaction pdRouteTransaction;
	private PDStatementLine pdStatementLine;
	private PDCustomer pdCustomer;
	private Plant plant;
	private RALogFile raLog;
	/**
	 * Filled only by exportFilesToPDF; if the input batch was empty it stays unset and
	 * emailPdfFiles sends nothing for it.
	 */
	private ArrayList<InvoiceHeader> statementsToBeEmailed;
	private ArrayList<InvoiceHeader> invoicesToBeEmailed;
	private List<InvoiceHeader> invoices;
	private static final String SPACE = " ";
	/**
	 * Holds the last setting-error text; writeError logs whatever it contains at that moment.
	 */
	private String msg;
	private String pdfExportPath;
	/**
	 * Passed to the statement generator and set to 0 when the ARAGINGMETHOD setting cannot be
	 * read.
	 */
	private int arAggingMethod;
	private boolean settlementActive;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	/**
	 * raLog is assigned before the settings are read, because each failed read logs through
	 * writeError. Each setting has its own try block, so one missing setting does not stop the
	 * others from loading.
	 */
	public void initialize(List<InvoiceHeader> invoices, Plant plant, RALogFile raLog) {
		this.invoices = invoices;
		this.plant = plant;
		this.raLog = raLog;
		// The bundle must be loaded before the settings, since the error messages are built from
		// its strings.
		res = ABSResourceBundle.getBundle("SendInvoice_Res", session.getLocale());
		try {
			arAggingMethod = systemSettingsAndModulesMgr.getIntSettingValue(plant, "ARAGINGMETHOD");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " ARAGINGMETHOD " + res.getString("for_plant") + " " + plant.getCode()
					+ " " + res.getString("not_defined_process");
			arAggingMethod = 0;
			writeError();
		}
		try {
			pdfExportPath = systemSettingsAndModulesMgr.getStringSettingValue(plant, "PDFEXPORTPATH");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " PDFEXPORTPATH " + res.getString("for_plant") + " " + plant.getCode()
					+ " " + res.getString("not_defined_process");
			pdfExportPath = null;
			writeError();
		}
		try {
			settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (Exception e) {
			msg = res.getString("System_Setting") + " SETTLEMENTACTIVE " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			settlementActive = false;
			writeError();
		}
	}

	/**
	 * Annotated to run in a new transaction that commits at the end. Any exception from export or
	 * email is only logged and not rethrown, so the caller never sees a failure. The log is always
	 * closed here, so this method ends the use of raLog.
	 */
	@AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
	public void exportAndEmailInvoices() throws Exception {
		try {
			raLog.write("Export Invoices and Statements To PDF", 1);
			exportFilesToPDF();
			raLog.write("Email Invoices and Statements to Customers", 1);
			this.emailPdfFiles();
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		} finally {
			if (raLog != null) {
				raLog.close();
			}
		}
	}

	/**
	 * Returns at once for an empty or absent batch.
	 */
	public void exportFilesToPDF() throws Exception {
		if (invoices == null || invoices.isEmpty())
			return;
		statementsToBeEmailed = new ArrayList<>();
		invoicesToBeEmailed = new ArrayList<>();
		for (InvoiceHeader invoiceHeader : invoices) {
			pdInvoiceHeader.loadInfo(invoiceHeader);
			try {
				// Document type 2 is handled as a statement; any other value is handled as an
				// invoice.
				if (invoiceHeader.getDocumentType() == 2) {
					exportStatementsToPDF(invoiceHeader);
					statementsToBeEmailed.add(invoiceHeader);
				} else {
					exportInvoicesToPDF(invoiceHeader);
					invoicesToBeEmailed.add(invoiceHeader);
				}
			} catch (Exception e) {
				// A failure is logged at level 3, this header's route transactions are marked with
				// status 3 and the message, and the exception is rethrown. That ends the loop, so
				// later headers are not exported and exportAndEmailInvoices skips emailing
				// altogether.
				raLog.write(e.getMessage(), 3);
				pdRouteTransaction.updateTransWithIHToProcessed(invoiceHeader.getID(), 3,
						e.getMessage());
				throw e;
			}
		}
	}

	private void exportInvoicesToPDF(InvoiceHeader invoiceHeader) throws Exception {
		// The returned type selects the exporter below: 1, 3 and 4 each have their own method, and
		// every other value falls to the EU direct-invoice export.
		int type = SendReportsFromServer.getInvoiceType(invoiceHeader.getID(), invoiceHeader.getParentInvoiceHeaderID(),
				invoiceHeader.getInvoiceFrequency().getInvoiceFrequencyNumber(), settlementActive);
		Language language = getLanguageFromCustomer(invoiceHeader);
		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0);
		// Returns -1 if the parameters could not be created, and that value is still passed to the
		// exporter.
		long reportRunID = createReportParamForInvoice(invoiceHeader, type);
		String fileName;
		switch (type) {
		case 1:
			fileName = sendReportsFromServer.exportConsolidatedInvoice(invoiceHeader, reportRunID, language.getCode());
			break;

		case 3:
			fileName = sendReportsFromServer.exportDirectInvoiceUS(invoiceHeader, reportRunID, language.getCode(),
					true);
			break;

		case 4:
			fileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceHeader, reportRunID, language.getCode(),
					false);
			break;
		default:
			fileName = sendReportsFromServer.exportDirectInvoiceEU(invoiceHeader, reportRunID, language.getCode(), true);
			break;
		}

		// Only a returned file name sets EMAILSTATUS to 1. Without one the miss is just logged,
		// and the caller still queues the header for email.
		if (fileName != null) {
			pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS", invoiceHeader.getID(), 1,
					Types.INTEGER);
			raLog.write("Export invoice " + invoiceHeader.getInvoiceNumber() + " to " + pdfExportPath);
		} else {
			raLog.write("Invoice " + invoiceHeader.getInvoiceNumber() + " has not been exported...");
		}
	}

	private Language getLanguageFromCustomer(InvoiceHeader invoiceHeader) throws Exception {
		// Uses the header's customer if present, otherwise the debtor.
		Customer cust = invoiceHeader.getCustomer() != null ? invoiceHeader.getCustomer() : invoiceHeader.getDebtor();
		Language language = pdLanguage.getLanguageForCustomer(cust.getID());
		// An empty language code falls back to the plant's language, but only when a plant was
		// given.
		if (language.getCode().isEmpty() && plant != null)
			language = plant.getLanguage();
		return language;
	}

	private long createReportParamForInvoice(InvoiceHeader invoiceHeader, int type) {
		try {
			List<ReportParam> params = new ArrayList<ReportParam>();
			ReportParam rp;
			// Type 3 keys the report parameter by invoice number; every other type keys it by
			// header ID.
			if (type == 3)
				rp = new ReportParam(invoiceHeader.getInvoiceNumber(), 0);
			else
				rp = new ReportParam(invoiceHeader.getID(), 0);
			params.add(rp);
			return Main.getBean(ReportParamCreator.class).createReportParams(params);
		} catch (Exception e) {
			// Errors are logged only, and the method then returns -1.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return -1;
	}

	private void exportStatementsToPDF(InvoiceHeader invoiceHeader) throws Exception {
		StatementGeneratorProcess statementGeneratorProcess = Main.getBean(StatementGeneratorProcess.class);
		// Sets the customer's language on the plant of the session's current business unit; the
		// change remains on that object after this call.
		session.getCurrentBusinessUnit().getPlant().setLanguage(getLanguageFromCustomer(invoiceHeader));
		statementGeneratorProcess.exportStatementsToPDFForRA(raLog, 3, pdfExportPath,
				arAggingMethod, invoiceHeader, 1);
	}

	/**
	 * Emails the exported statements and invoices. Invoices are handed to the
	 * message agent when it is used for the current business unit.
	 */

	public void emailPdfFiles() throws Exception {

		// Statements are always sent through sendAllInvoices with kind 2 and the statement-line
		// data object. Invoices sent that way use kind 1 and no statement-line object.
		EmailInvoicesProcess emailInvoicesProcess = Main.getBean(EmailInvoicesProcess.class);

		if (statementsToBeEmailed != null && !statementsToBeEmailed.isEmpty()) {
			emailInvoicesProcess.sendAllInvoices(raLog, statementsToBeEmailed, 2, session, pdInvoiceHeader,
					pdBusinessUnit, pdRouteTransaction, pdStatementLine, pdCustomer);
		}
		if (invoicesToBeEmailed != null && !invoicesToBeEmailed.isEmpty()) {
			if (Main.getBean(MessageService.class).useMessageAgent(1,
					session.getCurrentBusinessUnit().getID())) {
				Main.getBean(MessageInvoiceService.class)
				.fillMessageDetailsForInvoice(invoicesToBeEmailed, "SendInvoicesForRA");
			} else {
				emailInvoicesProcess.sendAllInvoices(raLog, invoicesToBeEmailed, 1, session, pdInvoiceHeader,
						pdBusinessUnit, pdRouteTransaction, null, pdCustomer);
			}
		}
	}

	/**
	 * Logs msg at level 3, the same level used for export failures.
	 */
	private void writeError() {
		raLog.write(msg, 3);
	}

}
