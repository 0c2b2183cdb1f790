/*
 * Exports invoices by rendering each one as a PDF report into a per-plant folder taken from the
 * EXPDIRDOCUWARE setting, then marking the invoice as exported. The public entry points build a
 * list of invoice header IDs (all pending ones, a single one, or a parent plus its children) and
 * pass it to one private worker. The worker opens an optional timestamped log file and progress
 * listener, checks the list and the folder, and hands off to processInvoices. processInvoices
 * walks the list, switches folders when an invoice's plant changes, creates the PDF through
 * SendReportsFromServer and updates the invoice. The log and the listener are closed in the
 * worker's finally block.
 */
package obvatia.bl.billing;

import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.customer.PDLanguage;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFolders;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSServerUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SendReportsFromServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
public class ExportToDocuware implements MethodObject{
	/**
	 * Line ending used by addToLog for each log line.
	 */
	public static final String CRLF = "\r\n";
	public static final String CR = "\r";
	public static final String LF = "\n";
	public static final String SPACE = " ";
	public static final char DASH = '-';
	public static final String COMMA = ",";
	public static final String COMMA_REPLACE = " ";
	public static final String DOT = ".";
	public static final int NO_OF_DECIMALS = 2;
	/**
	 * Base name of the log file; createLogFile appends "_" plus the pattern yyyyMMdd'_'HH'h'mm and
	 * ".txt".
	 */
	protected static final String PROCESSING_FILE_NAME = "ExportInvoicesToDocuware";
	
	/**
	 * Used for every invoice lookup in this class and for the export-flag update after each
	 * invoice.
	 */
	private PDInvoiceHeader pdInvoiceHeader;
	private PDLanguage pdLanguage;
	
	/**
	 * Batch entry point: passes a null callback, so no progress listener is used, and always logs.
	 * A null plant makes processInvoices take the plant from the first invoice.
	 */
	public void createIndexAndPDFFilesForProcess(Plant plant) throws ServerArchipelException {
		ArrayList<Long> invoices = pdInvoiceHeader.getAllInvoicesForDocuwareExport();
		createIndexFileForInvoicesTrans(null,invoices,true,plant);
	}
	
	/**
	 * Wraps one ID in a list and goes through the overload that sets hasExportToRotaform to false.
	 */
	public boolean createIndexFileForInvoicesTrans(CallbackObject pl, long invoiceID, boolean createLog, Plant plant)
			throws ServerArchipelException {
		ArrayList<Long> invoices = new ArrayList<Long>();
		invoices.add(invoiceID);
		return createIndexFileForInvoicesTrans(pl, invoices, createLog, plant);
	}
	
	/**
	 * The parent goes first, followed by its non-null children. It passes hasExportToRotaform as
	 * true, so the update also sets that flag. The plant comes from getCurrentPlant() instead of a
	 * parameter.
	 */
	public boolean createIndexFileForConsInvoicesTrans(CallbackObject pl, long parentInvoiceID, boolean createLog)
			throws ServerArchipelException {
		ArrayList<Long> invoices = new ArrayList<Long>();
		invoices.add(parentInvoiceID);
		// search for child invoices and add them to invoices list
		ArrayList<InvoiceHeader> children = pdInvoiceHeader.getChildInvoicesRotaformExport(parentInvoiceID);
		if (children != null && !children.isEmpty()) {
			Iterator<InvoiceHeader> it = children.iterator();
			InvoiceHeader childInvoice = null;
			while (it.hasNext()) {
				childInvoice = it.next();
				if (childInvoice != null)
					invoices.add(childInvoice.getID());
			}
		}
		return createIndexFileForInvoicesTrans(pl, invoices, createLog, true, getCurrentPlant());
	}
	
	/**
	 * Returns false and reports msgNoDirectory when the path is null or blank. Otherwise it
	 * creates the folder and, when logging, writes the path and a blank line. The worker aborts on
	 * false; processInvoices skips the invoice.
	 */
	private boolean makeFolderForDocuware(boolean createLog,ProxyCallbackProgressListener proxyPL,FileWriter logProcessing,ABSResourceBundle res,String dirPath) {
		if (dirPath != null && !"".equals(dirPath.trim())) {
			HelperTools.makeFolder(dirPath);
			if (createLog) {
				showMessage(res.getString("msgExportPathDocuware") + " " + dirPath, proxyPL, logProcessing,
						res.getString("Cannot_write_to"));
				showMessage(" ", proxyPL, logProcessing, res.getString("Cannot_write_to"));
			}
		} else {
			ABSServerUtils.showErrorMessage(res.getString("msgNoDirectory"), proxyPL, logProcessing,
					res.getString("Cannot_write_to"));
			return false;
		}
		return true;
	}
	
