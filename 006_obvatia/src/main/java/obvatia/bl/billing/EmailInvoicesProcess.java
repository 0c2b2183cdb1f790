/*
 * Mails invoices, statements and client invoices as attachments taken from a per-debtor export
 * folder, and creates the PDFs those mails need. The scheduled entry sendInvoicesByEmail reads
 * plant settings into the fields debug, pdfExportPath and emailMergePDF, exports pending PDFs,
 * then mails one header at a time and commits after each. sendInvoice mails a single document, and
 * sendAllInvoices groups a given list of headers by recipient address before sending. Every entry
 * sets those fields before the file helpers read them, so a call must start at an entry method.
 * Results go to a scheduled log, an RALogFile, or a writer plus callback listener.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.AbsLogProcessJob;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.applicationaccess.EmailSetting;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Debtor;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDRouteTransaction;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dto.billing.DTOInvoiceHeaderForExport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.PdfUtils;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every lookup its own instance. The entry methods keep per-run state in
 * fields (debug, pdfExportPath, emailMergePDF and the shared date format), so two runs on one
 * instance would overwrite each other's settings.
 */
@Service
@Scope("prototype")
public class EmailInvoicesProcess implements MethodObject{

	private final static Logger logger = LogManager.getLogger();

	/**
	 * Map key under which the interactive sendInvoices stores a recipient's pay-by list. The file
	 * is therefore attached once per address, however many of that address's headers match it in
	 * the folder.
	 */
	private static final String PAYBYLIST = "paybylist";

	private static final String SPACE = " ";

	/**
	 * Fixed mode argument that sendInvoice passes to
	 * StatementGeneratorProcess.attachAndPrintInvoices.
	 */
	private static final int STATEMENTEMAILANDPRINT_NOTUSED = 99;
	public static final String NEWLINE = "\r\n";
	/**
	 * Padding modes for fill. LEFT calls ABSStringUtils.LeftPad, RIGHT calls rightPad, and CENTER
	 * splits the spare width itself. Any other value leaves the trimmed text unpadded.
	 */
	public static final int LEFT = 1;
	public static final int RIGHT = 2;
	public static final int CENTER = 3;
	/**
	 * Joins two different recipient addresses in getEmailToSendInvoiceOrStatement. The joined text
	 * is handed whole to ABSEmailUtil.getEmailAddresses to build the To array, and in the
	 * interactive sendInvoices it is also the key that groups headers per mail.
	 */
	public static final String EMAIL_SEPARATOR="; ";

	public static final int COMPORT_DEFAULT = 1;
	public static final int FLOWCONTROL_DEFAULT = 1;
	/**
	 * Widths of the four log columns, indexed in this order: customer number, name, send-to
	 * address, file name. getHeader, getMsgEmailSent and writeMsgSent all index into this array.
	 */
	private static final int COL_SIZES[] = { 10, 40, 60, 255 };
	/**
	 * Pause in milliseconds after an error message has been written
	 */
	private static final int TIME_TO_WAIT_FOR_LOG_DISPLAY = 2000;

	/**
	 * Used only by exportInvoicesToPDF, to export each invoice's appendix files.
	 */
	private ApplicationAccessService applicationAccessService;

	/**
	 * Formats the time stamp used to rename a sent PayByList.pdf to PayByList_<yyyyMMdd_HHmm>.pdf,
	 * which frees the fixed name for the next pay-by list. SimpleDateFormat keeps internal state,
	 * so this instance-level formatter depends on one run per instance.
	 */
	private final SimpleDateFormat sdf= new SimpleDateFormat("yyyyMMdd_HHmm");

	/**
	 * Data-access objects for headers, business units, customers, contact persons, languages and
	 * statement lines. The batch path uses these fields. sendAllInvoices and the interactive
	 * sendInvoices take their own header, business unit, customer and statement-line objects as
	 * parameters, and those parameters hide the fields inside them.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private PDBusinessUnit pdBusinessUnit;
	private PDCustomer pdCustomer;
	private PDContactPerson pdContactPerson;
	private PDLanguage pdLanguage;
	private PDStatementLine pdStatementLine;
	/**
	 * Resolves status IDs by group and code; it is used once, to find the status filter for
	 * consolidated children.
	 */
	private AppServerCache appServerCache;
	/**
	 * Passed to the callback thread servers that the two statement export methods start.
	 */
	private CallbackManager callbackManager;

	/**
	 * Set from DEBUG_LEVEL by every entry method. When true, it enables debug log lines, the lists
	 * of file names found, and the MailSender debug flag.
	 */
	private boolean debug;
	/**
	 * Export root, kept with a trailing separator. Each debtor's documents are looked for in
	 * pdfExportPath + debtorNumber + separator; e.g. root /exports and debtor 4711 give
	 * /exports/4711/. filterFilesToSend reads this field, so an entry method must set it first.
	 */
	private String pdfExportPath;
	/**
	 * EMAILMERGEPDF for the plant. 0 attaches files separately. In the batch loop a positive
	 * value, and in the interactive sendInvoices any non-zero value, merges each mail's PDFs into
	 * <invoiceNumber>_invoicedocuments.pdf. With 2, filterFilesToSend also leaves out a child
	 * consolidated invoice's own invoice_<n>.pdf.
	 */
	private int emailMergePDF;

	/**
	 * Scheduled entry for one plant. It loads the settings every later step depends on, mails the
	 * pending documents, then creates PDFs still flagged as needed. Each msg is composed before
	 * its setting is read, so when a read throws ServerArchipelException the SendEmailException
	 * names that setting and keeps the original as suppressed. Exceptions from the sending phase
	 * propagate to the caller.
	 */
	public void sendInvoicesByEmail(PlantProcess plantprocess, int processType) throws Exception {
		ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");

		String msg = "";
		Plant plant = plantprocess.getPlant();
		// Falls back to the session's current plant when the process carries none. sendInvoices
		// and the PDF pass repeat this fallback for themselves.
		if (plant == null) {
				plant = getCurrentPlant();
		}

		boolean isSettlementActive = false;
		try {
			// Any non-zero DEBUG_LEVEL switches on debug output for the whole run.
			debug = (getIntSettingValue(plant, "DEBUG_LEVEL") != 0);

			msg = res.getString("System_Setting") + " PDFEXPORTPATH " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			pdfExportPath = getStringSettingValue(plant, "PDFEXPORTPATH");
			// A trailing separator is added so that later concatenations with a debtor number form
			// a subfolder path.
			if (!pdfExportPath.endsWith(File.separator)) {
				pdfExportPath = pdfExportPath + File.separator;
			}
		
			msg = res.getString("System_Setting") + " EMAILMERGEPDF " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			emailMergePDF = getIntSettingValue(plant, "EMAILMERGEPDF");

			msg = res.getString("System_Setting") + " SETTLEMENTACTIVE " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			// Settlement mode changes address selection in getEmailToSendInvoiceOrStatement and
			// enables the PDF creation pass.
			isSettlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");

		} catch (ServerArchipelException e) {
			SendEmailException see = new SendEmailException(msg);
			see.addSuppressed(e);
			throw see;
		}

		 // Sending comes first. The PDF creation pass that follows returns at once unless its own
		 // settlement and setting checks pass.
		 sendInvoices(plantprocess, processType, res, isSettlementActive);
		 exportInvoicesOrStatementsNeedToCreatePdf(plantprocess, processType, res, pdfExportPath, isSettlementActive);
	}

