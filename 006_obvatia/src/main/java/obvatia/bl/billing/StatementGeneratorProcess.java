/*
 * Runs month-end statement work for a plant: regenerating finance charges, generating statements
 * one business unit at a time, and rendering each statement through the report engine for
 * printing, PDF export and email status. The batch entry points create a CallbackObject served by
 * a CallbackThreadServer and wrap it in a logging progress listener. They then compute a month-end
 * cut-off date, switch the session business unit and hand the work to a StatementGenerator bean.
 * Statement numbers collected on the callback object feed printAndExportStatements. That method
 * builds report parameter rows, stores them through ReportParamCreator to get a run ID, and passes
 * that ID to a ReportEngineNew for Statement.rpt. Invoices attached to a statement go through the
 * DirectInvoice.rpt path, either singly or in merged batches. The statement export methods reset
 * the printing engine's workstation code in a finally block.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.applicationaccess.ReportParam;
import obvatia.bl.applicationaccess.ReportParamCreator;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.SettleWebCatalogRoutesProcessing;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackManager;
import obvatia.callback.CallbackObject;
import obvatia.callback.server.CallbackThreadServer;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.billing.PDFinanceCharge;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDPlantInvoiceFrequency;
import obvatia.dal.billing.PDStatementLine;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.billing.DTOInvoiceHeaderForPrint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.newprintingengine.ReportEngineNew;
import obvatia.newprintingengine.ReportInvoiceInfo;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Date;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Registered as a Spring service; the StatementGenerator, PrintStatementToTextFile and
 * ReportParamCreator beans are fetched through Main.getBean at each use rather than held in
 * fields.
 */
@Service
public class StatementGeneratorProcess implements MethodObject {
	
	/**
	 * Report file rendered once per statement, and once more when a debtor asks for extra copies.
	 */
	public static final String STATEMENT_RPT = "Statement.rpt";
	/**
	 * Report file for invoice copies attached to a statement, rendered one invoice per run or in
	 * merged batches.
	 */
	public static final String DIRECT_INVOICE_RPT = "DirectInvoice.rpt";
	/**
	 * Sort code constant; the sort value actually sent to reports comes from the STATEMENTSORTING
	 * setting or from the caller's sortingType.
	 */
	public static final byte SORT_INVOICE_DATE_CUST = (byte)0;	
	
	/**
	 * Collaborators for plant frequencies, business units, finance charges, report parameter
	 * columns, customer billing info, plants, invoice headers and statement lines; pdInvoiceHeader
	 * loads each statement for export and records its email and PDF status.
	 */
	private PDPlantInvoiceFrequency pdPlantInvoiceFrequency;
	private PDBusinessUnit pdBusinessUnit;
	private PDFinanceCharge pdFinanceCharge;
	private PDReportParam pdReportParam;	
	private PDCustomerBillingInfo pdCustomerBillingInfo;
	private PDPlant pdPlant;
	private PDInvoiceHeader pdInvoiceHeader;
	private PDStatementLine pdStatementLine;
	private BillingService billingService;
	/**
	 * appServerConfig supplies host and port for the printing engine's workstation description;
	 * callbackManager is handed to every CallbackThreadServer started here.
	 */
	private AppServerConfig appServerConfig;
	private CallbackManager callbackManager;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
	
    private final static String SPACE=" ";
	