	private boolean createIndexFileForInvoicesTrans(CallbackObject pl, ArrayList<Long> invoiceHeaderIDs, boolean createLog,
			Plant plant) throws ServerArchipelException {
		return createIndexFileForInvoicesTrans(pl, invoiceHeaderIDs, createLog, false, plant);
	}
	
	public void showMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter fw, String errorMessage) {
		ABSServerUtils.showMessage(message, proxyPL, fw, errorMessage);
	}
	
	public void showErrorMessage(String message, ProxyCallbackProgressListener proxyPL, FileWriter fw, String errorMessage) {
		ABSServerUtils.showErrorMessage(message, proxyPL, fw, errorMessage);
	}

	/**
	 * Order matters here: the bundle, listener and log are set up before the try, so the finally
	 * block can always use them for the end message and cleanup.
	 */
	private boolean createIndexFileForInvoicesTrans(CallbackObject pl, ArrayList<Long> invoiceHeaderIDs, boolean createLog,
			boolean hasExportToRotaform, Plant plant) throws ServerArchipelException {
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res", ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
		ProxyCallbackProgressListener proxyPL = null;
		// Without a callback proxyPL stays null, and every later use checks for null.
		if (pl != null) {
			proxyPL = new ProxyCallbackProgressListener(pl);
			proxyPL.startProcess();
		}

		Calendar cal = ABSCalendar.getInstance();
		// May return null when createLog is false or the file could not be opened; the show/log
		// helpers receive that null writer.
		FileWriter logProcessing = createLog(createLog,res,cal,proxyPL);

		try {
			String dirPath = getDirPath(plant, res);
			SendReportsFromServer sendReports = getBean(SendReportsFromServer.class);
			// Initialized with the passed plant's folder before the list is checked.
			// processInvoices re-initializes it whenever an invoice's plant differs.
			sendReports.initialize(dirPath, 1);

			// A null or empty list ends the export with false and a message. The finally block
			// still logs the end and closes everything.
			if (invoiceHeaderIDs == null || invoiceHeaderIDs.isEmpty()) {
				showErrorMessage(res.getString("msgNoInvoicesFound"), proxyPL, logProcessing,
						res.getString("Cannot_write_to"));
					return false;
			}
			
			boolean folderCreated = makeFolderForDocuware(createLog, proxyPL, logProcessing, res, dirPath);
			if (!folderCreated)
				return false;

			// One bar unit per invoice ID. Each skipped, failed or exported invoice advances it
			// once.
			if (proxyPL != null)
				proxyPL.setNoOfUnitsBar(invoiceHeaderIDs.size());
			if(plant != null)	
				pdLanguage.loadInfo(plant.getLanguage());
			return processInvoices(invoiceHeaderIDs,createLog,hasExportToRotaform,plant,sendReports,proxyPL,logProcessing);
		} finally {
			// The end message goes through the error path (error=true) and is stamped by the same
			// Calendar as the start message.
			if (createLog)
				logMessage(res.getString("msgDocuwareProcessEnded"),proxyPL,logProcessing,
						res.getString("Cannot_write_to"),cal,true);
			closeLogAndEndPL(proxyPL, logProcessing, res);
		}
	}

	/**
	 * An IOException is only logged, and null is returned, so the export continues without a log
	 * file.
	 */
	private FileWriter createLog(boolean createLog,ABSResourceBundle res,Calendar cal,ProxyCallbackProgressListener proxyPL) {
		FileWriter logProcessing = null;
		try {
			if (createLog) {
				logProcessing = new FileEncodingWriter(createLogFile(PROCESSING_FILE_NAME));
				logMessage(res.getString("msgDocuwareProcessStarted"),proxyPL,logProcessing,
						res.getString("Cannot_write_to"),cal,false);
			}
		} catch (IOException ioe) {
			ExceptionHandlerServer
					.addToLogOnly("An exception has occurred while trying to create log file " + PROCESSING_FILE_NAME + ": " + ioe);
		}
		return logProcessing;
	}
	
	private boolean processInvoices(ArrayList<Long> invoiceHeaderIDs,boolean createLog,boolean hasExportToRotaform,Plant plant,
				SendReportsFromServer sendReports,ProxyCallbackProgressListener proxyPL,FileWriter logProcessing) throws ServerArchipelException{
		
		ABSResourceBundle res = ABSResourceBundle.getBundle("ExportInvoicesToRotaform_Res", 
				ABSStringUtils.getLocale(getCurrentLanguage().getCode()));
		// When the connection test fails, invoices are still marked exported, but no PDF is made
		// and the message omits the file name.
		boolean createPDF = sendReports.testConnection();
		Date currentDate = Date.valueOf(LocalDate.now());
		NumberFormat numberFormat = getNumberFormat();
		// With a plant given, the -1 seed makes the first invoice resolve its folder again. With a
		// null plant, the seed comes from the first invoice, so that invoice reuses the worker's
		// initialization.
		long prevPlantID = -1;
		if(plant == null) {
			long firstInvoiceID = invoiceHeaderIDs.get(0);
			InvoiceHeader firstInvoiceHeader = pdInvoiceHeader.getInvoiceInfoForDocuware(firstInvoiceID);
			prevPlantID = firstInvoiceHeader.getInvoiceBusinessUnit().getPlant().getID();
		}
		boolean fileExported = false;
		String invoiceNumberText = "";
		// Each successfully handled or rejected ID is removed from the caller's list through this
		// iterator. IDs skipped for a missing folder, or not reached after a cancel or an error,
		// stay in it.
		Iterator<Long> it = invoiceHeaderIDs.iterator();
		try {
			while (it.hasNext()) {
				Long idL = it.next();
				InvoiceHeader ih = retrieveInvoiceHeader(idL, res, proxyPL,logProcessing,it,numberFormat);
				if(ih == null)
					continue;
				// On a plant change, plant, folder and sendReports switch to the invoice's plant.
				// If the folder fails, prevPlantID is left unchanged, so the next invoice from
				// that plant tries again.
				if(prevPlantID != ih.getInvoiceBusinessUnit().getPlant().getID()) {
					plant = ih.getInvoiceBusinessUnit().getPlant();
					String dirPath = getDirPath(plant, res);
					boolean folderCreated = makeFolderForDocuware(createLog,proxyPL,logProcessing,res,dirPath);
					if(!folderCreated) 
						continue;
					prevPlantID = ih.getInvoiceBusinessUnit().getPlant().getID();
					sendReports.initialize(dirPath, 1);
				}
				// Null means the PDF export failed. createPDF has already reported it and advanced
				// the bar, so only the removal is left.
				String pdfFile = createPDF(ih,createPDF,sendReports,plant,res,proxyPL,logProcessing); 
				if(pdfFile == null) {
					it.remove();
					continue;
				}
				// Marks the invoice with today's date and the hasExportToRotaform flag, and only
				// after a PDF was made or deliberately skipped.
				pdInvoiceHeader.updateInvoicesForRotaFormAndDocuware(ih.getID(),-1,currentDate,hasExportToRotaform,true);
				invoiceNumberText = numberFormat.format(ih.getInvoiceNumber());
				showMessage(res.getString("msgInvoice") + " " +
						invoiceNumberText + ": " + 
						(createPDF ? res.getString("msgIndexPDFFileCreated") : "") +
						" " + (createPDF ? (pdfFile + " / ") : ""),proxyPL,logProcessing,res.getString("Cannot_write_to"));
				it.remove();
				if(proxyPL != null)
					proxyPL.incrementBar();
				fileExported = true;
			}
		}catch(ProcessCancelledException e) {
		}catch(Exception ex) {
			// Any other exception returns false, even though earlier invoices in this run were
			// already updated.
			ExceptionHandlerServer.handle(ex);
			fileExported = false;
		}
		return fileExported;
	}	
			
	/**
	 * Returns "" when there is no connection or the invoice is a child, so the caller still marks
	 * it exported. Returns null only when createPDFFile fails.
	 */
	private String createPDF(InvoiceHeader ih,boolean createPDF,SendReportsFromServer sendReports,Plant plant,
			ABSResourceBundle res,ProxyCallbackProgressListener proxyPL,FileWriter logProcessing) {
		String pdfFile = "";
		NumberFormat numberFormat = getNumberFormat();
		boolean settlementActive = isSettlementActive(plant,res);
		
		String invoiceNumberText = numberFormat.format(ih.getInvoiceNumber());
		
		// -999 marks an invoice without a parent. For example, ID 10 with parent 10 is a parent,
		// while ID 11 with parent 10 is a child and gets no PDF of its own.
		boolean isChildInvoice = ih.getParentInvoiceHeaderID() != -999 && ih.getParentInvoiceHeaderID() != ih.getID();

		if (createPDF && !isChildInvoice) { // if there is no connection for PDF creation or the invoice is child, skip creating the file
			pdfFile = createPDFFile(ih,sendReports,plant,settlementActive);
			if (pdfFile == null) {
				ABSServerUtils.showErrorMessage(res.getString("msgCannotCreatePDFFileForInvoice") + " " + invoiceNumberText, proxyPL,
						logProcessing, res.getString("Cannot_write_to"));
					if(proxyPL != null)
						proxyPL.incrementBar();
				return null;
			}
		}
		
		return pdfFile;
	}
	
	/**
	 * Returns null in two cases. A null ID, or an ID not found by the DAO, is reported, removed
	 * from the list and counted on the bar by the helpers. A non-null ID of zero or below returns
	 * null with no message, stays in the list and does not advance the bar.
	 */
	private InvoiceHeader retrieveInvoiceHeader(Long idL,ABSResourceBundle res,ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing,Iterator<Long> it,NumberFormat numberFormat) throws ServerArchipelException {
		long id = retrieveInvoideHeaderID(idL,res,proxyPL,logProcessing,it);
		if(id <= 0) {
			return null;
		}
			
		InvoiceHeader ih = pdInvoiceHeader.getInvoiceInfoForDocuware(id);
		if (ih == null) {
			processInvalidInvoiceHeader(res,numberFormat,proxyPL,logProcessing,it,id);
				return null;
		}
		return ih;
	}
	
	/**
	 * Whole numbers without grouping or decimals, so 1234567 prints as "1234567" rather than
	 * "1,234,567".
	 */
	private NumberFormat getNumberFormat() {
		NumberFormat numberFormat = NumberFormat.getInstance();
		numberFormat.setMinimumFractionDigits(0);
		numberFormat.setMaximumFractionDigits(0);
		numberFormat.setParseIntegerOnly(true);
		numberFormat.setGroupingUsed(false);
		return numberFormat;
	}
	
	/**
	 * Appends the time held by cal in the form dd.MM.yyyy HH:mm:ss. error picks the error or
	 * normal display path.
	 */
	private void logMessage(String message,ProxyCallbackProgressListener proxyPL,FileWriter logProcessing,
			String errorMessage,Calendar cal,boolean error) {
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
		String logMask = sdf.format(cal.getTime());
		if(error)
			showErrorMessage(message + " " + logMask, proxyPL, logProcessing, errorMessage);
		else
			showMessage(message + " " + logMask, proxyPL, logProcessing, errorMessage);
	}
	
	private String processInvalidInvoiceHeader(ABSResourceBundle res,NumberFormat numberFormat,ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing,Iterator<Long> it,long id) {
		String invoiceIDText = numberFormat.format(id);
		ABSServerUtils.showErrorMessage(res.getString("msgInvalidInvoiceID") + " " +
				invoiceIDText, proxyPL, logProcessing, res.getString("Cannot_write_to"));
		// remove this invoice header from list since it's not valid
		it.remove();
		if(proxyPL != null)
			proxyPL.incrementBar();
		return invoiceIDText;
	}
	
	/**
	 * Unboxes the ID. A null entry is reported with the text "NULL", removed and counted on the
	 * bar, and -1 is returned so retrieveInvoiceHeader skips it.
	 */
	private long retrieveInvoideHeaderID(Long invoiceHeaderID,ABSResourceBundle res,ProxyCallbackProgressListener proxyPL,
			FileWriter logProcessing,Iterator<Long> it) {
			long id = 0;
			if(invoiceHeaderID != null){
				 id  = invoiceHeaderID;
				 return id;
			}
			else{
				ABSServerUtils.showErrorMessage(res.getString("msgInvalidInvoiceID") + " NULL", proxyPL, logProcessing, 
						res.getString("Cannot_write_to"));
				it.remove();
				if(proxyPL != null)
					proxyPL.incrementBar();
				return -1;
			}
	}
	
	/**
	 * A failed SETTLEMENTACTIVE read is only logged and counts as false. The value feeds the
	 * invoice-type choice in createPDFFile.
	 */
	private boolean isSettlementActive(Plant plant,ABSResourceBundle res) {
		boolean settlementActive = false;
		try {
			settlementActive = getBooleanSettingValue(plant, "SETTLEMENTACTIVE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " SETTLEMENTACTIVE");
		}
		return settlementActive;
	}
	
	/**
	 * A failed EXPDIRDOCUWARE read is logged and returns null, which makeFolderForDocuware then
	 * rejects.
	 */
	private String getDirPath(Plant plant,ABSResourceBundle res) {
		String dirPath = null;
		try {
			dirPath = getStringSettingValue(plant, "EXPDIRDOCUWARE");
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgErrSystemSetting") + " EXPDIRDOCUWARE");
		}
		return dirPath;
	}

	/**
	 * Picks the report language, creates report parameters for the invoice type and exports the
	 * file. Returns the file name, or null on any export exception.
	 */
	public String createPDFFile(InvoiceHeader ih, SendReportsFromServer sendReports, Plant plant, boolean settlementActive) {
		Customer cust = null;
		try {
			cust = (Customer)pdInvoiceHeader.getCustomerInfoForPrint(ih.getID());
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			cust = null;
		}

		long reportRunID = -1;
		String languageCode = "";
		if (plant != null) {
			// The customer's language wins. If the customer lookup failed, the plant's language is
			// used, taken from the invoice's own plant when plant is null.
			languageCode = cust == null ? plant.getLanguage().getCode() : cust.getLanguage().getCode();
		} else {
			languageCode = cust == null ? ih.getInvoiceBusinessUnit().getPlant().getLanguage().getCode() : cust.getLanguage().getCode();
		}
		int type = SendReportsFromServer.getInvoiceType(ih.getID(), ih.getParentInvoiceHeaderID(),
				ih.getInvoiceFrequency()
						.getInvoiceFrequencyNumber(),
				settlementActive);
		String fileName = null;

		try {
			// invoice types: 1 consolidated, 3 direct US, 4 periodical, otherwise direct EU
			switch (type) {
			case 1:
				// Every type except 3 keys the report parameters by invoice ID. A reportRunID of
				// -1 from a failed parameter creation is still passed to the export.
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportConsolidatedInvoice(ih, reportRunID, languageCode); 
				break;
			case 3:
				reportRunID = createReportParamForDirectInvoice(ih);
				fileName = sendReports.exportDirectInvoiceUS(ih, reportRunID, languageCode, true /* for creating the file on the disk */);
				break;
			case 4:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportPeriodicalInvoice(ih, reportRunID, languageCode, false);
				break;
			default:
				reportRunID = createReportParamForNormalAndConsolidatedInvoice(ih);
				fileName = sendReports.exportDirectInvoiceEU(ih, reportRunID, languageCode, true /* for creating the file on the disk */);
				break;
			}
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,"");
			fileName = null;
		}
		return fileName;
	}
	
	/**
	 * Stores one parameter (invoice ID, 0) and returns the run ID, or -1 after logging any
	 * failure.
	 */
	private long createReportParamForNormalAndConsolidatedInvoice(InvoiceHeader ih) {
		try {
			List<ReportParam> params = new ArrayList<>();
			ReportParam rp = new ReportParam(ih.getID(), 0);
			params.add(rp);
			return Main.getBean(ReportParamCreator.class).createReportParams(params);
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
			return -1;
		}
	}
	
	/**
	 * Same as the method above, but keyed by the invoice number, for direct US invoices.
	 */
	private long createReportParamForDirectInvoice(InvoiceHeader ih) {
		try {
			List<ReportParam> params = new ArrayList<>();
			ReportParam rp = new ReportParam(ih.getInvoiceNumber(), 0);
			params.add(rp);
			return Main.getBean(ReportParamCreator.class).createReportParams(params);
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return -1;
		}
	}

	/**
	 * Flushes each line, so the log is complete up to the last written message.
	 */
	protected void addToLog(FileWriter fw, String message) throws IOException {
		fw.write(message + CRLF);
		fw.flush();
	}

	/**
	 * Uses the configured log folder, or a relative EXPORTDIRDOCUWARE folder when that setting is
	 * empty, and creates it first.
	 */
	protected File createLogFile(String fileName) {
		Calendar cal = ABSCalendar.getInstance();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
		String logMask = sdf.format(cal.getTime());
		fileName = fileName + "_" + logMask + ".txt";
		String folder = null;
		if (ABSFolders.getInstance().getLogFolder().length() > 0)
			folder = ABSFolders.getInstance().getLogFolder();
		else
			folder = "EXPORTDIRDOCUWARE";
		HelperTools.makeFolder(folder);
		return new File(folder, fileName);
	}

	/**
	 * Ends the progress with the current session, then closes the log. A close error is only
	 * logged.
	 */
	public void closeLogAndEndPL(ProxyCallbackProgressListener proxyPL, FileWriter fw,ABSResourceBundle res) {
		if (proxyPL != null)
			proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
		try {
			if (fw != null)
				fw.close();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("expInvToDocuware"));
		}
	}
	
}