	/**
	 * Batch send for one plant. It exports pending PDFs and loads the headers ready to send, plus
	 * pay-by customers when the EXTINVOICESTRALFORS module is on. It then mails each header's
	 * files and commits per header, mails the pay-by lists and logs totals. A failed header rolls
	 * back only its own work and the loop goes on; any failure leaves the process status at 6. A
	 * missing e-mail setting, a mail setting error or a failed load ends the whole run, and
	 * finally still closes the log.
	 */
	private void sendInvoices(PlantProcess plantprocess, final int processType, ABSResourceBundle res, boolean isSettlementActive) throws Exception {
		Plant plant = plantprocess.getPlant();
		if (plant == null) {
			plant = getCurrentPlant();
		}
		boolean hasInvoiceScript = hasModule(ABSModules.INVOICESCRIPT);
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		if(absLogProcessJob != null) {
			absLogProcessJob.setPlant(plant);
		}
		ScheduledProcessLogFile log = null;

		// The document type chooses which headers are loaded, which e-mail setting is used and
		// which of the special cases below apply.
		int documentType = getDocumentType(processType);
		String docType = null;

		// used only for invoices
		ArrayList<Long> checkedInvoices = new ArrayList<Long>();

		ArrayList<InvoiceHeader> invoices = new ArrayList<InvoiceHeader>();

		// used for pay by lists
		ArrayList<Customer> payByCustomers = new ArrayList<>();

		// Defaults for prepareLog when the process has no log job: no job ID and log destination
		// 1.
		long absLogProcessJobID = -1;
		int systemSettingLogDestination = 1;
		// With this module, customers who have only a pay-by list are mailed in a second loop
		// after the invoices.
		boolean hasExtInvoicesTralFors = hasModule(ABSModules.EXTINVOICESTRALFORS);
				
		// EMAILPDFMAXIMUMSIZE is in megabytes: 10 becomes 10 * 1024 * 1024 = 10485760 bytes. A
		// non-numeric value throws NumberFormatException here, before the log is opened.
		String EMAILPDFMAXIMUMSIZE = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
		Long bytesEmailPdfMaximumSize = 1024l * 1024l * Long.parseLong(EMAILPDFMAXIMUMSIZE);
		
		// Statements with more invoice lines than this do not get invoice copies attached; see
		// checkSizeForInvoicesToAttach.
		int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");

		try {
			docType = getDocumentTypeText(res, documentType);

			log = prepareLog(absLogProcessJob, docType, absLogProcessJobID, systemSettingLogDestination);
				// Process type 22 generates and exports statements through
				// StatementGeneratorProcess, and an error there ends the run. Other types export
				// invoices; an export error is only logged, so PDFs already in the folder can
				// still be mailed.
				if (processType == 22) {
					exportStatementsToPDF(plantprocess, plant, res);
				} else {
					try{
						exportInvoicesToPDF(plant.getID(), documentType, isDirectInvoice(processType), pdfExportPath);
					} catch(Exception ex){
						writeError(log, res.getString("Error_while1") + " " + res.getString("msgExporting_pdf") + " " + res.getString("Reason_") + " " + ex.getMessage());
					}
				}
	
			try {
				// isDirectInvoice is true only for process type 25. A load failure is logged and
				// rethrown, which ends the run.
				invoices = pdInvoiceHeader.getInvoicesReadyToSend(plant.getID(), documentType, isDirectInvoice(processType));
				if (hasExtInvoicesTralFors)
					payByCustomers = pdCustomer.getAllPayByCustomersForEmailInvoices(plant.getID(), documentType, isDirectInvoice(processType));
			} catch (Exception ex) {
				writeError(log,res.getString("Error_while") + " " + docType + " "
								+ res.getString("to_be_emailed_") + res.getString("Reason_") + ex.getMessage());
				throw ex;
			}
	
			// With nothing to send the method returns early, and the finally block still closes
			// the log. The pay-by list message appears only when that module is on and the type is
			// not client invoices.
			if (invoices.isEmpty() && payByCustomers.isEmpty()) {
				writeError(log, res.getString("No") + " " + docType + " "
							+ res.getString("to") + " " + res.getString("email") + " "
							+ res.getString("have_been_found_"));
	
				if (isPayByCustomerAndDocTypeValid(documentType, hasExtInvoicesTralFors))
					writeError(log,
								res.getString("No") + " " + res.getString("payByListsForCustomersWithNoInvoices") + " "
										+ res.getString("to") + " " + res.getString("email") + " "
										+ res.getString("have_been_found_"));
	
				return;
			}
	
			// Status ID for code 2 in group IN. It is used as the status filter when a
			// consolidated parent's children are fetched.
			long statusSettled = appServerCache.getStatusID("IN", "2", getCurrentLocale());

			// One MailSender serves the whole run. setMailSettingsPerBU overwrites its server,
			// user, password, port and STARTTLS flag whenever the business unit or plant changes.
			MailSender mailSender = setMailDebugLevel(debug);
			EmailSetting emailSetting = null;
	
			String subject = null;

			// Mail settings and the e-mail setting are reloaded only when a header's business unit
			// differs from the previous one, so consecutive headers of one unit share them. The
			// pay-by loop reads lastPlantID again, so it does not reload the plant last configured
			// here.
			long lastInvoiceBusinessUnitID = -1;
			long lastPlantID = -1;
			boolean hasHeader = false;
			boolean hasBillToTemplate = false;
			boolean hasDelToTemplate = false;
			boolean hasInvoiceNumberTemplate = false;
			// Cleared by any per-header or per-customer failure. At the end it decides whether the
			// process status becomes 6.
			boolean allSentSuccessfull = true;
			// sendSuccess counts headers, including split-up members skipped because their group
			// was already mailed. Skipped child consolidated invoices count as neither a success
			// nor an error.
			int sendErrors = 0;
			int sendSuccess = 0;
			for (int i = 0; i < invoices.size(); i++) {
	
				InvoiceHeader ih = invoices.get(i);
				// The business unit has changed: load it, point the mail sender at its plant's
				// server settings and fetch the e-mail setting for this document type.
				if (ih.getInvoiceBusinessUnit().getID() != lastInvoiceBusinessUnitID) {
					lastInvoiceBusinessUnitID = ih.getInvoiceBusinessUnit().getID();
					BusinessUnit bu = new BusinessUnit(ih.getInvoiceBusinessUnit().getID());
					pdBusinessUnit.load(bu);
					lastPlantID = bu.getPlant().getID();
					setMailSettingsPerBU(plant, res, log, bu, null, null, mailSender);
	
					// A client invoice (type 3) is looked up as e-mail document type 24. The null
					// check throws outside the per-header try, so a missing setting stops the
					// whole run, not just this header.
					emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(bu,
								decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
					if (emailSetting == null) {
						String msg = res.getString("Email_Settings_for") + " " + plant.getCode() + " "
									+ res.getString("for_document_type") + " " + docType + " "
									+ res.getString("not_defined_process");
						writeError(log, msg);
						throw new Exception(msg);
					} else {
						subject = emailSetting.getSubject();
						// The template flags are set from the current business unit's subject,
						// so each business unit uses only its own markers.
						hasBillToTemplate = subject.contains("#B");
						hasDelToTemplate = subject.contains("#D");
						hasInvoiceNumberTemplate = subject.contains("#N");
					}
				}
	
				writeLogInDebugMode(log, "Start process of invoice header=" + ih.getInvoiceNumber());
				// get invoice info (debtor and customer information is needed below)
				String billToCustomerNumber = getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
				try {
					// fetch child consolidated invoices
					ArrayList<InvoiceHeader> invoicesFound = new ArrayList<InvoiceHeader>();
					// Consolidated parent whose debtor's EmailConsolidatedInvoice is 0: its own ID
					// equals its parent ID and the parent ID is not -999. Its consolidated
					// children for the same number and date are fetched so they all go out in one
					// mail. The condition holds only for process type 21, since 25 is excluded and
					// 22 and 138 are not document type 1.
					if (!isDirectInvoice(processType) && getDocumentType(processType) == 1
								&& ih.getParentInvoiceHeaderID() != -999 && ih.getID() == ih.getParentInvoiceHeaderID()
								&& ih.getDebtor().getCustomerBillingInfo().getEmailConsolidatedInvoice() == 0) { // 0: all child invoices in the same e-mail
	
								invoicesFound = pdInvoiceHeader.getConsolidatedInvoicesToPrint(null,
											-1, // invoicetype
											-1, // invoicefrequencyID
											-1, // updatetype
											-1, // customerID
											ih.getInvoiceNumber(), // firstinvoice
											ih.getInvoiceNumber(), // lastinvoicenumber
											ih.getInvoiceDate(), // firstinvoicedate
											ih.getInvoiceDate(), // lastinvoicedate
											statusSettled, // status
											false, // invoiceperproduct
											true, // compressed/leftjoin
														// chargingperiodproduct
											true, // withfrights
											false, // onlyfrights
											true, // onlyconsolidated
											-1); // businessgroup
								// Every child gets the parent's debtor, so filterFilesToSend
								// searches the parent debtor's folder and reads that debtor's
								// billing flags.
								Debtor deb = ih.getDebtor();
								invoicesFound.forEach(ihx -> ihx.setDebtor(deb));
								writeLogInDebugMode(log, "\tfound " + invoicesFound.size() + " consolidated invoices for "
											+ ih.getInvoiceNumber());
								
					} else if (!isDirectInvoice(processType) && getDocumentType(processType) == 1
								&& ih.getParentInvoiceHeaderID() != -999 && ih.getID() != ih.getParentInvoiceHeaderID()) {
								// Child of a consolidated parent in process type 21. It is not
								// mailed on its own; it goes out with its parent when the parent's
								// branch above fetches the children. It counts as neither a
								// success nor an error.
								writeLogInDebugMode(log, "\tChild invoice: " + ih.getInvoiceNumber());
								continue;
					} else if (getDocumentType(processType) == 1 && ih.getSplitUpCode() != null) {
	
								// Split-up invoice (document type 1 with a SplitUpCode). Siblings
								// matching this header's customer, date, frequency and business
								// unit are fetched, and the whole group goes out in one mail under
								// its lowest invoice number.
								invoicesFound = pdInvoiceHeader.getAddSplitUpInvoices(ih.getID(),
											ih.getCustomer().getID(), ih.getInvoiceDate(),
											ih.getInvoiceFrequency().getID(), ih.getInvoiceBusinessUnit().getID());
	
								writeLogInDebugMode(log, "\tfound splitup invoices for " + ih.getInvoiceNumber());
								// search the minInvoiceNumber from those splitedUp invoices
								InvoiceHeader minInvoice = ih;
								for (InvoiceHeader ihSplitup : invoicesFound) {
									if (ihSplitup.getInvoiceNumber() < minInvoice.getInvoiceNumber()) {
											minInvoice = ihSplitup;
									}
								}
	
								writeLogInDebugMode(log, "\tsearch if minInvoice " + minInvoice.getInvoiceNumber()
											+ " was already sent");
								// search if i have already sent this one
								boolean sendNow = true;
								// checkedInvoices holds every invoice number already sent in
								// this run. It stops a split-up group from being mailed twice.
								for (int j = 0; j < checkedInvoices.size(); j++) {
									// Linear scan: the group counts as sent once its lowest number
									// is in checkedInvoices.
									if (minInvoice.getInvoiceNumber() == checkedInvoices.get(j)) {
											sendNow = false;
											break;
									}
								}
	
								// The group was already mailed. This header gets EMAILSTATUS 2
								// through updateEmailStatus, is counted as sent and has its number
								// recorded, without sending again.
								if (!sendNow) // if we already sent the minimum Invoice Number do not send again this
																		// information to email
								{
									write(log,
												res.getString("Splitup_Invoice_per") + ih.getInvoiceNumber()
														+ res.getString("already_tried_to_send"));
									updateEmailStatus(ih.getID(), 2);
									sendSuccess++;
									checkedInvoices.add(ih.getInvoiceNumber());
									continue;
								} else {
									writeLogInDebugMode(log,
												"\tsend this Minimum Invoice Number from those invoices Splitted by Cost Center ");
									// we dont send the specific invoiceHeader but the minimum one among
															// those splitedUp
									if (!minInvoice.equals(ih)) {
											// When the lowest header is a sibling, its export
											// information is loaded so it can replace ih for the
											// address, folder and subject.
											minInvoice = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(minInvoice);
									}
	
									// The current header joins its siblings, and from here on ih
									// refers to the lowest one.
									invoicesFound.add(ih); // the current invoice header is sent together with the
															// other split up invoices: only ONE EMAIL is sent for all
															// Splited Invoices
									ih = minInvoice;
								}
					} else {
								// simple invoice - add it to invoicesFound
								invoicesFound.add(ih);
					}
	
					String toEmail = null;
					// Settlement mode decides between the header's contact person and the
					// EMAILDIRECTINVOICETO rules. The result may hold two addresses joined with ";
					// ".
					toEmail = getEmailToSendInvoiceOrStatement(ih, isSettlementActive);
	
					// No address: counted as an error and skipped without touching EMAILSTATUS.
					if (toEmail == null || toEmail.isBlank()) {
							allSentSuccessfull = false;
							sendErrors++;
							writeError(log, res.getString("Error_while_sending") + " " + docType + " "
										+ ih.getInvoiceNumber() + billToCustomerNumber + ". "
										+ res.getString("To_Email_not_found_"));
							continue;
					} else {
						// search for the file to be sent
						writeLogInDebugMode(log, "\tsearch file(s) to export:");
						// The main header's debtor folder must exist. If checkFolderExists reports
						// it missing with FileNotFoundException, the header is skipped as an
						// error. Merged files are written to this folder.
						String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
						
						try {
							ABSFileUtils.checkFolderExists(folderExport);
						} catch (FileNotFoundException fnfe) {
									allSentSuccessfull = false;
									sendErrors++;
									writeError(log, res.getString("Error_while_sending2") + " " + res.getString("email") + " "
												+ docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " "
												+ res.getString("not_found_"));
									continue;
						}
						// This is the same list object as invoicesFound, not a copy. Invoice
						// copies appended below for a statement therefore also end up in
						// checkedInvoices after a successful send.
						ArrayList<InvoiceHeader> listInvoicesToSend = invoicesFound;
						ArrayList<String> listFilesToSend = new ArrayList<String>();
						ArrayList<String> mergedFilesToSend = new ArrayList<String>();
	
						ArrayList<InvoiceHeader> invoicesSent = new ArrayList<>();
						List<Long> listDelToCustomers = new ArrayList<>();
						List<Long> listBillToCustomers = new ArrayList<>();
						List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
						boolean isConsolidated = false;
					
						// Statement whose debtor wants invoice copies. If the statement's invoice
						// lines stay within MAXSTATEMENTSIZEFOREMAIL, a light header is appended
						// for each copy so its files are searched too.
						if (documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
							
							if (checkSizeForInvoicesToAttach(null, null, log, null, ih.getInvoiceNumber(), ssMAXSTATEMENTSIZEFOREMAIL, pdStatementLine)) {
							
								List<DTOInvoiceHeaderForExport> dtoInvoicesToSend = pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false);
							
								for (DTOInvoiceHeaderForExport dtoInvoce : dtoInvoicesToSend) {
									InvoiceHeader tempIh = getInvoiceFromDTO(ih.getDebtor(), dtoInvoce);
									listInvoicesToSend.add(tempIh);
								}
							}
						}
						// Collects the files of every header in this mail into one list. A header
						// with an unreadable file drops only its own files.
						for (int inv = 0; inv < listInvoicesToSend.size(); inv++) {
							
							InvoiceHeader invoiceToSend = listInvoicesToSend.get(inv);
							long invoiceNumberToSend = invoiceToSend.getInvoiceNumber();
							writeLogInDebugMode(log, "\tEmail invoice=" + invoiceNumberToSend);

							// Called with a null dialog name, the search makes a single attempt
							// and does not wait for files to appear.
							File[] filesToSend = searchForFilesToSend(null, null, null, null, invoiceToSend,
										processType);
							String debugfileNames = "";
							// Add all files to send to email (both statement and all invoices)
							int sizeBefore = listFilesToSend.size();
							for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
								String fileNameToSend = filesToSend[j].getAbsolutePath();
								if (debug)
										debugfileNames += filesToSend[j].getPath() + ";";
								File file = new File(fileNameToSend);
								// validate that file exists and it can be read
								if (file.exists() && file.canRead()) {

									// Check if document has template.
									String pdfTemplatePath = invoiceToSend.getInvoiceBusinessUnit()
												.getInvoicePdfTemplate();
									// When the header's business unit has a PDF template, it is
									// overlaid on the file in place, except for names containing
									// acceptgiro. An overlay failure is logged and the file goes
									// out without it. Copies built from DTOs carry the template
									// path from their own DTO.
									if(pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !fileNameToSend.toLowerCase().contains("acceptgiro")) {
										try {
												PdfUtils.overlayPdfWholeDocument(fileNameToSend, pdfTemplatePath, fileNameToSend);
										} catch (IOException e) {
												writeError(log,"Problem with adding the overlay to the document. Message: " + e.getMessage());
										}
									}
										
									// Both lists skip duplicates, because one file can match
									// several headers; e.g. paybylist.pdf matches every header in
									// the debtor's folder.
									if (!listFilesToSend.contains(fileNameToSend))
										listFilesToSend.add(fileNameToSend);

									if (!invoicesSent.contains(invoiceToSend))
										invoicesSent.add(invoiceToSend);
								} else {
										allSentSuccessfull = false;
										sendErrors++;
										writeError(log, res.getString("Error_while1") + res.getString("emailing") + " " + docType + " "
													+ invoiceToSend.getInvoiceNumber() + ". " + res.getString("File") + " " + fileNameToSend + " " + res.getString("not_found_"));
										// cancel to send files for this invoice header due to an error
										while (listFilesToSend.size() > sizeBefore) {
											// Removes only the entries added for this header,
											// newest first.
											listFilesToSend.remove(listFilesToSend.size() - 1);
										}
										break;
								}
							}
							// check existance of files to send
							if (listFilesToSend.isEmpty()) {
								// The list accumulates across the mail's headers, so this error
								// fires only while nothing has been collected yet.
								allSentSuccessfull = false;
								sendErrors++;
								writeError(log, res.getString("Error_while_sending3") + " "
											+ res.getString("email") + " " + docType + " "
											+ invoiceToSend.getInvoiceNumber() + billToCustomerNumber + ". "
											+ res.getString("File_s_not_found_"));
								continue;
							} else {
								if (!"".equals(debugfileNames)) {
										writeLogInDebugMode(log, "\t Files to send: " + debugfileNames);
								}
							}
								
						}
	
						// Subject lists are built from the main header only: #D takes the delivery
						// customer and #B the debtor. When only #D is used and the header has a
						// parent ID, the debtor also goes into the #B list, which
						// calculateEmailSubject reads for consolidated mails.
						if (hasDelToTemplate)
							if (!listDelToCustomers.contains(ih.getCustomer().getNumber()))
								listDelToCustomers.add(ih.getCustomer().getNumber());
	
						if (hasBillToTemplate
									|| (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
							if (!listBillToCustomers.contains(ih.getDebtor().getNumber()))
								listBillToCustomers.add(ih.getDebtor().getNumber());
						}
	
						// A consolidated parent (own ID equals parent ID) gets the consolidated
						// subject rules.
						if (ih.getParentInvoiceHeaderID() == ih.getID()) {
							isConsolidated = true;
						}
	
						if (hasInvoiceNumberTemplate) {
							addInvoiceNumbersForTemplate(ih.getID(),
										ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(),
										listInvoiceNumbersForTemplate);
						}
	
						// The column header goes to the log once per run, just before the first
						// sent line.
						if (emailSetting != null) {
							writeLogInDebugMode(log, "\tStart sending to email: " + toEmail);
							if (!hasHeader) {
								writeHeader(log, res);
								hasHeader = true;
							}
							// Check if the PDF files should be merged into one file
							if(emailMergePDF > 0 && !listFilesToSend.isEmpty()) {
									
								// Merge step: files are merged in creation-time order into
								// <invoiceNumber>_invoicedocuments.pdf in the debtor folder. With
								// INVOICESCRIPT, names without .PDF are kept out of the merge and
								// attached alongside it.
								List<String> listFilesToMerge = getFilesInCreationTimestampOrder(listFilesToSend);
								// Gets rid of other stuff than PDFs, because we can only merge PDF
								List<String> otherFiles = new ArrayList<>();
								if(hasInvoiceScript) { 
									List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
									for (String checkFile : listFilesToMerge) {
										if (checkFile.toUpperCase().contains(".PDF"))
											listFilesToMergeOnlyPDF.add(checkFile);
										else
											otherFiles.add(checkFile); // only PDF documents will be merged
									}
									listFilesToMerge = listFilesToMergeOnlyPDF;
								}
									
								// The first header in invoicesFound gives the merged file its
								// name.
								PdfUtils.mergePdfFiles(folderExport + invoicesFound.get(0).getInvoiceNumber()
										+ "_invoicedocuments.pdf", listFilesToMerge);
									
								mergedFilesToSend.add(folderExport + invoicesFound.get(0).getInvoiceNumber()
										+ "_invoicedocuments.pdf");
									
								// The merged file replaces the separate files, so they are no
								// longer attached.
								listFilesToSend = mergedFilesToSend;
								listFilesToSend.addAll(otherFiles);
							}
								
							// Without the general merge, a statement whose debtor wants copies
							// attached and merged becomes one Statement_<n>_InvoiceCopies.pdf. The
							// statement stays first and the copies follow in the order set by
							// orderInvoicesForMerge.
							if (emailMergePDF == 0) {
								if (documentType == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() 
										&& ih.getDebtor().getCustomerBillingInfo().isMergePDF()) {
										orderInvoicesForMerge(listFilesToSend);
										Runtime rt = Runtime.getRuntime();
											
										long freeMemory = rt.freeMemory();
										long totalMemory = rt.totalMemory();
											
										// Memory in use (total minus free) is logged in megabytes
										// before the merge; e.g. 512 MB total and 128 MB free logs
										// 384mb.
										logger.info("EXTRA LOGGING Info before merging to PDF : Plant code " + plant.getCode() + ", " + "customer number " + ih.getDebtor().getNumber() + ", "
												+ "invoice number " + invoicesFound.get(0).getInvoiceNumber() + ", "  + "listFilesToSend size " + listFilesToSend.size() + ", "
																+ "memory available: " + (totalMemory - freeMemory) / (1024 * 1024) + "mb");
											
										String documentName = "Statement_" + invoicesFound.get(0).getInvoiceNumber() + "_InvoiceCopies.pdf";
										// Remove statement document which will be generated in below merge
										listFilesToSend.removeIf(p -> p.contains(documentName));
										// A merged file of that name from an earlier run has just
										// been removed from the inputs, so it is not merged into
										// the new one.
										PdfUtils.mergePdfFiles(folderExport + documentName, listFilesToSend);
										mergedFilesToSend.add(folderExport + documentName);
										listFilesToSend = mergedFilesToSend;
								}
							}
	
							// Array copy of the final list, in the form the mail API takes.
							String[] fileVector = new String[listFilesToSend.size()];
	
							// Nothing to attach: the main header gets EMAILSTATUS 1 and is skipped
							// without counting an error.
							if(listFilesToSend.isEmpty()){
								writeError(log, res.getString("msgNoFileFound"));
								updateEmailStatus(ih.getID(), 1);
								continue;
							}
									
							for (int j = 0; j < listFilesToSend.size(); j++) {
								fileVector[j] = listFilesToSend.get(j);
							}

							// Only statements are limited. The body's bytes in the platform
							// charset plus the attachment sizes are compared with
							// EMAILPDFMAXIMUMSIZE; over the limit, the header gets EMAILSTATUS 4
							// and is skipped.
							if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize,
									emailSetting, listFilesToSend, log, res)) {
								updateEmailStatus(ih.getID(), 4);
								continue;
							}
	
							if (subject == null)
								subject = emailSetting.getSubject();
	
							String tmpSubject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate,
										hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers,
										listInvoiceNumbersForTemplate, isConsolidated, subject);
							// prepareAndSendMail reads the subject from emailSetting, so the
							// filled-in subject is put there for this one send. The template is
							// restored after a successful send.
							emailSetting.setSubject(tmpSubject);
							// Optional pause in milliseconds before each mail, taken from the
							// e-mail setting.
							if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
							}
	
							try {
								// A send failure counts an error and skips the header before its
								// status is written.
								prepareAndSendMail(toEmail, emailSetting, fileVector, mailSender);
							} catch (SendEmailException e) {
								allSentSuccessfull = false;
								sendErrors++;
								String msgErr = res.getString("Error_while_sending") + " " + docType
											+ " " + ih.getInvoiceNumber() + " to customer number" + billToCustomerNumber
											+ ". " + e.getMessage();
								writeError(log, msgErr);
								continue;
							}
							// Reset email subject.
							emailSetting.setSubject(subject);
	
							writeEmailSent(log, ih.getDebtor().getNumber(), ih.getDebtor().getName(), toEmail,
										fileVector);
							writeLogInDebugMode(log, "\tEnd sending email ");
	
							// Marks the statement, or every header that contributed files, as
							// emailed, and stores the address mailed to where none was set.
							updateInvoiceHeaderEmailStatusAndAdress(ih, toEmail, invoicesSent, documentType);
	
							// A sent PayByList.pdf is renamed with a time stamp; a failed rename
							// is only logged.
							File payByListFile = new File(folderExport, "PayByList.pdf");
							if (payByListFile.exists()) {
								boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_"+ sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
								if(!fileRenamed) {
									ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
								}
							}
							writeLogInDebugMode(log, "\t update email status of " + ih.getInvoiceNumber());
							// Records every number in this mail, so a later member of a split-up
							// group sees its group as sent.
							invoicesFound.stream().map(ihx -> ihx.getInvoiceNumber())
										.forEach(checkedInvoices::add);
						}
						// Commits this header's status updates before the next header. A failure
						// in the catch below rolls back only what this header did since the last
						// commit.
						Transaction.commit();
						sendSuccess++;
					}
				} catch (Exception ex) {
					Transaction.rollback();
					allSentSuccessfull = false;
					sendErrors++;
					String msg = res.getString("Error_while_sending2") + " " + res.getString("email")
								+ " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + " ";
					// An exception without a message gets a hint to check the e-mail settings
					// instead.
					if (ex.getMessage() == null) {
						msg += res.getString("Check_your") + " " + res.getString("email") + " "
									+ res.getString("settings") + "!";
					} else {
						msg += res.getString("Reason_") + ex.getMessage();
					}
	
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
			}
	
			// pay by lists
			int sendErrorsCust = 0;
			int sendSuccessCust = 0;
			// The pay-by loop tracks the last default business unit on its own.
			long lastBuID = -1;
			for (int i = 0; i < payByCustomers.size(); i++) {
	
				Customer customer = payByCustomers.get(i);
	
				if (customer.getDefaultBU().getID() != lastBuID) {
					lastBuID = customer.getDefaultBU().getID();
					BusinessUnit bu = customer.getDefaultBU();
	
					// Settings are reloaded only when the unit's plant differs from the one last
					// configured, including the plant left over from the invoice loop. Otherwise
					// the previous e-mail setting is reused.
					if (bu.getPlant().getID() != lastPlantID) {
						lastPlantID = bu.getPlant().getID();
					
						setMailSettingsPerBU(plant, res, log, bu, null, null, mailSender);
	
						emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(bu,
									decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
						if (emailSetting == null) {
							String msg = res.getString("Email_Settings_for") + " "
										+ bu.getPlant().getCode() + " "
										+ res.getString("for_document_type") + " " + docType + " "
										+ res.getString("not_defined_process");
							writeError(log, msg);
							throw new Exception(msg);
						}
					}
				}
				try {
					writeLogInDebugMode(log, "\tEmail payByList=" + customer.getNumber());
					// A customer without an invoice contact person is passed over with no message
					// and no count.
					ContactPerson contactPerson = pdContactPerson.getInvoiceContactPerson(customer.getID());
	
					if (contactPerson != null) {
						String toEmail = null;
						toEmail = contactPerson.getEMail();
	
						if (toEmail == null || toEmail.isBlank()) {
							allSentSuccessfull = false;
							sendErrorsCust++;
							writeError(log,
										res.getString("Error_while_sending") + " "
												+ res.getString("paybylistForCustomer") + " "
												+ customer.getNumber() + ". "
												+ res.getString("To_Email_not_found_"));
						} else {
							// search for the file paybylist.pdf to be sent
							writeLogInDebugMode(log, "\tsearch paybylist.pdf to export:");
							String folderExport = pdfExportPath + customer.getNumber() + File.separator;
									
							try {
								// A customer with no export folder is skipped without any log
								// line.
								ABSFileUtils.checkFolderExists(folderExport);
							} catch (FileNotFoundException fnfe) {
								// no export folder: skip this customer
								continue;
							}
									
							File folderWithExports = new File(folderExport);
	
							ArrayList<String> listFilesToSend = new ArrayList<String>();
							// Any file name ending in paybylist.pdf, in any letter case, is
							// attached.
							File[] filesToSend = folderWithExports.listFiles(pathname -> {
										String fileName = pathname.getAbsolutePath().toLowerCase();
										return fileName.endsWith("paybylist.pdf");
							});
	
							String debugfileNames = "";
	
							for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
								String fileNameToSend = filesToSend[j].getAbsolutePath();
								if (debug)
									debugfileNames += filesToSend[j].getPath() + ";";
								File file = new File(fileNameToSend);
								// validate that file exists and it can be read
								if (file.exists() && file.canRead()) {
										listFilesToSend.add(fileNameToSend);
								} else {
										allSentSuccessfull = false;
										sendErrorsCust++;
										writeError(log,
													res.getString("Error_while1")
															+ res.getString("emailing") + " "
															+ customer.getNumber() + ". "
															+ res.getString("File") + " " + fileNameToSend + " "
															+ res.getString("not_found_"));
										// Stops at the first unreadable file; the files collected
										// before it are still sent.
										break;
								}
							}
	
							// check existance of files to send
							if (listFilesToSend.isEmpty()) {
								allSentSuccessfull = false;
								sendErrorsCust++;
								writeError(log,
											res.getString("Error_while_sending3") + " "
													+ res.getString("email") + " "
													+ customer.getNumber() + ". "
													+ res.getString("File_s_not_found_"));
								continue;
							} else {
								// Same size check as for invoices, so it applies only to
								// statements. An oversized pay-by list is skipped with a log line
								// and no status change.
								if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize,
											emailSetting, listFilesToSend, log, res))
									continue;
	
								writeLogInDebugMode(log, "\tStart sending to email: " + toEmail);
								if (!hasHeader) {
									writeHeader(log, res);
									hasHeader = true;
								}
	
								String[] fileVector = new String[listFilesToSend.size()];
	
								for (int j = 0; j < listFilesToSend.size(); j++) {
									fileVector[j] = listFilesToSend.get(j);
								}
	
								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
								}
	
								try {
									prepareAndSendMail(toEmail, emailSetting, fileVector, mailSender);
								} catch (SendEmailException e) {
									allSentSuccessfull = false;
									sendErrors++;
									String msgErr = res.getString("Error_while_sending") + " " + docType
														+ " for customer number" + customer.getNumber() + ". "
														+ e.getMessage();
									writeError(log, msgErr);
									continue;
								}
								writeEmailSent(log, customer.getNumber(),
											customer.getName(), toEmail, fileVector);
								writeLogInDebugMode(log, "\tEnd sending email ");
								File payByListFile =new File(folderExport, "PayByList.pdf");
	
								// Renamed with a time stamp so that the next pay-by list can use
								// the fixed name.
								boolean fileRenamed = payByListFile.renameTo(new File(folderExport, "PayByList_"+ sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
								if(!fileRenamed) {
									ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
								}
								// Commits once per customer.
								Transaction.commit();
								sendSuccessCust++;
							}
						}
					}
				} catch (Exception ex) {
					Transaction.rollback();
					allSentSuccessfull = false;
					sendErrorsCust++;
					String msg = res.getString("Error_while_sending2") + " "
							+ res.getString("email") + " "
							+ res.getString("paybylistForCustomer") + " " + customer.getNumber() + " ";
					if (ex.getMessage() == null) {
							msg += res.getString("Check_your") + " " + res.getString("email") + " "
										+ res.getString("settings") + "!";
					} else {
							msg += res.getString("Reason_") + ex.getMessage();
					}
	
					writeError(log, msg);
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
	
			}
	
			// Totals line: the number of successful headers and, if any failed, how many.
			String msg = res.getString("Total_of") + " " + sendSuccess + " " + docType + " "
					+ res.getString("sent_by") + res.getString("email") + ".";
			if (sendErrors > 0) {
				msg += sendErrors + " " + docType + " " + res.getString("could_not_be_sent")
						+ "!";
			}
	
			write(log, msg);
	
			if (isPayByCustomerAndDocTypeValid(documentType, hasExtInvoicesTralFors)) {
				msg = res.getString("Total_of") + " " + sendSuccessCust + " "
						+ res.getString("payByListsForCustomersWithNoInvoices") + " "
						+ res.getString("sent_by") + res.getString("email") + ".";
				if (sendErrorsCust > 0) {
					msg += sendErrorsCust + " "
							+ res.getString("payByListsForCustomersWithNoInvoices") + " "
							+ res.getString("could_not_be_sent") + "!";
				}
				write(log, msg);
			}
	
			// Status 6 on the plant process flags that not everything went out.
			if (!allSentSuccessfull) {
				plantprocess.setStatus(6);
			}
		} finally {
			// Clears the working lists and closes the scheduled log; a failure while closing the
			// log is only logged.
			if(checkedInvoices != null) {
				checkedInvoices.clear();
				checkedInvoices = null;
			}
			if(invoices != null) {
				invoices.clear();
				invoices = null;
			}
			try {
				if (log != null)
					log.end();
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex,"");
			}
		}
	}

	/**
	 * Builds a minimal header from an export DTO: ID, number, parent, date, document type, and a
	 * new business unit carrying only the DTO's PDF template path. The given debtor is set because
	 * filterFilesToSend needs its number for the folder and its billing flags.
	 */
	private InvoiceHeader getInvoiceFromDTO(Debtor debtor, DTOInvoiceHeaderForExport dtoInvoce) {
		InvoiceHeader tempIh = new InvoiceHeader(dtoInvoce.getID());
		tempIh.setInvoiceNumber(dtoInvoce.getInvoiceNumber());
		tempIh.setParentInvoiceHeaderID(dtoInvoce.getParentInvoiceHeaderID());
		tempIh.setInvoiceBusinessUnit(new BusinessUnit());
		tempIh.getInvoiceBusinessUnit().setInvoicePdfTemplate(dtoInvoce.getInvoicePdfTemplate());
		tempIh.setInvoiceDate(dtoInvoce.getInvoiceDate());
		tempIh.setDocumentType(dtoInvoce.getDocumentType());
		tempIh.setDebtor(debtor);
		return tempIh;
	}

	/**
	 * Second pass after sending, creating PDFs still flagged as needed. In the guard below &&
	 * binds tighter than ||, so CREATEPDFINVOICE is checked only for 21 and 25 and
	 * CREATEPDFSTATEMENT only for 22. Other types except 138 pass once settlement is active.
	 */
	private void exportInvoicesOrStatementsNeedToCreatePdf(PlantProcess plantprocess, final int processType, ABSResourceBundle res, String pdfExportPath, boolean isSettlementActive) throws Exception{
		// Only in settlement mode, not for client invoices, and only when the PDF creation setting is on
		if(!isSettlementActive
		|| processType == 138
		|| (processType == 21 || processType == 25) && getIntSettingValue("CREATEPDFINVOICE") != 1
		|| processType == 22 && getIntSettingValue("CREATEPDFSTATEMENT") != 1
			) {
			return;
		}

		Plant plant = plantprocess.getPlant();
		if (plant == null) {
			plant = getCurrentPlant();
		}
		AbsLogProcessJob absLogProcessJob = plantprocess.getAbsLogProcessJob();
		if(absLogProcessJob != null) {
			absLogProcessJob.setPlant(plant);
		}
		ScheduledProcessLogFile log = null;
		int documentType = getDocumentType(processType);

		try {
			// No log job defaults here: job ID -1 and destination 1, unless the process carries a
			// job.
			log = prepareLog(absLogProcessJob, getDocumentTypeText(res, documentType), -1, 1);
			if (processType == 22) {
				exportStatementsNeedToCreatePdf(plantprocess, plant, res);
			} else {
				try{
					// Export errors for invoices are logged and do not stop the process.
					exportInvoicesNeedToCreatePdf(plant.getID(), pdfExportPath);
				} catch(Exception ex){
					writeError(log, res.getString("Error_while1") + " " + res.getString("msgExporting_pdf") + " " + res.getString("Reason_") + " " + ex.getMessage());
				}
			}
		} finally {
			// The scheduled log is closed even when the statement export throws.
			try {
				if (log != null)
					log.end();
			} catch (ServerArchipelException sae) {
				ExceptionHandlerServer.handleWithLogOnly(sae,"");
			}
		}
	}

	/**
	 * Size check with logging: over the limit it adds msgEmailGreaterThanPdfMaximumSize at level
	 * 2. log must not be null here.
	 */
	private boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting,
				ArrayList<String> listFilesToSend, ScheduledProcessLogFile log, ABSResourceBundle res) throws ServerArchipelException {
		boolean isGreater = isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend);
		if (isGreater) {
			log.addMessageLine(res.getString("msgEmailGreaterThanPdfMaximumSize"), 2);
		}
		return isGreater;
	}
	
	/**
	 * Only document type 2 with at least one file is limited. E.g. a 10 MB limit is 10485760
	 * bytes; a 2000-byte body with files of 6 MB and 4 MB sums to 10487760, which is over.
	 */
	private boolean isEmailGreaterThanPdfMaximumSize(int documentType, Long bytesEmailPdfMaximumSize, EmailSetting emailSetting,
			ArrayList<String> listFilesToSend) { 
		
		if(documentType == 2 && listFilesToSend != null && !listFilesToSend.isEmpty()) {
			// getBytes uses the platform default charset.
			Long bytesAttachments = emailSetting.getBody().getBytes().length + getAttachmentsSize(listFilesToSend);
			return bytesAttachments > bytesEmailPdfMaximumSize;
		}
		return false;
	}
	
	/**
	 * Sums the lengths of the listed regular files; a missing path or a directory adds 0.
	 */
	private long getAttachmentsSize(ArrayList<String> listFilesToSend) {
		return listFilesToSend.stream()
				.filter(file -> new File(file).exists() && new File(file).isFile())
				.mapToLong(file -> new File(file).length())
				.sum();
	}

	/**
	 * A standalone header (parent ID -999) adds its number. A consolidated parent replaces the
	 * list with its own number, and a child adds nothing. In the batch loop the list is new for
	 * each mail and gets one number; the interactive sendInvoices keeps one list for all its
	 * headers.
	 */
	private void addInvoiceNumbersForTemplate(long invoiceHeaderID, long invoiceHeaderNumber, long parentInvoiceHeaderID, List<Long> listInvoiceNumbersForTemplate) {
		// With more than three invoiceNumbers nothing is filled in the email subject
		// (#N will be removed from subject template for send email).
							    
		if (parentInvoiceHeaderID == -999) {
			listInvoiceNumbersForTemplate.add(invoiceHeaderNumber); 
		} else if (parentInvoiceHeaderID == invoiceHeaderID) {
			listInvoiceNumbersForTemplate.clear();
			listInvoiceNumbersForTemplate.add(invoiceHeaderNumber); // When all child invoices of a parent invoice are sent in one email, only parent invoice Number shall display in email subject
		}
	}

	/**
	 * True when the pay-by module is on and the document type is not client invoices (3).
	 */
	private boolean isPayByCustomerAndDocTypeValid(int documentType, boolean hasExtInvoicesTralFors) {
		return hasExtInvoicesTralFors&& documentType != 3;
	}

	/**
	 * Writes EMAILSTATUS for one header. The batch loop uses 1 when nothing was left to attach, 2
	 * for a split-up member whose group was already mailed, and 4 when attachments exceed the size
	 * limit. The annotation requests its own committing transaction with REQUIRES_NEW.
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmailStatus(long invoiceHeaderId, int status) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatus(invoiceHeaderId, status);
	}

	/**
	 * With a log job, its ID and plant code are used, and the destination becomes 2 when the job
	 * also writes to a file, else 0. Without a job, the passed defaults stay. The log is named
	 * BatchEmail<docType>, then _<plantCode> when there is a job, with a time stamp of now.
	 */
	private ScheduledProcessLogFile prepareLog(AbsLogProcessJob absLogProcessJob, String docType, long absLogProcessJobID, int systemSettingLogDestination) throws ServerArchipelException
	{
		ScheduledProcessLogFile log;
		String plantIdStrForFileName = "";
		if(absLogProcessJob != null) {
			absLogProcessJobID = absLogProcessJob.getID();
			systemSettingLogDestination = absLogProcessJob.isWriteAlsoInFile() ? 2 : 0;
			plantIdStrForFileName = "_" + absLogProcessJob.getPlant().getCode();
		}

		log = new ScheduledProcessLogFile(
					"BatchEmail" + docType + plantIdStrForFileName, 
					ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now())), 
					absLogProcessJobID, systemSettingLogDestination);
		return log;
	}

	private void orderInvoicesForMerge(ArrayList<String> listFilesToSend) {
		if(listFilesToSend == null || listFilesToSend.isEmpty())
		{
			return;
		}
		// The first entry is taken to be the statement and kept in front while the rest are
		// sorted; e.g. [stmt.pdf, a_20.pdf, b_10.pdf] becomes [stmt.pdf, b_10.pdf, a_20.pdf].
		String statementName = listFilesToSend.get(0); // Statement is always first
		listFilesToSend.remove(0);
		Collections.sort(listFilesToSend, new EmailInvoicesProcess.MyFileNameInvoiceComparator());
		listFilesToSend.add(0, statementName);
	}

	/**
	 * Creates a fresh MailSender with only the debug flag set; server settings are added later.
	 */
	private MailSender setMailDebugLevel(boolean debug) {
		MailSender mailSender = new MailSender();
		mailSender.setDebug(debug);
		return mailSender;
	}
	
	/**
	 * Copies SMTPSERVERNAME, MAILUSERNAME, MAILUSERPASSWORD, MAILPORT and EMAILVIASECURESMTPS from
	 * the business unit's plant into mailSender. msg is set before each step so the error names
	 * the setting being read, though it shows the passed plant's code. The error goes to the
	 * scheduled log when proxyPL is null, otherwise to the writer and listener, and the exception
	 * is then rethrown.
	 */
	private void setMailSettingsPerBU(Plant plant, ABSResourceBundle res, ScheduledProcessLogFile log, BusinessUnit bu, ProxyCallbackProgressListener proxyPL, OutputStreamWriter outPutLog, MailSender mailSender) throws Exception {
		
		String msg = "";
		try {
			msg = res.getString("System_Setting") + " SMTPSERVERNAME " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			setSMTPServerName(msg, bu, mailSender);
			
			msg = res.getString("System_Setting") + " MAILUSERNAME " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			setMailUserName(msg, bu, mailSender);

			msg = res.getString("System_Setting") + " MAILUSERPASSWORD " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			setMailUserPass(msg, bu, mailSender);
			
			msg = res.getString("System_Setting") + " MAILPORT " + res.getString("for_plant") + " "
					+ plant.getCode() + " " + res.getString("not_defined_process");
			setMailPort(msg, bu, mailSender);
			
			setEmailViaSecureSMTPs(bu, mailSender);
		} catch (Exception e) {
			if (proxyPL == null) {
				writeError(log, msg);
			} else {
				writeMsg(outPutLog, proxyPL, msg, true);
			}
			throw e;
		}
	}

	/**
	 * EMAILVIASECURESMTPS switches STARTTLS on the sender.
	 */
	private void setEmailViaSecureSMTPs(BusinessUnit bu, MailSender mailSender) throws Exception {
		boolean emailViaSecureSMTPs = getBooleanSettingValue(bu.getPlant(), "EMAILVIASECURESMTPS");
		mailSender.setUseSTARTTLS(emailViaSecureSMTPs);
		
	}

	/**
	 * Port 0 counts as undefined. The value is set on the sender before the check.
	 */
	private void setMailPort(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		
		int mailPort = 0;
		mailPort = getIntSettingValue(bu.getPlant(), "MAILPORT");			
		mailSender.setMailPort(mailPort);
		if (mailPort == 0) {
			throw new Exception(msg);
		}
	}

	/**
	 * Only null counts as undefined; an empty password is accepted.
	 */
	private void setMailUserPass(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		
		String mailUserPass = null;
		mailUserPass = getStringSettingValue(bu.getPlant(), "MAILUSERPASSWORD");
		mailSender.setPassword(mailUserPass);
		if (mailUserPass == null) {
			throw new Exception(msg);
		}
	}

	/**
	 * Only null counts as undefined; an empty user name is accepted.
	 */
	private void setMailUserName(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		
		String mailUserName = null;
		mailUserName = getStringSettingValue(bu.getPlant(), "MAILUSERNAME");
		mailSender.setUserName(mailUserName);
		if (mailUserName == null) {
			throw new Exception(msg);
		}
	}

	/**
	 * Only null counts as undefined; the name is also returned to the caller.
	 */
	private String setSMTPServerName(String msg, BusinessUnit bu, MailSender mailSender) throws Exception {
		String smtpServerName = null;
		smtpServerName = getStringSettingValue(bu.getPlant(), "SMTPSERVERNAME");
		mailSender.setSmtpServer(smtpServerName);
		if (smtpServerName == null) {
			throw new Exception(msg);
		}
		
		return smtpServerName;
	}

	/**
	 * Fills the customer markers first, then #N, working from the template it is given. For a
	 * consolidated mail, more than one debtor gives <Multiple>, and exactly one debtor number
	 * replaces the first marker found. Otherwise, more than one entry in any list whose marker is
	 * used gives <Multiple>. With a single entry, #D is filled with the delivery customer or #B
	 * with the debtor. E.g. 'Invoice #D' with delivery list [501] gives 'Invoice 501'.
	 */
	private static String calculateEmailSubject(boolean hasBillToTemplate, boolean hasDelToTemplate,
				boolean hasInvoiceNumberTemplate, List<Long> listDelToCustomers, List<Long> listBillToCustomers,
				List<Long> listInvoiceNumbersForTemplate, boolean isConsolidated,
				String subject) {

			String newSubject = subject;
			
			if (hasDelToTemplate || hasBillToTemplate) {
				if (isConsolidated) {
					if (listBillToCustomers.size() > 1) {
							newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);	
					} else {
							if (listBillToCustomers.size() == 1) {
								newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, true, true);
							}
						}
					} else {
							// Not consolidated invoice(s)
							if ((hasDelToTemplate && listDelToCustomers.size() > 1) || (hasBillToTemplate && listBillToCustomers.size() > 1)) {
								newSubject = replaceCustomerInEmailSubjectTemplate(subject, null, true, true, true);	
							} else {	
								if (hasDelToTemplate) {
									if (listDelToCustomers.size() == 1) {	
										newSubject = replaceCustomerInEmailSubjectTemplate(subject, listDelToCustomers.get(0), false, true, false);
									}
								}
								if (hasBillToTemplate) {
									if (listBillToCustomers.size() == 1) {
										newSubject = replaceCustomerInEmailSubjectTemplate(subject, listBillToCustomers.get(0), false, false, true);
									}
								}	
							}
					}
				}
				
				// #N is applied to the result of the customer step, so a customer marker and #N
				// can both be filled in one subject.
				if (hasInvoiceNumberTemplate) {
						newSubject = replaceInvoiceNumberInEmailSubjectTemplate(newSubject, listInvoiceNumbersForTemplate, isConsolidated);
				}
			
			return newSubject;
		}

	/**
	 * A statement (document type 2 on both the call and the header) gets only its own EMAILSTATUS
	 * 2. Otherwise each header that contributed files gets status 2 and, if it had no stored
	 * address, the address mailed to. With no such header, the main header is updated instead.
	 */
	private void updateInvoiceHeaderEmailStatusAndAdress(InvoiceHeader ih, String toEmail, ArrayList<InvoiceHeader> invoicesSent,
											int documentType) throws ServerArchipelException
	{
		if (documentType == 2 && ih.getDocumentType() == 2) { // we print only the statement which is one record only
			pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(),
						2, java.sql.Types.INTEGER);
		} else {
				if (invoicesSent != null && !invoicesSent.isEmpty()) {
					for (InvoiceHeader ihSent : invoicesSent) {
						pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ihSent.getID(),
									2, java.sql.Types.INTEGER);
	
						if (ihSent.getEmailAddress() == null && toEmail != null) {
							pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ihSent
										.getID(), toEmail, java.sql.Types.VARCHAR);
						}
					}
				} else {
					pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS", ih.getID(),
								2, java.sql.Types.INTEGER);
	
					if (ih.getEmailAddress() == null && toEmail != null) {
						pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS", ih.getID(), toEmail,
									java.sql.Types.VARCHAR);
					}
				}
			}
	
		}

	/**
	 * Type 1 is Invoices and 3 is client invoices; any other value, including 2, is Statements.
	 */
	private String getDocumentTypeText(ABSResourceBundle res, int documentType) {
		String docType;
		if (documentType == 1) {
			docType = res.getString("Invoices");
		} else if (documentType == 3) {
			docType = res.getString("clientInvoices");
		} else {
			docType = res.getString("Statements");
		}
		return docType;
	}

	/**
	 * Writes only when debug is on.
	 */
	private void writeLogInDebugMode(ScheduledProcessLogFile log, String msg) throws Exception {
		if (debug) {
				write(log, msg);
			}
		}

	/**
	 * Plain log line at level -1. Failures writing the log are passed to
	 * ExceptionHandlerServer.handle.
	 */
	private void write(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, -1, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}

	}

	/**
	 * Error log line at level 3, with log failures handled as in write.
	 */
	private void writeError(ScheduledProcessLogFile log, String msg) throws Exception {
		try {
			log.addMessageLine(msg, 3, true);
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
	}

	/**
	 * Each column name goes through fill with its COL_SIZES width, RIGHT padding and truncation,
	 * and is followed by a space. E.g. the name column is cut or padded to 40 characters.
	 */
	private static String getHeader(ABSResourceBundle res) {
		String s;
		String[] colNames = { res.getString("Customer") + "#", res.getString("Name"),
					res.getString("Send_to"), res.getString("Filename") };

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < colNames.length; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { fill(colNames[i], COL_SIZES[i], RIGHT) + " " });
			}
			s = builder.toString();
			return s;
		}

	private void writeHeader(ScheduledProcessLogFile log, ABSResourceBundle res) throws Exception {
		String s = getHeader(res);
		write(log, s);
	}

	/**
	 * Row of the sent log: the customer number in a 10-wide LEFT-padded column, then the name in
	 * 40 with RIGHT padding and truncation. The address and each attachment's bare file name
	 * follow; both are padded without truncation and then trimmed, so those columns are only as
	 * wide as their text.
	 */
	private static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, String[] fileVector) {
		String s = "";

		s += fill("" + customerNumber, COL_SIZES[0], LEFT, false) + " ";
		s += fill(customerName, COL_SIZES[1], RIGHT) + " ";
		s += fill(sendTo, COL_SIZES[2], RIGHT, false).trim() + "  ";

		String filename = null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fileVector.length; i++) {

			filename = getFileName(fileVector[i]);

			ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { " " + fill(filename, COL_SIZES[3], RIGHT, false).trim() + " " });
		}
		s += builder.toString();

		return s;
	}

	/**
	 * List overload for callers outside this class; it copies the list into an array.
	 */
	public static String getMsgEmailSent(long customerNumber, String customerName, String sendTo, ArrayList<String> listFilesToSend) {
		// convert arraylist into array
		String[] fileVector = new String[listFilesToSend.size()];
		for (int j = 0; j < listFilesToSend.size(); j++) {
			fileVector[j] = listFilesToSend.get(j);
		}
		return getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
	}

	/**
	 * Formats one sent row and writes it as a plain line.
	 */
	private void writeEmailSent(ScheduledProcessLogFile log, long customerNumber, String customerName, String sendTo,
			String[] fileVector) throws Exception {
		String s = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
		write(log, s);
	}

	/**
	 * Returns no spaces for 0 or a negative count.
	 */
	public static String fill(int no) {
			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < no; i++) {
			ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { " " });
			}
			return builder.toString();
		}

	public static String fill(String value, int columns) {
		return fill(value, columns, LEFT);
	}

	public static String fill(String value, int columns, int padding) {
		return fill(value, columns, padding, true);
	}

	/**
	 * A null value gives columns spaces. Otherwise the value is trimmed and, with truncate, cut to
	 * columns. CENTER puts the larger half of the spare width on the left: 'abc' in 6 columns
	 * gives 2 spaces, abc, then 1 space.
	 */
	public static String fill(String value, int columns, int padding, boolean truncate) {
		if (value == null) {
			return fill(columns);
		}

		String s = "";
		int spaces;

		s = value.trim();

		if (truncate && s.length() > columns) {
			s = s.substring(0, columns);
		}

		spaces = columns - s.length();
		// spaces is negative only when truncate is false and the value is longer than columns; it
		// is then treated as 0.
		if (spaces < 0) {
			spaces = 0;
		}

		switch (padding) {
			case LEFT:
				s = ABSStringUtils.LeftPad(s, columns, ' ');
				break;
			case RIGHT:
				s = ABSStringUtils.rightPad(s, columns, ' ');
				break;
			case CENTER:
				s = fill(spaces - (spaces / 2)) + s + fill(spaces / 2);
				break;
		}

		return s;
	}

	/**
	 * Appends the message with CRLF to the writer and flushes, then passes the right-trimmed text
	 * to the listener as an error or a normal message. A cancellation from the listener goes to
	 * ExceptionHandlerServer. Any other failure is reported to the listener as an error and to
	 * ExceptionHandlerServer.
	 */
	private static void writeMsg(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, String msg,
			boolean error) throws Exception {
		try {
			if (log != null) {
					log.write(msg + "\r\n");
					log.flush();
				}

			if (proxyPL != null) {
					if (error) {
						proxyPL.setErrorMessage(ABSStringUtils.rightTrim(msg));
					} else {
							proxyPL.setMessage(ABSStringUtils.rightTrim(msg));
						}
					}
		} catch (ProcessCancelledException pce) {
					ExceptionHandlerServer.handle(pce, " ");
				} catch (Exception ex) {
						proxyPL.setErrorMessage(ex.getMessage());
						ExceptionHandlerServer.handle(ex, " ");
					}
				}

	/**
	 * This write method is to be called statically by others servers. The log
	 * file is opened and closed again on every call.
	 *
	 * @param pl
	 * @param msg
	 * @throws ServerArchipelException
	 */
	public static String writeSendInvoicesLog(CallbackObject pl, String logName, String msg, int documentType,
				boolean addCallbackMessage) throws ServerArchipelException {
			// Opens and closes the file on every call. A null logName marks the first call: a new
			// file under <logFolder>/processes is written with a title and the column header.
			// Later calls pass back the returned name and append one right-trimmed line.
			String s;

			ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
			OutputStreamWriter log = null;
			FileOutputStream file = null;

			try {
				boolean firstTime = logName == null;

				if (firstTime) {
					String path2 = ABSFolders.getInstance().getLogFolder() + File.separator + "processes";

					File dir2 = new File(path2);
					if (!dir2.exists() || !dir2.isDirectory()) {
						// mkdir creates only the last level, so the log folder itself must already
						// exist. A failed creation is logged and writing is still tried.
						boolean folderCreated = dir2.mkdir();
						if(!folderCreated) {
							ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
						}
					}

					path2 = dir2.getPath();
					// Document type 1 puts Invoices in the file name; every other type gives
					// Statements.
					String fileName = "Email" + ((documentType == 1) ? "Invoices" : "Statements") + "_";

					if (logName == null) {
						logName = path2 + File.separator + fileName
									+ ABSStringUtils.getTimestampToString(Timestamp.valueOf(LocalDateTime.now()))
									+ ".log";
					}
				}

				// The first call opens without append, so an existing file of that name would be
				// overwritten; later calls append.
				file = new FileOutputStream(logName, !firstTime);

				// The log file is written in UTF-8
				log = new OutputStreamWriter(file, StandardCharsets.UTF_8);

				if (firstTime) {
					String msg2 = null;
					msg2 = res.getString("Batch_Email_Reports");
					log.write(msg2 + " " + res.getString("started_on") + " " + new Date());
					log.write("\r\n");
					log.flush();
					s = getHeader(res);
					log.write(s + "\r\n");
					log.flush();

					if (addCallbackMessage)
						pl.setMessage(s);
				} else {
					// Later calls write the right-trimmed message plus CRLF, and also send it to
					// the callback object when asked and the object is non-null.
					s = ABSStringUtils.rightTrim(msg) + "\r\n";
					log.write(s);
					log.flush();

					if (addCallbackMessage) {
						if (pl != null) {
							pl.setMessage(s);
						}
					}
				}
			} catch (Exception ex) {
				ExceptionHandlerServer.handle(ex, " ");
			} finally {
				try {
					if (file != null)
						file.close();
					if (log != null)
						log.close();
				} catch (Exception ex) {
					ExceptionHandlerServer.handle(ex, " ");
				}
				file = null;
				log = null;
			}

			// The caller keeps this name and passes it back on later calls.
			return logName;
		}

	/**
	 * Writes the fixed-width sent row to the writer, then builds a readable sentence listing the
	 * full attachment paths. The sentence is added to mailMessageLog as a non-error entry and
	 * shown on the listener. Returns that sentence, or an empty string if building failed;
	 * mailMessageLog must not be null.
	 */
	public static String writeMsgSent(OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, List<MailMessage> mailMessageLog, long invoiceNumber, long customerNumber, String customerName, String sendTo, ArrayList<String> fileVector, ABSResourceBundle res) throws Exception {
		String resultMsg = "";
		try {
			String buildingMsg = getMsgEmailSent(customerNumber, customerName, sendTo, fileVector);
			if (log != null) {
				log.write(buildingMsg + "\r\n");
				log.flush();
			}

			buildingMsg = res.getString("Invoice") + " " + invoiceNumber + " " + res.getString("sent_successfully_to") + " " + res.getString("email") + " " + sendTo + "." + res.getString("Files_sent") + " ";

			StringBuilder builder = new StringBuilder();
			for (int i = 0; i < fileVector.size(); i++) {
				ABSStringUtils.concatenateStringsToStringBuilder(builder, new String[] { fill(fileVector.get(i), COL_SIZES[3], RIGHT, false).trim() + " " });
			}
			buildingMsg += builder.toString();
			resultMsg = ABSStringUtils.rightTrim(buildingMsg);
			mailMessageLog.add(new MailMessage(resultMsg, false));
			if (proxyPL != null) {
				proxyPL.setMessage(resultMsg);
			}
		} catch (ProcessCancelledException pce) {
			ExceptionHandlerServer.handleWithLogOnly(pce, "");
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(ex.getMessage());
			}
			ExceptionHandlerServer.handle(ex, " ");
		}
		return resultMsg;
	}

	/**
		 * Sends one single email (invoice or statement) instead of a batch send
		 * of a group of invoices (statements)
		 *
		 * @param pl              reference to call back object
		 * @param logName         file name of the log to append to
		 * @param invoiceHeaderID the invoice header ID of the invoice (or statement)
		 * @param documentType    the document type
		 * @param mailMessageLog  collected messages
		 * @throws ServerArchipelException
		 */
		public int sendInvoice(CallbackObject pl, String logName, long invoiceHeaderID, int documentType,
					ArrayList<MailMessage> mailMessageLog) throws ServerArchipelException {
			// Returns 2 when the mail is sent, 4 when the attachments exceed EMAILPDFMAXIMUMSIZE,
			// and -1 otherwise. A SendEmailException from a setting or from sending is logged and
			// rethrown to the outer catch, which logs it again and falls through to -1. No
			// EMAILSTATUS is written here; the return code carries the outcome.
			ABSResourceBundle res = ABSResourceBundle.getBundle("SendInvoice_Res");
			String toEmail = null;
			String msg = null;
			DTOInvoiceHeaderForExport ih = null;
			OutputStreamWriter log = null;
			ProxyCallbackProgressListener proxyPL = null;
			// Compares the company short name with the AMM customer code; the result is passed to
			// attachAndPrintInvoices.
			boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());

			try {
					Plant plant = getCurrentPlant();
					try {
						// Unlike the batch entry, DEBUG_LEVEL and PDFEXPORTPATH are read here
						// without a plant argument.
						debug = (getIntSettingValue("DEBUG_LEVEL") != 0);

						msg = res.getString("System_Setting") + " PDFEXPORTPATH " + res.getString("for_plant")
									+ " " + plant.getCode() + " " + res.getString("not_defined_process");
							pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
						if (!pdfExportPath.endsWith(File.separator)) {
							pdfExportPath = pdfExportPath + File.separator;
							}

					} catch (ServerArchipelException e) {
						SendEmailException see = new SendEmailException(msg);
						see.addSuppressed(e);
						throw see;
					}

					boolean usePaymentDays = true;

					// First export DTO for this header ID. An empty result throws and ends in -1
					// through the outer catch.
					ih = pdInvoiceHeader.getInvoicesInfoForExport(invoiceHeaderID, usePaymentDays)
								.get(0);
					// The caller's document type overrides the stored one, which changes address
					// selection and file filtering.
					ih.setDocumentType(documentType);

					try {
						String docType = (documentType == 1) ? res.getString("Invoice")
									: res.getString("Statement");

						// log file associated to the document to be sent
						log = new OutputStreamWriter(new FileOutputStream(logName, true),
									StandardCharsets.UTF_8);

						proxyPL = new ProxyCallbackProgressListener(pl);
						proxyPL.startProcess();
						proxyPL.setProcessAlreadyStarted();

						MailSender mailSender = setMailDebugLevel(debug);
						EmailSetting emailSetting = null;

						boolean hasBillToTemplate = false;
						boolean hasDelToTemplate = false;
						boolean hasInvoiceNumberTemplate = false;
	
						// Mail settings come from the session's current business unit. Errors go
						// to the writer and listener, since there is no scheduled log here.
						setMailSettingsPerBU(plant, res, null, this.getCurrentBusinessUnit(), proxyPL, log, mailSender);

						emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(
									this.getCurrentBusinessUnit(),
									decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
						if (emailSetting == null) {
								msg = res.getString("Email_Settings_for") + " "
										+ this.getCurrentPlant().getCode() + " "
										+ res.getString("for_document_type") + " " + docType + " "
										+ res.getString("not_defined_process");
								writeMsgError(null, msg, log, proxyPL, null);

							throw new Exception(msg);
						}
						// Marker flags are read from the subject template.
						if (emailSetting.getSubject().contains("#B")) {
							hasBillToTemplate = true;
						}
						if (emailSetting.getSubject().contains("#D")) {
							hasDelToTemplate = true;
						}
						if (emailSetting.getSubject().contains("#N")) {
							hasInvoiceNumberTemplate = true;
						}

						// get invoice info (debtor and customer information is
						// needed above)
						String billToCustomerNumber = getBillToCustomerAndClientNumberMsg(res, ih.getDebtorNumber(), ih.getIhClientNumber());
	
						// SETTLEMENTACTIVE is read here for address selection.
						toEmail = getEmailToSendInvoiceOrStatement(ih, getBooleanSettingValue(plant, "SETTLEMENTACTIVE"));
							if (toEmail == null || toEmail.isBlank()) {
								msg = res.getString("Error_while_sending") + " " + docType + " "
										+ ih.getInvoiceNumber() + billToCustomerNumber + ". "
										+ res.getString("To_Email_not_found_");
								writeMsgError(null, msg, log, proxyPL, mailMessageLog);
	
								return -1;
							} else {
								// Documents are looked up in the debtor folder named by the DTO's
								// debtor number.
								String folderExport = pdfExportPath + ih.getDebtorNumber() + File.separator;
								
								try {
									ABSFileUtils.checkFolderExists(folderExport);
								} catch (FileNotFoundException fnfe) {
									msg = res.getString("Error_while_sending2") + " " + res.getString("email") + " "
											+ docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " " 
											+ res.getString("not_found_");
									writeMsgError(null, msg, log, proxyPL, mailMessageLog);

									return -1;
								}
								ArrayList<String> listFilesToSend = new ArrayList<String>();
								// Check per invoice or statement. If statement
								// check if InvoiceCopies must me merged with
								// the statement
								List<InvoiceHeader> listInvoicesToSend = new ArrayList<>();
								
								// The full header is loaded by number so that filterFilesToSend
								// has its debtor and billing flags.
								InvoiceHeader ihOriginal = pdInvoiceHeader.getDocumentHeaderByNumber(ih.getInvoiceNumber(), documentType);
								ihOriginal = (InvoiceHeader)pdInvoiceHeader.getInvoiceInfoForExport(ihOriginal, true);
								listInvoicesToSend.add(ihOriginal);
								int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
								if (documentType == 2 && ih.isCustBillingInfoAttachInvoiceCopies()) {
									
									if (checkSizeForInvoicesToAttach(null, proxyPL, null, log, ih.getInvoiceNumber(), ssMAXSTATEMENTSIZEFOREMAIL, pdStatementLine)) {
										
										List<DTOInvoiceHeaderForExport> dtoInvoicesToSend = pdInvoiceHeader.getInvoicesInfoForExport(ih.getInvoiceNumber(), false);

										for (DTOInvoiceHeaderForExport dtoInvoice : dtoInvoicesToSend) {
											InvoiceHeader tempIh = getInvoiceFromDTO(ihOriginal.getDebtor(), dtoInvoice);
											listInvoicesToSend.add(tempIh);
										}

										// With the UNFCUSTOM or AMMCUSTOM module,
										// StatementGeneratorProcess.attachAndPrintInvoices runs
										// for this statement before its files are searched.
										if (hasModule(ABSModules.UNFCUSTOM) || hasModule(ABSModules.AMMCUSTOM)) {
											boolean isMergePDF = ih.isCustBillingInfoMergePDF();
											Main.getBean(StatementGeneratorProcess.class).attachAndPrintInvoices(null, proxyPL, ih.getInvoiceNumber(),
											pdfExportPath, false, STATEMENTEMAILANDPRINT_NOTUSED, isMergePDF, isAMM, null, ssMAXSTATEMENTSIZEFOREMAIL);
										}
									}
								}

									for (int invoiceIndex = 0; invoiceIndex < listInvoicesToSend.size(); invoiceIndex++) {
										
										InvoiceHeader invoiceToSend = listInvoicesToSend.get(invoiceIndex);
										// A single search, without waiting. Passing process type
										// 22 for statements switches on the statement-specific
										// filters; -1 switches them off.
										File[] filesToSend = filterFilesToSend(invoiceToSend, documentType == 2 ? 22 : -1);

										List<String> filesToSendList = new ArrayList<String>();
										for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
											String fileNameToSend = filesToSend[j].getAbsolutePath();
											if (!filesToSendList.contains(fileNameToSend))
												filesToSendList.add(fileNameToSend);
										}
										
										for (String fileNameToSend : filesToSendList) {

											// Names containing InvoiceCopies, such as the merged
											// Statement_<n>_InvoiceCopies.PDF written below, are
											// left out. An unreadable file aborts the send through
											// the exception below, which ends in -1.
											if (!fileNameToSend.contains("InvoiceCopies")) {

												File file = new File(fileNameToSend);
												if (file.exists() && file.canRead()) {
													listFilesToSend.add(fileNameToSend);
												} else {
													msg = res.getString("Error_while_sending3") + res.getString("email")
															+ " " + docType + " " + ih.getInvoiceNumber()
															+ billToCustomerNumber + ". "
															+ res.getString("File_s_") + " " + fileNameToSend + " "
															+ res.getString("not_found_");
													writeMsgError(null, msg, log, proxyPL, null);
													throw new Exception(msg);
												}
											}
										}
									}
							

							List<Long> listDelToCustomers = new ArrayList<>();
							List<Long> listBillToCustomers = new ArrayList<>();

							List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
	
							// Subject lists are built from this one header, by the same rules as
							// the batch loop.
							if (hasDelToTemplate)
								if (!listDelToCustomers.contains(ih.getCustomerNumber()))
									listDelToCustomers.add(ih.getCustomerNumber());
	
							if (hasBillToTemplate
										|| (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
								if (!listBillToCustomers.contains(ih.getDebtorNumber()))
									listBillToCustomers.add(ih.getDebtorNumber());
							}

							boolean isConsolidated = false;
	
							if (ih.getParentInvoiceHeaderID() == ih.getID()) {
								isConsolidated = true;
							}

							if (hasInvoiceNumberTemplate) {
								addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(),
											listInvoiceNumbersForTemplate);
							}

							// final step is sending the email
							if (emailSetting == null) {
									return -1;
								}

								// Statement whose copies are attached and merged: one merged file
								// replaces the separate ones, with the statement first and the
								// copies ordered by orderInvoicesForMerge.
								if (documentType == 2 && ih.isCustBillingInfoAttachInvoiceCopies() && ih.isCustBillingInfoMergePDF()) {
									orderInvoicesForMerge(listFilesToSend);
									ArrayList<String> mergedFilesToSend = new ArrayList<>();
									PdfUtils.mergePdfFiles(	folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF", listFilesToSend);
									mergedFilesToSend.add(folderExport + "Statement_" + ih.getInvoiceNumber() + "_InvoiceCopies.PDF");
									listFilesToSend = mergedFilesToSend;
								}
	
								// To comes from the chosen address; cc and bcc come from the
								// e-mail setting.
								ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
								String[] to = absEmailUtil.getEmailAddresses(toEmail);
								String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
								String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
								String[] fileVector = null;

								if (listFilesToSend.isEmpty()) {
									msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() +	" " + res.getString("cannot_be_sent_No");
									writeMsgError(null, msg, log, proxyPL, mailMessageLog);

								return -1;
							} else {
									//convert arraylist into array
									fileVector = new String[listFilesToSend.size()];
								for (int j = 0; j < listFilesToSend.size(); j++) {
										fileVector[j] = listFilesToSend.get(j);
									}

									// Limit in megabytes; only statements are checked.
									String EMAILPDFMAXIMUMSIZE = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
									Long bytesEmailPdfMaximumSize = 1024l * 1024l * Long.parseLong(EMAILPDFMAXIMUMSIZE);
									if (isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend)) {
										msg = res.getString("msgEmailGreaterThanPdfMaximumSize");
										writeMsg(log, proxyPL, msg, false);
										mailMessageLog.add(new MailMessage(msg, false));
										// 4 tells the caller the mail was too large, and the
										// message also goes to mailMessageLog.
										return 4;
									}

									String subject = emailSetting.getSubject();
	
									// The filled-in subject is passed straight to sendEmail, so
									// the shared e-mail setting keeps its template.
									subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate,
											hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers,
											listInvoiceNumbersForTemplate, isConsolidated, subject);

								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
									}
	
									mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), subject,
											emailSetting.getBody(), fileVector);

									// Logs the sent row and adds a success message for the caller.
									writeMsgSent(log, proxyPL, mailMessageLog, ih.getInvoiceNumber(), ih.getDebtorNumber(), ih.getDebtorName(), toEmail, listFilesToSend, res);
	
									File payByListFile = new File(folderExport, "PayByList.pdf");
								if (payByListFile.exists()) {
										boolean fileRenamed = payByListFile.renameTo(new File(folderExport,
												"PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
									if (!fileRenamed) {
											ExceptionHandlerServer
										.addToLogOnly(res.getString("Cannot_send_invoices"));
										}
									}
								}

							return 2;
						}
					} catch (SendEmailException ex) {
						msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " "
								+ res.getString("cannot_be_sent_") + " " + ex.getMessage();
						writeMsgError(null, msg, log, proxyPL, null);
	
						throw ex;
					} catch (Exception ex) {
						msg = res.getString("Invoice") + " " + ih.getInvoiceNumber() + " "
								+ res.getString("cannot_be_sent_") + " " + ex.getMessage();
						ExceptionHandlerServer.handleWithLogOnly(ex, msg);

						return -1;
					}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			} finally {
				if (log != null) {
					try {
						log.close();
					} catch (IOException ioe) {
						ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
					}
				}
			}

			return -1;
		}

	public ArrayList<MailMessage> sendAllInvoices(RALogFile raLogFile, ArrayList<InvoiceHeader> invoices,
			int documentType, Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit,
			PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine, PDCustomer pdCustomer
		) throws ServerArchipelException {
		return sendAllInvoices(null, null, invoices, documentType, session, pdInvoiceHeader, pdBusinessUnit, null, raLogFile, pdRouteTransaction, pdStatementLine, pdCustomer);
	}
 
	/**
	 * Loads the first header's export info (client invoice info for type 3) for messages and the
	 * up-front address check. Unless an RALogFile is given, it opens the append-mode writer and
	 * listener. It then runs sendInvoices through runThroughProxy(this). Failures are logged, and
	 * the collected messages are returned.
	 */
	public ArrayList<MailMessage> sendAllInvoices(CallbackObject pl, String logName, ArrayList<InvoiceHeader> invoices,
			int documentType, Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit,
			String dlgName, RALogFile raLogFile, PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine,
			PDCustomer pdCustomer) throws ServerArchipelException {
		String msg = null;
		InvoiceHeader firstInvoiceHeader = null;
		OutputStreamWriter log = null;
		ProxyCallbackProgressListener proxyPL = null;
		ArrayList<MailMessage> mailMessageLog = new ArrayList<MailMessage>();
		ABSResourceBundle res;

			res = ABSResourceBundle.getBundle("SendInvoice_Res");
			try {
				Plant plant = session.getCurrentBusinessUnit().getPlant();
				this.debug = (getIntSettingValue(plant, "DEBUG_LEVEL") != 0);
				
				// An empty or null list only records Cannot_send_invoices. log and proxyPL are
				// still null at this point, so without an RALogFile the message goes only to the
				// list.
				if (invoices == null || invoices.isEmpty()) {
					String message = res.getString("Cannot_send_invoices");
					writeMsgError(raLogFile, message, log, proxyPL, mailMessageLog);
					return mailMessageLog;
				}

				// Without an RALogFile, messages go to the file named logName, opened for append,
				// and to a listener on the callback object.
				if (raLogFile == null) {
							//log is used to keep verbose message logging
					log = new OutputStreamWriter(new FileOutputStream(logName, true), StandardCharsets.UTF_8);
					proxyPL = new ProxyCallbackProgressListener(pl);
					proxyPL.setProcessAlreadyStarted();
				}

				// isSMG sets the fallback of checkForDeliveryToEmailAddress, and isSMG or isAMM is
				// passed when the first header is loaded.
				boolean isSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName());
				boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
						
				if (documentType == 3)
					firstInvoiceHeader = (InvoiceHeader)pdInvoiceHeader.getClientInvoiceInfoForExport(invoices.get(0));
				else
					firstInvoiceHeader = (InvoiceHeader)pdInvoiceHeader.getInvoiceInfoForExport(invoices.get(0), isSMG || isAMM);

				try {	
				// A SendEmailException is written to the logs and rethrown to the outer catch;
				// other exceptions are only logged.
				runThroughProxy(this).sendInvoices(invoices, documentType, session, pdInvoiceHeader, pdBusinessUnit,
							dlgName, raLogFile, pdRouteTransaction, pdStatementLine, pdCustomer, firstInvoiceHeader, log,
							proxyPL, res, mailMessageLog, plant, isSMG);
		} catch (SendEmailException e) {
					writeMsgError(raLogFile, e.getMessage(), log, proxyPL, null);
					throw e;
				} catch (Exception ex) {
					// In debug mode the message is prefixed with the current date and time.
					msg = debug
								? ABSStringUtils.getCurrentDateTimeToString() + " "
										+ res.getString("Invoice") + " "
										+ firstInvoiceHeader.getInvoiceNumber() + " "
										+ res.getString("cannot_be_sent_") + " " + ex.getMessage()
								: res.getString("Invoice") + " "
										+ firstInvoiceHeader.getInvoiceNumber() + " "
										+ res.getString("cannot_be_sent_") + " " + ex.getMessage();
					ExceptionHandlerServer.handleWithLogOnly(ex, msg);
				}
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			} finally {
				if (log != null) {
					try {
						log.close();
					} catch (IOException ioe) {
						ExceptionHandlerServer.handleWithLogOnly(ioe, ioe.getMessage());
					}
				}
			}

			return mailMessageLog;
		}

		/**
		 * Groups the headers by recipient address, then sends one mail per address, reading and
		 * checking the settings first. A header without an address, without an export folder or
		 * with an unreadable file ends the call before anything is mailed, because mailing starts
		 * only after the collection loop.
		 */
		public void sendInvoices(ArrayList<InvoiceHeader> invoices, int documentType,
					Session session, PDInvoiceHeader pdInvoiceHeader, PDBusinessUnit pdBusinessUnit, String dlgName,
					RALogFile raLogFile, PDRouteTransaction pdRouteTransaction, PDStatementLine pdStatementLine,
					PDCustomer pdCustomer, InvoiceHeader firstInvoiceHeader, OutputStreamWriter log,
					ProxyCallbackProgressListener proxyPL, ABSResourceBundle res,
					ArrayList<MailMessage> mailMessageLog, Plant plant, boolean isSMG) throws Exception {
			String msg = "";
			String docType = null;
			if (documentType == 1) {
				docType = res.getString("Invoice"); 
			} else if (documentType == 3) {
				docType = res.getString("clientInvoices"); 
			} else {
				docType = res.getString("Statement"); 
			}
			try {

				String smtpServerName = null;
				int mailPort = 0;
				String mailUserName = null;
				String mailUserPass = null;
				boolean emailViaSecureSMTPs = false;

				EmailSetting emailSetting = null;
				boolean hasBillToTemplate = false;
				boolean hasDelToTemplate = false;
				boolean hasInvoiceNumberTemplate = false;

				try {

					// These reads fill the instance fields the file helpers use. A failure is
					// rethrown as a SendEmailException naming the setting.
					msg = res.getString("System_Setting") + " PDFEXPORTPATH " + res.getString("for_plant")
								+ " " + plant.getCode() + " " + res.getString("not_defined_process");
					pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
					if (!pdfExportPath.endsWith(File.separator)) {
							pdfExportPath = pdfExportPath + File.separator;
					}

					msg = res.getString("System_Setting") + " EMAILMERGEPDF " + res.getString("for_plant")
								+ " " + plant.getCode() + " " + res.getString("not_defined_process");
					emailMergePDF = getIntSettingValue(plant, "EMAILMERGEPDF");

				} catch (ServerArchipelException e) {
					SendEmailException see = new SendEmailException(msg);
					see.addSuppressed(e);
					throw see;
				}

				msg = res.getString("System_Setting") + " SMTPSERVERNAME " + res.getString("for_plant")
						+ " " + plant.getCode() + " " + res.getString("not_defined_process");
				// Each mail setting can fail in two ways, a read error or a null value (0 for the
				// port). Both log the same message and abort to the final catch.
				try {
					smtpServerName = getStringSettingValue(plant, "SMTPSERVERNAME");
				} catch (Exception e) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw e;
				}
				if (smtpServerName == null) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw new Exception(msg);
				}
	
				msg = res.getString("System_Setting") + " MAILUSERNAME " + res.getString("for_plant")
						+ " " + plant.getCode() + " " + res.getString("not_defined_process");
				try {
					mailUserName = getStringSettingValue(plant, "MAILUSERNAME");
				} catch (Exception e) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw e;
				}
				if (mailUserName == null) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw new Exception(msg);
				}
	
				msg = res.getString("System_Setting") + " MAILUSERPASSWORD " + res.getString("for_plant")
						+ " " + plant.getCode() + " " + res.getString("not_defined_process");
				try {
					mailUserPass = getStringSettingValue(plant, "MAILUSERPASSWORD");
				}	catch (Exception e) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw e;
				}
				if (mailUserPass == null) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw new Exception(msg);
				}

				msg = res.getString("System_Setting") + " MAILPORT " + res.getString("for_plant")
							+ " " + plant.getCode() + " " + res.getString("not_defined_process");
				try {
					mailPort = getIntSettingValue(plant, "MAILPORT");
				} catch (Exception e) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw e;
				}
				if (mailPort == 0) {
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw new Exception(msg);
				}

				emailViaSecureSMTPs = getBooleanSettingValue(plant, "EMAILVIASECURESMTPS");

				BusinessUnit currentBU = session.getCurrentBusinessUnit();
				// The plant is set on the session's business unit before its e-mail setting is
				// looked up.
				currentBU.setPlant(plant);
				emailSetting = Main.getBean(ABSEmailUtil.class).getEmailSettingForBUAndDocType(currentBU,
						decodeEmailDocTypeFromInvoiceHeaderDocType(documentType));
				if (emailSetting == null) {
					msg = res.getString("Email_Settings_for") + " "
								+ session.getCurrentBusinessUnit().getPlant().getCode() + " "
								+ res.getString("for_document_type") + " " + docType + " "
								+ res.getString("not_defined_process");
					writeMsgError(raLogFile, msg, log, proxyPL, null);

					throw new Exception(msg);
				}
				if (emailSetting.getSubject().contains("#B")) {
					hasBillToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#D")) {
					hasDelToTemplate = true;
				}
				if (emailSetting.getSubject().contains("#N")) {
					hasInvoiceNumberTemplate = true;
				}

				// Sender for this call; its server settings are applied after the collection loop.
				MailSender invoiceMailSender = null;
				invoiceMailSender = new MailSender();
				invoiceMailSender.setDebug(debug);

				boolean isSettlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
				// The first header's address is checked up front, and every header is checked
				// again inside the loop.
				String toEmail = getEmailToSendInvoiceOrStatement(firstInvoiceHeader, isSettlementActive);
				if (toEmail == null || toEmail.isBlank()) {
					msg = res.getString("Error_while_sending") + " " + docType + " "
								+ firstInvoiceHeader.getInvoiceNumber() + " "
								+ res.getString("forCustomerNo") + " "
								+ firstInvoiceHeader.getDebtor().getNumber() + ". "
								+ res.getString("To_Email_not_found_");
					writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
	
					return;
				} else {
					// files to send, per e-mail address
					HashMap<String, HashMap<String, EmailInvoiceInfo>> listFilesToSendPerEmail = new HashMap<>();
					List<Long> listInvoiceNumbersForTemplate = new ArrayList<>();
					EmailInvoiceInfo emailInfo = null;
					List<Long> listDelToCustomers = new ArrayList<>();
					List<Long> listBillToCustomers = new ArrayList<>();
					boolean isConsolidated = false;
					int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
					// Each header is reloaded with export info before use, and the loop variable
					// is replaced by the loaded object.
					for (InvoiceHeader ih : invoices) {
						String currentInvoiceId = String.valueOf(ih.getID());
	
						if (documentType == 3) {
							ih = (InvoiceHeader)pdInvoiceHeader.getClientInvoiceInfoForExport(ih);
						} else {
							// get invoice info (debtor and customer information is needed below)
							if (ih.getCustomer() != null)
								ih.getCustomer().setSendInvoiceTo(pdCustomer.getSendInvoiceTo(ih.getCustomer()));
	
							// The second argument comes from checkForDeliveryToEmailAddress.
							ih = (InvoiceHeader)pdInvoiceHeader.getInvoiceInfoForExport(ih, checkForDeliveryToEmailAddress(isSMG, ih));
						}

						toEmail = getEmailToSendInvoiceOrStatement(ih, isSettlementActive);
						String billToCustomerNumber = getBillToCustomerAndClientNumberMsgByInvoiceHeader(res, ih);
		
						if (toEmail == null || toEmail.isBlank()) {
							msg = res.getString("Error_while_sending") + " " + docType + " "
										+ ih.getInvoiceNumber() +
										billToCustomerNumber + ". "
										+ res.getString("To_Email_not_found_");
							writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
	
							return;
						} else {
							// search for the file to be sent
							String folderExport = pdfExportPath + ih.getDebtor().getNumber() + File.separator;
								
							try {
								ABSFileUtils.checkFolderExists(folderExport);
							} catch (FileNotFoundException fnfe) {
								String message = res.getString("Error_while_sending2") + " " + res.getString("email")
										+ " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("Folder") + " " + folderExport + " "
										+ res.getString("not_found_");
								writeMsgError(raLogFile, message, log, proxyPL, mailMessageLog);

								return;
							}
							// Waits for files, up to 30 attempts one second apart, only when
							// called from the MaintainInvoices dialog.
							File[] filesToSend = searchForFilesToSend(dlgName, raLogFile, log, proxyPL, ih, -1);

							writeDebug(raLogFile, "\t Files found "	+ (filesToSend == null ? "-none-" : "" + filesToSend.length), log, proxyPL);

							// Statement whose debtor attaches copies: the copy files are appended
							// when the statement has files and copies were found. Otherwise the
							// statement files stay as they are.
							if (pdStatementLine != null && ih.getDocumentType() == 2 && ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies()) {
								File[] newFilesToSend = attachInvoicesToStatements(raLogFile, pdStatementLine, ih, filesToSend, log, proxyPL, ssMAXSTATEMENTSIZEFOREMAIL);
								if(newFilesToSend.length > 0) {
									filesToSend = newFilesToSend;
								}
							}

							HashMap<String, EmailInvoiceInfo> invoicesPerEmailAddress = new HashMap<>();
	
							// Headers that resolve to the same address share one inner map.
							if (listFilesToSendPerEmail.containsKey(toEmail))
								invoicesPerEmailAddress = listFilesToSendPerEmail.get(toEmail);
	
							// Build file name list (add paybylist only once)
							if(ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID()) {
								// A child consolidated invoice is filed under its parent's ID.
								// When the parent is already in the map, the child's ID is
								// recorded so its status is updated with the parent's. The child's
								// files go into that entry, so a parent must come before its
								// children in the list.
								currentInvoiceId = String.valueOf(ih.getParentInvoiceHeaderID());
								emailInfo = invoicesPerEmailAddress.get(currentInvoiceId);
								if (emailInfo != null)
									emailInfo.getChildConsolidatedInvoiceIDList().add(ih.getID());
							}
							
							// A standalone header or consolidated parent starts a new entry, which
							// keeps the address already stored on the header.
							if(ih.getParentInvoiceHeaderID() == -999 || ih.getParentInvoiceHeaderID() == ih.getID()) {
								emailInfo = new EmailInvoiceInfo();
								emailInfo.setInvoiceNumber(ih.getInvoiceNumber());
								emailInfo.setInvoiceHeaderID(ih.getID());
								emailInfo.setEmailAddress(ih.getEmailAddress());
							}

							// These lists and isConsolidated cover every header of the call, so
							// each mail in the call gets the same subject.
							if (hasDelToTemplate) {
								if (!listDelToCustomers.contains(ih.getCustomer().getNumber()))
									listDelToCustomers.add(ih.getCustomer().getNumber());
							}
	
							if (hasBillToTemplate
										|| (hasDelToTemplate && ih.getParentInvoiceHeaderID() != -999)) {
								if (!listBillToCustomers.contains(ih.getDebtor().getNumber()))
									listBillToCustomers.add(ih.getDebtor().getNumber());
							}
	
							if (ih.getParentInvoiceHeaderID() == ih.getID()) {
								isConsolidated = true;
							}

							if (hasInvoiceNumberTemplate) {
								addInvoiceNumbersForTemplate(ih.getID(), ih.getInvoiceNumber(), ih.getParentInvoiceHeaderID(), listInvoiceNumbersForTemplate);
							}

							String fileNameToSend = "";
							for (int j = 0; filesToSend != null && j < filesToSend.length; j++) {
								fileNameToSend = filesToSend[j].getAbsolutePath();

								File file = new File(fileNameToSend);
								// validate that file exists and it can be read
								writeDebug(raLogFile, "\t\t checking file "	+ fileNameToSend, log, proxyPL);
								if (file.exists() && file.canRead()) {
									// verify that it does not already exists paybylist.pdf
									if (file.getName().toLowerCase().endsWith("paybylist.pdf")) {
										// Only the first pay-by list found per address is kept, in
										// its own entry keyed PAYBYLIST.
										if (!invoicesPerEmailAddress.containsKey(PAYBYLIST)) {
											EmailInvoiceInfo emailInfoPBL = new EmailInvoiceInfo();
											emailInfoPBL.setInvoiceNumber(ih.getInvoiceNumber());
	
											emailInfoPBL.setInvoiceHeaderID(ih.getID());
											emailInfoPBL.setEmailAddress(ih.getEmailAddress());
											emailInfoPBL.getListFilesToSend().add(fileNameToSend);
											invoicesPerEmailAddress.put(PAYBYLIST, emailInfoPBL);
										}
									} else {
										// Other files go into the current entry, without
										// duplicates.
										ArrayList<String> listFilesToSend = emailInfo.getListFilesToSend();	
										if (!listFilesToSend.contains(fileNameToSend))
											listFilesToSend.add(fileNameToSend);
										
										// An entry reaches the maps only when it gets a file, so a
										// header with no files is neither mailed nor updated.
										invoicesPerEmailAddress.put(currentInvoiceId, emailInfo);
										listFilesToSendPerEmail.put(toEmail, invoicesPerEmailAddress); 
																				
										if (debug) {
											if (listFilesToSend.isEmpty()) {
												msg = ABSStringUtils.getCurrentDateTimeToString()
															+ "  listFilesToSend.isEmpty() because "
															+ fileNameToSend + " "
															+ res.getString("not_found_") + " in "
															+ folderExport;
												writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
											}
										}
									}
								} else {
									// Unreadable file: it is logged, then the exception aborts the
									// call through the final catch before any mail is sent.
									writeDebug(raLogFile, "\t\t checking file "	+ fileNameToSend
															+ " failed " + "file.exists()=" + file.exists()
															+ ", file.canRead()=" + file.canRead(), log, proxyPL);

									msg = res.getString("Error_while_sending3") + res.getString("email")
												+ " " + docType + " " + ih.getInvoiceNumber() + billToCustomerNumber + ". " + res.getString("File_s_") + " " + fileNameToSend + " "
												+ res.getString("not_found_");

									writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);

									if (debug) {
										msg = ABSStringUtils.getCurrentDateTimeToString() + " "
												+ fileNameToSend + " in " + folderExport
												+ " cannot be read or not exist";

										writeMsgError(raLogFile, msg, log, proxyPL, null);
									}

									throw new Exception();
								}
							}
						}
					}  // end of invoices loop
	
					// The megabyte limit is converted to bytes; e.g. 5 becomes 5242880.
					String emailPdfMaximumSize = getStringSettingValue(plant, "EMAILPDFMAXIMUMSIZE");
					Long bytesEmailPdfMaximumSize = 1024l * 1024l * Long.parseLong(emailPdfMaximumSize);
	
					// once we have all invoices per emailaddress - we loop the mail addresses
					invoiceMailSender.setSmtpServer(smtpServerName);
					invoiceMailSender.setMailPort(mailPort);
					invoiceMailSender.setUserName(mailUserName);
					invoiceMailSender.setPassword(mailUserPass);
					invoiceMailSender.setUseSTARTTLS(emailViaSecureSMTPs);
	
					ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
					String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
					String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());
	
					// One mail per address key; a key may hold two addresses joined with "; ".
					Set<String> emailKeySet = listFilesToSendPerEmail.keySet();
					for (String emailAddress : emailKeySet) {
						String[] to = absEmailUtil.getEmailAddresses(emailAddress);
						ArrayList<String> listFilesToSend = null;
						// No merge: the files of all entries are flattened into one list, the
						// pay-by list included.
						if (emailMergePDF == 0) {
							listFilesToSend = listFilesToSendPerEmail.get(emailAddress).values().stream().flatMap(x -> x.getListFilesToSend().stream()).collect(Collectors.toCollection(ArrayList::new));
						} else {
							listFilesToSend = new ArrayList<String>();
							// Merge: the pay-by list is attached as it is and its entry is removed
							// from the map, which also keeps it out of the status update below.
							if (listFilesToSendPerEmail.get(emailAddress).containsKey(PAYBYLIST)) {
								// assume only one paybylist per email
								listFilesToSend.add(listFilesToSendPerEmail.get(emailAddress).get(PAYBYLIST).getListFilesToSend().get(0));
								listFilesToSendPerEmail.get(emailAddress).remove(PAYBYLIST);
							}
							// With INVOICESCRIPT, only names containing .PDF are merged; the rest
							// are attached alongside.
							boolean hasInvoiceScript = hasModule(ABSModules.INVOICESCRIPT);
							for (EmailInvoiceInfo eii : listFilesToSendPerEmail.get(emailAddress).values()) {
								if (eii.getListFilesToSend() != null && !eii.getListFilesToSend().isEmpty()) {
									// Each entry's files are merged, in creation-time order, into
									// <invoiceNumber>_invoicedocuments.pdf in the folder of the
									// entry's first file.
									String folderExport = new File(eii.getListFilesToSend().get(0)).getParent();
									List<String> listFilesToMerge = getFilesInCreationTimestampOrder(eii.getListFilesToSend());
									if(hasInvoiceScript) {
										List<String> listFilesToMergeOnlyPDF = new ArrayList<>();
										List<String> otherFiles = new ArrayList<>();
										for (String checkFile : listFilesToMerge) {
											if (checkFile.toUpperCase().contains(".PDF"))
												listFilesToMergeOnlyPDF.add(checkFile);
											else 
												otherFiles.add(checkFile); // only PDF documents will be merged
										}
										listFilesToMerge = listFilesToMergeOnlyPDF;
										listFilesToSend.addAll(otherFiles);
									}
									PdfUtils.mergePdfFiles(
											folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf",
											listFilesToMerge);
									listFilesToSend.add(
											folderExport + File.separator + eii.getInvoiceNumber() + "_invoicedocuments.pdf");
								}
							}
						}
						String[] fileVector = null;
						if (!listFilesToSend.isEmpty()) {
							// Check if document has template.
							pdBusinessUnit.loadInfo(invoices.get(0).getInvoiceBusinessUnit());
							// The PDF template comes from the business unit of the call's first
							// header and applies to every mail.
							String pdfTemplatePath = invoices.get(0).getInvoiceBusinessUnit().getInvoicePdfTemplate();
							listFilesToSend = listFilesToSend.stream().distinct().collect(Collectors.toCollection(ArrayList::new)); //Keep unique files, to prevent the same file is updated with overlay twice
							// Each distinct file, except acceptgiro ones, is overlaid in place. An
							// overlay error is logged and the file is sent without the template.
							if(pdfTemplatePath != null && !pdfTemplatePath.isEmpty() && !listFilesToSend.isEmpty()) {
								for(String fileToSend : listFilesToSend) {
									if(!fileToSend.toLowerCase().contains("acceptgiro")) {
										try {
											PdfUtils.overlayPdfWholeDocument(fileToSend, pdfTemplatePath, fileToSend);
										} catch (IOException e) {
											msg = "Problem with adding the overlay to the document. Continue without templating the document. Message: " + e.getMessage();
											writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
										}
									}
								}
							}
										
							// Oversized statement mail: every entry of this address gets
							// EMAILSTATUS 4, and nothing is sent.
							boolean isGreater = isEmailGreaterThanPdfMaximumSize(documentType, bytesEmailPdfMaximumSize, emailSetting, listFilesToSend);
							if (isGreater) {
								updateEmailStatus(pdInvoiceHeader, raLogFile, pdRouteTransaction, emailSetting, listFilesToSendPerEmail, emailAddress, 4);
								msg = res.getString("msgEmailGreaterThanPdfMaximumSize");
								writeMsg(log, proxyPL, msg, false);
								if (raLogFile!= null) {
									raLogFile.write(emailAddress + " " + msg, 2);
								}
								continue;
							}
							fileVector = new String[listFilesToSend.size()];
							for (int i = 0; i < listFilesToSend.size(); i++) {
								fileVector[i] = listFilesToSend.get(i);
							}
							try {
								// The subject is computed from the template each time, so the
								// shared e-mail setting is left unchanged.
								String subject = emailSetting.getSubject();
								subject = calculateEmailSubject(hasBillToTemplate, hasDelToTemplate,
									hasInvoiceNumberTemplate, listDelToCustomers, listBillToCustomers,
									listInvoiceNumbersForTemplate, isConsolidated, subject);
								if (emailSetting.getDelay() > 0) {
									Thread.sleep(emailSetting.getDelay());
								}
								invoiceMailSender.sendEmail(to, cc, bcc,
									emailSetting.getFromAccount(), subject,
									emailSetting.getBody(), fileVector);
							} catch (Exception eSend) {
								// Send failure: logged with the address and skipped, with no
								// status written for its headers.
								msg = ABSStringUtils.getCurrentDateTimeToString() + " "
										+ res.getString("Invoice") + " "
										+ firstInvoiceHeader.getInvoiceNumber() + " "
										+ "cannot be sent by Email to: " + emailAddress
										+ "!\nError: " + eSend.getMessage();
								writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
								continue;
							}
							// Success: EMAILSTATUS 2 for every entry of this address and for their
							// recorded children.
							updateEmailStatus(pdInvoiceHeader, raLogFile, pdRouteTransaction, emailSetting, listFilesToSendPerEmail, emailAddress, 2);

							// The sent row names the call's first header and its debtor, whichever
							// address was mailed.
							writeMsgSent(log, proxyPL, mailMessageLog, firstInvoiceHeader.getInvoiceNumber(), firstInvoiceHeader.getDebtor().getNumber(), firstInvoiceHeader.getDebtor().getName(), emailAddress, listFilesToSend, res);
	
							// The pay-by list rename uses the first header's debtor folder.
							File payByListFile = new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator, "PayByList.pdf");
							if (payByListFile.exists()) {
								boolean fileRenamed = payByListFile.renameTo(new File(pdfExportPath + firstInvoiceHeader.getDebtor().getNumber() + File.separator, "PayByList_" + sdf.format(ABSCalendar.getInstance().getTime()) + ".pdf"));
								if(!fileRenamed) {
									ExceptionHandlerServer.addToLogOnly(res.getString("Cannot_send_invoices"));
								}
							}
						} else {
							// No files for this address: logged as not sendable.
							StringBuilder msgError = new StringBuilder(res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " " + res.getString("cannot_be_sent_No"));
							if(debug) {
								msgError.append(" " + ABSStringUtils.getCurrentDateTimeToString() + " listFilesToSend is empty");
							}
							msg = msgError.toString();
							writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
						}
					}
				}
			} catch (Exception e) {
				// Catches everything in the call, including the aborts above; firstInvoiceHeader
				// names the message.
				msg = (debug ? ABSStringUtils.getCurrentDateTimeToString() + " " : "")
					+ res.getString("Invoice") + " " + firstInvoiceHeader.getInvoiceNumber() + " "
					+ res.getString("cannot_be_sent_") + " " + e.getMessage();
				ExceptionHandlerServer.handleWithLogOnly(e, msg);
				writeMsgError(raLogFile, msg, log, proxyPL, mailMessageLog);
	
			}
		}

			/**
			 * Uses zero for a missing debtor or client, and getBillToCustomerAndClientNumberMsg
			 * then leaves that part out.
			 */
			private static String getBillToCustomerAndClientNumberMsgByInvoiceHeader(ABSResourceBundle res, InvoiceHeader ih) {
				long ihDebtorNumber = ih.getDebtor() != null ? ih.getDebtor().getNumber() : 0;
				long ihClientNumber = ih.getInvoiceHeaderClient() != null && ih.getInvoiceHeaderClient().getClient() != null ?
						ih.getInvoiceHeaderClient().getClient().getClientNumber() : 0;
				return getBillToCustomerAndClientNumberMsg(res, ihDebtorNumber, ihClientNumber);
			}

			/**
			 * For each entry of the address, sets EMAILSTATUS on the header and its recorded
			 * children; when route transactions are given, their entries are marked processed with
			 * 2. Only for a sent mail (not status 4) is the address stored where none was, and a
			 * line written to the RALogFile. That line says Invoice or Statement according to the
			 * e-mail setting's document type.
			 */
			private void updateEmailStatus(PDInvoiceHeader pdInvoiceHeader, RALogFile raLogFile, PDRouteTransaction pdRouteTransaction, EmailSetting emailSetting, HashMap<String, HashMap<String, EmailInvoiceInfo>> listFilesToSendPerEmail, String emailAddress, int status) throws ServerArchipelException {
			// Fill out that this/these invoices have been sent
				for (EmailInvoiceInfo emailInvoiceInfo : listFilesToSendPerEmail.get(emailAddress).values()) {
								pdInvoiceHeader.updateColumn("INVOICEHEADER",
										"EMAILSTATUS", emailInvoiceInfo.getInvoiceHeaderID(), status,
													java.sql.Types.INTEGER);

					for (long childConsolidatedInvoiceID: emailInvoiceInfo.getChildConsolidatedInvoiceIDList()) {
									pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILSTATUS",
												childConsolidatedInvoiceID, status, java.sql.Types.INTEGER);
											}
								if (pdRouteTransaction != null) {
										pdRouteTransaction.updateTransWithIHToProcessed(emailInvoiceInfo.getInvoiceHeaderID(), 2, null);
											}

						if (status == 4) {
											continue;
										}

											// store the address the invoice has been sent to
											if (emailInvoiceInfo.getEmailAddress() == null
													&& emailAddress != null) {
												pdInvoiceHeader.updateColumn("INVOICEHEADER", "EMAILADDRESS",
														emailInvoiceInfo.getInvoiceHeaderID(), emailAddress, java.sql.Types.VARCHAR);
											}

											if (raLogFile != null) {
												raLogFile.write(((emailSetting.getDocumentType() == 1) ?
														"Invoice" : "Statement") + " " + emailInvoiceInfo.getInvoiceNumber() +
												" sent by email to " + emailInvoiceInfo.getEmailAddress(),
														1);
										}
									}
			}

			/**
			 * Builds the localized customer text with the debtor number, then the client text with
			 * the client number, leaving out any part whose number is 0. A null bundle gives an
			 * empty string.
			 */
			private static String getBillToCustomerAndClientNumberMsg(ABSResourceBundle res, long debtorNumber, long clientNumber) {
				StringBuilder msg = new StringBuilder(); 
				if (res == null)
					return msg.toString();
				
				if(debtorNumber != 0)
					msg.append(" " + res.getString("forCustomerNo") + " " + debtorNumber);
	
				if(clientNumber != 0)
					msg.append(" " + res.getString("forClientNo") + " " + clientNumber);
	
				return msg.toString();
			}

			/**
			 * Returns a new list sorted by file creation time, oldest first. A file whose
			 * attributes cannot be read compares as equal, and equal files keep their input order
			 * because sorting an ordered stream is stable. On file systems without a creation
			 * time, the reported value may be another time stamp.
			 */
			public static ArrayList<String> getFilesInCreationTimestampOrder(List<String> files) {
				ArrayList<String> filesInOrder = new ArrayList<>();
			Comparator<String> comparator = (f1, f2) -> {
				try {
					Path filePath = Paths.get(f1);
						BasicFileAttributes attr;
						attr = Files.readAttributes(filePath, BasicFileAttributes.class);
						FileTime f1CreationTime = attr.creationTime();
						filePath = Paths.get(f2);
						attr = Files.readAttributes(filePath, BasicFileAttributes.class);
						FileTime f2CreationTime = attr.creationTime();
						return f1CreationTime.compareTo(f2CreationTime);
				} catch (IOException e) {
					e.printStackTrace();
						return 0;
				}
			};

			filesInOrder.addAll(files.stream().sorted(comparator).collect(Collectors.toList()));
			return filesInOrder;
		}

		/**
		 * With a customer, true when its send-invoice-to value is 0; without one, the isSMG flag
		 * decides.
		 */
		private boolean checkForDeliveryToEmailAddress(boolean isSMG, InvoiceHeader ih) {
				return ih.getCustomer() != null ? ih.getCustomer().getSendInvoiceTo() == 0 : isSMG; 
					}

	/**
	 * Adds an error entry when a list is given. It then writes to the RALogFile at level 3 or,
	 * without one, to the writer and listener; in that last case, when no list was given, it
	 * pauses for TIME_TO_WAIT_FOR_LOG_DISPLAY.
	 */
	private static void writeMsgError(RALogFile raLogFile, String msg, OutputStreamWriter log, ProxyCallbackProgressListener proxyPL, List<MailMessage> mailMessageLog) throws Exception {
				if (mailMessageLog != null) {
					mailMessageLog.add(new MailMessage(msg, true));
				}
					if (raLogFile != null) {
					raLogFile.write(msg, 3);
					} else {
					writeMsg(log, proxyPL, msg, true);
					if (mailMessageLog == null) {
								Thread.sleep(TIME_TO_WAIT_FOR_LOG_DISPLAY);
							}
						}
			}

			/**
			 * Returns the statement files followed by the copy files, or an empty array when there
			 * are no statement files or no copies. The caller keeps its own list when the result
			 * is empty.
			 */
			private File[] attachInvoicesToStatements(RALogFile raLogFile, PDStatementLine pdStatementLine, 
																								  InvoiceHeader ih, File[] filesToSend,
																								  OutputStreamWriter log, ProxyCallbackProgressListener proxyPL,
																								  int ssMAXSTATEMENTSIZEFOREMAIL) throws Exception {
				if (filesToSend.length == 0)
					return new File[0];
	
				File[] attachInvoicesToSend = attachInvoicesToStatements(raLogFile, ih, pdStatementLine, log, proxyPL, ssMAXSTATEMENTSIZEFOREMAIL);
				if (attachInvoicesToSend.length == 0)
					return new File[0];
	
				List<File> mergeFilesToSend = new ArrayList<>();
				mergeFilesToSend.addAll(Arrays.asList(filesToSend));
				mergeFilesToSend.addAll(Arrays.asList(attachInvoicesToSend));
	
				File[] newFilesToSend = new File[mergeFilesToSend.size()];
				mergeFilesToSend.toArray(newFilesToSend);
	
				return newFilesToSend;
	}

	/**
	 * Repeats filterFilesToSend until something is found. Only the MaintainInvoices dialog waits:
	 * the counter starts at 1, giving up to 30 attempts with 1-second pauses between them. Any
	 * other dialog name, or null, starts at 30 and makes one attempt.
	 */
	private File[] searchForFilesToSend(String dlgName, RALogFile raLogFile,
					OutputStreamWriter log, ProxyCallbackProgressListener proxyPL,
					InvoiceHeader ih, final int processType) throws Exception {
		final int WAIT_SECONDS = 30;
			int waitCounter = 1;

			if (dlgName==null || !"MaintainInvoices".equals(dlgName)) {
				waitCounter = WAIT_SECONDS;
			}
	
			File filesToSend[] = null;
						
			if (raLogFile != null || log != null)
				writeDebug(raLogFile, "\t Checking for files into "	+ pdfExportPath, log, proxyPL);
	
			while ((filesToSend == null || filesToSend.length==0) && waitCounter <= WAIT_SECONDS) {
				filesToSend = filterFilesToSend(ih, processType);
				if (filesToSend == null || filesToSend.length==0) {
					if (waitCounter < WAIT_SECONDS) {
						writeDebug(raLogFile,
								"\t No files could be read from "	+ pdfExportPath
										+ " ... waiting 1 second... " + waitCounter, log, proxyPL);
						// An interrupt is logged and the interrupt flag restored; the loop still
						// runs its remaining attempts.
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
							Thread.currentThread().interrupt();
						}
					}
				}
				waitCounter++;
		}
			return filesToSend;
	}

	/**
	 * Picks one header's export files from its debtor's folder: the pay-by list plus files whose
	 * path contains _<number>. or _<number>_. These are then filtered by type and context below.
	 * Returns an empty array when nothing is kept.
	 */
	private File[] filterFilesToSend(InvoiceHeader ih, final int processType) {
		final File folderWithExports = new File(pdfExportPath + ih.getDebtor().getNumber() + File.separator);
	
			final long invoiceNumberToSend = ih.getInvoiceNumber();
			
			// True when the debtor wants invoice copies both attached and merged.
			boolean mergePDFandAttachInvoiceCopies = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies() && ih.getDebtor().getCustomerBillingInfo().isMergePDF();

			// Process type 22 marks a statement run; sendInvoice also passes 22 for statements.
			boolean sendStatement = processType == 22;
			// Under EMAILMERGEPDF 2, a child consolidated invoice's own invoice_<n>.pdf is left
			// out.
			boolean excludeChildInvoiceFile = emailMergePDF == 2 && ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID();
			// Statement run, invoice header, debtor merging copies: here the dated and undated
			// invoice files swap roles below.
			boolean checkInvoiceDate = sendStatement	&& ih.getDocumentType() == 1	&& mergePDFandAttachInvoiceCopies;

			List<File> filesPerInvoiceNumber = new ArrayList<>();

			// The match is on "_<number>." or "_<number>_". This keeps invoice 12 from matching
			// files for 123. The paybylist test compares the file name alone.
			File[] tmpFiles = folderWithExports.listFiles(pathname -> {
				final String fileName = pathname.getAbsolutePath().toLowerCase();
				return pathname.getName().equalsIgnoreCase("paybylist.pdf")
						|| fileName.contains("_" + invoiceNumberToSend + ".")
						|| fileName.contains("_" + invoiceNumberToSend + "_");
			});
	
			// Keeps a file only when all of these hold: it is a PDF, or any type with
			// INVOICESCRIPT; for process 25, its path has no purchaseorder; for a statement
			// header, it is not invoice_<n>.pdf; and the child rule above allows it. In the
			// checkInvoiceDate case it must not be invoice_<n>.pdf, otherwise not
			// invoice_<n>_<invoiceDate>.pdf. Finally, it must not be listed already.
			for (File f : tmpFiles) {
				final String fileName = f.getAbsolutePath().toLowerCase();
				if ((hasModule(ABSModules.INVOICESCRIPT) || fileName.endsWith(".pdf"))
							&& (!isDirectInvoice(processType) || fileName.indexOf("purchaseorder") < 0)
							&& (ih.getDocumentType() != 2 || !fileName
									.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))

							&& (!excludeChildInvoiceFile || !fileName.endsWith("invoice_" + invoiceNumberToSend + ".pdf"))

							&& (checkInvoiceDate || !fileName.endsWith("invoice_"
												+ invoiceNumberToSend + "_" + ih.getInvoiceDate() + ".pdf"))
							&& (!(checkInvoiceDate ? fileName.endsWith("invoice_"
											+ invoiceNumberToSend + ".pdf") : false))
							&& (!filesPerInvoiceNumber.contains(f))) {
					filesPerInvoiceNumber.add(f);
				}
			}

			return filesPerInvoiceNumber.toArray(new File[0]);
		}

	/**
	 * Debug-only output: to the RALogFile at level 5, otherwise to the writer and listener.
	 */
	private void writeDebug(RALogFile raLogFile, String msg,
					OutputStreamWriter log, ProxyCallbackProgressListener proxyPL) throws Exception {
			if (debug) {
				if (raLogFile != null) {
					raLogFile.write(msg, 5);
				} else {
						writeMsg(log, proxyPL, msg, false);
					}
				}
		}

	/**
	 * Looks up the invoice numbers printed on the statement, within MAXSTATEMENTSIZEFOREMAIL, and
	 * collects each one's files with a single search. Returns an empty array when the limit is
	 * exceeded, the lookup gives null, or no file is found.
	 */
	private File[] attachInvoicesToStatements(RALogFile raLogFile, InvoiceHeader statementInvoice,
					PDStatementLine pdStatementLine, OutputStreamWriter log,
					ProxyCallbackProgressListener proxyPL, int ssMAXSTATEMENTSIZEFOREMAIL) throws Exception {

		long invoiceNumber = statementInvoice.getInvoiceNumber();
			ArrayList<File> filesToSend = new ArrayList<>();

			// Search for the related invoices connected to this statement
			if (checkSizeForInvoicesToAttach(raLogFile, proxyPL, null, log, invoiceNumber,
							ssMAXSTATEMENTSIZEFOREMAIL, pdStatementLine)) {
				List<Long> relatedInvoices = pdStatementLine.getInvoiceNumbersToPrintForStatement(invoiceNumber);
				if (relatedInvoices == null)
					return new File[0];
	
				for (Long invoiceNo : relatedInvoices) {
					// Light header for each invoice number, carrying the statement's debtor for
					// the folder and billing flags.
					InvoiceHeader ih = new InvoiceHeader(invoiceNo);
					ih.setDebtor(statementInvoice.getDebtor()); // Needed for the export folder of the debtor

							File[] fileFoundPerInvoice = searchForFilesToSend(null, raLogFile, null, null, ih, -1);
					for (int i = 0; fileFoundPerInvoice != null && i < fileFoundPerInvoice.length; i++) {
						filesToSend.add(fileFoundPerInvoice[i]);
									}
								}
					}

					File[] filesToSendArray = new File[filesToSend.size()];
	
					filesToSend.toArray(filesToSendArray);

					return filesToSendArray;
	}

	/**
	 * Process type 25 is the direct invoice run.
	 */
	private static boolean isDirectInvoice(final int processType) {
		return processType == 25;
		}

	/**
	 * Maps process type to document type: 138 gives 3, 21 or 25 give 1, and anything else (e.g.
	 * 22) gives 2.
	 */
	private static int getDocumentType(final int processType) {
		if (processType == 138) {
			return 3;
		}
		return (processType == 21 || processType == 25) ? 1 : 2;
	}

	/**
	 * Exports pending invoices to PDF (client invoices for type 3) and marks each exported one
	 * with EMAILSTATUS 1. Failures reading the three settings are logged and the defaults kept.
	 */
	private void exportInvoicesToPDF(long plantID, int documentType, boolean isSendDirectInvoiceProcess, String pdfExportPath) throws Exception {
		boolean ssSETTLEMENTACTIVE = false;
			String ssWEIGHTUNIT = "";
			boolean ssDIRECTUSEMAILFULLCREDITIN = false;

			try{
				ssSETTLEMENTACTIVE = getBooleanSettingValue(new Plant(plantID), "SETTLEMENTACTIVE");
				ssWEIGHTUNIT = getStringSettingValue(new Plant(plantID), "WEIGHTUNIT");
				ssDIRECTUSEMAILFULLCREDITIN = getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
			} catch (Exception e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "SETTLEMENTACTIVE = " + ssSETTLEMENTACTIVE + 
						"WEIGHTUNIT = " + ssWEIGHTUNIT + "DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
			}
			List<InvoiceHeader> invoicesForExportToPdf = null;
			if (documentType == 3) {
				invoicesForExportToPdf = pdInvoiceHeader.getClientInvoicesToExportToPDF();
			} else {
					invoicesForExportToPdf =
					pdInvoiceHeader.getInvoicesToExportToPDF(-1, isSendDirectInvoiceProcess, plantID, false);
			}
			if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf)) {
				return;
			}

			String pdfInvoiceFileName = null;

			SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
			sendReportsFromServer.initialize(pdfExportPath, 0 /*customFormatsID*/);

			for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
				// getInvoiceType selects the export method: 1 uses exportConsolidatedInvoice, 2
				// exportDirectInvoiceEU, 3 exportDirectInvoiceUS, and anything else
				// exportPeriodicalInvoice.
				int invoiceType = SendReportsFromServer.getInvoiceType(invoiceToExportPdf.getID(),
						invoiceToExportPdf.getParentInvoiceHeaderID(),
						invoiceToExportPdf.getInvoiceFrequency().getInvoiceFrequencyNumber(),
							ssSETTLEMENTACTIVE);

				pdInvoiceHeader.loadInfo(invoiceToExportPdf);

				// Skips a header with nothing to pay unless settlement is active and
				// DIRECTUSEMAILFULLCREDITIN is on. With AMMCUSTOM it also skips debtors not set to
				// receive invoices by e-mail.
				if ((invoiceToExportPdf.getPayThisAmount() == 0 && (!ssSETTLEMENTACTIVE || (ssSETTLEMENTACTIVE && !ssDIRECTUSEMAILFULLCREDITIN)))
						|| (hasModule(ABSModules.AMMCUSTOM) && !debtorHasExportToPDF(invoiceToExportPdf))) // with this module we export only if debtor has selected export to PDF
				{
					continue;
				}
				Language language = pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
				try {
					long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getID(), 0 /*customFormatsID*/);

								if (documentType == 3) {
									pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf, reportRunID,	language.getCode(), false /*hasChildInvoices*/, null /*listInvoiceNumbers*/);
								} else {
											switch (invoiceType) {
												case 1:
													pdfInvoiceFileName = sendReportsFromServer.exportConsolidatedInvoice(invoiceToExportPdf, reportRunID, language.getCode());
												break;
								case 2:
								pdfInvoiceFileName =
								sendReportsFromServer.exportDirectInvoiceEU(invoiceToExportPdf,	reportRunID, language.getCode(), false /*sendInvoice*/);
								break;
												case 3:
								// Type 3 builds its report parameters from the invoice number
								// instead of the ID.
								reportRunID =
								sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getInvoiceNumber(), 0 /*customFormatsID*/);

								pdfInvoiceFileName =
								sendReportsFromServer.exportDirectInvoiceUS(invoiceToExportPdf,	reportRunID, language.getCode(), false /*sendInvoice*/);
								break;
								default:
								pdfInvoiceFileName = sendReportsFromServer.exportPeriodicalInvoice(invoiceToExportPdf,	reportRunID, language.getCode(), false /*hasChildInvoices*/, null /*listInvoiceNumbers*/);
								break;
										}
										// Export appendix files for invoice
										applicationAccessService.exportInvoiceAppendixes(sendReportsFromServer, invoiceToExportPdf, language, false /*sendInvoice*/, 0 /*customFormatsID*/, ssWEIGHTUNIT);
												}
									// Update emailstatus
											if (pdfInvoiceFileName != null) {
										// Status 1 is written only when the export returned a file
										// name.
										pdCustomer.updateColumn("INVOICEHEADER", "EMAILSTATUS",
												invoiceToExportPdf.getID(), 1, java.sql.Types.INTEGER);
											}
				} catch (Exception e) {
					// An export error is rethrown only when the report server connection test
					// fails, which ends the loop. Otherwise it is logged and the next header
					// follows.
					if (!sendReportsFromServer.testConnection()) {
								throw e;
										}
					ExceptionHandlerServer.handleWithLogOnly(e, "error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
									}
								}
	}

	/**
	 * Creates PDFs for headers flagged as needing one. Only invoice type 3, computed with
	 * settlement on, is exported, through exportDirectInvoiceUS. A successful export sets the
	 * PDF-created status to 2.
	 */
	private void exportInvoicesNeedToCreatePdf(long plantID, String pdfExportPath) throws Exception {
		boolean ssDIRECTUSEMAILFULLCREDITIN = false;

		try{
			ssDIRECTUSEMAILFULLCREDITIN = getBooleanSettingValue("DIRECTUSEMAILFULLCREDITIN");
		} catch (ServerArchipelException e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "DIRECTUSEMAILFULLCREDITIN = " + ssDIRECTUSEMAILFULLCREDITIN);
		}

		List<InvoiceHeader> invoicesForExportToPdf = pdInvoiceHeader.getInvoicesNeedToCreatePDF(plantID);

		if (ABSCollectionsUtils.isEmpty(invoicesForExportToPdf))
			return;

		String pdfInvoiceFileName = null;

		SendReportsFromServer sendReportsFromServer = Main.getBean(SendReportsFromServer.class);
		sendReportsFromServer.initialize(pdfExportPath, 0 /*customFormatsID*/);

		for (InvoiceHeader invoiceToExportPdf : invoicesForExportToPdf) {
			int invoiceType = SendReportsFromServer.getInvoiceType(invoiceToExportPdf.getID(), invoiceToExportPdf.getParentInvoiceHeaderID(),
																													invoiceToExportPdf.getInvoiceFrequency().getInvoiceFrequencyNumber(), true);

			if (invoiceType != 3)
				continue;

			pdInvoiceHeader.loadInfo(invoiceToExportPdf);

			Language language = pdLanguage.getLanguageForCustomer(invoiceToExportPdf.getCustomer().getID());
			try {
				long reportRunID = sendReportsFromServer.createReportParamForPeriodicalInvoice(invoiceToExportPdf.getInvoiceNumber(), 0 /*customFormatsID*/);
				pdfInvoiceFileName = sendReportsFromServer.exportDirectInvoiceUS(invoiceToExportPdf, reportRunID, language.getCode(), false /*sendInvoice*/);

				// Update pdf created status.
				if (pdfInvoiceFileName != null)
					pdInvoiceHeader.updatePdfCreatedStatus(invoiceToExportPdf.getID(), -1 /*parentInvoiceHeaderID*/, 2);
			} catch (Exception e) {
				if (!sendReportsFromServer.testConnection()) {
					throw e;
							}
				ExceptionHandlerServer.handleWithLogOnly(e, "Error in creating pdf invoicenum = " + invoiceToExportPdf.getID());
			}
		}
	}

	/**
	 * Loads billing info through the customer print info when the debtor has none. Returns true
	 * when either send-by-email flag is set; any error is handled and yields false.
	 */
	private boolean debtorHasExportToPDF(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		try {
			if (invoiceHeader.getDebtor().getCustomerBillingInfo() == null) {
				Customer cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(invoiceHeader.getID());
				if (cust == null)
					return false;
	
				invoiceHeader.getDebtor().setCustomerBillingInfo(cust.getCustomerBillingInfo());
			}

			boolean sendPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendInvoiceByEmail();
			boolean sendDirectPDFByEmail = invoiceHeader.getDebtor().getCustomerBillingInfo().isSendDirectInvoiceByEmail();

			return sendPDFByEmail || sendDirectPDFByEmail;
		} catch (Exception e) {
			ExceptionHandler.handle(e);
		}
		return false;
	}

	/**
	 * Sends with the setting's current subject, so callers put the filled-in subject there first;
	 * cc and bcc come from the setting. A SendEmailException is logged and rethrown.
	 */
	private void prepareAndSendMail(String toEmail, EmailSetting emailSetting, String[] fileVector,
											MailSender mailSender) throws SendEmailException {
		ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
		String[] to = absEmailUtil.getEmailAddresses(toEmail);
		String[] cc = absEmailUtil.getEmailAddresses(emailSetting.getToCC());
		String[] bcc = absEmailUtil.getEmailAddresses(emailSetting.getToBCC());

		try {
			mailSender.sendEmail(to, cc, bcc, emailSetting.getFromAccount(), emailSetting.getSubject(), emailSetting.getBody(), fileVector);
		} catch (SendEmailException se) {
			ExceptionHandler.handleWithLogOnly(se, "MailSender error");
			throw se;
			}
		}

		/**
		 * This method replaces the abbreviation #B or #D with the customernumber.
		 *
		 * @param subject
		 * @param customerNumber
		 * @param multiple, true = just show Multiple instead of customernumber
		 * @return
		 */

	public static String replaceCustomerInEmailSubjectTemplate(String subject, Long customerNumber, boolean multiple, boolean replaceDelTo, boolean replaceBillTo) {
			// A null subject becomes empty. Markers count only at an index above 0, so a subject
			// starting with #D or #B stays unchanged; pos is the earlier of the markers present.
			// E.g. 'Inv #B for #D' with multiple gives 'Inv <Multiple> for #D', since only the
			// first marker is replaced.
			String newSubject = (subject == null) ? "" : subject;

			int posDelTo = newSubject.indexOf("#D");
			int posBillTo = newSubject.indexOf("#B");

			int pos = (posDelTo > 0) ? ((posDelTo < posBillTo) ? posDelTo : (posBillTo > 0) ? posBillTo : posDelTo)
					: (posBillTo > 0) ? posBillTo : 0;

		if (posDelTo > 0 || posBillTo > 0) {
			if (multiple) {
					newSubject = (pos > 0 ? newSubject.substring(0, pos) : "")
						+ "<Multiple>"
						+ (pos + 2 < newSubject.length()
							? newSubject.substring(pos + 2, newSubject.length())
							: "");

				}
				else if (replaceDelTo && !replaceBillTo && posDelTo > 0) {
					
					// Delivery customer only: replaces the first #D; a null number just removes
					// the marker.
					newSubject = (newSubject.substring(0, posDelTo)) +
					((customerNumber!= null) ? customerNumber : "") + (posDelTo + 2 < newSubject.length() ?
					newSubject.substring(posDelTo + 2, newSubject.length()): "");
					}
				else if (!replaceDelTo && replaceBillTo && posBillTo > 0){
	
						// Debtor only: replaces the first #B in the same way.
						newSubject = (newSubject.substring(0, posBillTo)) +
						((customerNumber!= null) ? customerNumber : "") + (posBillTo + 2 < newSubject.length() ?
						newSubject.substring(posBillTo + 2, newSubject.length()): "");
				}
		else {
								// Both flags set (a consolidated mail with a single debtor): the
								// earlier marker is replaced with the number.
								newSubject = (pos > 0 ? newSubject.substring(0, pos) : "")
										+ ((customerNumber!= null) ? customerNumber : "") + (pos + 2 < newSubject.length() ? newSubject.substring(pos + 2, newSubject.length()) : "");
						}
					}
	
					return newSubject;
				}

	/**
	 * This method replaces the abbreviation #N with the InvoiceNumber.
	 *
	 * @param subject
	 * @param invoiceNumbers
	 * @param isConsolidated
	 * @return
	 */
	public static String replaceInvoiceNumberInEmailSubjectTemplate(String subject, List<Long> invoiceNumbers, boolean isConsolidated) {
		// One number, or a consolidated mail, fills #N with the first number. Two give 'a & b',
		// three give 'a, b & c', and none or more than three remove #N. E.g. 'Invoice #N' with [7,
		// 8, 9] gives 'Invoice 7, 8 & 9'. The subject must contain #N, which callers check in the
		// template, and a consolidated call needs at least one number.
		if (subject == null)
			return "";

		String newSubject = subject;

		int posInvoiceNrs = newSubject.indexOf("#N");

		if (invoiceNumbers.size() == 1 || isConsolidated) {
			newSubject = subject.substring(0, posInvoiceNrs)
					+ invoiceNumbers.get(0)
					+ subject.substring(posInvoiceNrs + 2, subject.length());
		} else if (invoiceNumbers.size() == 2) {
			newSubject = subject.substring(0, posInvoiceNrs)
					+ invoiceNumbers.get(0)
					+ " & "
					+ invoiceNumbers.get(1)
					+ subject.substring(posInvoiceNrs + 2, subject.length());
						}
						else if (invoiceNumbers.size() == 3) {
							newSubject = subject.substring(0, posInvoiceNrs)
									+ invoiceNumbers.get(0)
									+ ", " 
									+ invoiceNumbers.get(1)
									+ " & "
									+ invoiceNumbers.get(2)
									+ subject.substring(posInvoiceNrs + 2, subject.length());
						} else {
							// Avoid saving '#N' variable to database if does not fill out.
							newSubject = subject.substring(0, posInvoiceNrs)
								+ subject.substring(posInvoiceNrs + 2, subject.length());
					}
					return newSubject;
				}

	/**
	 *
	 * Keeps, per invoice and e-mail address, the list of attachments to send
	 *
	 */
	public static class EmailInvoiceInfo {

		/**
		 * Attachment paths in the order found; callers extend the list in place through the
		 * getter.
		 */
		private ArrayList<String> listFilesToSend = new ArrayList<String>();
		private long invoiceNumber;
		/**
		 * Header whose EMAILSTATUS, and EMAILADDRESS when emailAddress is null, are updated after
		 * the mail.
		 */
		private long invoiceHeaderID;
		/**
		 * Address already stored on the header; null means the address mailed to gets written
		 * back.
		 */
		private String emailAddress;
		/**
		 * IDs of child consolidated invoices mailed with this parent; their status is updated
		 * together with it.
		 */
		private List<Long> childConsolidatedInvoiceIDList = new ArrayList<>();
		private boolean consolidated;

		public void setConsolidated(boolean consolidated) {
			this.consolidated = consolidated;
		}

		public boolean isConsolidated() {
			return consolidated;
		}

			public void setListFilesToSend(ArrayList<String> listFilesToSend) {
			this.listFilesToSend = listFilesToSend;
		}

			public ArrayList<String> getListFilesToSend() {
			return listFilesToSend;
		}

			public long getInvoiceNumber() {
			return invoiceNumber;
		}

			public void setInvoiceNumber(long invoiceNumber) {
			this.invoiceNumber = invoiceNumber;
		}

			public long getInvoiceHeaderID() {
			return invoiceHeaderID;
			}
	
		public void setInvoiceHeaderID(long invoiceHeaderID) {
			this.invoiceHeaderID = invoiceHeaderID;
			}
	
		public String getEmailAddress() {
			return emailAddress;
		}

		public void setEmailAddress(String emailAddress) {
				this.emailAddress = emailAddress;
			}

		public List<Long> getChildConsolidatedInvoiceIDList() {
			return childConsolidatedInvoiceIDList;
			}

		public void setChildConsolidatedInvoiceIDList(
				List<Long> childConsolidatedInvoiceIDList) {
			this.childConsolidatedInvoiceIDList = childConsolidatedInvoiceIDList;
			}
	}

	/**
	 *
	 * Orders file names on the part between the last '_' and ".pdf"
	 *
	 */
	private static class MyFileNameInvoiceComparator implements Comparator {

		public MyFileNameInvoiceComparator() {
		}

		/**
		 * Lower-cases both names and compares the text between the last underscore and the first
		 * .pdf as plain strings. E.g. x_2.pdf sorts after x_10.pdf, because '2' > '1'. Every name
		 * must contain .pdf after lower-casing, or substring throws.
		 */
		public int compare(Object o1, Object o2) {
			String invoiceDate1 = ((String) o1).toLowerCase();
			String invoiceDate2 = ((String) o2).toLowerCase();

			int start1;
			int start2;

				start1 = invoiceDate1.lastIndexOf('_') + 1;
				start2 = invoiceDate2.lastIndexOf('_') + 1;

			int end1 = invoiceDate1.indexOf(".pdf");
			int end2 = invoiceDate2.indexOf(".pdf");

			invoiceDate1 = invoiceDate1.substring(start1, end1);
			invoiceDate2 = invoiceDate2.substring(start2, end2);

			return compareStrings(invoiceDate1, invoiceDate2);

		}

			/**
			 * Null sorts before any string.
			 */
			private int compareStrings(String s1, String s2) {
			if ((s1 == null) && (s2 == null)) {
				return 0;
			} else if (s1 == null) {
				return -1;
			} else if (s2 == null) {
				return 1;
			} else {
				return s1.compareTo(s2);
			}
			}
		}

	/**
	 * Generates and exports the statements flagged for export, sorted by STATEMENTSORTING. A
	 * callback thread server with SettleWebCatalogRoutesProcessing.MyDummyProgressListener is
	 * started for the callback object. A logging listener reports progress under
	 * PrintAndExportStatements, and its process is ended in finally even when generation fails.
	 */
	private void exportStatementsToPDF(PlantProcess plantProcess, Plant plant, ABSResourceBundle res) throws Exception {

		List<Long> statementsToExport = pdInvoiceHeader.getStatementsForExportToPdf(plant.getID(), false);
		
		int sortOn = getIntSettingValue(plant, "STATEMENTSORTING");
		
		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		// The callback object's name includes this instance's hash code.
		final CallbackObject callbackObj = new CallbackObject("StatementGenerator" + this.hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		
		callbackThreadServer.start();
		
		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "PrintAndExportStatements", true);
		
		try {
			proxyPL.startProcess();
			sgp.printAndExportStatements(proxyPL, statementsToExport, sortOn, null, plantProcess);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		}  finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

	/**
	 * Same sequence as exportStatementsToPDF, but for statements that still need a PDF (flag
	 * true), through printAndExportStatementsNeedToCreatePdf.
	 */
	private void exportStatementsNeedToCreatePdf(PlantProcess plantProcess, Plant plant, ABSResourceBundle res) throws Exception {

		List<Long> statementsToExport = pdInvoiceHeader.getStatementsForExportToPdf(plant.getID(), true);
		int sortOn = getIntSettingValue(plant, "STATEMENTSORTING");

		StatementGeneratorProcess sgp = Main.getBean(StatementGeneratorProcess.class);
		final CallbackObject callbackObj = new CallbackObject("StatementGenerator" + this.hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);

		callbackThreadServer.start();

		ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(),
				"PrintAndExportStatementsNeedToCreatePdf", true);

		try {
			proxyPL.startProcess();
			sgp.printAndExportStatementsNeedToCreatePdf(proxyPL, statementsToExport, sortOn);
		} catch (ServerArchipelException e) {
			proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			throw e;
		}  finally {
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		}
	}

			// To get only file name out of absolute path name
			private static String getFileName(String fullFilePathName) {
				// Cuts after whichever of backslash or slash comes last, so mixed separators work:
				// dir\sub/file.pdf gives file.pdf. A name without any separator is returned whole.
				int separatorPos = fullFilePathName.lastIndexOf('\\');
				int slashPos = fullFilePathName.lastIndexOf('/');
				separatorPos = (slashPos > separatorPos ? slashPos : separatorPos);
				if (separatorPos >= 0) {
					return fullFilePathName.substring(separatorPos + 1, fullFilePathName.length());
	}
				else
					return fullFilePathName;
			}

	/**
	 * Maps header document type to e-mail setting type: 1 and 2 stay as they are, client invoice 3
	 * becomes 24, and other values pass through.
	 */
	private static int decodeEmailDocTypeFromInvoiceHeaderDocType(int invoiceHeaderDocType) {

				switch (invoiceHeaderDocType) {
							case 1 :
								return 1; // Invoice
							case 2 :
									return 2; // Statement
							case 3 :
									return 24; // Client invoice
							default :
									return invoiceHeaderDocType;
					}
				}

	/**
	 * Finds the correct EMAIL to use when sending invoices or statements.
	 * The invoice contact settings are only used in settlement mode.
	 * @param ih
	 * @param isSettlementActive
	 * @return
	 */
	public String getEmailToSendInvoiceOrStatement(DTOInvoiceHeaderForExport ih, boolean isSettlementActive) {
		// Outside settlement mode, for statements, or when EMAILDIRECTINVOICETO is 0, the header's
		// contact person address is used. Otherwise 1 takes the customer's address, falling back
		// to the debtor's when the parties differ and none was found. 2 takes the debtor's, and 3
		// takes both when the parties differ. Each party's address is its invoice contact
		// person's, or its own when that is empty.
		if (!isSettlementActive || ih.getDocumentType() == 2 || ih.getCustBillingInfoEmailDirectInvoiceTo() == 0)
			return ih.getContactPersonEmail();

		String email = "";
		String email2 = "";

		int emailDirectInvoiceTo = ih.getCustBillingInfoEmailDirectInvoiceTo();

		switch (emailDirectInvoiceTo) {
			case 1:
                // Customer, or debtor if customer has none
                email = getInvoiceContactPersonEmail(ih.getCustomerContactPersonEmail(), ih.getCustomerEmail());
				// Only a null address triggers the debtor fallback; a blank customer address does
				// not.
				if (email == null && ih.getCustomerId() != ih.getDebtorId()) {
					email = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
				}
				break;
            case 2:
                // Debtor
                email = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
				break;
            case 3:
                // Both
                // Debtor and customer
                email = getInvoiceContactPersonEmail(ih.getCustomerContactPersonEmail(), ih.getCustomerEmail());
				// In case customer/debtor are not the same (different ID's)
					// also the invoicecontactperson for the debtor
					if (ih.getCustomerId() != ih.getDebtorId()) {
                    email2 = getInvoiceContactPersonEmail(ih.getDebtorContactPersonEmail(), ih.getDebtorEmail());
				}
				break;
			default:
				break;
		}

		// Check if we have multiples mails

		if ((email2 == null) || (email2.isBlank()))
			return email;

		// Reached only with a non-blank second address. A blank first address returns the second
		// alone, and equal addresses are sent once. Otherwise both are joined, e.g. A and B give
		// 'A; B'.
		if ((email == null) || (email.isBlank()))
			return email2;

		if (email.equals(email2))
			return email;

        return email + EMAIL_SEPARATOR + email2;
    }

    /**
     * The contact person address wins unless ABSStringUtils.isEmpty reports it empty.
     */
    private static String getInvoiceContactPersonEmail(String contractPersonEmail, String customerEmail) {
        return ABSStringUtils.isEmpty(contractPersonEmail) ? customerEmail : contractPersonEmail;
    }

    /**
     * Same selection rules as the DTO overload. Here EMAILDIRECTINVOICETO is read from
     * CUSTOMERBILLINGINFO for the debtor's ID, with 0 as the toInt default. Each party's address
     * comes from getInvoiceContactPersonEmail(Customer).
     */
    public String getEmailToSendInvoiceOrStatement(InvoiceHeader ih, boolean isSettlementActive) throws ServerArchipelException {
		if (!isSettlementActive || ih.getDocumentType() == 2)
			return ih.getContactPerson().getEMail();

		String email = "";
		String email2 = "";

		Customer c = ih.getCustomer();
		Customer d = ih.getDebtor();

		int emailDirectInvoiceTo =  ABSNumberUtils.toInt(getObjectByCode("CUSTOMERBILLINGINFO", "EMAILDIRECTINVOICETO", 1, new String[] { "CUSTOMER_ID" }, new Object[] { d.getID() }), 0);
		if (emailDirectInvoiceTo == 0)
			return ih.getContactPerson().getEMail();

		switch (emailDirectInvoiceTo) {
			case 1:
				// Customer, or debtor if customer has none
				email = getInvoiceContactPersonEmail(c);
				// As in the DTO overload, only a null address falls back to the debtor.
				if (email == null && c.getID() != d.getID()) {
					email = getInvoiceContactPersonEmail(d);
				}
				break;
			case 2:
				email = getInvoiceContactPersonEmail(d);
				break;
			case 3:
				email = getInvoiceContactPersonEmail(c);
				if (c.getID() != d.getID()) {
					email2 = getInvoiceContactPersonEmail(d);
				}
				break;
			default:
				break;
		}

		// Check if we have multiples mails

		if ((email2 == null) || (email2.isBlank()))
			return email;

		if ((email == null) || (email.isBlank()))
			return email2;

		if (email.equals(email2))
			return email;

        return email + EMAIL_SEPARATOR + email2;
    }

	/**
	 * This method will return the first email address found through this order:
	 *		invoice contact person / customer object / customer record.
	 * @param c
	 * @return
	 * @throws ServerArchipelException
	 */
	private String getInvoiceContactPersonEmail(Customer c) throws ServerArchipelException {
		String email = null;
		// ExhaustedResultSetException means no invoice contact person was found. The customer
		// object's address is tried next, then the CUSTOMER record.
		try {
			email = (String) getObjectByCode("CONTACTPERSON", "EMAIL", 2, new String[] { "CUSTOMER_ID", "INVOICECONTACTPERSON" }, new Object[] { c.getID(), "Y" });
		} catch (ExhaustedResultSetException ersEx) {
			email = null;
		}

		if (email == null)
			email = c.getEMail();

		if (email == null)
			email = (String) getObjectByCode("CUSTOMER", "EMAIL", 1, new String[] { "CUSTOMER_ID" }, new Object[] { c.getID() });

		return email;
	}

	/**
	 * Counts the statement's invoice lines. Above the limit it formats msgInvoicesNotAttached with
	 * the statement number and limit and sends it as a warning to each output given. It then
	 * returns false, so no copies are attached. A count equal to the limit passes: limit 500 with
	 * 500 lines returns true.
	 */
	public static boolean checkSizeForInvoicesToAttach(RALogFile raLog, ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile log, OutputStreamWriter writer, long statementNr, int ssMAXSTATEMENTSIZEFOREMAIL, 
			PDStatementLine pdStatementLine) throws ServerArchipelException, IOException {

		int invoiceLineCount = pdStatementLine.getCountInvoiceLinesToPrintForStatement(statementNr);
		
		if (invoiceLineCount > ssMAXSTATEMENTSIZEFOREMAIL) {
			String message = MessageFormat.format(ABSResourceBundle.getBundle("SendInvoice_Res").getString("msgInvoicesNotAttached"), statementNr, ssMAXSTATEMENTSIZEFOREMAIL);
			
		if (raLog != null) {
				raLog.write(message, 2);
		}
			
		if (proxyPL != null) {
			proxyPL.setWarningMessage(message);
		}
			
		if (log != null) {
			log.addMessageLine(message, 2);
			}
			
			if (writer != null) {
				writer.write(message + "\r\n");
				writer.flush();
		}
			return false;
	}
	return true;
}
}