	/**
	 * Rebuilds finance charges for a whole plant: it first clears outstanding ones in their own
	 * committed transaction, then generates new ones up to the month-end cut-off across all the
	 * plant's business units. The session business unit is set to the plant's first unit before
	 * any work, so both steps run under that unit. A ServerArchipelException is reported as an
	 * error on the listener and rethrown, and the listener's process is ended once it exists.
	 */
	public void generateFinanceCharges(PlantProcess plantProcess)
			throws ServerArchipelException {
		StatementGenerator sg = null;
		// The hashCode suffix makes the callback name differ per instance; the
		// CallbackThreadServer started on it gets a dummy progress listener and the shared
		// callbackManager.
		CallbackObject callbackObj = new CallbackObject("FinanceChargesGenerator" + hashCode());
		CallbackThreadServer callbackThreadserver = new CallbackThreadServer(
				new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadserver.start();

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		try {
			// Created inside try, so a failure here leaves proxyPL null and the catch and finally
			// blocks skip it.
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateFinanceCharges", true);
			proxyPL.startProcess();
			BusinessUnit currentBu = pdBusinessUnit.getFirstBusinessUnitOfPlant(plantProcess.getPlant().getID());
			pdBusinessUnit.loadInfo(currentBu);
			ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
			Date cutOffDateFinance = computeCutOffDate();

			// Called through runThroughProxy(this) instead of as a plain self-call, so the call
			// reaches the returned object, where the REQUIRES_NEW, doCommit transaction annotation
			// of removeExistingFinanceCharges is declared; the deletions are meant to be committed
			// before generation begins.
			runThroughProxy(this).removeExistingFinanceCharges(proxyPL, res);	
			sg = Main.getBean(StatementGenerator.class);
			// Generation covers all business units of the plant in one call, unlike statement
			// generation, which loops unit by unit.
			List<BusinessUnit> bus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			sg.generateFinanceChargesOnTrans(proxyPL, cutOffDateFinance, bus);
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + " " + e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}
	
	/**
	 * Deletes outstanding finance charges after first logging a warning that carries the earliest
	 * cut-off date the existence query returns. When that query returns null, nothing is logged or
	 * removed.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	public void removeExistingFinanceCharges(ProxyCallbackProgressListenerWithLogger proxyPL, 
			ABSResourceBundle res) throws ServerArchipelException {
		
		Date minCutOffDate = pdFinanceCharge.existOutstandingFinanceChargesForCustomer();
		if (minCutOffDate != null) {
			// Log messages about finance charges that will be deleted
			String msg = res.getString("msgDeleteFinanceCharge1") + " " + minCutOffDate + ". " + 
				res.getString("msgDeleteFinanceCharge2");
			proxyPL.setWarningMessage(msg);
			// Update process status to 'Warning' to alert user that there are issues
			proxyPL.setWarningMessage(" ");
			// Remove from database obsolete finance charges
			pdFinanceCharge.removeFinanceChargesForCustomer();
		}
	}
	
	/**
	 * The cut-off is today when today is the last day of its month, and otherwise the last day of
	 * the previous month. For example, run on the 15th, it steps to the 1st of the current month
	 * and then back one day, landing on the previous month-end.
	 */
	private Date computeCutOffDate() {
		Date sysDate = Date.valueOf(LocalDate.now());
		Date cutOffDate = ABSDateUtils.getLastMonthDate(sysDate);
		if (0 != ABSDateUtils.compareSQLDates(sysDate, cutOffDate)) {
			//it means that system date is not last day of month so compute cutOffDate as last day of previous month
			cutOffDate = ABSDateUtils.getDateFirstDayOfMonth(sysDate);//this is needed to have date parts set to zero in statement data (hour min sec.)
			cutOffDate = ABSDateUtils.getDatePlusDays(cutOffDate, -1);
		}
			return cutOffDate;
	}
	
	/**
	 * Generates, prints and exports monthly statements for one plant, one business unit at a time.
	 * For each unit it switches the session business unit and builds a filter covering customer
	 * numbers 0 to 9999999999999, the monthly frequency, and the cut-off date as both statement
	 * and cut-off date. It then runs generation and prints and exports the statement numbers
	 * collected on callbackObj before moving to the next unit. A plant without business units only
	 * logs a message and returns. An exception in any unit stops the remaining units and is
	 * rethrown after being logged.
	 */
	public void generatePrintAndExportStatements(int calledFromProcess, PlantProcess plantProcess)
			throws ServerArchipelException {
		
		StatementGenerator sg = null;
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateStatement", true);
			proxyPL.startProcess();
			
			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + SPACE + plantProcess.getPlant().getCode());
			// Sorting comes from the plant-level STATEMENTSORTING setting and is passed both into
			// generation and into each report's PARAM_SORT_ON.
			int sortOn = getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");
			
			InvoiceFrequency monthlyFrequency = null;
			//get the monthly invoice frequency of the plant
			monthlyFrequency = pdPlantInvoiceFrequency.
					getMonthlyInvoiceFrequencyForStatementGenerationProcess(plantProcess.getPlant().getID(), 2);
			// Without a monthly frequency nothing can be generated, so the whole process fails
			// here with a message built from the bundle and the plant code.
			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " 110 " +  
						res.getString("msgGenStatementsNoMonthlyInvoice2") + SPACE + plantProcess.getPlant().getCode() + "!";
				throw new ServerArchipelException(msg);
			}
			
			// Loads plant details into the same Plant object that is later attached to each
			// business unit.
			pdPlant.load(plantProcess.getPlant());
			
			Date cutOffDate = computeCutOffDate();
			
			
			// Statements are dated on the cut-off day itself.
			Date statementDate = cutOffDate;	
			long minCustNo = 0;//get all customers
			long maxCustNo = 9999999999999L;
			long frequencyID = monthlyFrequency.getID();
			// Zero-amount statements are left out; null chain codes and a layout ID of -1 are
			// passed to the generator as they are.
			boolean includeZeroAmount = false;
			String minChainCode = null;
			String maxChainCode = null; 
			long layoutID = -1L;
			long defaultBUId=-1l;
			
			List<BusinessUnit> allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			//check if the plant is empty, in other words, if there're any BU defined or not
			if(allBus == null || allBus.isEmpty()){
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + SPACE + plantProcess.getPlant().getCode());
				return;
			}
			
			BusinessUnit currentBu = null;
			Iterator<BusinessUnit> it = allBus.iterator();
			while(it.hasNext()){
				currentBu =  it.next();
				// A blank message precedes each unit's heading line in the listener output.
				proxyPL.setMessage(" ");
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ": " + currentBu.getCode() + SPACE + currentBu.getDescription());
				pdBusinessUnit.loadInfo(currentBu);
				currentBu.setPlant(plantProcess.getPlant());
				// Switched before generation so the session holds the unit whose statements are
				// being built; the last unit stays set after the loop ends.
				ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				
				DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO =
					new DTOGenerateStatementsDlgFilter(minCustNo, maxCustNo, minChainCode, maxChainCode,
							frequencyID , ABSDateUtils.fromDateToLong(statementDate),
							ABSDateUtils.fromDateToLong(cutOffDate),
							includeZeroAmount, sortOn, defaultBUId,
							null, 1);
				// The statement numbers produced here are read from callbackObj on the next line,
				// so generation must finish before printing starts.
				sg.generateStatementsOnDifferentTransaction(proxyPL, generateStatementsDlgFilterDTO, layoutID, calledFromProcess);

				// The printer name is null here. printAndExportStatements removes each handled
				// number from this list, and the reset that follows empties it so the next unit
				// starts with none.
				printAndExportStatements(proxyPL, callbackObj.getProcessedObjects(), sortOn, null, plantProcess);
				callbackObj.resetProcessedObjects();
				// Drops the finished unit from the list the DAO returned, so that list must
				// support removal.
				it.remove();
				
			}
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + SPACE + e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}
	
	/**
	 * Exports a single statement to PDF for the RA run, setting its EMAILSTATUS column to 1 when a
	 * file is produced and writing the outcome to raLog. When the debtor's billing info asks for
	 * invoice copies, they are attached afterwards. Any exception, including a failure to load the
	 * statement, goes to ExceptionHandlerServer.handle in the catch here, and the printing
	 * engine's workstation code is cleared at the end.
	 */
	public void exportStatementsToPDFForRA(RALogFile raLog,
			int statementEmailAndPrint, String pdfExportPath, int arAggingMethod,
			InvoiceHeader statement, int sortingType) throws ServerArchipelException {
		
		int sortOn = sortingType;
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());//amm custom
		int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
		
		ArrayList<ReportParam> parameters = new ArrayList<ReportParam>();
		try{
			PrintingEngineManager.getInstance().setWorkstationServerDescription(appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());
			ReportEngineNew ren = new ReportEngineNew(STATEMENT_RPT);
			// Replaces the passed statement with the fully loaded one; its debtor billing info
			// decides the invoice attachment below.
			statement = (InvoiceHeader) pdInvoiceHeader.getInvoiceInfoForExport(statement);
			boolean attachInvoices = statement.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
			parameters.clear();
			// Uses the statement's invoice number as the statement number and copy number 0; the
			// list is stored and its run ID is handed to the report.
			prepareStatementReportParameters(arAggingMethod, parameters, statement.getInvoiceNumber(), statement, 0);
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters))); 
			ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
			
			// The reprint flag is set only when the AUJCUSTOM module is present, so other
			// installations never send that parameter.
			if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
				ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
			}
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(statement.getInvoiceNumber(), 2, statement.getDebtor().getNumber(), 
					getIntSettingValue("EMAILPDFPREFIX"), 0));
			
			PrintingEngineManager.getInstance().connectReportServer();
			// A null file name means nothing was exported, and the status column is left
			// unchanged.
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);

			if(exportedFileName != null ){
				pdReportParam.updateColumn("INVOICEHEADER", "EMAILSTATUS",
						statement.getID(), Integer.valueOf(1),
						Types.INTEGER);
				raLog.write("Export statement " + statement.getInvoiceNumber() + " to " + pdfExportPath);		
			}else{
				raLog.write("Statement " + statement.getInvoiceNumber() + " has not been exported...");
			}
			
			if (attachInvoices) {
				attachAndPrintInvoices(raLog, statementEmailAndPrint, pdfExportPath, statement, isAMM, 
						ssMAXSTATEMENTSIZEFOREMAIL);
			}
		}catch(Exception e){
			ExceptionHandlerServer.handle(e);
		}
		finally {
			 PrintingEngineManager.getInstance().setWorkstationCode(null);
		 }
	}
	/**
	 * Attaches invoices with email sending on and merging off. A failure here is logged and
	 * written to raLog without undoing the statement export already done.
	 */
	private void attachAndPrintInvoices(RALogFile raLog, int statementEmailAndPrint, String pdfExportPath, InvoiceHeader statement, 
			boolean isAMM, int ssMAXSTATEMENTSIZEFOREMAIL) {
		try {
			attachAndPrintInvoices(raLog, null, statement.getInvoiceNumber(), 
					pdfExportPath, true /* sendPDFByEmail */, statementEmailAndPrint, 
					false /* isMergePDF */, isAMM, null /* plantProcess */, ssMAXSTATEMENTSIZEFOREMAIL);
		} catch (Exception e) {
			// email statement without invoices, log error
			String msg = "Error attaching invoices for statement " + statement.getInvoiceNumber() + 
					": " + e.getMessage();
			ExceptionHandlerServer.handleWithLogOnly(e, msg);
			raLog.write(msg, 3);
		}
	}
	
	/**
	 * Prints and/or exports each statement number according to the debtor's billing info and the
	 * STATEMENTEMAILANDPRINT setting, then records email status and advances the progress bar.
	 * Each statement that finishes or fails is removed from statementNumberList, so the caller's
	 * list shrinks as work proceeds. Failures in printing, export, extra copies or invoice
	 * attachment go through handleException and the loop moves on; other exceptions leave the loop
	 * and propagate. proxyPL may be null.
	 */
	public void printAndExportStatements(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> statementNumberList, int sortingType, String printerName, PlantProcess plantProcess)
	throws ServerArchipelException{ 
		if(ABSCollectionsUtils.isEmpty(statementNumberList)){
			return;
		}
		String pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
		// The writable-directory check only chooses the email status recorded later; the path
		// string itself is still used for export even when the check fails.
		File file = pdfExportPath != null ? new File(pdfExportPath) : null;
		boolean isExportPathValid = file != null && file.isDirectory() && file.canWrite();
		int statementEmailAndPrint = getIntSettingValue("STATEMENTEMAILANDPRINT");//amm custom
		boolean isAMM = CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());//amm custom
	
		int arAggingMethod = getIntSettingValue("ARAGINGMETHOD");
		int ssMAXSTATEMENTSIZEFOREMAIL = getIntSettingValue("MAXSTATEMENTSIZEFOREMAIL");
		
		//check if the printing should be performed in ASCII filer printer
		if(getBooleanSettingValue("ASCIIPRINTSTATEMENT")){
			try{
				PrintStatementToTextFile pro = Main.getBean(PrintStatementToTextFile.class);
				pro.printStatementsOnTrans(proxyPL, statementNumberList, sortingType);
			} catch(Exception e){
				ExceptionHandlerServer.handle(e);
			}
			return;
		}
		 
		try{
			// The workstation description is this server's upper-case host name and port, joined
			// as HOST:port.
			PrintingEngineManager.getInstance().setWorkstationServerDescription(appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());

			int sortOn = sortingType;
			List<ReportParam> parameters = new ArrayList<ReportParam>();
			ReportEngineNew ren = null;
			Iterator it = statementNumberList.iterator();
			while(it.hasNext()){
				Long statementNo = (Long) it.next();
				ren = new ReportEngineNew(STATEMENT_RPT);
			
				// Loads the statement with its debtor; that debtor's billing info below decides
				// email, invoice attachment, PDF merging and copy count.
				InvoiceHeader ih = (InvoiceHeader) pdInvoiceHeader.getStatementInfoForExport(statementNo);
				boolean sendPDFByEmail = ih.getDebtor().getCustomerBillingInfo().isSendStatementByEMail();
				boolean attachInvoices = ih.getDebtor().getCustomerBillingInfo().isAttachInvoiceCopies();
				boolean isMergePDF = ih.getDebtor().getCustomerBillingInfo().isMergePDF();
				int copies = ih.getDebtor().getCustomerBillingInfo().getStatementCopies();
				// A copy count of zero or less is treated as one, so each statement is produced at
				// least once.
				if(copies < 1){
					copies = 1;
				}
	
				//fill report params
				parameters.clear();
				prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, 0);
				
				ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
				ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
				
			 	if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
			 		ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
			 	}
			 	ren.setPrinterName(printerName);
			 	// Printing happens for setting values 0 and 1, and for 2 only when the debtor does
			 	// not take statements by email; when the company short name matches
			 	// CustomerCode.AMM, nothing is printed here. For example, setting 2 with email on
			 	// means email only, and setting 3 means no print.
			 	boolean printStatement = !isAMM && (statementEmailAndPrint == 0 || 
						statementEmailAndPrint == 1 || 
						(statementEmailAndPrint == 2 && !sendPDFByEmail));
				// Export path and invoice info are set only when something will be produced.
				// Without PDFEXPORTPATH, neither the print nor the export below runs.
				if (pdfExportPath != null && (sendPDFByEmail || printStatement)) {//if not pdf export path defined in settings then do not send the statement						
					ren.setPdfExportPath(pdfExportPath);
					ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor().getNumber(), 
							getIntSettingValue("EMAILPDFPREFIX"), 0));
				}
		
				//begin print statement
				
				if (pdfExportPath != null && printStatement) {
					// A failed print goes through handleException, drops the statement from the
					// list and skips its export, copies and invoices.
					try{
						PrintingEngineManager.getInstance().print(ren);
					}
					catch(Exception e){
							String msg = "Error printing statement " + statementNo + ": " + e.getMessage();
							handleException(proxyPL, ih, e, msg);
							it.remove();
							continue;
					}
				}
				
			 	//end print statement
			 	
			 	//begin send by email 
				String exportedFileName = null;
							
				// Exports on the report server. exportedFileName stays null for statements that
				// are only printed, and those later get the "not been exported" message.
				if (pdfExportPath != null && sendPDFByEmail) {
					try{

						PrintingEngineManager.getInstance().connectReportServer();
						exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
					}
					catch(Exception e){
						String msg = "Error exporting statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						it.remove();
						continue;
					}
                }
				//end send by email
				
			 	//begin print statements multiple copies per statement 
				if(copies > 1) {
					// Extra copies use a fresh engine with one parameter row per extra copy under
					// a single run ID. For example, 3 copies give rows with copy numbers 0 and 1
					// in one print call. This print checks only the mode setting, not isAMM or an
					// export path.
					ren = new ReportEngineNew(STATEMENT_RPT);
					parameters.clear();
					for(int i = 0; i < copies - 1 ; i++){//we want n - 1 copies as one copy is already printed and/or emailed 
						prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, i);
					}
					ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
					ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
					
					if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
				 		ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
				 	}
					if(statementEmailAndPrint == 0 || 
							statementEmailAndPrint == 1 || 
							(statementEmailAndPrint == 2 && !sendPDFByEmail)){
						try{
							PrintingEngineManager.getInstance().print(ren);
						}
						catch(Exception e){
							String msg = "Error printing " + (copies - 1) + " copies for statement " + statementNo + ": " + e.getMessage();
							handleException(proxyPL, ih, e, msg);
							it.remove();
							continue;
						}
					}
					
				}
			 	//end print statements multiple copies per statement 
	
			 	
			 	//begin attach pdf invoices and print if needed
			   if (attachInvoices) {
					// Invoice attachment uses the same email and print decisions as the statement.
					// A failure goes through handleException and skips this statement's status
					// update.
					try{
						attachAndPrintInvoices(null/*raLog*/, proxyPL, statementNo, pdfExportPath, sendPDFByEmail, 
								statementEmailAndPrint, isMergePDF, isAMM, plantProcess, ssMAXSTATEMENTSIZEFOREMAIL);
					}
					catch(Exception e){
							String msg = "Error attaching invoices for statement " + statementNo + ": " + e.getMessage();
							handleException(proxyPL, ih, e, msg);
							it.remove();
							continue;
					}
				}
			   //end attach pdf invoices and print if needed
			   
			   //start update email status
				if(exportedFileName!=null){
					// Email status is written only for exported statements with email enabled: 3
					// when the export directory failed the writability check, otherwise 1.
					if(sendPDFByEmail){
						if(!isExportPathValid){
							pdInvoiceHeader.updateEmailStatus(ih.getID(),3);
						}
						else{
							pdInvoiceHeader.updateEmailStatus(ih.getID(),1);
						}
					}
					
					if(proxyPL!=null){
						 proxyPL.setMessage("Export statement " + statementNo + " to " + pdfExportPath);
					}
				}else {
					if(proxyPL!=null){
						proxyPL.setMessage("Statement " + statementNo + " has not been exported...");
					}
				}
				
				if(proxyPL != null){
					proxyPL.incrementBar();
				}
				// Each statement that reaches this point is removed from the list after the bar
				// advances.
				it.remove();
			   //end update email status
				
				
			}
		}
		
		finally {
			 PrintingEngineManager.getInstance().setWorkstationCode(null);
		 }
	
			
	}
	
	/**
	 * PDF-only variant: exports each statement whenever PDFEXPORTPATH is set, without reading the
	 * debtor's email, print, copy or attachment options, and records PDF-created status on
	 * success. Only a ServerArchipelException from the export is handled per statement. Each
	 * statement handled here, whether successful or not, is removed from the list.
	 */
	public void printAndExportStatementsNeedToCreatePdf(ProxyCallbackProgressListenerWithLogger proxyPL, List<Long> statementNumberList, int sortingType)
	throws ServerArchipelException { 
		if(ABSCollectionsUtils.isEmpty(statementNumberList)){
			return;
		}
		String pdfExportPath = getStringSettingValue("PDFEXPORTPATH");
		int arAggingMethod = getIntSettingValue("ARAGINGMETHOD");
		try{
		PrintingEngineManager.getInstance().setWorkstationServerDescription(appServerConfig.getHostNameUpperCase() + ":" + appServerConfig.getPortNumber());

			int sortOn = sortingType;
			List<ReportParam> parameters = new ArrayList<ReportParam>();
			ReportEngineNew ren = null;
			Iterator statementListIterator = statementNumberList.iterator();
			while(statementListIterator.hasNext()) {
				Long statementNo = (Long)statementListIterator.next();
				ren = new ReportEngineNew(STATEMENT_RPT);
				InvoiceHeader ih = (InvoiceHeader) pdInvoiceHeader.getStatementInfoForExport(statementNo);

				parameters.clear();
				prepareStatementReportParameters(arAggingMethod, parameters, statementNo, ih, 0);
				ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
				ren.setParameter("{?PARAM_SORT_ON}", String.valueOf(sortOn));
				
			 	if(systemSettingsAndModulesMgr.hasModule(ABSModules.AUJCUSTOM)) {
			 		ren.setParameter("{?PARAM_REPRINTSTATEMENT}", String.valueOf(false));
			 	}

				if (pdfExportPath != null) {//if not pdf export path defined in settings then do not send the statement						
					ren.setPdfExportPath(pdfExportPath);
					ren.setInvoiceInfo(new ReportInvoiceInfo(ih.getInvoiceNumber(), 2, ih.getDebtor().getNumber(), 
							getIntSettingValue("EMAILPDFPREFIX"), 0));
				}
		
				//begin send by email 
				String exportedFileName = null;
							
				if (pdfExportPath != null) {
					try{

						PrintingEngineManager.getInstance().connectReportServer();
						exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
					}
					catch(ServerArchipelException e){
						String msg = "Error exporting statement " + statementNo + ": " + e.getMessage();
						handleException(proxyPL, ih, e, msg);
						statementListIterator.remove();
						continue;
					}
                }
				//end send by email
				
				//begin update email status
				if(exportedFileName!=null){
					// Records the PDF as created, passing -1 and 2. On this path email status
					// changes only through handleException, to 3, when export fails.
					pdInvoiceHeader.updatePdfCreatedStatus(ih.getID(), -1,
							2);
					if(proxyPL!=null){
						 proxyPL.setMessage("Export statement " + statementNo + " to " + pdfExportPath);
					}
				}else {
					if(proxyPL!=null){
						proxyPL.setMessage("Statement " + statementNo + " has not been exported...");
					}
				}
				
				if(proxyPL != null) {
					proxyPL.incrementBar();
				}
				statementListIterator.remove();
				//end update email status
			}
		}
		finally {
			 PrintingEngineManager.getInstance().setWorkstationCode(null);
		 }
	}
	
	/**
	 * Delegates directly to the invoice header DAO.
	 */
	public void updateEmailStatus(long invoiceHeaderId, int status) throws ServerArchipelException {
		pdInvoiceHeader.updateEmailStatus(invoiceHeaderId, status);
	}
	
	/**
	 * Shared failure handling for one statement: it sets email status 3 and logs without
	 * rethrowing. When a listener exists, it also shows the message and advances the bar, so
	 * failed statements still count toward progress.
	 */
	private void handleException(ProxyCallbackProgressListenerWithLogger proxyPL, 
			InvoiceHeader ih, Exception e, String msg) throws ServerArchipelException {
		
		pdInvoiceHeader.updateEmailStatus(ih.getID(),3);
		ExceptionHandlerServer.handleWithLogOnly(e, msg);
		if(proxyPL != null){
			proxyPL.setErrorMessage(msg);
			proxyPL.incrementBar();
		}
		
	}
	
	/**
	 * Builds one report parameter row for a statement copy and appends it to parameters.
	 * ARAGINGMETHOD 1 uses a plain ReportParam with no date values filled. A value of 2 derives
	 * the aging dates from the statement's invoice date, and any other value derives them from the
	 * AR aging due date that billingService finds for the statement. The statement number, copy
	 * number and customer-specific payment fields are then set on the row.
	 */
	private void prepareStatementReportParameters(int arAggingMethod,
			List<ReportParam> parameters, Long statementNo, InvoiceHeader ih, int copyNumber) throws ServerArchipelException {
		ReportParam rp;
		if(arAggingMethod == 1){
			rp = new ReportParam();
		}else if(arAggingMethod == 2){
			rp = ABSDateUtils
			.fillDateValuesForAggingMethodPerMonth(ih.getInvoiceDate(),	arAggingMethod, true);
		}else {
			Date dueDate = billingService.getARAgingDueDate(ih.getID());
			rp = ABSDateUtils
			.fillDateValuesForAggingMethodPerMonth(dueDate,	arAggingMethod, true);
		}
		rp.setNumberValue(statementNo);
		rp.setCopyNumber(copyNumber);
		addStatementReportParametersForSpecificCustomers(rp, ih);
		parameters.add(rp);
	}
	
	/**
	 * The purpose of the method is to add some information on report level which belongs to Invoice table
	 * @param rptParam
	 * @param invHeader
	 */
	private void addStatementReportParametersForSpecificCustomers(ReportParam rptParam, InvoiceHeader invHeader) {
		// All three fields are always written, so for companies other than CustomerCode.HUE and
		// CustomerCode.WMU the report gets an empty remittance, amount 0 and a null date.
		String remitt = "";
		double lastAmt = 0;
		Date lastARDate = null;
		
		
		
		if (CustomerCode.HUE.getCode().equalsIgnoreCase(getCompanyShortName())  || CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName())) {
			ArrayList finData = getLastPaymentInfo(invHeader.getDebtor().getID());
			// Values are used only when the list holds exactly three entries, in the order amount,
			// remittance identification, date; a null result keeps the defaults.
			if (finData != null && finData.size() == 3) {
				lastAmt = ((Double)finData.get(0)).doubleValue();
				remitt = (String)finData.get(1);
				lastARDate = (java.sql.Date)finData.get(2);
			}				
		}	 
		
		rptParam.setNumber3Value(lastAmt);
		rptParam.setStringValue(remitt);
		rptParam.setDateValue5(lastARDate);
	}
	
	/**
	 * Adds the invoices behind a statement once EmailInvoicesProcess.checkSizeForInvoicesToAttach
	 * approves the statement with the MAXSTATEMENTSIZEFOREMAIL limit; if it declines, nothing is
	 * printed or exported. With merging, invoices are rendered in batches of up to
	 * INVOICEPDFCREATIONQTY per report run; otherwise each invoice gets its own run. Exceptions
	 * propagate to the caller.
	 */
	public void attachAndPrintInvoices(RALogFile raLog, ProxyCallbackProgressListener proxyPL, long statementNr, 
			String pdfExportPath, boolean sendPDFByEmail, 
			int statementEmailAndPrint, boolean isMergePDF, boolean isAMM, 
			PlantProcess plantProcess,
			int ssMAXSTATEMENTSIZEFOREMAIL) throws Exception {
		if (!EmailInvoicesProcess.checkSizeForInvoicesToAttach(raLog, proxyPL, null /*billToPartnerRAProc*/, 
				null /* custInvHdr */, statementNr, ssMAXSTATEMENTSIZEFOREMAIL, pdStatementLine)) {
			return;
		}
		List<DTOInvoiceHeaderForPrint> invoices = billingService.getDTOInvoicesToPrintForStatement(statementNr);
		if(!ABSCollectionsUtils.isEmpty(invoices)) {
			if(isMergePDF) {
				printDirectInvoiceReportsForStatement(invoices, pdfExportPath, sendPDFByEmail, 
						statementEmailAndPrint, isAMM, plantProcess);
			} else {
				for (DTOInvoiceHeaderForPrint h: invoices) {
					printDirectInvoiceRptForStatement(h, pdfExportPath, sendPDFByEmail, 
							statementEmailAndPrint, isMergePDF, isAMM, plantProcess);
				}
			}
		}
	}
	
	/**
	 * Renders one invoice through DirectInvoice.rpt. The language starts as the plant's, or the
	 * current language when no plant process is given, and is replaced by the customer's own when
	 * set. The report is printed under the statement print rules, then exported, and the file is
	 * renamed only when isMergePDF is true.
	 */
	private void printDirectInvoiceRptForStatement(DTOInvoiceHeaderForPrint ih, String pdfExportPath, boolean sendPDFByEmail,
			int statementEmailAndPrint, boolean isMergePDF, boolean isAMM, PlantProcess plantProcess) throws Exception {
		ReportEngineNew ren = new ReportEngineNew(DIRECT_INVOICE_RPT);
		List<ReportParam> parameters = new ArrayList<ReportParam>();

		String languageCode = plantProcess != null
				? plantProcess.getPlant().getLanguage().getCode()
				: getCurrentLanguage().getCode();
		// Companies whose short name matches HUE, SWL, WMU or AMM get aging amounts added to the
		// invoice row.
		boolean isSpecialCompanyShortName = CustomerCode.HUE.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.SWL.getCode().equalsIgnoreCase(getCompanyShortName()) 
				|| CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
		if(ih != null) {
			languageCode = addReportParamsFromInvoiceHeader(ih, parameters, languageCode, isSpecialCompanyShortName);
		}
		ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
		ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
		ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
		if(hasModule(ABSModules.UNFCUSTOM)) {
			ren.setParameter("{?PARAM_SORTING}", String.valueOf(0));
		}
		printDirectInvoiceReport(ren, sendPDFByEmail, statementEmailAndPrint, isAMM);
		createDirectInvoiceReportPdf(pdfExportPath, ren, ih, isMergePDF);
	}

	/**
	 * Adds one parameter row keyed by invoice number and returns the language to use: the
	 * customer's language code when non-empty, otherwise the incoming one. Aging amounts are
	 * fetched only for the listed companies and only when the customer ID is not 0. In a batch the
	 * returned value feeds the next call, so the last invoice with a customer language decides the
	 * batch language.
	 */
	private String addReportParamsFromInvoiceHeader(DTOInvoiceHeaderForPrint ih, List<ReportParam> parameters, String languageCode, boolean isSpecialCompanyShortName) {
		ReportParam rp = new ReportParam(ih.getInvoiceNumber());
		//set language for the report
		if (!ABSStringUtils.isEmpty(ih.getCustLanguageCode())) {
			languageCode = ih.getCustLanguageCode();
		}
		//special customers get the aging amounts on the report
		if(isSpecialCompanyShortName && ih.getCustomerId() != 0) {			
			ArrayList <Double> amnts = getFinancialAmounts(ih.getCustomerId());						
			double amt00 = (amnts.get(0)).doubleValue();
			double amt30 = (amnts.get(1)).doubleValue();
			double amt60 = (amnts.get(2)).doubleValue();
			double amt90 = (amnts.get(3)).doubleValue();
			
			// Slot mapping: the 30-day bucket goes to Number3, 60-day to Number5, 90 plus 120
			// combined to Number6, and current to Number7.
			rp.setNumber3Value(amt30);
			rp.setNumber5Value(amt60);
			rp.setNumber6Value(amt90);
			rp.setNumber7Value(amt00);
		}
		//end changes for special customers
		parameters.add(rp);
		return languageCode;
	}

	/**
	 * Same rule as the first statement print: setting 0 or 1 prints, 2 prints only when not
	 * emailing, and the AMM company never prints.
	 */
	private void printDirectInvoiceReport(ReportEngineNew ren, boolean sendPDFByEmail, int statementEmailAndPrint, boolean isAMM) throws Exception {
		if (!isAMM && (statementEmailAndPrint == 0 || 
				statementEmailAndPrint == 1 || 
				(statementEmailAndPrint == 2 && !sendPDFByEmail))) {
			PrintingEngineManager.getInstance().print(ren);
		}		
	}

	/**
	 * Splits the invoices into consecutive batches of at most INVOICEPDFCREATIONQTY, raised to 1
	 * if set lower, and renders each batch as one report run with its own parameter list and run
	 * ID. One ReportEngineNew serves every batch, with the same parameter names set again each
	 * time. Each batch is printed under the statement print rules and exported as a merged PDF
	 * named after the batch's first invoice and dated with that invoice's date.
	 */
	private void printDirectInvoiceReportsForStatement(List<DTOInvoiceHeaderForPrint> ihs, 
			String pdfExportPath, boolean sendPDFByEmail,
			int statementEmailAndPrint, boolean isAMM, PlantProcess plantProcess) throws Exception {
		if(ABSCollectionsUtils.isEmpty(ihs)) {
			return;//nothing to do
		}
		//create a report engine for printing all the direct invoices at once
		//max invoicePdfCreationQty(setting) invoices per pdf file!
		int invoicePdfCreationQty = getIntSettingValue("INVOICEPDFCREATIONQTY");
		if (invoicePdfCreationQty < 1) {
			invoicePdfCreationQty = 1;
		}
		boolean isUNF = hasModule(ABSModules.UNFCUSTOM);
		ReportEngineNew ren = new ReportEngineNew(DIRECT_INVOICE_RPT);
		String languageCode = plantProcess != null
				? plantProcess.getPlant().getLanguage().getCode()
				: getCurrentLanguage().getCode();
		boolean isSpecialCompanyShortName = CustomerCode.HUE.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.SWL.getCode().equalsIgnoreCase(getCompanyShortName()) 
				|| CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName())
				|| CustomerCode.AMM.getCode().equalsIgnoreCase(getCompanyShortName());
		for (int i = 0; i < ihs.size();) {
			List<ReportParam> parameters = new ArrayList<ReportParam>();
			int q = 0;
			// i advances inside this inner loop, so the outer for needs no increment, and q counts
			// the current batch. For example, 5 invoices with a quantity of 2 give batches with
			// indexes 0-1, 2-3 and 4.
			while (i < ihs.size() && q < invoicePdfCreationQty) {
				DTOInvoiceHeaderForPrint ih = ihs.get(i++);
				q++;
				languageCode = addReportParamsFromInvoiceHeader(ih, parameters, languageCode, isSpecialCompanyShortName); 
			}
			ren.setParameter("{?PARAM_REPORT_RUN_ID}", String.valueOf(createReportParams(parameters)));
			ren.setParameter("{?PARAM_ASCENDING}", String.valueOf(true));
			ren.setParameter("{?PARAM_LANGUAGECODE}", languageCode);
			if(isUNF) {
				ren.setParameter("{?PARAM_SORTING}", String.valueOf(0));
			}
			printDirectInvoiceReport(ren, sendPDFByEmail, statementEmailAndPrint, isAMM);
			// used to date the file with pdf name
			createDirectInvoiceReportPdf(pdfExportPath, ren, ihs.get(i-q), true);
		}
	}

	/**
	 * Exports a direct invoice report as PDF only when both a path and an invoice header are
	 * given. For merged output the exported file is moved to a name with an underscore and the
	 * invoice date before the extension, so NAME.pdf becomes NAME_<invoice date>.pdf, replacing
	 * any file already there.
	 */
	private void createDirectInvoiceReportPdf(String pdfExportPath, ReportEngineNew ren, 
			DTOInvoiceHeaderForPrint invoiceHeader, boolean isMergePdf)
			throws ServerArchipelException, IOException {
		if (pdfExportPath != null && invoiceHeader != null) {
			ren.setPdfExportPath(pdfExportPath);
			ren.setInvoiceInfo(new ReportInvoiceInfo(invoiceHeader.getInvoiceNumber(), 
					1, invoiceHeader.getDebtorNumber(), 
					getIntSettingValue("EMAILPDFPREFIX"), 0));
			
			PrintingEngineManager.getInstance().connectReportServer();
			String exportedFileName = PrintingEngineManager.getInstance().exportReportOnServer(ren, null, false);
			if(exportedFileName != null && isMergePdf) {
				Path source = Paths.get(exportedFileName);
				Path target = Paths.get(exportedFileName.replaceFirst("\\.pdf", "_" + String.valueOf(invoiceHeader.getInvoiceDate())) + ".pdf");
				Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
	
	/**
	 * Returns four aging amounts for a debtor in the order current, 30, 60, and 90 plus 120
	 * combined. The query covers open, non-child-consolidated items and filters by customer when
	 * the pay-by-customer type is 0, otherwise by debtor or pay-by customer. If the lookup throws,
	 * the error is only logged and the values come from the ARAgingControlDTO constructed
	 * beforehand.
	 */
	private ArrayList <Double> getFinancialAmounts(long debtorID){
		ArrayList <Double> arr = new ArrayList<Double>(4);//fill on positions 0,1,2,3
		ARAgingControlDTO arAgingControlDTO = new ARAgingControlDTO();
		
		try{
			SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("open", 1, "null", 9);
			sc1.addCondition("not_child_consolid", 1, "null", 9);
			int payByCustomerType = pdCustomerBillingInfo.retrievePayByCustomerType(debtorID);
			if(payByCustomerType == 0){
				sc1.addCondition("customer", 1, Long.valueOf(debtorID), 9);


			}else{
				sc1.addCondition("debtorOrPayByCust", 1, Long.valueOf(debtorID), 9);
			}
			arAgingControlDTO = billingService.getFinancialAggingInformation(sc1);
			
		}catch(Exception ex){
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error retrieveing Financial Amounts when Printing Direct Invoice");
		}
		
		// add with indexes 0 to 3 in order on an empty list is the same as appending.
		arr.add(0,Double.valueOf(arAgingControlDTO.getAmountCurrent()));
		arr.add(1,Double.valueOf(arAgingControlDTO.getAmount30()));
		arr.add(2,Double.valueOf(arAgingControlDTO.getAmount60()));
		arr.add(3,Double.valueOf(arAgingControlDTO.getAmount90() + arAgingControlDTO.getAmount120()));
			
		return arr;
	}
	
	//get the following financial information for the customer:
	//last a/r amount, remittance id and date
	private ArrayList getLastPaymentInfo(long custID){
		// Returns null when no collected AR transaction is found or when the lookup throws,
		// logging the exception with an empty message. Otherwise it returns a three-element list
		// of amount, remittance identification and transaction date. Whether the company is WMU is
		// passed to the lookup.
		ArrayList result = null;
		
		try{
			ARTransaction lastPayment = 
					billingService.getLastCollectedARTransaction(custID,
							CustomerCode.WMU.getCode().equalsIgnoreCase(getCompanyShortName()));
			//query returns null if nothing found
			if(lastPayment != null){
				result = new ArrayList();
				result.add(Double.valueOf(lastPayment.getAmount()));
				result.add(lastPayment.getRemitIdentification());
				result.add(lastPayment.getArtransactionDate());
			}
		}catch(Exception ex){
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
		}
		
		return result;
	}
	
	/**
	 * Generation-only counterpart of generatePrintAndExportStatements, with the same plant checks,
	 * cut-off date and per-business-unit loop. It calls generateStatementsOnTrans with 147 and
	 * neither prints nor exports. The statement numbers collected on callbackObj are discarded by
	 * the reset after each unit.
	 */
	public void generateStatements(PlantProcess plantProcess)
			throws ServerArchipelException {
		StatementGenerator sg = null;
		CallbackObject callbackObj = new CallbackObject("StatementGenerator" + hashCode());
		CallbackThreadServer callbackThreadServer = new CallbackThreadServer(new SettleWebCatalogRoutesProcessing.MyDummyProgressListener(), callbackObj, false, callbackManager);
		callbackThreadServer.start();

		ProxyCallbackProgressListenerWithLogger proxyPL = null;
		ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
		try {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(callbackObj, plantProcess.getAbsLogProcessJob(), "GenerateStatement", true);
			proxyPL.startProcess();
			
			proxyPL.setMessage(res.getString("msgGenStatementsPlant") + SPACE + plantProcess.getPlant().getCode());
			int sortOn = getIntSettingValue(plantProcess.getPlant(), "STATEMENTSORTING");
			
			InvoiceFrequency monthlyFrequency = pdPlantInvoiceFrequency.
					getMonthlyInvoiceFrequencyForStatementGenerationProcess(plantProcess.getPlant().getID(), 2);
			if (monthlyFrequency == null) {
				String msg = res.getString("msgGenStatementsNoMonthlyInvoice1") + " 110 " +  
						res.getString("msgGenStatementsNoMonthlyInvoice2") + SPACE + plantProcess.getPlant().getCode() + "!";
				throw new ServerArchipelException(msg);
			}
			
			pdPlant.load(plantProcess.getPlant());
			Date cutOffDate = computeCutOffDate();

			Date statementDate = cutOffDate;	
			long minCustNo = 0;//get all customers
			long maxCustNo = 9999999999999L;
			long frequencyID = monthlyFrequency.getID();
			boolean includeZeroAmount = false;
			String minChainCode = null;
			String maxChainCode = null; 
			long layoutID = -1L;
			long defaultBUId=-1l;
			
			List<BusinessUnit> allBus = pdBusinessUnit.getAllBusinessUnitsOfPlant(plantProcess.getPlant().getID());
			//check if the plant is empty, in other words, if there're any BU defined or not
			if(allBus == null || allBus.isEmpty()){
				proxyPL.setMessage(res.getString("msgGenStatementsNoBU") + SPACE + plantProcess.getPlant().getCode());
				return;
			}
			
			BusinessUnit currentBu = null;
			Iterator<BusinessUnit> it = allBus.iterator();
			while(it.hasNext()){
				currentBu =  it.next();
				proxyPL.setMessage(" ");
				proxyPL.setMessage(res.getString("msgGenStatementsProcBu") + ": " + currentBu.getCode() + SPACE + currentBu.getDescription());
				pdBusinessUnit.loadInfo(currentBu);
				currentBu.setPlant(plantProcess.getPlant());
				ServerSessionMgr.getCurrentSession().setBusinessUnit(currentBu);
				sg = Main.getBean(StatementGenerator.class);
				defaultBUId = currentBu.getID();
				
				DTOGenerateStatementsDlgFilter generateStatementsDlgFilterDTO =
					new DTOGenerateStatementsDlgFilter(minCustNo, maxCustNo, minChainCode, maxChainCode,
							frequencyID , ABSDateUtils.fromDateToLong(statementDate),
							ABSDateUtils.fromDateToLong(cutOffDate),
							includeZeroAmount, sortOn, defaultBUId,
							null, 1);
				sg.generateStatementsOnTrans(proxyPL, generateStatementsDlgFilterDTO, layoutID, 147);
				
				callbackObj.resetProcessedObjects();
				it.remove();
				
			}
		} catch (ServerArchipelException e) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("msgGenStatementsError") + SPACE + e.getMessage());
			}
			throw e;
		} finally {
			if (proxyPL != null) {
				proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
			}
		}
	}
	
	
	/**
	 * Stores the parameter rows through a ReportParamCreator bean and returns the run ID that
	 * reports receive as PARAM_REPORT_RUN_ID.
	 */
	private long createReportParams(List<ReportParam> parameters) throws ServerArchipelException {
		return Main.getBean(ReportParamCreator.class).createReportParams(parameters);
	}
	
}
