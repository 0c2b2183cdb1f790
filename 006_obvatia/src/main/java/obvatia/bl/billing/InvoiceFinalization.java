/*
 * Finalizes a batch of invoice headers. Many overloads fill in defaults and funnel into one worker
 * method. The worker reads plant modules and system settings, locks the invoices, then walks them
 * with a second iterator that runs one element ahead. For each invoice it checks status, currency,
 * FOAPAL codes, amounts, EDI data and line prices. It also assigns turnover groups to lines,
 * processes lost items, and builds an AR transaction whose details are grouped by turnover group
 * and business unit. Invoices that share a debtor and split-up code are queued and stored together
 * when the group ends: numbered, dated, flagged for PDF, e-mail and print, AR rows created, then
 * committed or rolled back. The counters for finalized invoices, first and last invoice number and
 * total amount build up on the instance and are read through the getters afterwards.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerActivities;
import obvatia.bl.customer.CustomerBillingInfo;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.invgen.InvoiceUtilityBean;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.pwb.Client;
import obvatia.bl.pwb.ClientBillingInfo;
import obvatia.bl.pwb.ClientContactPerson;
import obvatia.bl.pwb.ClientLink;
import obvatia.bl.scan.RagReason;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.Transaction;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionDetail;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDClientInvoiceHeader;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.billing.PDTurnoverGroup;
import obvatia.dal.customer.PDCluster;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.garment.PDWearerInventoryMovement;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.dal.pwb.PDClient;
import obvatia.dal.pwb.PDClientBillingInfo;
import obvatia.dal.pwb.PDClientContactPerson;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDRagReason;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSCollectionsUtils;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;

/**
 * Prototype scope gives every bean lookup a fresh instance, so the counters and cached fields
 * start at their initial values. Calling the worker twice on one instance carries over
 * numberOfFinalizedInvoices, totalAmnt and directInvoiceAllServices, because the worker never
 * resets them.
 */
@Service
@Scope("prototype")
public class InvoiceFinalization implements MethodObject {

    /**
     * Separator placed between resource-bundle texts and values when the progress and log messages
     * are built.
     */
    private static final String SP = " ";
    public static final String NEWLINE = "\r\n";
    /**
     * Base name of the log file the worker creates when no log is passed in. Revenue runs append
     * "ForRevenue" to it.
     */
    private static final String PROCESSING_FILE_NAME = "FinalizeInvoices";
    /**
     * Captured once, when the instance is built. The constructor and several setting lookups use
     * this session's language and current business unit, not the business unit passed to the
     * worker.
     */
    private Session session = ServerSessionMgr.getCurrentSession();
    
    /**
     * Used only to decide whether a loss invoice line must also update the product list per
     * customer before processLossInvoiceLine runs.
     */
    protected BillingService billingService;


    /**
     * Data-access object for headers. It locks, loads, numbers, updates and removes invoice
     * headers, and reports the process business unit and US tax authorities for an invoice.
     */
    private PDInvoiceHeader pdInvoiceHeader ;
    /**
     * Loads an invoice's lines, finds possible and charged loss items, writes the turnover group
     * column and removes zero-amount lines.
     */
    private PDInvoiceLine pdInvoiceLine ;
    /**
     * Creates the debit AR transaction of each stored invoice and afterwards reports any amount by
     * which its details are out of balance.
     */
    private PDARTransaction pdARTransaction ;
    private PDARTransactionType pdARTransactionType ;
    /**
     * Persists each ARTransactionDetail once the transaction it points to has been created.
     */
    private PDARTransactionDetail pdARTransactionDetail ;
    private PDTurnoverGroup pdTurnoverGroup ;
    private PDStatus pdStatus ;
    /**
     * Loads tax groups for all countries during setup, then again for one country each time the
     * customer country changes between consecutive invoices.
     */
    private PDTaxGroup pdTaxGroup ;
    private PDPlant pdPlant ;
    private PDInvoiceLineType pdInvoiceLineType ;
    private PDCountry pdCountry ;
    private PDCluster pdCluster ;
    private PDInvoiceFrequency pdInvoiceFrequency ;
    private PDCurrency pdCurrency ;
    private PDCustomerActivities pdCustomerActivities ;
    private PDPlantInvoiceLineType pdPlantInvoiceLineType ;
    /**
     * Reloads the customer with the data needed for invoicing, which overwrites the name that is
     * then restored as legal name.
     */
    private PDCustomer pdCustomer ;
    private PDCustomerBillingInfo pdCustomerBillingInfo ;
    private PDRagReason pdRagReason ;
    private PDReasonCode pdReasonCode ;
    private PDUniqueItem pdUniqueItem ;
    private PDUniqueItemFixedInfo pdUniqueItemFixedInfo ;
    private PDUniqueItemFlag pdUniqueItemFlag ;
    private PDNonUniqueItem pdNonUniqueItem ;
    private PDBusinessUnit pdBusinessUnit ;
    private PDClientInvoiceHeader pdClientInvoiceHeader ;
    private PDUniqueItemNonPool pdUniqueItemNonPool ;
    private PDWearerInventory pdWearerInventory ;
    private PDRouteStop pdRouteStop ;
    private PDWeekStatistics pdWeekStatistics ;
    private PDClientContactPerson pdClientContactPerson ;
    private PDClientBillingInfo pdClientBillingInfo ;
    private PDCurrencyExchangeRate pdCurrencyExchangeRate;
    private PDClient pdClient;
    private PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    /**
     * Supplies status IDs by status type and code, and the automatic flag that is written to items
     * made cost-of-goods in the grace period.
     */
    private AppServerCache appServerCache;
    /**
     * Source of every module flag and plant setting read at the start of the worker. A failure
     * there either aborts the run or falls back to a default, depending on the setting.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    /**
     * Performs rag-in-batch and make-COG for lost unique items, both right away and in the
     * deferred per-invoice step.
     */
    private UniqueItemProcessor uniqueItemProcessor;

    /**
     * Tax groups passed to turnover group processing. After setup it holds only the groups of the
     * country of the last customer seen, because it is reloaded whenever the country changes.
     */
    private List<TaxGroup> taxes = null;
    /**
     * Tax authorities of the current invoice. Filled per invoice only when US tax definitions are
     * in use, otherwise it stays as it was.
     */
    private TaxAuthoritiesDTO taxAuthoritiesUS = null;
    /**
     * AR details being built for the current invoice. Reset to null at the top of each loop pass,
     * grown by fillARTransactionDetailForInvoiceLine, and then queued in arDetailsToBeStored.
     * While storing, it is reassigned from that queue.
     */
    private ArrayList arDetails = null;
    /**
     * Incremented once for each invoice stored and once for each invoice in a simulation run. It
     * is never reset inside the worker, so it keeps counting across calls on the same instance.
     */
    private int numberOfFinalizedInvoices;
    /**
     * Invoice number of the first header in storing order, taken only when the run-wide index
     * equals 1 and that header was renumbered. Otherwise it keeps its earlier value.
     */
    private long firstInvNo = 0;
    /**
     * Number of the last header renumbered in the run. Headers that are not renumbered leave it
     * untouched.
     */
    private long lastInvNo = 0;
	/**
	 * Set from the SERVICECOSTS module of the start plant. When true, service-cost lines (type 28)
	 * get turnover groups per subtype.
	 */
	protected boolean hasSERVICECOSTS = false;
    
    /**
     * Set only by the overload that takes this flag. When true, the worker neither commits after a
     * group nor rolls back in its exception handler, which leaves both to the caller.
     */
    private boolean directInvoiceAllServices;
    /**
     * A value of 0 makes AR use the plant currency's own exchange rate. Any other value looks the
     * rate up in the rate table when the invoice and plant currencies differ.
     */
    protected int exchangeRateDetermination;
    /**
     * A value of 0 takes the exchange rate for the invoice date. Any other value takes it for the
     * day before the invoice date.
     */
    protected int exchangeRateDateDetermination;

    /**
     * Server messages in the session language, used for nearly every progress and error line.
     */
    protected ABSResourceBundle res;
    /**
     * Settlement messages, used for missing reason code or rag reason errors and for the
     * out-of-balance warning.
     */
    protected ABSResourceBundle resSettlement;
    /**
     * Messages used when FOAPAL validation fails for a customer or a finishing method.
     */
    protected ABSResourceBundle resUndExport;

    /**
     * Sum of the displayed amounts of all stored invoices: prebilled amount, plus the credit limit
     * amount for credit squeeze type 1 to AR. Values are added unrounded, and the total is rounded
     * in place to plant decimals at the end of each run.
     */
    private double totalAmnt=0;

    /**
     * When true, an invoice dated in a month before the current one is moved to today and a
     * message is shown.
     */
    private boolean isRestrictInvoiceDateSS;
    /**
     * When false, prepayment invoices (type 2 with a positive pay amount) get today's date before
     * they are checked.
     */
    private boolean isAllowManualInvoiceDateSS;
    
    /**
     * Static, so it is shared by all instances. Each constructor call overwrites it with the
     * setting of its session's plant, and the static createLogFileForInvoice reads whatever value
     * was written last.
     */
    private static int settingLogDestination;
    
	/**
	 * Used only when crediting a type 1 invoice while the RENTBM1CPWMAX module is present, to
	 * update the bill type of wearer inventory movements.
	 */
	private PDWearerInventoryMovement pdWearerInventoryMovement ;
	protected Logger logger = LogManager.getLogger();


    /**
     * Builds the bundles once per instance. The language code of the session is lower-cased and
     * paired with the JVM default country, so code "EN" on a JVM with default country "US" yields
     * locale en_US.
     */
    public InvoiceFinalization() throws ServerArchipelException {
        String languageCode = session.getCurrentLanguage().getCode();
        Locale defaultLocale = Locale.getDefault();
        String country = defaultLocale.getCountry();
        languageCode = languageCode.toLowerCase();
        res = ABSResourceBundle.
              getBundle("ServerMessages_Res",new Locale( languageCode, country));
        resSettlement = ABSResourceBundle.
                getBundle("CompleteSettlement_Res");
        resUndExport = ABSResourceBundle.
        getBundle("ExportInvoicesToUnd_Res");
        // Reads the log destination for the session business unit's plant and stores it in the
        // shared static field used when log files are created.
        settingLogDestination=ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());
      
    }
    
        /**
         * Runs without special-order or lost-customer handling and with printing on, passing the
         * caller's changeInvoiceNumber through.
         */
        public ArrayList finalizeInvoices(
        ProxyCallbackProgressListener proxyPL,
        ArrayList invoices,
        long clusterID,
        long invoiceFrequencyID,
        long minCustomerNr,
        long maxCustomerNr,
        java.sql.Date fromDate,
        boolean changeInvoiceNumber) throws Exception{
             // Fills calledFromSpecialOrder and calledFromRecordLostCustomer with false and
             // printInvoices with true for the eleven-argument form.
             return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
            minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber, false, false, true);
    }
    

    /**
     * Always renumbers invoices. The caller decides only whether print dates are set.
     */
    public ArrayList finalizeInvoices(
        ProxyCallbackProgressListener proxyPL,
        ArrayList invoices,
        long clusterID,
        long invoiceFrequencyID,
        long minCustomerNr,
        long maxCustomerNr,
        boolean printInvoices,
        java.sql.Date fromDate) throws Exception {
             // Note the argument order: the eleven-argument form takes fromDate before the flags,
             // so printInvoices moves to the end.
             return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
            minCustomerNr, maxCustomerNr, fromDate, true, false, false, printInvoices);
    }
    

    /**
     * Adds a to-date, the customer and client selections, the flags for external and pay-by
     * invoices, an explicit start business unit and the revenue and week-statistics options.
     */
    public ArrayList finalizeInvoices(
        ProxyCallbackProgressListener proxyPL,
        ArrayList invoices,
        long clusterID,
        long invoiceFrequencyID,
        long minCustomerNr,
        long maxCustomerNr,
        boolean printInvoices,
        java.sql.Date fromDate,
        java.sql.Date toDate,
	boolean pwbCustomers,
        boolean pwbClients,
	long minClientNo,
	long maxClientNo,
        boolean includeExternalInvoices,
        boolean includePayByInvoices,
        BusinessUnit startBusinessUnit, 
        boolean finalizeRevenueInvoices,
        boolean postRevenueToLedger,
        boolean fillWeekStatistics) throws Exception {
    	
    	 // directInvoiceAllServices is false here, so the worker commits each group itself.
    	 return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
    	            minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate, pwbCustomers, pwbClients, 
    	            minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, 
    	            startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, 
    	            fillWeekStatistics, false);
    	
    }
    
    /**
     * Same as the previous form, with the direct-invoice flag exposed.
     */
    public ArrayList finalizeInvoices(
            ProxyCallbackProgressListener proxyPL,
            ArrayList invoices,
            long clusterID,
            long invoiceFrequencyID,
            long minCustomerNr,
            long maxCustomerNr,
            boolean printInvoices,
            java.sql.Date fromDate,
            java.sql.Date toDate,
    	boolean pwbCustomers,
            boolean pwbClients,
    	long minClientNo,
    	long maxClientNo,
            boolean includeExternalInvoices,
            boolean includePayByInvoices,
            BusinessUnit startBusinessUnit, 
            boolean finalizeRevenueInvoices,
            boolean postRevenueToLedger,
            boolean fillWeekStatistics,
             boolean directInvoiceAllServices) throws Exception 
    
    {
    	// A null log makes the worker create and close its own log file.
    	return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
	            minCustomerNr, maxCustomerNr, printInvoices, fromDate, toDate, pwbCustomers, pwbClients, 
	            minClientNo, maxClientNo, includeExternalInvoices, includePayByInvoices, 
	            startBusinessUnit, finalizeRevenueInvoices, postRevenueToLedger, 
	            fillWeekStatistics, directInvoiceAllServices, null);
    }


    /**
     * The only path that sets directInvoiceAllServices.
     */
    public ArrayList finalizeInvoices(
    	    ProxyCallbackProgressListener proxyPL,
    	    ArrayList invoices,
    	    long clusterID,
    	    long invoiceFrequencyID,
    	    long minCustomerNr,
    	    long maxCustomerNr,
    	    boolean printInvoices,
    	    java.sql.Date fromDate,
    	    java.sql.Date toDate,
    	    boolean pwbCustomers,
    	    boolean pwbClients,
    	    long minClientNo,
    	    long maxClientNo,
    	    boolean includeExternalInvoices,
    	    boolean includePayByInvoices,
    	    BusinessUnit startBusinessUnit, 
    	    boolean finalizeRevenueInvoices,
    	    boolean postRevenueToLedger,
    	    boolean fillWeekStatistics,
    	    boolean directInvoiceAllServices,
    	    ScheduledProcessLogFile logProcessing
    	)       
    	       throws Exception {
    	
    	   // Stored on the instance because the worker reads the field, not a parameter. It stays
    	   // set for later calls on the same instance.
    	   this.directInvoiceAllServices = directInvoiceAllServices;
    	   
    	   
    	   // Runs as a real finalization that renumbers invoices, with no special-order or
    	   // lost-customer handling and job ID -1 for the log file. The given log is passed
    	   // through, so when the caller supplies one the worker neither closes it nor writes the
    	   // final count and total to it.
    	   return finalizeInvoices(
    	            proxyPL,
    	            invoices,
    	            clusterID,
    	            invoiceFrequencyID,
    	            minCustomerNr,
    	            maxCustomerNr,
    	            fromDate,
    	            true,
    	            false,
    	            false,
    	            printInvoices,
    	            toDate,
    	            pwbCustomers,
    	            pwbClients,
    	            minClientNo,
    	            maxClientNo,
    	            includeExternalInvoices,
	            includePayByInvoices,
	            false,					//simulationJob
	            -1,					//absLogProcessJob_ID
	            startBusinessUnit,
	            finalizeRevenueInvoices, 
	            postRevenueToLedger,
	            fillWeekStatistics,
	            logProcessing); 	
    	   
    	   
    }

    

    /**
     * Shortest entry point: renumbers, prints, and uses the session's business unit and default
     * settings.
     */
    public ArrayList finalizeInvoices(ProxyCallbackProgressListener proxyPL, 
            ArrayList invoices, 
            long clusterID, long invoiceFrequencyID, 
            long minCustomerNr, long maxCustomerNr, 
            java.sql.Date fromDate
   ) throws Exception {
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
            minCustomerNr, maxCustomerNr, fromDate, true, false, false, true);
    }

    
    /**
     * Lets special-order callers ask for an exception instead of silently skipping a group that
     * failed, while printing stays on.
     */
    public ArrayList finalizeInvoices(
        ProxyCallbackProgressListener proxyPL,
        ArrayList invoices,
        long clusterID,
        long invoiceFrequencyID,
        long minCustomerNr,
        long maxCustomerNr,
        java.sql.Date fromDate,
        boolean changeInvoiceNumber,
        boolean calledFromSpecialOrder)
        throws ServerArchipelException, java.io.IOException {
        return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID,
            minCustomerNr, maxCustomerNr, fromDate, changeInvoiceNumber, calledFromSpecialOrder, false, true);
    }


    /**
     * Fills every option the caller does not give with a default value.
     */
    public ArrayList finalizeInvoices(
            ProxyCallbackProgressListener proxyPL,
            ArrayList invoices,
            long clusterID,
            long invoiceFrequencyID,
            long minCustomerNr,
            long maxCustomerNr,
            java.sql.Date fromDate,
            boolean changeInvoiceNumber,
            boolean calledFromSpecialOrder,
            boolean calledFromRecordLostCustomer,
            boolean printInvoices)throws ServerArchipelException, java.io.IOException {
    	// Defaults in order: no to-date, customer invoices on, client invoices off, no client
    	// range (-1), external and pay-by excluded, not a simulation, job ID -1, session business
    	// unit, revenue options off, no week statistics.
    	return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
    			fromDate, changeInvoiceNumber, calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices,
    			null, true, false, -1, -1, false, false, false, -1, null, false, false, false);
    }
    
    /**
     * Full option set without a log or the maintain-invoices flag.
     */
    public ArrayList finalizeInvoices(
    	        ProxyCallbackProgressListener proxyPL,
    	        ArrayList invoices,
    	        long clusterID,
    	        long invoiceFrequencyID,
    	        long minCustomerNr,
    	        long maxCustomerNr,
    	        java.sql.Date fromDate,
    	        boolean changeInvoiceNumber,
    	        boolean calledFromSpecialOrder,
    	        boolean calledFromRecordLostCustomer,
    	        boolean printInvoices,
    	        java.sql.Date toDate,
    	        boolean pwbCustomers,
    	        boolean pwbClients,
    	        long minClientNo,
    	        long maxClientNo,
    	        boolean includeExternalInvoices,
    	        boolean includePayByInvoices,
    	        boolean simulationJob,
    	        long absLogProcessJob_ID,
    	        BusinessUnit startBusinessUnit,
    	        boolean finalizeRevenueInvoices, 
    	        boolean postRevenueToLedger,
    	        boolean fillWeekStatistics)throws ServerArchipelException, java.io.IOException {
    	// Passes a null log and fromMaintainInvoices false, so print skipping is decided here from
    	// the debtor's billing info.
    	return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
		   			 fromDate, changeInvoiceNumber, calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices,
		   			 toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices,
		   			 	includePayByInvoices, simulationJob, absLogProcessJob_ID, startBusinessUnit,
		   					finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null, false);
    }

    /**
     * Same as the previous form, but the caller states whether it comes from maintain invoices. In
     * that case the print-skip decision counts as already made.
     */
    public ArrayList finalizeInvoices(
    	        ProxyCallbackProgressListener proxyPL,
    	        ArrayList invoices,
    	        long clusterID,
    	        long invoiceFrequencyID,
    	        long minCustomerNr,
    	        long maxCustomerNr,
    	        java.sql.Date fromDate,
    	        boolean changeInvoiceNumber,
    	        boolean calledFromSpecialOrder,
    	        boolean calledFromRecordLostCustomer,
    	        boolean printInvoices,
    	        java.sql.Date toDate,
    	        boolean pwbCustomers,
    	        boolean pwbClients,
    	        long minClientNo,
    	        long maxClientNo,
    	        boolean includeExternalInvoices,
    	        boolean includePayByInvoices,
    	        boolean simulationJob,
    	        long absLogProcessJob_ID,
    	        BusinessUnit startBusinessUnit,
    	        boolean finalizeRevenueInvoices, 
    	        boolean postRevenueToLedger,
    	        boolean fillWeekStatistics,
    	        boolean fromMaintainInvoices)throws ServerArchipelException, java.io.IOException {
    	return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
		   			 fromDate, changeInvoiceNumber, calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices,
		   			 toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices,
		   			 	includePayByInvoices, simulationJob, absLogProcessJob_ID, startBusinessUnit,
		   					finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, null, fromMaintainInvoices);
    }
    
    
    /**
     * Variant for callers that supply their own log and are not maintain invoices.
     */
    public ArrayList finalizeInvoices(
    	        ProxyCallbackProgressListener proxyPL,
    	        ArrayList invoices,
    	        long clusterID,
    	        long invoiceFrequencyID,
    	        long minCustomerNr,
    	        long maxCustomerNr,
    	        java.sql.Date fromDate,
    	        boolean changeInvoiceNumber,
    	        boolean calledFromSpecialOrder,
    	        boolean calledFromRecordLostCustomer,
    	        boolean printInvoices,
    	        java.sql.Date toDate,
    	        boolean pwbCustomers,
    	        boolean pwbClients,
    	        long minClientNo,
    	        long maxClientNo,
    	        boolean includeExternalInvoices,
    	        boolean includePayByInvoices,
    	        boolean simulationJob,
    	        long absLogProcessJob_ID,
    	        BusinessUnit startBusinessUnit,
    	        boolean finalizeRevenueInvoices, 
    	        boolean postRevenueToLedger,
    	        boolean fillWeekStatistics, 
    	        ScheduledProcessLogFile logProcessingDirect)throws ServerArchipelException, java.io.IOException {
    	return finalizeInvoices(proxyPL, invoices, clusterID, invoiceFrequencyID, minCustomerNr, maxCustomerNr,
		   			 fromDate, changeInvoiceNumber, calledFromSpecialOrder, calledFromRecordLostCustomer, printInvoices,
		   			 toDate, pwbCustomers, pwbClients, minClientNo, maxClientNo, includeExternalInvoices,
		   			 	includePayByInvoices, simulationJob, absLogProcessJob_ID, startBusinessUnit,
		   					finalizeRevenueInvoices, postRevenueToLedger, fillWeekStatistics, logProcessingDirect, false);
    }
    
        /**
         * Finalizing invoices for charge.
         */
        public ArrayList finalizeInvoices(
                ProxyCallbackProgressListener proxyPL,
                ArrayList invoices,
                long clusterID,
                long invoiceFrequencyID,
                long minCustomerNr,
                long maxCustomerNr,
                java.sql.Date fromDate,
                boolean changeInvoiceNumber,
                boolean calledFromSpecialOrder,
                boolean calledFromRecordLostCustomer,
                boolean printInvoices,
                java.sql.Date toDate,
    	        boolean pwbCustomers,
                boolean pwbClients,
    	        long minClientNo,
    	        long maxClientNo,
                boolean includeExternalInvoices,
                boolean includePayByInvoices,
                boolean simulationJob,
                long absLogProcessJob_ID,
                BusinessUnit startBusinessUnit,
                boolean finalizeRevenueInvoices, 
                boolean postRevenueToLedger,
                boolean fillWeekStatistics,
                ScheduledProcessLogFile logProcessingDirect,
                boolean fromMaintainInvoices)throws ServerArchipelException, java.io.IOException {
            
            // if startBusinessUnit is null we have to get it from session
            if(startBusinessUnit == null){
                // Module checks below use this business unit's plant. Settings such as
                // SHOWINVOICESONWEB, EXCHANGERATEDETERMINATION and CREATEPDFINVOICE are read from
                // the session's current business unit instead, so the two can differ when another
                // business unit is passed.
                startBusinessUnit = session.getCurrentBusinessUnit();
            }
            
            // Stays null until the first invoice is stored. Every early return and every run that
            // stores nothing gives the caller null.
            ArrayList returnedData = null;
            ArrayList plantInvoiceLineTypes = null;
            // Checked across all plants, not per plant. It controls whether the pay-by customer
            // extra info is written for each stored header.
            boolean hasEXTINVOICESTRALFORS = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTINVOICESTRALFORS);
            boolean hasEDIFAKTOIO = systemSettingsAndModulesMgr.hasModuleForPlant(
                startBusinessUnit.getPlant().getCode(), ABSModules.EDIFAKTOIO);
            // With this module, customer activities are limited to the ones linked to the invoice,
            // and their in-advance dates come from the invoice's next period.
            boolean hasInvoicesPerActivity = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.INVOICEPERACTIVITY);
            boolean hasVariableServices =
            systemSettingsAndModulesMgr.hasModuleForPlant(
                    startBusinessUnit.getPlant().getCode(), ABSModules.VARIABLESERVICES);
                    boolean hasTextileControlling=systemSettingsAndModulesMgr.hasModuleForPlant(
                    		startBusinessUnit.getPlant().getCode(), ABSModules.TEXTILECONTROLLING) ;
                    boolean hasBUDGETMGMTINVOICING = systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), 
                    	ABSModules.BUDGETMGMTINVOICING);
                    // Budget-management invoicing is treated like textile controlling, so either
                    // module enables the subtype table for type 31 lines.
                    hasTextileControlling = hasTextileControlling || hasBUDGETMGMTINVOICING;
                    hasSERVICECOSTS= systemSettingsAndModulesMgr.
                    hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.SERVICECOSTS);
                        boolean hasRAS = systemSettingsAndModulesMgr.hasModuleForPlant(
                        startBusinessUnit.getPlant().getCode(), ABSModules.RAS);
    			
            boolean hasExportInvoicesSMG= systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.EXPORTINVOICESSMG);
            boolean hasKLHCustom = systemSettingsAndModulesMgr.hasModule(ABSModules.KLHCUSTOM);
                        // A value of 1 marks finalized invoices as visible on the web. Any other
                        // value, including the 0 used after a read error, records the system user
                        // and a timestamp instead.
                        int showInvoicesOnWeb;
                        try {
                            showInvoicesOnWeb=systemSettingsAndModulesMgr.getIntSettingValue(
                            session.getCurrentBusinessUnit().getPlant(),"SHOWINVOICESONWEB");
                        } catch (Exception e) {
                            // do not show exception, continue with NO
                            ExceptionHandlerServer.handleWithLogOnly(e, "");
                            showInvoicesOnWeb=0;
                        }
    			boolean hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
    			// The four settings share one try block. If the first read fails, the later ones
    			// keep their current field values, which are 0 and false on a fresh instance.
    			try {
    				exchangeRateDetermination=systemSettingsAndModulesMgr.getIntSettingValue(
    	            		session.getCurrentBusinessUnit().getPlant(),"EXCHANGERATEDETERMINATION");
    				exchangeRateDateDetermination=
    	            	systemSettingsAndModulesMgr.getIntSettingValue(
    	            		session.getCurrentBusinessUnit().getPlant(),"EXCHRATEDATEDETERMINATION");
    				isAllowManualInvoiceDateSS = systemSettingsAndModulesMgr.getBooleanSettingValue(
    					session.getCurrentBusinessUnit().getPlant(),"ALLOWMANUALINVOICEDATE");
    				isRestrictInvoiceDateSS = systemSettingsAndModulesMgr.getBooleanSettingValue(
    					session.getCurrentBusinessUnit().getPlant(),"RESTRICTINVOICEDATE");
    				// it doesn't matter if hasModule(INVOICECURRENCY) is yes or no
    			} catch (Exception ex) {
    				ExceptionHandler.handleWithLogOnly(ex,ex.getMessage());
    			}    

            

            String msg = null;
            // The worker opens its own log only when none is passed in. Every "if
            // logProcessingDirect == null" below makes sure it closes only a log it created.
            ScheduledProcessLogFile logProcessing = null;
            if(logProcessingDirect == null){
                    logProcessing = createLogFileForInvoice(finalizeRevenueInvoices?
                            PROCESSING_FILE_NAME + "ForRevenue" : PROCESSING_FILE_NAME,
                            absLogProcessJob_ID);
            }
            else{
                logProcessing = logProcessingDirect;
            }

            // Subtype lists are filled after setup, each only when its module needs it. Loss and
            // emblem subtypes are always loaded.
            ArrayList invoiceLineSubTypesRepair=null;
            ArrayList invoiceLineSubTypesBudget=null;
			ArrayList invoiceLineSubTypesServiceCosts=null;
            ArrayList invoiceLineSubTypesLoss=null;
            ArrayList<InvoiceLineSubType> invoiceLineSubTypesEmblem = null;
            try {
                //1. get plant invoice lines with numbers which are in the plant
                SelectionCriteria sc = new SelectionCriteria();
                // Selects the invoice line types defined for the start plant. These feed the
                // turnover-group array indexed by line type.
                sc.addCondition("plant", 1, startBusinessUnit.getPlant().getID(), 9);
                plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);
                
                // Without any line type for the plant no line could get a turnover group, so the
                // run stops before any invoice is locked.
                if ((plantInvoiceLineTypes == null) || (plantInvoiceLineTypes.isEmpty())) {
                    showMessage(proxyPL, logProcessing, res.getString("msgNo_invoice_line"), true);
                    return null;
                }
                //get a lock for every invoice
                if (!simulationJob) {
                    // The list may hold InvoiceHeader objects or plain Long IDs. IDs are taken
                    // from the headers, and only a list with no header at all is handed to the
                    // lock call unchanged. A null list fails here, outside simulation, and is
                    // reported by the catch below.
                    ArrayList<Long> invoicesIDs = new ArrayList<>();
                    for (Object ih : invoices) {
                        if (ih instanceof InvoiceHeader) {
                            invoicesIDs.add(((InvoiceHeader) ih).getID());
                        }
                    }
                    if (!invoicesIDs.isEmpty()) {
                        pdInvoiceHeader.lockInvoiceHeaders(invoicesIDs);
                    } else {
                        pdInvoiceHeader.lockInvoiceHeaders(invoices);
                    }
                }
            } catch (Exception e) {
                // there are no defined or we cannot get any invoice line type ...
                // stop finalizing, dump error and exit
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_invoice"), true);
                showMessage(proxyPL, logProcessing, res.getString("msgError") + SP + e.getMessage(), true);
                // dump error
                ExceptionHandlerServer.handle(e,
                res.getString("msgFinalization_Invoices"),
                res.getString("msgError_getting_invoice"),
                false, true);
                return null;
            }

            //finalize ...
            if ((invoices == null) || (invoices.isEmpty())) {
                //Stop finalizing, dump warning and exit
                msg = res.getString("msgNo_test_invoices");
                showMessage(proxyPL, logProcessing, msg, false);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }            
                return null;
            }
            // The progress bar gets one step per list element, and the loop moves it once per
            // element, including skipped consolidated invoices.
            if (proxyPL != null)proxyPL.setNoOfSubunitsBar(invoices.size());
  
            // display the business unit name
            msg = res.getString("msgInvoice_Business_Unit") + SP+startBusinessUnit.getCode() + SP + startBusinessUnit.getDescription();
            showMessage(proxyPL, logProcessing, msg, false);
            
            // Cluster and invoice frequency are only displayed here. Positive IDs are loaded for
            // their code and description and do not filter the invoices.
            if (clusterID > 0) {
                Cluster cluster = new Cluster(clusterID);
                pdCluster.loadInfo(cluster);
                msg = res.getString("msgCluster") + SP+cluster.getCode() + SP + cluster.getDescription();
                showMessage(proxyPL, logProcessing, msg, false);
            }
            if (invoiceFrequencyID > 0) {
                InvoiceFrequency invoiceFrequency = new InvoiceFrequency(invoiceFrequencyID);
                pdInvoiceFrequency.loadInfo(invoiceFrequency);
                msg = res.getString("msgInvoice_frequency") +SP + invoiceFrequency.getInvoiceFrequencyNumber() + SP + (invoiceFrequency.getDescription(session.getCurrentLanguage()) == null ? null : invoiceFrequency.getDescription(session.getCurrentLanguage()).getDescription());
                showMessage(proxyPL, logProcessing, msg, false);
            }
            if (pwbCustomers) {
	            // A negative minCustomerNr means no customer range was chosen, so only the heading
	            // is shown.
	            if (minCustomerNr >=0) {
	            	msg = res.getString("msgCustomerInv") + ": " + res.getString("msgFrom_customer") + SP + minCustomerNr + SP + res.getString("msgto") + SP + maxCustomerNr;
	            	showMessage(proxyPL, logProcessing, msg, false);
	            }
	            else {
	            	msg = res.getString("msgCustomerInv");
	            	showMessage(proxyPL, logProcessing, msg, false);
	            }
            }
            if (pwbClients) {
            	// The client range is shown only when a customer range was also given.
            	if (minCustomerNr >=0) {
	            	msg = res.getString("msgClientInv") + ": " + res.getString("msgFrom_customer") + SP + minCustomerNr + SP + res.getString("msgto") + SP + maxCustomerNr;
	            	showMessage(proxyPL, logProcessing, msg, false);
	            	if (minClientNo >=0) {
	            		msg = res.getString("msgFrom_client") + SP + minClientNo + SP + res.getString("msgto") + SP + maxClientNo;
	            		showMessage(proxyPL, logProcessing, msg, false);
	            	}
            	}
            	else {
	            	msg = res.getString("msgClientInv");
	            	showMessage(proxyPL, logProcessing, msg, false);
	            }
            }
            // With only fromDate a single invoice date is shown, with toDate a range. When both
            // are null, msg still holds the previous line, which is then shown again.
            if(toDate == null){
                if(fromDate != null){
                    msg = res.getString("msgInvoice_date") +SP + fromDate;
                }
            }
            else{
                msg =
                res.getString("msgFromInvoice_date") +SP + fromDate +SP +
                res.getString("msgToInvoice_date") +SP + toDate;
            }
            showMessage(proxyPL, logProcessing, msg, false);
            // check if tax definitions are the US ones
            boolean isTaxDefinitionUS = false;
            try{
                // Decides the tax source for every invoice. Non-US setups use tax groups per
                // customer country, US setups use tax authorities per invoice.
                isTaxDefinitionUS = systemSettingsAndModulesMgr.isTaxDefinitionUS(session);
            }
            catch (Exception e1) {
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_TAXDEFINITION"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }    
                ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_TAXDEFINITION"), false, true);
                return null;
            }
            // With this module, invoices that were already exported to posting are exported again
            // after they are stored.
            boolean hasAxaptaDK= systemSettingsAndModulesMgr.hasModuleForPlant(startBusinessUnit.getPlant().getCode(), ABSModules.AXAPTADK);
				
            // A value of 0 exports PDF for paper delivery, 1 for all invoices, 2 for paper or
            // paper plus e-mail. A read error falls back to 0 and the run goes on.
            int createPDFInvoice=0;
            try {
                createPDFInvoice=systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CREATEPDFINVOICE");
            } catch (Exception e1) {
                createPDFInvoice=0;
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREATEPDFINVOICE"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }  
                ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_CREATEPDFINVOICE"), false, true);
            }
            // If the createInvoicePDFToEmail system setting is set to 1, invoices are not exported to pdf for e-mail
            int createInvoicePDFToEmail=0;
            try {
                createInvoicePDFToEmail=systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),"CREATEINVOICEPDFEMAIL");
            } catch (Exception e1) {
                createInvoicePDFToEmail=0;
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }   
                ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_CREATEINVOICEPDFTOEMAIL"), false, true);
            }
            boolean isUseTurnoverGroup = false;
            boolean deleteZeroInvoiceLine = false;
            // Turnover groups decide whether AR data is built at all. Reading them is required, so
            // a failure in either nested read ends the run.
            try {
                isUseTurnoverGroup = systemSettingsAndModulesMgr.
                        getBooleanSettingValue(startBusinessUnit.getPlant(),"USETURNOVERGROUP");
                try {
                    // Zero-amount lines are deleted only when the setting is exactly 2. Any other
                    // value keeps them.
                    deleteZeroInvoiceLine = systemSettingsAndModulesMgr.
                    	getIntSettingValue(startBusinessUnit.getPlant(), "ZEROAMOUNTINVOICELINES") == 2;
                }catch (Exception ex) {
                    showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), true);
                    if(logProcessingDirect == null){
                    	closeLog(logProcessing);
                    }             
                    ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
                        res.getString("msgError_getting_ZEROAMOUNTINVOICELINES"), false, true);
                    return null;
            	}
            } catch (Exception e1) {
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_USETURNOVERGROUP"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }
                ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_USETURNOVERGROUP"), false, true);
                return null;
            }
            boolean isCreditSqueezeToAR = false;
            int creditSqueezeType = 0;
            // Credit squeeze reaches AR only when CREDITSQUEEZETOAR is true and the type is 1. If
            // the type cannot be read it falls back to 0, which turns off the AR detail for credit
            // squeeze.
            try {
                isCreditSqueezeToAR = systemSettingsAndModulesMgr.
                        getBooleanSettingValue(startBusinessUnit.getPlant(),"CREDITSQUEEZETOAR");
                try {
                    creditSqueezeType = systemSettingsAndModulesMgr.
                    	getIntSettingValue(startBusinessUnit.getPlant(), "CREDITSQUEEZETYPE");
                }catch (Exception ex) {
                        creditSqueezeType = 0;
                        showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREDITSQUEEZETYPE"), true);
                        ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
                            res.getString("msgError_getting_CREDITSQUEEZETYPE"), false, true);                    
            	}
            } catch (Exception ex) {
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_CREDITSQUEEZETOAR"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }                   
                ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_CREDITSQUEEZETOAR"), false, true);
                return null;
            }
            int acceptGiroFormat = 0;
            try {
                // A non-zero value makes stored invoices with a positive pay amount get accept
                // giro reference fields in that format.
                acceptGiroFormat = systemSettingsAndModulesMgr.getIntSettingValue(startBusinessUnit.getPlant(),"ACCEPTGIROFORMAT");
            }catch (Exception e1) {
                acceptGiroFormat = 0;
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ACCEPTGIROFORMAT"), true);
                ExceptionHandlerServer.handle(e1, res.getString("msgFinalization_Invoices"),
                   res.getString("msgError_getting_ACCEPTGIROFORMAT"), false, true);
            }
            int roundTotalAmntInvoice = 0;
            boolean bFinalizeZeroAmount = false;
            try {
                // A positive value requires the plant's round-amount turnover group later on, and
                // adds a detail for each invoice's rounding amount.
                roundTotalAmntInvoice = systemSettingsAndModulesMgr.
                        getIntSettingValue(startBusinessUnit.getPlant(),"ROUNDTOTALINVOICEAMNT");
                bFinalizeZeroAmount = false;
                try {
                    // When false, invoices whose prebilled plus credit limit amounts sum to zero
                    // are rejected or deleted. When true, they are stored with invoice number 0
                    // and no AR transaction.
                    bFinalizeZeroAmount = systemSettingsAndModulesMgr.
                            getBooleanSettingValue(startBusinessUnit.getPlant(),"FINALIZEZEROAMTINVOICES");
            } catch (Exception ex) {
                showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"), true);
                if(logProcessingDirect == null){
                	closeLog(logProcessing);
                }
                ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_FINALIZEZEROAMOUNTINVOICES"), false, true);
            }
        } catch (Exception e) {
            showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), true);
            if(logProcessingDirect == null){
            	closeLog(logProcessing);
            }
            ExceptionHandlerServer.handle(e, res.getString("msgFinalization_Invoices"),
                    res.getString("msgError_getting_ROUNDTOTALAMNTINVOICE"), false, true);
            return null;
        }
            boolean bAllowManualInvDate = false;
            try {
                // Read separately from isAllowManualInvoiceDateSS. This local value controls
                // resetting the date of type 2 invoices while storing, and the field controls the
                // earlier prepayment check.
                bAllowManualInvDate = systemSettingsAndModulesMgr.
                	getBooleanSettingValue(startBusinessUnit.getPlant(),"ALLOWMANUALINVOICEDATE");
            } catch (Exception ex) {
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), true);
				if (logProcessingDirect ==null ) {
	                	closeLog(logProcessing);
	                }
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
						res.getString("msgError_getting_ALLOWMANUALINVOICEDATE"), false, true);
			}
            int fillARTransactionDateSysSetting = 0;
            try {
                // Passed to computeArTransactionDate both when the AR transaction is built and
                // again when it is stored, so the second call sees the final number and date.
                fillARTransactionDateSysSetting = systemSettingsAndModulesMgr.
                	getIntSettingValue(startBusinessUnit.getPlant(),"FILLARTRANSACTIONDATE");
            } catch (Exception ex) {
            	fillARTransactionDateSysSetting = 0;
				showMessage(proxyPL, logProcessing, res.getString("msgError_getting_system") + SP
						+ "FILLARTRANSACTIONDATE", true);
				if (logProcessingDirect ==null ) {
                	closeLog(logProcessing);
                }
				ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
						res.getString("msgError_getting_system") + SP + "FILLARTRANSACTIONDATE", false, true);
			}
		
		// FOAPAL checks on the customer remark and on finishing-method credit codes run only when
		// the company short name matches this customer code, ignoring case.
		boolean isUND = CustomerCode.UND.getCode().equalsIgnoreCase(getCompanyShortName());
		// When this setting equals the backslash literal compared below, FOAPAL validation is
		// skipped entirely.
		String foapalValidation = null;
		try {
			foapalValidation = systemSettingsAndModulesMgr.getStringSettingValue(startBusinessUnit.getPlant(),
							"FOAPALVALIDATION");
		} catch (Exception ex) {
			showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FOAPALVALIDATION"), true);
			if (logProcessingDirect ==null ) {
              closeLog(logProcessing);
          }
			ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_FOAPALVALIDATION"), false, true);
		}
		// Passed with the validation setting to isFoapalCodeValid for both customer and
		// finishing-method codes.
		int foapalValidationResponse = 0;
		try {
			foapalValidationResponse = systemSettingsAndModulesMgr.getIntSettingValue(startBusinessUnit.getPlant(),
							"FOAPALVALIDATIONRESPONSE");
		} catch (Exception ex) {
			showMessage(proxyPL, logProcessing, res.getString("msgError_getting_FOAPALVALIDATIONRESPONSE"), true);
			if (logProcessingDirect ==null ) {
              closeLog(logProcessing);
          }
			ExceptionHandlerServer.handle(ex, res.getString("msgFinalization_Invoices"),
					res.getString("msgError_getting_FOAPALVALIDATIONRESPONSE"), false, true);
		}
				// find out the status
				long statusCancelledInvoiceID = 
	            appServerCache.getStatusID("IN",
	                                                     "3",
	                                                     session.getLocale());
                // this settings are needed for process lost items in settlement
		int weeksWarnLossCharge = 0;
		int processLossInSettlement = 0;
		int weeksLossGracePeriod = 0;
		Flag lossFlag = null;
		// These three reads are not in a try block, so a failure leaves the method as an
		// exception. weeksWarnLossCharge backdates loss handling by whole weeks: with 2 the date
		// used is 14 days before the invoice date.
		weeksWarnLossCharge = systemSettingsAndModulesMgr.getIntSettingValue(
					startBusinessUnit.getPlant(),
	                "WEEKSWARNLOSSCHARGE");
		// A value of 1 rags lost items, 2 makes them cost of goods, and 0 leaves them in place.
		processLossInSettlement = systemSettingsAndModulesMgr.getIntSettingValue(
				startBusinessUnit.getPlant(),
                "PROCESSLOSSINSETTLEMENT");
		// Any non-zero value also marks loss processing as being in the grace period. Only a
		// positive value runs the deferred make-COG step for the grace period.
		weeksLossGracePeriod = systemSettingsAndModulesMgr.getIntSettingValue(
				startBusinessUnit.getPlant(),
                "WEEKSLOSSGRACEPERIOD");
		// May be null. In that case the grace-period step skips writing the flag on unique and
		// non-unique items.
		lossFlag = appServerCache.getAutoFlag(14);
		// Wearer inventory IDs collected per invoice and processed after its lines. They are
		// cleared at the start of every invoice.
		List<Long> wiLinesForRagInBatchOrMakeCOG = new ArrayList<>();
		List<Long> wiLinesForMakeCOGGracePeriod = new ArrayList<>();
		List<Long> wiLinesForMakeCOGGracePeriodInactivateWearerInventory = new ArrayList<>();
		ReasonCode reasonCodeProcessLostItems = null;
		SelectionCriteria sc = new SelectionCriteria();
		// The first reason code marked for processing lost items is used. Its
		// charge-residual-value flag is turned off on this loaded object only.
		sc.addCondition("processlostitems", 1,
                "Y", 9);
		ArrayList list = pdReasonCode.getCollection(sc);
		if (list != null && !list.isEmpty()) {
			reasonCodeProcessLostItems = (ReasonCode) list.get(0);
			reasonCodeProcessLostItems.setChargeResidualValue(false);
		}
		RagReason ragReasonProcessLostItems = null;
		// The criteria object is reused, so it must be reset before the rag reason condition is
		// added.
		sc.resetConditions();
		sc.addCondition("PROCESSLOSTITEMS", 1,
                "Y", 9);
		list = pdRagReason.getCollection(sc);
		if (list != null && !list.isEmpty()) {
			ragReasonProcessLostItems = (RagReason) list.get(0);
			ragReasonProcessLostItems.setChargeResidualValue(false);
		}
		// all invoice will have the same status after processing
    	Status statusFinal = new Status();
    	statusFinal.setStatusType("IN");
    	statusFinal.setCode("2");
    	pdStatus.loadByUniqueIndex(statusFinal);

            // get the ar transaction type
	        ARTransactionType arTransactionType = 
                    pdARTransactionType.
                        getARTransactionType("D", 1);

        // turnover groups
        TurnoverGroup tgCreditSqueeze = null;
        TurnoverGroup tgRoundInvoiceAmnt = null;
        // Indexed directly by invoice line type number, so every plant line type must be below 38.
        // The subtype arrays below are indexed by subtype too: 11 slots for repair, 1 for budget,
        // 6 for service costs. Loss and emblem use maps, so any subtype number fits.
        TurnoverGroup turnoverGroups[] = new TurnoverGroup[38];
        TurnoverGroup[] turnoverGroupsPerSubtypesRepair=null;
        TurnoverGroup[] turnoverGroupsPerSubtypesBudget=null;
	TurnoverGroup[] turnoverGroupsPerSubtypesServiceCosts=null;
        HashMap turnoverGroupsPerSubtypesLoss=null;
          HashMap<Long,TurnoverGroup> turnoverGroupsPerSubtypesEmblem=null;

        // The line invoice subtype is used only for variable services 
        if(hasVariableServices){
                try {
                    invoiceLineSubTypesRepair = (ArrayList)pdInvoiceLineType.getInvoiceLineSubtypePerType(6L);
                } catch (Exception e) {
                    showMessage(proxyPL, logProcessing, res.getString("msgError")+SP+e.getMessage(), true);
                }
    		turnoverGroupsPerSubtypesRepair = new 
    			TurnoverGroup[11];
        }
        // Budget subtypes of type 31. Their array has one slot, so only subtype 0 can be mapped.
        if(hasTextileControlling){
                try {
                    invoiceLineSubTypesBudget = (ArrayList)pdInvoiceLineType.getInvoiceLineSubtypePerType(31L);
                } catch (Exception e) {
                    showMessage(proxyPL, logProcessing, res.getString("msgError")+SP+e.getMessage(), true);
                }
    		turnoverGroupsPerSubtypesBudget = new 
    			TurnoverGroup[1];
        }
		 if(hasSERVICECOSTS){
                try {
            	invoiceLineSubTypesServiceCosts = (ArrayList)pdInvoiceLineType.getInvoiceLineSubtypePerType(28L);
                } catch (Exception e) {
                    showMessage(proxyPL, logProcessing, res.getString("msgError")+SP+e.getMessage(), true);
                }
    		turnoverGroupsPerSubtypesServiceCosts = new 
    			TurnoverGroup[6];
        }
        // Loss subtypes (type 9) and emblem subtypes (type 12) are loaded whatever modules are
        // present.
        try {
            invoiceLineSubTypesLoss = (ArrayList)pdInvoiceLineType.getInvoiceLineSubtypePerType(9L);
        } catch (Exception e) {
            showMessage(proxyPL, logProcessing, res.getString("msgError")+SP+e.getMessage(), true);
        }
        turnoverGroupsPerSubtypesLoss = new HashMap();
       
        //emblem
         try {
            invoiceLineSubTypesEmblem = (ArrayList<InvoiceLineSubType>)pdInvoiceLineType.getInvoiceLineSubtypePerType(12L);
        } catch (Exception e) {
            showMessage(proxyPL, logProcessing, res.getString("msgError")+SP+e.getMessage(), true);
        }
        turnoverGroupsPerSubtypesEmblem = new HashMap<>();
        //plant
        Plant plant = startBusinessUnit.getPlant();
	pdPlant.loadInfo(plant);

        
        // Spring beans fetched from the context. The first sets each line's turnover group, and
        // the second supplies the default turnover group per line type.
        TurnoverGroupForInvoiceLineProcessing turnoverGroupForInvoiceLineProcessing =
        		Main.getBean(TurnoverGroupForInvoiceLineProcessing.class);
        
        InvoiceUtilityBean invUtiBean = Main.getBean(InvoiceUtilityBean.class);
        Map<Integer, TurnoverGroup> turnoverGroupsPerLineTypes = invUtiBean.retrieveTurnoverGroupPerInvoiceLineType();

        // Read all needed data only if need
        if(isUseTurnoverGroup){
                // For non-US setups every tax group must have a turnover group or a
                // not-allocatable one. A single gap stops the run before any invoice is touched.
                if(!isTaxDefinitionUS){
                    // load all taxes for all countries
                    this.taxes = this.pdTaxGroup.loadTaxGroupsForAllCountries();
                    if((taxes == null) || (taxes.isEmpty())){
                        //Stop finalizing, dump warning and exit
                        msg = res.getString("msgNo_tax_group_found");
                        showMessage(proxyPL, logProcessing, msg, true);
                        if(logProcessingDirect == null){
                        	closeLog(logProcessing);
                        }                             
                        return null;
                    }
        
                    // check if we have turnover group for each tax group
                    Iterator itt = this.taxes.iterator();
                    TaxGroup tg = null;
                    while(itt.hasNext()){
                        tg = (TaxGroup)itt.next();
                        if((tg.getTurnoverGroup() == null)
                        &&(tg.getNotAllocatableTurnoverGroup() == null)){
                            // stop processing and show a proper message
                            msg = res.getString("msgTurnover_group_for") +SP+ tg.getCode() + ", " +
					   res.getString("msgTurnover_group_for_country") + SP +tg.getCountry().getCode() + SP +
					   res.getString("msgis_not_defined");
                            showMessage(proxyPL, logProcessing, msg, true);
                            msg = res.getString("msgTurnover_group_for1") +SP+ tg.getCode() + ", " +
                                    res.getString("msgTurnover_group_for_country") + SP +tg.getCountry().getCode() + SP +
                                    res.getString("msgis_not_defined");
                            showMessage(proxyPL, logProcessing, msg, true);
                            if(logProcessingDirect == null){
                            	closeLog(logProcessing);
                            }                             
                            return null;
                        }
                       // display the turnover group
                       if((tg.getTurnoverGroup() != null)
			  &&(tg.getNotAllocatableTurnoverGroup()==null)){
                            msg = res.getString("msgTurnover_group_for1") +SP+ tg.getCode() + SP +
                                    res.getString("msgis_not_defined1");
                            showMessage(proxyPL, logProcessing, msg, false);
                       }
                    }	// while(itt.hasNext())
                }
				// The credit squeeze detail needs the plant's turnover group, so its absence ends
				// the run when credit squeeze type 1 goes to AR.
				if ((isCreditSqueezeToAR) && (creditSqueezeType == 1)) {
					// get the credit squeeze turnover group if credit squeeze is
					// charged to AR
					tgCreditSqueeze = plant.getCreditSqueezeTurnoverGroup();
					if (tgCreditSqueeze == null) {
						msg = res.getString("msgTurnover_group_forCreditSqueeze");
						showMessage(proxyPL, logProcessing, msg, true);
						if(logProcessingDirect == null){
							closeLog(logProcessing);
						}                                         
						return null;
					}
				}
                // With rounding enabled, the plant must define a turnover group for rounding
                // amounts.
                if(roundTotalAmntInvoice > 0){
                    // get the turnover group for round invoice amount
                            tgRoundInvoiceAmnt = plant.getRoundAmntTurnoverGroup();
                            if(tgRoundInvoiceAmnt == null){
                        msg = res.getString("msgTurnover_group_forRoundInvAmnt");
                        showMessage(proxyPL, logProcessing, msg, true);
                        if(logProcessingDirect == null){
                        	closeLog(logProcessing);
                        }                                  
                        return null;
                            }
                    }
                // first load all turnover groups
                Arrays.fill(turnoverGroups, null);
                for (Object pilt : plantInvoiceLineTypes) {
                    turnoverGroups[((PlantInvoiceLineType)pilt).
                    	getInvoiceLineType().getType()] = 
                            ((PlantInvoiceLineType)pilt).
                                getInvoiceLineType().getTurnoverGroup();
                }
                // fill in in the array only the types of services visited
                if(hasVariableServices&&(turnoverGroupsPerSubtypesRepair != null)){
                    // initialize the array
                    java.util.Arrays.fill(turnoverGroupsPerSubtypesRepair, null);
                    Iterator ilsubtypeit = invoiceLineSubTypesRepair.iterator();
                    InvoiceLineSubType ilsubtype=null;
                    while (ilsubtypeit.hasNext()) {
                        ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesRepair[
                        (int)ilsubtype.getSubtype()] = 
                        ilsubtype.getTurnoverGroup();
                    }
                }
                if(hasTextileControlling&&(turnoverGroupsPerSubtypesBudget != null)){
                    // initialize the array
                    java.util.Arrays.fill(turnoverGroupsPerSubtypesBudget, null);
                    Iterator ilsubtypeit = invoiceLineSubTypesBudget.iterator();
                    InvoiceLineSubType ilsubtype=null;
                    while (ilsubtypeit.hasNext()) {
                        ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesBudget[
                        (int)ilsubtype.getSubtype()] = 
                        ilsubtype.getTurnoverGroup();
                    }
                }
	            if (hasSERVICECOSTS && (turnoverGroupsPerSubtypesServiceCosts != null)) {
                    // initialize the array
                    java.util.Arrays.fill(turnoverGroupsPerSubtypesServiceCosts, null);
	                    Iterator ilsubtypeit = invoiceLineSubTypesServiceCosts.iterator();
	                    InvoiceLineSubType ilsubtype=null;
	                    while (ilsubtypeit.hasNext()) {
	                        ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesServiceCosts[
                        (int)ilsubtype.getSubtype()] =
                            ilsubtype.getTurnoverGroup();
                }
                }

                // The emblem map is keyed by subtype, like the loss map below.
                if (invoiceLineSubTypesEmblem != null) {
                    for (InvoiceLineSubType ilsubtype : invoiceLineSubTypesEmblem) {
                        turnoverGroupsPerSubtypesEmblem.put(ilsubtype.getSubtype(), ilsubtype.getTurnoverGroup());
                    }
                }
                // This map is always created above, so the test is always true. The loss subtype
                // list is still expected to have loaded.
                if (turnoverGroupsPerSubtypesLoss != null) {
                    Iterator ilsubtypeit = invoiceLineSubTypesLoss.iterator();
                    InvoiceLineSubType ilsubtype=null;
                    while (ilsubtypeit.hasNext()) {
                        ilsubtype = (InvoiceLineSubType)ilsubtypeit.next();
                        turnoverGroupsPerSubtypesLoss.put(
                                Long.valueOf(ilsubtype.getSubtype()), 
                                ilsubtype.getTurnoverGroup());
                    }
                }
        }	// if(isUseTurnoverGroup)
        
        // get the default currency of the plant country
		pdPlant.loadInfo(startBusinessUnit.getPlant());
		Country plantCountry = startBusinessUnit.getPlant().getCountry();
		pdCountry.loadInfo(plantCountry);
            Currency plantCurrency = plantCountry.getDefaultCurrency();
        boolean calculateAmount = false;
    		
            //initialize iterators
	        Iterator it = invoices.iterator(), 
                itNext = invoices.iterator();

            // the second iterator runs one invoice ahead, in order to detect
            // when a debtor or split up group ends
            if(itNext.hasNext()){
	           itNext.next();
            }
            
            InvoiceHeader ih = null;
            InvoiceHeader ihNext = null;
            InvoiceLine il = null;
            InvoiceLineProduct ilp = null;
            TaxGroup taxGroupSpecialCharge = null;
            States states = null;
            ARTransaction arTrans = null;
            ARTransactionDetail arTransDetail = null;
            List lines = null;
            
            // Counts every header passed through the storing loop across the whole run, including
            // rolled-back ones. Only position 1 sets firstInvNo.
            int index = 0; // used for calculate the first and the last invoice number
            // Tax groups are reloaded only when the customer country changes. A list sorted by
            // country therefore loads them once per country.
            long prevCountryID=-1;
            // invoices to be stored from split up functionality
            ArrayList invoicesToBeStored = new ArrayList();
            // AR transactions to be stored from split up functionality
            ArrayList arTransactionsToBeStored = new ArrayList();
            // AR details to be stored from from split up functionality
            ArrayList arDetailsToBeStored = new ArrayList();
            
            // do not update database if finalization has errors
            boolean doRollback = false;
			boolean existsTurnoverGroupOnCustomerLevel = false;
			boolean existsAnyTurnoverGroupOnCustomerLevel = false;
            // invoice status not open
			long statusNoSettled = appServerCache.getStatusID("IN",
	                "1", session.getLocale());
			boolean invoiceWasAlreadyFinalized = false;
			// Per-customer turnover group lookups run only if at least one customer-level turnover
			// group exists at all.
			existsAnyTurnoverGroupOnCustomerLevel = pdTurnoverGroup.existsTurnoverGroupOnCustomerLevel();
			
        // if there is only one businesUnit this should be returned as process business unit
			BusinessUnit theOnlyBU = null;
			BusinessUnit processBU = null;
			// With exactly one business unit in the system, that unit becomes the process business
			// unit of every AR transaction and the per-invoice lookup is skipped.
			ArrayList allBUs = pdBusinessUnit.getCollection(null);
			if (allBUs != null && allBUs.size() == 1) theOnlyBU = (BusinessUnit) allBUs.get(0); 
            
            while (it.hasNext()) {
            	if(proxyPL != null)proxyPL.incrementSubUnitsBar();              
            	// Each invoice starts with no AR details.
            	this.arDetails = null;
            	Object o = it.next();
            	// A bare ID becomes a header holding only that ID. Its data comes from the load
            	// below, except in simulation, where headers are used as they are passed.
            	if(o instanceof InvoiceHeader){
            		ih = (InvoiceHeader)o;
            	}
            	else{
            		ih = new InvoiceHeader(((Long)o).longValue());
            	}

            	// check for ih and ihNext
                if(itNext.hasNext()){
                    o = itNext.next();
                    if(o instanceof InvoiceHeader){
                            ihNext = (InvoiceHeader)o;
                    }
                    else{
                            ihNext = new InvoiceHeader(((Long)o).longValue());
                    }
                }
                else{
                    //add an empty invoice header
                    // required in order to have also the last invoice header saved
                    ihNext = new InvoiceHeader();
                    ihNext.setDebtor(new Debtor());
                    ihNext.setID(-1);
                    ihNext.getDebtor().setID(-1);
                    ihNext.setSplitUpCode(null);
                    ihNext.setSplitUpDesc(null);
                }
                               

                // clear list before each invoice header is processed
                wiLinesForRagInBatchOrMakeCOG.clear();
                wiLinesForMakeCOGGracePeriod.clear();
                wiLinesForMakeCOGGracePeriodInactivateWearerInventory.clear();
                
                try{
                    //Load invoice info
                     if(finalizeRevenueInvoices){
                         pdInvoiceHeader.load(ih);
                     } // just for simulating in maintain invoices never lock
                     else if (!simulationJob) {
	                	// get lock for each invoice
	                    pdInvoiceHeader.loadWithLock(ih);
	                }
	                //Consolidated invoices are finalized only as last invoice of the group
                    //invoices added to the consolidated invoice shouldn't be finalized
	                if(((ih.getDebtor() != null)
                        && (ih.getDebtor().getCustomerBillingInfo() != null)
                        && (ih.getDebtor().getCustomerBillingInfo().isConsolidatedInvoice()))||
                        ((ih.getDTODebtor() != null)
                        && (ih.getDTODebtor().getDTOCustomerBillingInfo() != null)
                        && (ih.getDTODebtor().getDTOCustomerBillingInfo().isConsolidateInvoice()))){
                        if((ih.isAddtoConsolidatedInv()||
                                (ih.getInvoiceType() != 2))
                           && ih.getDocumentType() != 3
                           && ih.getDocumentType() != 5){
                            //loop the next invoice
                            continue;
                        }

                    }
                    //check if the invoice is in the status not open ...
		            if (ih.getStatus().getID() != statusNoSettled) {
		                doRollback = true;
		                invoiceWasAlreadyFinalized = true;
			        showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized12"), getMessageCustomerAndDate(ih));
                    }
                    // if invoice currency is based, not possible to finalize invoices without currency
                    if (hasInvoiceCurrency) {
                        // check if there is invoice currency for invoice, if not not possible to finalize
                        SelectionCriteria sc2 = new SelectionCriteria();
                        sc2.addCondition("invoiceheader_id", 1,
                            ih.getID(), 9);
                        ArrayList listInvoiceHeaderCurrency = pdInvoiceHeaderCurrency.getInvoiceHeaderCurrencies(sc2);
                        if (listInvoiceHeaderCurrency == null || listInvoiceHeaderCurrency.isEmpty()) {
                            doRollback = true;
                            showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_currency"), getMessageCustomerAndDate(ih));
                        }
                    }
	                // set invoice date to SysDate if there is a payment (prepayments) OR
		        // restriction to select earlier month for invoice date is set
		        if (ih.getInvoiceType() == 2 && ih.getPayThisAmount() > 0.0) {
					if(!isAllowManualInvoiceDateSS){
						 ih.setInvoiceDate(Date.valueOf(LocalDate.now()));
					}
				} else if (isRestrictInvoiceDateSS && ABSDateUtils.compareSQLDateMonths(ih.getInvoiceDate(), Date.valueOf(LocalDate.now())) < 0) {
					java.sql.Date currentDate = Date.valueOf(LocalDate.now());
					msg = res.getString("msgInvoiceDateChange1") + SP
							+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), ih.getInvoiceDate()) + SP
							+ res.getString("msgInvoiceDateChange2") +  SP
							+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), currentDate) + SP
							+ res.getString("msgInvoiceDateChange3");
					showMessage(proxyPL, logProcessing, msg, false);
					ih.setInvoiceDate(Date.valueOf(LocalDate.now()));
		        }
                   //  load invoiceHeader of the next element in order to fill in split up code info
                if(ihNext.getID() != -1){
                    pdInvoiceHeader.loadOnlyDebtorAndSplitUpCode(ihNext);
                }

		    pdCurrency.loadInfo(ih.getCurrency());
                    if (existsAnyTurnoverGroupOnCustomerLevel) {
	                    existsTurnoverGroupOnCustomerLevel = pdTurnoverGroup.existsTurnoverGroupOnCustomerLevel(ih.getCustomer().getID());
                    }

		    // The customer reload replaces the name, so the name from the invoice is kept and
		    // written back as the legal name.
		    String customerName = ih.getCustomer().getName();
            pdCustomer.loadCustomerInfoForInvoice(ih.getCustomer());
		    ih.getCustomer().setLegalName(customerName);

		    // if ih.getCustomer().getCustomerBillingInfo is not set get it
		    if(ih.getDebtor().getCustomerBillingInfo() == null){
                    	ih.getDebtor().setCustomerBillingInfo(
                    		new CustomerBillingInfo(ih.getDebtor().getID()));
                        pdCustomerBillingInfo.loadInfo(ih.getDebtor().getCustomerBillingInfo(), false);
                        if(ih.getDebtor().getCustomerBillingInfo().getPayByCustomer() != null){
                            ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().
                                setCustomerBillingInfo(new CustomerBillingInfo(ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getID()));
                                pdCustomerBillingInfo.loadInfo(
                                    ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo(), false);
                    	}
		    }
		    // A pay-by customer is filled in when absent: the billing info's pay-by customer, or
		    // the debtor itself when the pay-by customer type is positive. A debtor without ID is
		    // first replaced by the customer's debtor. Load errors leave it unset.
		    if(ih.getPayByCustomer() == null && ih.getDebtor() != null){
		        // load only the payByCustomer
                if(ih.getDebtor().getID() == -1){
                    // dto has no id
                    ih.setDebtor(ih.getCustomer().getDebtor());
                }
	        CustomerBillingInfo cbi = new CustomerBillingInfo(ih.getDebtor().getID());
                try {
                    pdCustomerBillingInfo.loadInfo(cbi, false);
	            if(cbi.getPayByCustomer() != null){
                        ih.setPayByCustomer(cbi.getPayByCustomer());
	            }
                    else if(cbi.getPayByCustomerType() > 0){
                        // the pay by customer is set to debitor
                        ih.setPayByCustomer(ih.getDebtor());
                    }
                } catch (Exception e) {
                    // the pay by customer stays unset
                }
            }
            // check foapal code for und invoices
             if (!simulationJob && isUND) {
			String foapalCode = ih.getCustomer().getRemark();
			if ((foapalCode == null || !"NO FOAPAL".equals(foapalCode))
							&& !"\\\\".equalsIgnoreCase(foapalValidation)) {
				ArrayList retValid = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
								// do foapal code validation with the foapal code of the
								// customer           
				int errCode = ExportInvoicesToUnd.isFoapalCodeValid(foapalValidation, foapalValidationResponse,
						retValid, foapalCode, true);
								if (errCode == -3) {
									// Illegal characters found in FOAPAL code
									String errMsg = resUndExport.getString("msgIllegalFoapal");
									showMessageNotFinalized(proxyPL, logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
									doRollback = true;
								} else if (errCode != 0) {
									String errMsg = "";
									if (errCode == -1) {
										// FOAPAL code not found
										errMsg = resUndExport.getString("msgFoapalCust1") + SP
												+ ih.getCustomer().getNumber() +SP+ resUndExport.getString("msgFoapalCust2");
									} else if (errCode == -4) {
										// FOAPAL code expired
										errMsg = resUndExport.getString("msgFoapalExpired");
									} else {
										// FOAPAL code invalid
										errMsg = resUndExport.getString("msgFoapal") + SP + foapalCode + SP
												+ resUndExport.getString("errCust1") + SP + ih.getCustomer().getNumber()
												+ resUndExport.getString("errCust2") + SP + resUndExport.getString("msgIllegalChars")
												+ SP + ExportInvoicesToUnd.lastErrorMsg;
			                    	}
			                    showMessageNotFinalized(proxyPL, logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
			                    doRollback = true;
			                }
			            }
			         }
                     //check the zero amount
                    if (!bFinalizeZeroAmount) {
            	        	if (((ih.getPreBilledAmount()+ih.getCreditLimitAmount()) == 0) && (ih.getSplitUpCode() == null)) {
            	        	    showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_amount_zero"), getMessageCustomerAndDate(ih));
	                        doRollback = true;
            	    }
                    }
                    // if EDI module is set complete the EDI information of the invoice
                    if(hasEDIFAKTOIO) {
                    	// EDI data is checked only in real runs. Complete data gets created once
                    	// if it does not yet exist, and incomplete data fails the group.
                    	if(!simulationJob){
                            // get the incomplete EDI info
                            String strIncompleteEDIInfo = pdInvoiceHeader.getIncompleteEDIInformation(ih);
                            if ((strIncompleteEDIInfo == null) || ("".equals(strIncompleteEDIInfo.trim()))){
                                // No incomplete EDI Info
                                if(! pdInvoiceHeader.existsEDIInfo(ih)) {
                                    //No EDI info created, so create it
                                    pdInvoiceHeader.createOrUpdateEDIInfo(ih, false);
                                }
                            } else {
                                //IncompleteEDIInformation
                                showMessageNotFinalizedEDI(proxyPL, logProcessing, ih, strIncompleteEDIInfo);
                                doRollback = true;
                            }
                    	}
                        
                    } //end hasEDIFAKTOIO

                    // if was on error avoid continuing
                    if(! doRollback){
                        //now fill the ARTransaction and ARTransactionDetail and do the finalization
                        if(isUseTurnoverGroup){
                            if(! isTaxDefinitionUS){
	                            // A country without tax groups throws. The catch at the end of the
	                            // loop then discards the whole pending group.
	                            if (prevCountryID != ih.getCustomer().getCountry().getID()) {
	                                prevCountryID = ih.getCustomer().getCountry().getID();
	                                if (taxes != null)
	                                    taxes.clear();
	                                taxes = pdTaxGroup.loadTaxGroupsForCountry(ih.getCustomer().getCountry().getID());
	                                if (taxes == null || taxes.isEmpty()) {
	                                    throw new ServerArchipelException(res.getString("msgNo_tax_group_found"),"");
	                                }
	                            }
                            }
                            else{
                                this.taxAuthoritiesUS = pdInvoiceHeader.getTaxAuthorities(ih);
                            }
    			// No AR transaction in simulation. Revenue runs get one only when posting to the
    			// ledger.
    			if((!simulationJob) && ((!finalizeRevenueInvoices)||
                        (finalizeRevenueInvoices&&postRevenueToLedger)))
                            {
                            //Load ARTRANSACTION
                            arTrans = new ARTransaction();
                            // get the right businessUnit
                            arTrans.setBusinessUnit(ih.getInvoiceBusinessUnit());
                            arTrans.setBillToCustomerLinK(
                                    new CustomerLink(ih.getDebtor().getID()));
                            arTrans.setDelToCustomerLink(
                                    new CustomerLink(ih.getCustomer().getID()));
			    arTrans.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(ih, fillARTransactionDateSysSetting));
			    arTrans.setDebitCredit("D");
			    arTrans.setARTransactionType(arTransactionType);
                            arTrans.setCurrency(ih.getCurrency());
                            arTrans.setIsOpen_YN(true);
                            arTrans.setTotalAppliedAmount(0);
                            // invoice will be entirely in AR in the case of revert options
                            if((isCreditSqueezeToAR && 
                                    (creditSqueezeType == 1)))
                            {
                                // With credit squeeze type 1 to AR, the AR amount includes the
                                // credit limit amount, for example 120.00 + 15.50 = 135.50,
                                // rounded to 6 decimals. Otherwise only the prebilled amount is
                                // used.
                                arTrans.setAmount(ABSNumberUtils.round(
                                        ih.getPreBilledAmount() + ih.getCreditLimitAmount(),6));
                            }
                            else{
                                arTrans.setAmount(ih.getPreBilledAmount());
                            }
                            // Real collection type 1 maps to payment type 0, and every other
                            // collection type maps to 1.
                            if(ih.getRealCollectionType() == 1)
                            	arTrans.setPaymenttype(0);
                            else
                        	arTrans.setPaymenttype(1);
                            arTrans.setInvoiceHeader(ih);
							 // Replaces the open flag set above: a zero amount leaves the
							 // transaction closed.
							 arTrans.setIsOpen_YN(arTrans.getAmount()!=0.00);
							 // With RAS the route is the customer's minimum route as of the
							 // invoice end date. Without it, the route comes from the invoice's
							 // route stop, if it has one.
							 if (hasRAS) {
								 Route r = pdRouteStop.getMinRouteForCustomer(ih.getCustomer().getID(), ih.getEndDate());
								 arTrans.setRoute(r);
							 }else
							 arTrans.setRoute(ih.getRouteStop()!=null?ih.getRouteStop().getRoute():null);
                            arTrans.setOrigin(1);
                            // The process business unit comes from the only business unit, else
                            // from the invoice lookup, else from the customer's default business
                            // unit.
                            processBU = theOnlyBU != null ? theOnlyBU
									: pdInvoiceHeader.getProcessBUForARTransaction(ih.getID(), 
											true, 
											ih.getCustomer().getDefaultBU().getID() );
							
							if (processBU == null) {
								processBU = ih.getCustomer().getDefaultBU();
							}
							arTrans.setProcessBusinessUnit(processBU);
							//If we have invoiceheaderclient set the client
							if (ih.getInvoiceHeaderClient() != null && ih.getInvoiceHeaderClient().getClient() != null){
					              arTrans.setClientLink(new ClientLink(ih.getInvoiceHeaderClient().getClient().getID()));
                            }
			    }
		    }
                    }

                   // if customer is not charged for loss then charge the 
                   // garment for loss item as per Loss function
		   // do not do this if finalize process is simulation (from maintain invoices)
                    if(!doRollback
                        && ! ih.getCustomer().isChargeLossCharge()
                        && !simulationJob && !finalizeRevenueInvoices){
	    		// get the loss items
                        ArrayList al = pdInvoiceLine.processPossibleLossInvoiceLine(
                                        ih.getCustomer().getID(), 
                                        ih.getInvoiceDate(),
                                        ih.getCustomer().getGarmentInsurance(),
                                        weeksWarnLossCharge,
	    				processLossInSettlement > 0);
	                if(al != null && !al.isEmpty()){
                            // update the charged for loss fields for each item
                            pdUniqueItemNonPool.updateChargedForLoss(al,null,null,true);

                            pdNonUniqueItem.updateChargedForLoss(al, null, null);

                            // process loss in settlement
                            if(processLossInSettlement > 0){
                                Iterator itt = al.iterator();
                                WearerInventory wi = null;
								List<Long> wiList = null;
                                while(itt.hasNext()){
                                    wi = (WearerInventory)itt.next();
	                                	// check if a unique item has no standing
									if (wi.getMaxInventory() < 0) {
									wiList = new ArrayList<>();
									wiList.add(wi.getID());
                                        if(processLossInSettlement == 1){
                                                if(ragReasonProcessLostItems == null){
                                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                            }
                                            uniqueItemProcessor.ragInBatch(
                                        	    wiList,
                                                    reasonCodeProcessLostItems, 
                                                    ragReasonProcessLostItems, 
                                                    true, 
                                                    ABSDateUtils.getDatePlusDays(
                                                        ih.getInvoiceDate(),
                                                        -1 * weeksWarnLossCharge * 7), 
                                                    true, -1);
                                            pdNonUniqueItem.ragInBatch(
                                        	    wiList,
                                                    reasonCodeProcessLostItems, 
                                                    ragReasonProcessLostItems, 
                                                    true, 
                                                    ABSDateUtils.getDatePlusDays(
                                                        ih.getInvoiceDate(),
                                                        -1 * weeksWarnLossCharge * 7), 
                                                    true);                                          
                                        }
                                        else if(processLossInSettlement == 2){
                                            uniqueItemProcessor.makeCOGFromCompleteSettlement(
                                        	    wiList,
                                                    reasonCodeProcessLostItems,
                                                    true,
                                                    ABSDateUtils.getDatePlusDays(
                                                        ih.getInvoiceDate(),
                                                        -1 * weeksWarnLossCharge * 7));
                                        }
	                                }
	                                	else {
									// Queued for the deferred step, where duplicates are removed
									// and the items are processed together.
									wiLinesForRagInBatchOrMakeCOG.add(wi.getID());
                                        }
                                }
                           }
		        }
		    }
                    
                	// Turns false at the first line without a price or turnover group, which ends
                	// the line loop and later rolls back the group.
                	boolean allHaveTurnover = true;
                    //get all the invoice lines 
                    if(!simulationJob){
			// load without any related info
	    	       	SelectionCriteria sc1 = new SelectionCriteria();
			sc1.addCondition("invoiceHeader", 
                                        1,
                                        ih.getID(), 
                                        9);
                        ih.setInvoiceLines(pdInvoiceLine.
                                getCollection(sc1, false, false, isUND, false, true));
		    }
                    lines = ih.getInvoiceLines();
                    // if there is no invoiceLines and zero amount is not allowed stop finalization
		    if (((lines == null) || (lines.isEmpty())) && (!bFinalizeZeroAmount)) {
                    	showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_no_lines"), getMessageCustomerAndDate(ih));
                    	doRollback = true;
	                    } else {
	                        // if was on error avoid continuing
	                        Iterator itl = lines.iterator();
				// The loop also stops on the first error, so later lines are not checked or
				// updated.
				while(!doRollback && itl.hasNext() && allHaveTurnover){
	                            il = (InvoiceLine)itl.next();
	                            // invoiceline product is needed for finishing method charge
	                            if(il instanceof InvoiceLineProduct){
                                    ilp = (InvoiceLineProduct)il;
	    		    }
		            //Check if invoiceLine has price
				    // zero amount price is allowed for miscellaneous charges 
				    //	if the user has set the system setting to delete invoice line with zero amount
				    //	and these invoice line has amount = 0
				    if (il.getPrice() == -999.0 && 
					(il.getBilledQty() != 0 || 
						!deleteZeroInvoiceLine ||
						il.getInvoiceLineType().getID() == 15L)){
				    allHaveTurnover = false;
		                    //stop finalizing, show warning
		                    showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_no_price") + SP + "(" + getLineDescription(il.getInvoiceLineType().getType()) + ")", getMessageCodeAndDescription(il));
		                    showMessageNotFinalized(proxyPL, logProcessing, false, null, getMessageCustomerAndDate(ih));
		                    doRollback = true;
	                       }
					// Each product line's finishing-method credit code is validated with the same
					// error codes as the customer remark. The messages name the finishing method
					// instead of the customer.
					if (!simulationJob && isUND && il instanceof InvoiceLineProduct
									&& null != ((InvoiceLineProduct) il).getFinishingMethod()
									&& !"\\\\".equalsIgnoreCase(foapalValidation)) {
									String foapalCode = ((InvoiceLineProduct) il).getFinishingMethod().getCreditFoapalCode();
									ArrayList retValid = ExportInvoicesToUnd.getFoapalOperationCodesAndParts(foapalCode);
									int errCode = ExportInvoicesToUnd.isFoapalCodeValid(foapalValidation, foapalValidationResponse,
									retValid, foapalCode, true); // do the validation with foapal of finishing method
					                   
									if (errCode == -3) {
									// Illegal characters
						                    String errMsg = resUndExport.getString("msgIllegalFoapal");
						                    showMessageNotFinalized(proxyPL, logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
											doRollback = true;
									} else if (errCode != 0) {
										String errMsg;
										if (errCode == -1)
											// FOAPAL code undefined.
											errMsg = resUndExport.getString("msgFoapalCodeEmpty") + SP
                                    				+ resUndExport.getString("errFinMeth1") + SP 
                                    				+ ((InvoiceLineProduct) il).getFinishingMethod().getCode()
                                    				+ resUndExport.getString("errFinMeth2");
						                else if (errCode == -4)
						                    // FOAPAL code expired
											errMsg = resUndExport.getString("msgFoapalExpired") + SP
						                        	 + ExportInvoicesToUnd.lastErrorMsg;
									else
						                    // FOAPAL code invalid
											errMsg = resUndExport.getString("msgFoapal") + " " + foapalCode + " "
                                    				+ resUndExport.getString("errFinMeth1") + SP 
                                    				+ ((InvoiceLineProduct) il).getFinishingMethod().getCode()
                                    				+ resUndExport.getString("errFinMeth2") + SP + resUndExport.getString("msgIllegalChars") + SP
						                        	 + ExportInvoicesToUnd.lastErrorMsg;

						                    showMessageNotFinalized(proxyPL, logProcessing, true, errMsg, getMessageCustomerAndDate(ih));
									doRollback = true;
						            }
						        }
		                    // if the amount is 0 and the option to delete such invoice lines is set
		                    if (!finalizeRevenueInvoices && !doRollback &&!fillWeekStatistics&&(il.getAmount() == 0.00) && deleteZeroInvoiceLine && il.getInvoiceLineType().getID() != 15L) {
		                    //Delete invoice line if its amount is 0.
		                     il.setDbFlag('D');
		                     continue;
		                        }
	                        if(! doRollback){
                                    
                                    if(isUseTurnoverGroup){
                                            // 'U' marks lines whose turnover group column is
                                            // written during storing.
                                            il.setDbFlag('U');
                                            
                                            //Get turnover groups per invoice lines
                                            int ilt = il.getInvoiceLineType().getType();
                                    il.setInvoiceHeader(ih);
                                            // Lists the line types that have a turnover group
                                            // mapping. Type 14 is missing from it: non-extended
                                            // type 14 lines are skipped, and extended ones, like
                                            // every other unlisted type, fail the group as not
                                            // implemented.
                                            if((ilt != 1) && (ilt != 2) && (ilt != 7) && (ilt != 8) && (ilt != 9)
                                               && (ilt != 3) && (ilt != 4) && (ilt != 5) && (ilt != 9) && (ilt != 6)
                                               && (ilt != 10) && (ilt != 12) && (ilt != 13) && (ilt != 15) && (ilt != 16)
                                               && (ilt != 17) && (ilt != 18) && (ilt != 19) && (ilt != 20) && (ilt != 21)
                                               && (ilt != 22) && (ilt != 23) && (ilt != 24) && (ilt != 25) && (ilt != 27)
                                               && (ilt != 26) && (ilt != 11) && (ilt != 28) && (ilt != 29) && (ilt != 30)
                                               && (ilt != 31) && (ilt != 32) && (ilt != 36) && (ilt != 37))
	                             {
	                                            // cash delay lines that are not extended are skipped
	                                            if((ilt == 14) && (!il.isExtend())) {
	                                                continue;
	                        		        }
	                                                //no turnover group for invoice line type
	                                                allHaveTurnover = false;
	                                                showMessageNotFinalized(proxyPL, logProcessing, true, res.getString("msgInvoice_not_finalized_not_implemented"), getMessageCodeAndDescription(il));
	                                                showMessageNotFinalized(proxyPL, logProcessing, false, null, getMessageCustomerAndDate(ih));
                                            } else {
                                            	
                                                // get the turnoverGroup for invoice lines
                                            	try {
	                                                // Each line gets the tax data, the type-indexed
	                                                // array and one subtype table chosen by type: 6
	                                                // repair, 28 service costs, 31 budget, 12 emblem,
	                                                // and the loss map for every other type. With update
	                                                // disabled, the turnover group column is written
	                                                // later by the 'U' loop.
	                                                TurnoverGroupForInvoiceLineProcessingDTO data = new TurnoverGroupForInvoiceLineProcessingDTO();
	        			                    data.setInvoiceline(il);
	        			                    data.setTaxes(this.taxes);
	        			                    data.setTaxDefinitionUS(isTaxDefinitionUS);
	        			                    data.setTurnoverGroups(turnoverGroups);
	        			                    data.setCustomer(ih.getCustomer());
	        			                    data.setCurrency(ih.getCurrency());
	        			                    data.setTurnoverGroupObligated(true);
	        			                    data.setShouldDetermineTurnoverGroupOnCustomerLevel(existsTurnoverGroupOnCustomerLevel);
	        			                    data.setUpdateInvoiceLine(false);
	        			                    data.setTaxAuthoritiesUS(taxAuthoritiesUS);
	        			                    if(hasVariableServices  && (ilt == 6)){
	        			                    	data.setTurnoverGroupsPerSubtypesRepair(turnoverGroupsPerSubtypesRepair);
	        			                    }else if (hasSERVICECOSTS && (ilt == 28)){
	        			                    	data.setTurnoverGroupsPerSubtypesServiceCosts(turnoverGroupsPerSubtypesServiceCosts);
	        			                    }else if (hasTextileControlling && (ilt == 31)){
	        			                    	data.setTurnoverGroupsPerSubtypesBudget(turnoverGroupsPerSubtypesBudget);
	        			                    }else if (ilt == 12) {
	        			                    	data.setTurnoverGroupsPerSubtypesEmblem(turnoverGroupsPerSubtypesEmblem);
	        			                    }else{
	        			                    	data.setTurnoverGroupsPerSubtypesLoss(turnoverGroupsPerSubtypesLoss);
	        			                    }
	        			                    data.setTurnoverGroupsPerLineTypes(turnoverGroupsPerLineTypes);
	        			                    turnoverGroupForInvoiceLineProcessing.updateTurnoverGroupForInvoiceLine(data);
                                            	} catch (Exception ex) { 
	    		                    	    	        allHaveTurnover = false;
	    		                    	    	        ExceptionHandlerServer.writeExceptionToLog(ex, getMessageCustomerAndDate(ih));
	    		                    	    	        showMessageNotFinalized(proxyPL, logProcessing, true, ex.getMessage(), getMessageCodeAndDescription(il));
	                                                showMessageNotFinalized(proxyPL, logProcessing, false, null, getMessageCustomerAndDate(ih));
                                            	}

                                            	
                                                // Update the unique items if the invoice line is for loss
                                                if (!simulationJob && !finalizeRevenueInvoices
                                                    && il instanceof InvoiceLineProduct) {
                                                    InvoiceLineProduct invoiceline = (InvoiceLineProduct)il;
                                                    if (ih.getStatus().getID() != statusCancelledInvoiceID
                                                        && invoiceline.getInvoiceLineType().getID() == 9L
                                                        && invoiceline.getInvoiceLineSubType() != 16L
                                                        && invoiceline.isExtend()) {
                                                        String referenceNumber = null;
                                                        if(invoiceline.getWearerEmployment() != null)
                                                            referenceNumber = String.valueOf(invoiceline.getWearerEmployment().getWearer().getWearerNumber());

                                                        boolean hasToUpdatePLPC = billingService
                                                    			.hasToUpdateProductListPerCustomerForProcessLossInvoiceLine(invoiceline,
                                                    					ih.getInvoiceType() == 2, null);
                                                        
                                                        // The quantity passed is billed plus adjustment
                                                        // quantity. The grace-period argument is true when a
                                                        // grace period is set or settlement processing is
                                                        // off. The returned list holds wearer inventory IDs.
                                                        List<Long> al = pdInvoiceLine.processLossInvoiceLine(
                                                            ih.getCustomer().getID(),
                                                            invoiceline.getProduct() != null ? invoiceline.getProduct().getID() : -1,
                                                            invoiceline.getSizeDefinition() != null ? invoiceline.getSizeDefinition().getID() : -1,
                                                            invoiceline.getFinishingMethod() != null ? invoiceline.getFinishingMethod().getID() : -1,
                                                            invoiceline.getWearerEmployment() != null ? invoiceline.getWearerEmployment().getID() : 0,
                                                            ih.getInvoiceDate(),
                                                            invoiceline.getBilledQty() + invoiceline.getAdjustmentBilledQty(),
                                                            invoiceline.getInvoiceLineSubType(),
                                                            invoiceline.getRelatedProduct(),
                                                            referenceNumber,
                                                            processLossInSettlement,
                                                            (weeksLossGracePeriod != 0) || (processLossInSettlement == 0),
                                                            invoiceline.getID(),
                                                            hasToUpdatePLPC);
                                                        if (al != null && !al.isEmpty()) {
                                                            // Subtypes 36 and 39 have their items processed
                                                            // right away with the backdated date. All other
                                                            // subtypes queue their items for the deferred step.
                                                            if (invoiceline.getInvoiceLineSubType() != 36L
                                                                && invoiceline.getInvoiceLineSubType() != 39L) { 
                                                               
                                                                // update the unique item fixed info with loss charge date
                                                                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(),
                                                                    invoiceline.getInvoiceHeader().getInvoiceDate());
                                                                wiLinesForRagInBatchOrMakeCOG.addAll(al);
                                                            } else {
                                                                // process loss in settlement
                                                                if (processLossInSettlement > 0 && reasonCodeProcessLostItems == null) {
                                                                    throw new Exception(
                                                                        resSettlement.getString("msgCompleteSettlement_29"));
                                                                }
                                                                if (processLossInSettlement == 1) {
                                                                    if (ragReasonProcessLostItems == null) {
                                                                        throw new Exception(
                                                                            resSettlement.getString("msgCompleteSettlement_30"));
                                                                    }
                                                                    uniqueItemProcessor.ragInBatch(
                                                                        al,
                                                                        reasonCodeProcessLostItems,
                                                                        ragReasonProcessLostItems, 
                                                                        true,
                                                                        ABSDateUtils.getDatePlusDays(
                                                                            ih.getInvoiceDate(),
                                                                            -1 * weeksWarnLossCharge * 7),
                                                                        true, -1);
                                                                    pdNonUniqueItem.ragInBatch(
                                                                        al,
                                                                        reasonCodeProcessLostItems, 
                                                                        ragReasonProcessLostItems, 
                                                                        true,
                                                                        ABSDateUtils.getDatePlusDays(
                                                                            ih.getInvoiceDate(),
                                                                            -1 * weeksWarnLossCharge * 7),
                                                                        true);                                          
                                                                } else {
                                                                    if (processLossInSettlement == 2) {
                                                                        uniqueItemProcessor
                                                                            .makeCOGFromCompleteSettlement(
                                                                                al, reasonCodeProcessLostItems,
                                                                                true,
                                                                                ABSDateUtils.getDatePlusDays(
                                                                                    ih.getInvoiceDate(),
                                                                                    -1 * weeksWarnLossCharge * 7));
                                                                    }
                                                                }
                                                                // update the unique item fixed info with loss charge date
                                                                pdUniqueItemFixedInfo.updateLossChargeDate(invoiceline.getID(),
                                                                    invoiceline.getInvoiceHeader().getInvoiceDate());
                                                                // Quantity to be returned is updated for each wearer
                                                                // inventory with the line's billed quantity. The
                                                                // boolean is true for subtype 36.
                                                                if (invoiceline.getWearerEmployment() != null &&
                                                                    invoiceline.isExtend()) {
                                                                    // quantity to be returned
                                                                    for (Object l : al) {
                                                                        pdWearerInventory.updateQtytoBeReturned(
                                                                            (Long)l,
                                                                            invoiceline
                                                                                .getInvoiceLineSubType() == 36L,
                                                                            (invoiceline.getBilledQty()));
                                                                    }
                                                                }
                                                            }
                                                            // update the wearerinventory with loss charge date 
                                                            pdWearerInventory.updateLossChargeDate(
                                                                invoiceline.getID(),
                                                                invoiceline.getInvoiceHeader().getInvoiceDate());

                                                            // for processing loss in grace period we need to
                                                            // create a list with all related wearer inventory IDs
                                                            if (weeksLossGracePeriod != 0) {
                                                                wiLinesForMakeCOGGracePeriod.addAll(al);
                                                                // for these loss subtypes the wearer inventories
                                                                // have to be inactivated as well
						 			        if (invoiceline.getInvoiceLineSubType() == 33L 
						 			        	|| invoiceline.getInvoiceLineSubType() == 35L
													 || invoiceline.getInvoiceLineSubType() == 34L) { 
                                                                    wiLinesForMakeCOGGracePeriodInactivateWearerInventory
                                    					                                .addAll(al);
                                                                }    
                                                            }
                                                        }
                                                    }
                                                } 
                                    }
                                    // make ARTransactionDetail separately for each invoice line
                                        if(!simulationJob && allHaveTurnover && il.getAmount()!=0&&il.isExtend()
                                            && ((!finalizeRevenueInvoices)||
                                                    (finalizeRevenueInvoices&&postRevenueToLedger))){
                                                    this.arDetails = fillARTransactionDetailForInvoiceLine(this.arDetails,
                                                               il.getAmountPerCustomerTurnoverGroupAndBU());
				}
		            }
	        	}
	        	}
		            // round the details and put the rounding difference on the first detail
		            if (this.arDetails!=null)
		            {
				int invoiceAmountDec = ih.getCurrency().getInvoiceAmountDecimals();
		                this.arDetails.stream().forEach(t -> ((ARTransactionDetail) t).setAmount(
		                		ABSNumberUtils.round(((ARTransactionDetail) t).getAmount(), invoiceAmountDec)));
				double sumAmount = 0.0;
		                for (Iterator itARD = this.arDetails.iterator(); itARD.hasNext();) {
		                    sumAmount += ((ARTransactionDetail) itARD.next()).getAmount();
		                    }
			        if (sumAmount != 0 && ABSNumberUtils.compareDoubles(sumAmount, ih.getPreBilledAmount()) != 0)
			        {
		                    arTransDetail = (ARTransactionDetail) this.arDetails.get(0);
			            arTransDetail.setAmount(ABSNumberUtils.round(arTransDetail.getAmount() - (sumAmount - ih.getPreBilledAmount()), invoiceAmountDec));
			        }
	                }
                    }
                    // Simulation undoes every change made for the invoice, counts it, and skips
                    // all storing below.
                    if(simulationJob){
                        //if it is a simulation process do nothing 
                        Transaction.rollback();
                        
                        // keep the number of finalized invoices
                        numberOfFinalizedInvoices ++;
                    }
                    
			// finalize process should stop if one or more invoice lines has no turnover group
			if(!allHaveTurnover){
		            	doRollback = true;
			}
                    if(! simulationJob){
	                    if(! doRollback){
                                
                                //Update IH if it was a credit
                                        long creditedInvoiceHeaderID = 0;
                                        int creditedFlag = 0;
                                        if(ih.getCreditedInvoiceHeader() != null){
                                                try {
                                                        creditedInvoiceHeaderID = ih.getCreditedInvoiceHeader().getID();
                                                        creditedFlag = (int)HelperService.getIDByCode("INVOICEHEADER",
                                                                        "INVOICEHEADER_ID", "CREDITED",
                                                                        creditedInvoiceHeaderID); 
                                                } catch (Exception e) {
                                                        creditedFlag = 0;
                                                }
                                        }
                                        //if it is an invoice and it is not credit
						if((!finalizeRevenueInvoices)&&(ih.getInvoiceType() == 1) && (creditedFlag == 0)) {
	                            ArrayList<CustomerActivities> custActivities = pdCustomerActivities.getAllActivitiesInvoicedByBU(
	                                            ih.getCustomer().getID(), 
	                                            ih.getInvoiceBusinessUnit().getID(),
                                                    null,
	                                            hasInvoicesPerActivity ? ih.getID() : -1);                         

	                            if((custActivities != null) && (!custActivities.isEmpty())){
	                                    Iterator<CustomerActivities> itca = custActivities.iterator();
	                                    CustomerActivities ca = null;
	                                    while(itca.hasNext()){
	                                            //update the Customer activities as in the "Mantain Customer Activities"
	                                            ca = itca.next();
	                                            ca.setCutOffDate(ih.getEndDate());
	                                            ca.setFinalInvoiceCreated(true);
	                                            if (hasInvoicesPerActivity){
		                                            if(ih.getNextPeriodStartDate() != null){
                                                        ca.setFromDateInAdvance(ih.getNextPeriodStartDate());
                                                        ca.setToDateInAdvance(ih.getNextPeriodEndDate());
	                                            }
	                                            else{
	                                                    ca.setFromDateInAdvance(null);
	                                                    ca.setToDateInAdvance(null);
	                                            }
                                            }
	                                            pdCustomerActivities.store(ca);
                                            }
	                            }
                                }
                                
                                // restore cut off date of the credited invoice
                                if((ih.getCreditedInvoiceHeader() != null)&&(creditedFlag == 2)){
                                        pdInvoiceHeader.loadMinInfo(ih.getCreditedInvoiceHeader());
                                        if((ih.getCreditedInvoiceHeader().getInvoiceType() == 1)){
                                                // restore cut off date 
                                                pdInvoiceHeader.restoreCutOffDate(ih.getCreditedInvoiceHeader().getID());
                                                if(systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBM1CPWMAX))
                                                	pdWearerInventoryMovement.updateWearerInventoryMovementBillTypeWhenDeletingOrCreditingInvoice(ih.getCreditedInvoiceHeader().getEndDate(), 
                                                			ih.getCreditedInvoiceHeader().getCustomer().getID());
                                        }
                                        ArrayList addInvoices = new ArrayList();
                                        addInvoices.add(ih.getCreditedInvoiceHeader());
                                        pdInvoiceHeader.cleanAdditionalInfo(addInvoices,true);

                                        if(ih.getInvoiceType() == 7){
                                                pdInvoiceHeader.updateInvoiceLineExcessAmountForCredit(
                                        ih.getCreditedInvoiceHeader().getID());
                                        }
                                }
				// Applies the flags set in the line loop: 'U' lines write their turnover group ID
				// if one was found, and 'D' lines are deleted.
				Iterator itl1 = lines.iterator();
				while(itl1.hasNext()){
					il = (InvoiceLine) itl1.next();
					// for lines with U flag update their turnover group in the database
					if((il.getDbFlag() == 'U')
					&&(isUseTurnoverGroup)){
					    if(il.getTurnoverGroup() != null){
				                pdInvoiceLine.updateColumn("INVOICELINE", "TURNOVERGROUP_ID", 
					            il.getID(), 
						    Long.valueOf(il.getTurnoverGroup().getID()), Types.NUMERIC);
                                            }
					}
				    // remove line if the zero amount is selected on the settings
                                    else if(il.getDbFlag() == 'D'){
					pdInvoiceLine.remove(il.getID());
                                    }
                                }//end while
				}// if (!doRollback) 
				
                                // Deferred loss step for this invoice: duplicates are removed, the
                                // reason code is required, then mode 1 rags or mode 2 makes cost
                                // of goods. Finally the wearer inventories get an inactive date
                                // and settlement status. It sits outside the !doRollback block
                                // above.
                                if (wiLinesForRagInBatchOrMakeCOG != null
                                                && !wiLinesForRagInBatchOrMakeCOG.isEmpty()
                                                && processLossInSettlement > 0 && !finalizeRevenueInvoices) {
                                    wiLinesForRagInBatchOrMakeCOG = ABSCollectionsUtils
                                                            .removeDuplicates(wiLinesForRagInBatchOrMakeCOG);
                                    if (reasonCodeProcessLostItems == null) {
                                          throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                    }
                                    //RAG in batch in the case of extra loss 
                                    if (processLossInSettlement == 1 ) {
                                            if (ragReasonProcessLostItems == null) {
                                                    throw new Exception(resSettlement.getString("msgCompleteSettlement_30"));
                                            }
                                            uniqueItemProcessor.ragInBatch(wiLinesForRagInBatchOrMakeCOG,
                                                            reasonCodeProcessLostItems, ragReasonProcessLostItems);
                                            pdNonUniqueItem.ragInBatch(wiLinesForRagInBatchOrMakeCOG,
                                                            reasonCodeProcessLostItems, ragReasonProcessLostItems);
                                    } 
                                    //Make COG in the case of complete settlement
                                    if (processLossInSettlement == 2 ) {
                                            uniqueItemProcessor.makeCOGFromCompleteSettlement(
                                                            wiLinesForRagInBatchOrMakeCOG, reasonCodeProcessLostItems);
                                    }
                                    //Update wearerinventory.dateinactive and rentalstatus = in settlement 
                                    pdWearerInventory
                                                    .updateWearerInventoriesDateInactiveInSettlement(wiLinesForRagInBatchOrMakeCOG);
                                }
                                // make cog after invoice in the case of loss charge grace period and lost customer loss charge grace period
                                if (wiLinesForMakeCOGGracePeriod != null && !wiLinesForMakeCOGGracePeriod.isEmpty()
                                                && weeksLossGracePeriod > 0 && !finalizeRevenueInvoices) {
                                    if (reasonCodeProcessLostItems == null)
                                   		 throw new Exception(resSettlement.getString("msgCompleteSettlement_29"));
                                    uniqueItemProcessor.makeCOGFromCompleteSettlement(wiLinesForMakeCOGGracePeriod,
                                                    reasonCodeProcessLostItems);
                                    // insert unique item flag
                                    if (lossFlag != null) {
                                        pdUniqueItemFlag.createUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih.getInvoiceDate());
                                        pdNonUniqueItem.updateNonUniqueItemFlagWhenMakeCOG(wiLinesForMakeCOGGracePeriod, lossFlag.getID(), ih.getInvoiceDate());
                                    }
									for (long weareInventoryId : wiLinesForMakeCOGGracePeriodInactivateWearerInventory) {
									                    pdWearerInventory.updateWearerInventoryDateInactiveForFinalizeInvoice(weareInventoryId , ih.getInvoiceDate());
									}
								}
                        // for all invoices store the information in arrays
                        // needed then for storing in database
                        invoicesToBeStored.add(ih);
                        // AR entries are queued in step with the headers. The storing loop
                        // advances all three iterators together, so the queues must stay the same
                        // length.
                        if (isUseTurnoverGroup && ((!finalizeRevenueInvoices)||
                                                    (finalizeRevenueInvoices&&postRevenueToLedger)))
                            {
                            arTransactionsToBeStored.add(arTrans);
                            arDetailsToBeStored.add(arDetails);
		                }

                        // load just in order to fill the debtor
                        if(ihNext.getDebtor() == null){
                            ExceptionHandlerServer.addToLogOnly("Debtor null !!! ihNextID " + ihNext.getID());
                            pdInvoiceHeader.loadOnlyDebtorAndSplitUpCode(ihNext);
                        }
                        if(ih.getDebtor() == null){
                            ExceptionHandlerServer.addToLogOnly("Debtor null !!! invoiceID " + ih.getID());
                            pdInvoiceHeader.loadInfo(ih);
                        }

                        //if (not same debitor)OR(not invoice split up other split up )
                        if ((ih.getDebtor().getID() != ihNext.getDebtor().getID())
                            || (ih.getSplitUpCode() == null)
                            || (ihNext.getSplitUpCode() == null))
                        {
                            //store header
                            if((invoicesToBeStored == null) || (invoicesToBeStored.isEmpty())){
                                throw new ServerArchipelException("No invoice to be stored in invoice finalization");
                            }
                            
                            // A failed group undoes the transaction's changes. Its headers are
                            // then only reported, not stored.
                            if(doRollback){
                                //exit transaction
                                Transaction.rollback();
                            }
							Iterator itAux = invoicesToBeStored.iterator() , itARAux = null, 
									itARDetailAux = null;				 			
							if (isUseTurnoverGroup && ((!finalizeRevenueInvoices)||
                                                    (finalizeRevenueInvoices&&postRevenueToLedger)))
                            {
                                itARAux = arTransactionsToBeStored.iterator();
							    itARDetailAux = arDetailsToBeStored.iterator();
                            }        				
                            while(itAux.hasNext()){
                                InvoiceHeader ihAux = (InvoiceHeader)itAux.next();
                                index++;
                                
                                // skip the placeholder invoice header without ID
                                if (ihAux.getID() == -1){
                                    continue;
                                }
                                boolean skipInvoice = false;
				boolean exportToPDF = false;	// Export Invoice to PDF format.
				// For a failed group a message per header appears only when the group has several
				// members and the failure was not an already-finalized invoice.
				if(doRollback){
				    // rollback was set
				    if((invoicesToBeStored.size() > 1) && (!invoiceWasAlreadyFinalized)){
                                        //show message only in case of split up invoice
                                        showMessageNotFinalizedSplitUp(proxyPL, logProcessing, ihAux);
                                        showMessage(proxyPL, logProcessing, res.getString("msgInvoice_not_finalized10"), true);
                                    }
				    continue;
                                }

                                boolean deleteInvoice = false;
                                //check if the invoices contain only zero amount
                                if ((invoicesToBeStored.size() >= 1)
                                 && ((ihAux.getPreBilledAmount()+ihAux.getCreditLimitAmount()) == 0) && (!bFinalizeZeroAmount)) {
                                    deleteInvoice = true;
                        }

                                if(deleteInvoice){
				    pdInvoiceHeader.remove(ihAux.getID());
                                    showMessage(proxyPL, logProcessing, res.getString("msgInvoice_not_finalized11"), true);
                    } else {
                                    // Zero-amount invoices that are allowed get number 0.
                                    // Otherwise, when renumbering outside revenue runs, client
                                    // invoices use the client series. Other invoices use the
                                    // header's own business unit when ih, the header closing the
                                    // group, is type 2, and the start business unit otherwise.
                                    if (bFinalizeZeroAmount && ihAux.getPreBilledAmount() == 0) {
                                        // do not create invoice number if zero amount
                                        ihAux.setInvoiceNumber(0);
                                    } else if (changeInvoiceNumber && (!finalizeRevenueInvoices)) {	
                                        // update the invoice number
                                        if(ihAux.getInvoiceHeaderClient() == null){
                                        	// normal mechanism
                                            pdInvoiceHeader.getInvoiceNumber(ihAux, 
                                            		(ih.getInvoiceType() == 2)?
                                                        ihAux.getInvoiceBusinessUnit() : startBusinessUnit);
                                        }
                                        // processing client invoices uses the client invoice series
                                        else{
                                        	pdClientInvoiceHeader.getInvoiceNumber(ihAux, startBusinessUnit);
                                    }
                                        // update the credit invoice series
                                            pdInvoiceHeader.updateCreditInvoiceSeries(ihAux);

                                   // calculate first and last invoice number
                                   if (index == 1) {
                                       firstInvNo = ihAux.getInvoiceNumber();
                                   }
                                   lastInvNo = ihAux.getInvoiceNumber();
                                    }
                                    
                                   // set invoice date to SysDate if allowManualInvoiceDate = no and is a real invoice
                                   if (!bAllowManualInvDate && (ih.getInvoiceType() == 2)) {
                                       ihAux.setInvoiceDate(Date.valueOf(LocalDate.now()));
                                       pdInvoiceHeader.updateSubsetExtraInfo(ihAux.getID(), ihAux.getInvoiceDate());
                                   }
				   // update payment term description by appending invoice number (if it's present)
				   pdInvoiceHeader.updateInvHeaderPaymentTermsDescWithInvoiceNo(ihAux.getID(), ihAux.getInvoiceNumber());
		                   
                                   // Change invoice status to finalized
                                   ihAux.setStatus(statusFinal);
                        			
	                    		// Print is skipped when billing info says 0, when it says 2 and
	                    		// external invoices are excluded, or when a pay-by customer exists
	                    		// and pay-by invoices are excluded or the pay-by type is 1.
	                    		if(!fromMaintainInvoices){	//If is called from Maintain Invoices by selection of the invoice(s) to be finalized, this decision has already been taken.
	                               //skip the ih if the invoice should not be printed
				       skipInvoice  = 
                                           ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() ==  0 || 
                                           (ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() ==  2 && !includeExternalInvoices) ||
                                           (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer()!=null && 
                                                   (!includePayByInvoices || 
                                                    (ih.getDebtor().getCustomerBillingInfo().getPayByCustomer().getCustomerBillingInfo().getPayByCustomerType()==1)));
	                    		}

				   // if createPDFInvoice=0 export invoice to pdf, if send invoice by paper document is selected
				   // if createPDFInvoice=2 export invoice to pdf, if send invoice by paper document or
				   // by paper document and email is selected
				   // if createPDFInvoice=1, all invoices exported as pdf
                                   switch (createPDFInvoice) {
					case 0:
						exportToPDF = ih.getDebtor().getCustomerBillingInfo() == null ? false
								: ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2;
						break;
					case 1:
						exportToPDF = true;
						break;
					case 2:
						exportToPDF = ih.getDebtor().getCustomerBillingInfo() == null ? false
								: ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy() == 2
										|| ih.getDebtor().getCustomerBillingInfo()
												.getSendInvoiceBy() == 3;
						break;
					default:
						break;
                                    }		

                                   //Send invoices in PDF format by e-mail
					if(ih.getInvoiceHeaderClient()!= null && ih.getInvoiceHeaderClient().getClient()!= null)
					{
                        Client invoiceHeader_Client = ih.getInvoiceHeaderClient().getClient();
						invoiceHeader_Client.setBillingInfo(
								new ClientBillingInfo(invoiceHeader_Client.getID()));
						ClientBillingInfo billingInfo = invoiceHeader_Client.getBillingInfo();
						pdClientBillingInfo.loadInfo(billingInfo);
						ClientContactPerson clientContactPerson = pdClientContactPerson.getContactPersonForType(
								invoiceHeader_Client.getID(), -1);
                        if(ihAux.getPayThisAmount() != 0)	//Do not send emails for zero total invoice amount
                        {
                            String eMail = null;
                            if(billingInfo != null && billingInfo.getSendInvoiceBy() == 1){
                                exportToPDF = true;
                                ihAux.setEmailStatus(3);
                                if (createInvoicePDFToEmail==1) exportToPDF=false;// override
                                Client client= pdClient.getClientByID(invoiceHeader_Client.getID());
                                eMail = client.getEmail();
                            }						
                            if(clientContactPerson != null && clientContactPerson.getSendInvoiceBy() == 1
                                    && clientContactPerson.getEmail() != null)
                            {
                                exportToPDF = true;
                                ihAux.setEmailStatus(3);
                                if (createInvoicePDFToEmail==1) exportToPDF=false;// override
                                eMail = (eMail != null && !eMail.isEmpty())? eMail + ";" + clientContactPerson.getEmail() : clientContactPerson.getEmail();
                            }
			    ihAux.setEmailAddress(eMail);
			}
				}
		            else{
               if (exportToPDF && (ihAux.getPayThisAmount() != 0)) {
				    		ihAux.setEmailStatus(3);
		                }
		            if (createInvoicePDFToEmail==1) exportToPDF=false;// override
		            int customerSendInvoiceBy = ih.getDebtor().getCustomerBillingInfo().getSendInvoiceBy();
		            if (hasKLHCustom && customerSendInvoiceBy >= 4 && customerSendInvoiceBy <= 8) {
								ihAux.setEmailStatus(0);
								exportToPDF = true;
				    }
                    		}
                    //set the print date if the invoice should be printed
				    
				    if((!fromMaintainInvoices)&&printInvoices && (!skipInvoice)){
		                        ihAux.setPrintDate(Date.valueOf(LocalDate.now()));
                    } else {
		                        ihAux.setPrintDate(null);
                    }
		            // Update EXTERNALPRINTDATE field
		            if(hasExportInvoicesSMG
			    	&&(((ih.getDebtor().getCustomerBillingInfo() != null) && (ih.getDebtor().getCustomerBillingInfo().getPrintInvoice() != 2))|| includeExternalInvoices))
		            {
		                ihAux.setExternalPrintDate(Date.valueOf(LocalDate.now()));
		            }
                                    // Persists the number, dates, status and e-mail fields set
                                    // above.
                                    pdInvoiceHeader.updateInvoiceForFinalizeInvoices(ihAux);
									if(hasEXTINVOICESTRALFORS && ihAux.getPayByCustomer() != null){
                                   pdInvoiceHeader.updateInvoiceExtraPayCustForFinalizeInvoices(ihAux);
		                    }
		                // Accept giro fields are added only for positive pay amounts.
		                if(acceptGiroFormat != 0 && ihAux.getPayThisAmount()>0){
                            // Add formatted AcceptGiro reference and Customer Number to invoiceHeader.
                            fillAcceptGiroFields(ihAux, acceptGiroFormat, logProcessing,
			    plantCurrency);
			                    }	
				}
            			logger.debug("Checking conditions for creating ARTransaction" +
							" isUseTurnoverGroup =" + isUseTurnoverGroup + 
							", finalizeRevenueInvoices =" + finalizeRevenueInvoices + 
							", postRevenueToLedger =" + postRevenueToLedger + 
							", bFinalizeZeroAmount =" + bFinalizeZeroAmount +
							", ihAux.getPreBilledAmount() =" + ihAux.getPreBilledAmount() + 
							", deleteInvoice =" + deleteInvoice);
                        // Takes the queued AR entries for this header even when no AR row is
                        // written, which keeps the iterators in step with the headers.
                        if((isUseTurnoverGroup) &&
                            ((!finalizeRevenueInvoices)||
                                    (finalizeRevenueInvoices&&postRevenueToLedger))
                           )
                                {
                            arTrans = (ARTransaction)itARAux.next();
                            arDetails = (ArrayList)itARDetailAux.next();
				
                            if(((bFinalizeZeroAmount) && (ihAux.getPreBilledAmount() == 0))
                                || deleteInvoice){
                                //the invoice will not be stored in AR because is an invoice with all zero amounts
                            }
                            else{
                                    // Number and date are set again now that the final invoice
                                    // number and possibly a new invoice date are known.
                                    arTrans.setInvoiceNumber(ihAux.getInvoiceNumber());
				    arTrans.setArtransactionDate(AbstractInvoiceGenerator_OldMechanism.computeArTransactionDate(ihAux, fillARTransactionDateSysSetting));
                                        // The rate date is the invoice date, or the day before
                                        // when the date setting is non-zero. The rate defaults to
                                        // 1. When the setting is non-zero and the currencies
                                        // differ, the rate table is used, with its own date. An
                                        // empty result keeps rate 1 and the computed date. In
                                        // every other case the plant currency's stored rate is
                                        // used.
                                        if(hasInvoiceCurrency){
                                                //get exchange rate for invoice currency
                                            java.sql.Date exchangeRateDate = 
                                            (exchangeRateDateDetermination == 0 ? 
                                                ih.getInvoiceDate() : 
                                                ABSDateUtils.getDatePlusDays(ih.getInvoiceDate(),-1));
                                            Currency plantCountryCurrency = pdCurrency.
                                                getPlantCurrencyByBU(startBusinessUnit.getID());
                                            double exchangeRate = 1;
                                            if((exchangeRateDetermination != 0) && 
                                            (plantCountryCurrency.getID() != arTrans.getCurrency().getID())){
                                                // get the exchangeRate for the currencies and date
                                                    ArrayList exchangeRateValues = pdCurrencyExchangeRate.
                                                            getExchangeRateForCurrenciesAndDate(arTrans.getCurrency().getID(),
                                                                plantCountryCurrency.getID(), exchangeRateDate);
                                                if(! exchangeRateValues.isEmpty()){
                                                    exchangeRate = ((Double)exchangeRateValues.get(0)).doubleValue();
                                                    // use the date from rate table
                                                    exchangeRateDate = (java.sql.Date)exchangeRateValues.get(1);
                                                }
                                            }
                                            else{
                                                // get the exchangerate of the plant country currency
                                                exchangeRate = plantCountryCurrency.getExchangeRate();
                                            }
                                            arTrans.setExchangeRate(exchangeRate);
                                            arTrans.setExchangeRateDate(exchangeRateDate);
                                            arTrans.setPlantCountryCurrency(plantCountryCurrency);
                                    }
                                    this.pdARTransaction.create(arTrans);

                                // the amount in plant currency is calculated only if the invoice currency differs
				calculateAmount = ihAux.getCurrency().getID() != plantCurrency.getID();

                                // add details for credit squeeze if necessary
                                if((isCreditSqueezeToAR && ihAux.getCreditLimitAmount() != 0)
                                    && (creditSqueezeType == 1))
                                {
                                        // The credit limit amount is added under the credit
                                        // squeeze turnover group and the invoice business unit. It
                                        // merges with an existing detail of the same key. This
                                        // detail comes after the rounding adjustment made earlier.
                                        HashMap mapCreditSequeeze = new HashMap(1);
                                    mapCreditSequeeze.put(
                                        tgCreditSqueeze.getID() + "||" + 
                                        ihAux.getInvoiceBusinessUnit().getID(), 
                                                ihAux.getCreditLimitAmount());
                                        this.arDetails = fillARTransactionDetailForInvoiceLine(arDetails,mapCreditSequeeze);
                                }
                                // add details for round invoice amount if necessary
                                if((roundTotalAmntInvoice > 0)
                                &&(ihAux.getRoundingAmount() != 0)){
                                    // The rounding amount gets its own detail under the plant's
                                    // rounding turnover group, also after the earlier adjustment.
                                    HashMap mapRoundInvoiceAmnt = new HashMap(1);
                                        mapRoundInvoiceAmnt.put(tgRoundInvoiceAmnt.getID() + "||" + 
                                                    ihAux.getInvoiceBusinessUnit().getID(), 
                                                    ihAux.getRoundingAmount());
                                            this.arDetails = fillARTransactionDetailForInvoiceLine(arDetails, mapRoundInvoiceAmnt);
                                }
				// check that at least 1 arTransactionDetail has been generated
				if(arDetails != null && !arDetails.isEmpty()){
		                                Iterator ita = arDetails.iterator();
	                                    while(ita.hasNext()){
                                            arTransDetail = (ARTransactionDetail)ita.next();
	                                        arTransDetail.setArtransaction(arTrans);
		                            // Example: 100.00 at rate 1.08 gives 108.00, rounded to plant
		                            // decimals. The rate comes from the AR transaction with
		                            // invoice currencies, otherwise from the invoice currency.
		                            // Same-currency details just copy the amount rounded to
		                            // invoice decimals.
		                            if (calculateAmount) {
	                                            if(hasInvoiceCurrency)
	                                                arTransDetail.setAmountInPlantCurrency(arTransDetail.getAmount()*arTrans.getExchangeRate());
	                                            else
	                                                arTransDetail.setAmountInPlantCurrency(arTransDetail.getAmount()*ihAux.getCurrency().getExchangeRate());
					        // rounding the BaseCurrency with plantCurrency.getInvoiceAmountDecimals
					        arTransDetail.setAmountInPlantCurrency(ABSNumberUtils.round(arTransDetail.getAmountInPlantCurrency(), plantCurrency.getInvoiceAmountDecimals()));
		                            } else {
		                                arTransDetail.setAmountInPlantCurrency(ABSNumberUtils.round(arTransDetail.getAmount(), ihAux.getCurrency().getInvoiceAmountDecimals()));
			                        }
                                            this.pdARTransactionDetail.create(arTransDetail);
                                    }
				}
				// Balance is checked only without invoice currencies. A non-zero difference goes
				// to the listener as a warning, or to the log when there is no listener.
				double amountNotInBalance =!hasInvoiceCurrency ? this.pdARTransaction.getNotInBalanceAmount(arTrans.getID()):0;
                                    if (amountNotInBalance != 0) {
					if (proxyPL != null) {
		                            proxyPL.setWarningMessage(resSettlement
		                                    .getString("msgCompleteSettlement_22")
		                                    + SP
		                                    + ihAux.getInvoiceNumber() + SP
		                                    + resSettlement
	                                            .getString("msgCompleteSettlement_23")
		                                    + SP
		                                    + amountNotInBalance
		                                    + 
		                                    ihAux.getCurrency().getCode()+".");
		                        } else {
		                            showMessage(null, logProcessing, 
		                                    resSettlement
		                                            .getString("msgCompleteSettlement_22")
		                                            + SP
		                                            + ihAux.getInvoiceNumber()
		                                            + SP
		                                            + resSettlement
		                                                    .getString("msgCompleteSettlement_23")
		                                            + SP
		                                            + amountNotInBalance
		                                            + 
		                                            ihAux.getCurrency().getCode() +".", true);
		                        }
	        	                }
        			}
                		}//end if((isUseTurnoverGroup)...
                            
                            //Show message
                            if(deleteInvoice) {
                                //Show message that the invoice didn't contain any amount and was deleted
                                showMessageNotFinalizedSplitUp(proxyPL, logProcessing, ihAux);
                                continue;
                            }
                            // The displayed amount adds the credit limit for credit squeeze type 1
                            // to AR. The total gets the unrounded value, and the message shows it
                            // rounded to the invoice currency's decimals.
                            double amnt=ihAux.getPreBilledAmount();
                            if(isCreditSqueezeToAR && (creditSqueezeType == 1))
                                  amnt+=ihAux.getCreditLimitAmount();
                            totalAmnt += amnt;
                            amnt=ABSNumberUtils.round(amnt,ihAux.getCurrency().getInvoiceAmountDecimals());
                            // display info for debtor and invoice amount
                            msg = res.getString("msgCustomer2") +SP+ ihAux.getDebtor().getNumber() 
                                    +res.getString("msginvoice")+SP
                                    +ihAux.getInvoiceNumber()			  
                                    +res.getString("msginvoiceamount")+SP
                                    +amnt
                                    +res.getString("msginvoiceperiod")+SP+String.valueOf(ihAux.getStartDate())
                                    +SP+res.getString("msgto")+SP+String.valueOf(ihAux.getEndDate());
                            showMessage(proxyPL, logProcessing, msg, false);

                            numberOfFinalizedInvoices ++;

                            //prepare the set to be returned
                            if(returnedData == null){
                                returnedData = new ArrayList();
                            }
                            
                            // A stored header is returned when it is not skipped for printing, or
                            // in revenue runs, week statistics runs and PDF exports. It is
                            // reloaded for printing, and its number is copied over because the
                            // reload takes the ID alone.
                            if(!skipInvoice || finalizeRevenueInvoices || fillWeekStatistics || exportToPDF) {
                            long invoiceNumber = ihAux.getInvoiceNumber();
                            InvoiceHeader ih1 =  pdInvoiceHeader.getInvoiceInfoForPrinting(ihAux.getID(), -1);
                            ih1.setInvoiceNumber(invoiceNumber);
                            returnedData.add(ih1);
                            //fill week statistics if needed
                            if(fillWeekStatistics && !finalizeRevenueInvoices){
                                ArrayList result = new ArrayList();
                                    result.add(ih1.makeCopy());
                                    pdWeekStatistics.fillWeekStatistics(result, false);
                                    
                                    // remove zero amount invoice lines 
                                    lines = ihAux.getInvoiceLines();
                                    if(isUseTurnoverGroup &&
                                        (lines != null)){
                                        Iterator itl1 = lines.iterator();
                                        while(itl1.hasNext()){
                                            il = (InvoiceLine)itl1.next();
                                            if (il.getAmount() == 0 && deleteZeroInvoiceLine 
                                            		&& il.getInvoiceLineType().getID() != 15L) {
                                                pdInvoiceLine.remove(il.getID());
                                            }
                                }
                            }
                            }
                            }
				// A failed posting resend is logged and shown, but it does not stop the invoice or
				// roll it back.
				try{
					if(hasAxaptaDK) {
						//If plant is AXAPTADK, try to export Posting if previously exported Posting
								List<InvoiceHeader> ihList=this.pdInvoiceHeader.getExportResendPostingToAxapta(ihAux.getID());
								if((ihList != null) && (!ihList.isEmpty())){
									pdInvoiceHeader.export_AxaptaDK(ihList.get(0));
								}
                    }
			} catch (Exception e) {
					showMessage(proxyPL, logProcessing, "ExportResendPostingToAxapta failed", true);
					ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
			}
                    } // iterate invoices
		        // for invoice set the flag do show on web
		        if ((!finalizeRevenueInvoices) && (!simulationJob)) {
                            if(showInvoicesOnWeb == 1){
                                ih.setShowOnWeb(1);
                            }
                            else{
	                                ih.setShowOnWeb(0);
	                                if(session.getSysUserProfile() != null){
	                                    ih.setShowOnWebSystemUserId(session.getSysUserProfile().getID());
	                            }
	                                ih.setShowOnWebTimestamp(Timestamp.valueOf(LocalDateTime.now()));
	                    }
		                    pdInvoiceHeader.updateInvoiceHeadersForShowOnWeb(ih);
		                }
		            // commit changes

                    if(! (calledFromRecordLostCustomer || directInvoiceAllServices) ){
                        Transaction.commit();
		                } // if (!(calledFromRecordLostCustomer || directInvoiceAllServices)) 
                    // A failed group in a special-order run throws, so the caller can stop and
                    // undo its own work.
                    if(doRollback && calledFromSpecialOrder){
                        // the special order processing has to be stopped and rolled back
                        throw new ServerArchipelException(res.getString("msgInvNotFPleaseCheck"));
                    }
                    // Resets the group state so the next invoice starts a fresh group.
                    doRollback = false;
					invoiceWasAlreadyFinalized = false;
                    // clear all the arrays used in split up functionality
                    invoicesToBeStored.clear();
                    if (isUseTurnoverGroup)
                            {       
                        arTransactionsToBeStored.clear();
                        arDetailsToBeStored.clear();
                            }
                }	// end of debtor or split up group
		        // finally delete the invoice lines from memory
		        ih.setInvoiceLines(null);
                    }	// if (!simulationJob)
                }
                catch (Exception e) {
                        
                    // Any exception discards the whole pending group. The error is shown, special
                    // orders get an exception, the transaction is undone unless the caller owns
                    // it, and the loop goes on with the next invoice. Groups committed earlier are
                    // not affected.
                    if((invoicesToBeStored != null) && (! invoicesToBeStored.isEmpty())){
                        showMessage(proxyPL, logProcessing, "invoicesToBeStored.size()=" + invoicesToBeStored.size(), true);
                    }
                    showMessageNotFinalized(proxyPL, logProcessing, true, null, getMessageCustomerAndDate(ih));

                    msg = res.getString("msgError") + e.getMessage();
                    showMessage(proxyPL, logProcessing, msg, true);
                    if(calledFromSpecialOrder){
                        // must be rolled back
                        throw new ServerArchipelException(res.getString("msgInvNotFPleaseCheck"), e.getMessage());
    	    }
                    if(! (calledFromRecordLostCustomer || directInvoiceAllServices) ){
                        try {
                            Transaction.rollback();
                        } catch (Exception ex) {
                            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError1"));
                        }
                    }
                    doRollback = false;
                    invoiceWasAlreadyFinalized = false;
                    invoicesToBeStored.clear();
                    arTransactionsToBeStored.clear();
                    arDetailsToBeStored.clear();
                    //handle exception but don't show in message
                    ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgError1"));
    	}	// try catch
            }	// while(it.hasNext())
            		
            //display the total number of invoices and the total amount in the master file

            msg = res.getString("msgNumber_of_invoices") +SP+ numberOfFinalizedInvoices;
		    if(logProcessingDirect == null){
		            showMessage(proxyPL, logProcessing, msg, false);
		    }	// if(logProcessingDirect == null)

		    // Rounds the field itself, so getTotalAmnt returns the rounded value after a run.
		    totalAmnt = ABSNumberUtils.round(totalAmnt, plantCurrency.getInvoiceAmountDecimals());

            msg = res.getString("msgTotal_amount") +SP+ totalAmnt;
		    if(logProcessingDirect == null){
		    		showMessage(proxyPL, logProcessing, msg, false);
		    }	// if(logProcessingDirect == null)
		    if(logProcessingDirect == null){
		    		closeLog(logProcessing);
		    }	         
                    // return the list of invoiceheaders for printing
		    return returnedData;
   
    }

           /**
            *  Generate formatted AcceptGiroReference and Customer Number for accept giro printing
            */
           public void fillAcceptGiroFields(
        InvoiceHeader ih, int acceptGiroFormat, 
        ScheduledProcessLogFile logProcessing,
        Currency plantCurrency) throws ServerArchipelException, IOException {

        // Delegates to a Spring bean and passes the server message bundle along with the header,
        // format, log and plant currency.
        AcceptGiroReferenceProcedures acceptGiroReferenceProcedures
                = Main.getBean(AcceptGiroReferenceProcedures.class) ;
        acceptGiroReferenceProcedures.fillAcceptGiroFields(res, ih, acceptGiroFormat, logProcessing, plantCurrency);
    }
 /**
     * Close logging the file.
         */
        private void closeLog(ScheduledProcessLogFile logProcessing){

          // A null log is ignored, and errors while closing are only logged.
          try {
            if(logProcessing != null){
                logProcessing.end();
            }
          } catch (Exception ex) {
            // catch the exception is not shown
              ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("msgError_closing"));
          }
        }

    /**
     * Fills in ARTransactionDetail entries from the amountPerTog map,
     * whose keys are turnoverGroupID||businessUnitID
     */
    private ArrayList fillARTransactionDetailForInvoiceLine(
        ArrayList arDetails, Map<String, Double> amountPerTog){

	// A null or empty map returns the list unchanged, which may be null. Otherwise each key
	// "turnoverGroupID||businessUnitID" (for example "12||3" for turnover group 12 and business
	// unit 3) is added to the matching detail, found by a linear search, or becomes a new detail
	// flagged 'I'.
	if((amountPerTog != null) && (amountPerTog.size() >= 1)){
            if(arDetails == null){
                arDetails = new ArrayList();
            }
            ARTransactionDetail arTransDetail = null;
            Iterator ithm = amountPerTog.keySet().iterator();
            while(ithm.hasNext()){
		boolean found = false;	
                String key = (String)ithm.next();
                double amount = amountPerTog.get(key).doubleValue();
	        // search if exist any transaction detail
		// with the same turnover group and businessUnitID
                Iterator it = arDetails.iterator();
                while(it.hasNext()){
                    arTransDetail = (ARTransactionDetail)it.next();
                    // Both IDs are parsed from the key around the first "||", so keys must contain
                    // that separator with numeric IDs on both sides.
                    if((arTransDetail.getTurnoverGroup().getID() == 
                        Long.parseLong(key.substring(0, key.indexOf("||"))))
                        && (arTransDetail.getBusinessUnit().getID() == 
                        Long.parseLong(key.substring(key.indexOf("||")+2)))){
                        arTransDetail.setAmount(arTransDetail.getAmount() + amount);
                        found = true;
                        break;
                    }
                }
                if(! found){
	            	// create a new detail for this turnover group and business unit
                    arTransDetail = new ARTransactionDetail();
                    arTransDetail.setDbFlag('I');
                    //Set amount in invoice currency
                    arTransDetail.setAmount(amount);
                    arTransDetail.setTurnoverGroup(new TurnoverGroup(Long.parseLong(key.substring(0, key.indexOf("||")))));
                    arTransDetail.setBusinessUnit(new BusinessUnit(Long.parseLong(key.substring(key.indexOf("||")+2))));
                    arDetails.add(arTransDetail);
                }
            }
        }
        return arDetails;
    }

        /**
         * Create the logging objects.
         */
        protected static synchronized ScheduledProcessLogFile createLogFileForInvoice(String fileName,
        	long absLogProcessJobID) {
        	
    		// Logs go to an INVOICE subfolder of the configured log folder, or to a relative
    		// INVOICE folder when none is set. The file is stamped with the current time as
    		// yyyyMMdd_HHhmm.
    		Calendar cal = ABSCalendar.getInstance();
    		String folder = null;
    		if (ABSFolders.getInstance().getLogFolder().length() > 0)
    			folder =ABSFolders.getInstance().getLogFolder() + File.separatorChar
    				 + "INVOICE";
    		else
    			folder = "INVOICE";
    		try {
    			// Uses the static log destination written by the last constructor. A failure is
    			// logged and gives null.
    			return new ScheduledProcessLogFile(fileName, 
    					DateTimeFormatter.ofPattern("yyyyMMdd'_'HH'h'mm")
								.format(cal.getTime().toInstant().atZone(ZoneId.systemDefault())),
    					absLogProcessJobID, settingLogDestination, folder);
    		} catch (ServerArchipelException e) {
    			//not show the exception in message
                ExceptionHandlerServer.handleWithLogOnly(e, "");
                return null;
    		}

        }

        /**
         * Errors go to the listener's error channel and to the log with priority 3. Other messages
         * go to the normal channel with priority 1.
         */
        private void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,  String message, boolean error) {
            if(proxyPL != null){
            	if(error){
            		proxyPL.setErrorMessage(message);
            	}
            	else{
            		proxyPL.setMessage(message);
    		}
    	}
            if(error){
	    		addToLog(fw, message, 3);
	    }
    	else{
	    		addToLog(fw, message, 1);
        }
	}

        /**
         * Writes with priority -1.
         */
        private void addToLog(ScheduledProcessLogFile fw, String message) {
	    addToLog(fw, message, -1);
        }

        /**
         * Errors reported by the log file are only logged. Other exceptions, such as from a null
         * log, are not caught here.
         */
        protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
	    try {
	    	fw.addMessageLinePlusNewLine(message, priority);
	    } catch (ServerArchipelException ex) {
            //	not show the exception in a message
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
	    }
        }
        
	/**
	 * Maps line types 1 to 25 to their bundle text with a space on each side, so type 6 gives the
	 * repair text padded with spaces. Types above 25, such as 28 or 31, fall back to the unknown
	 * text without padding.
	 */
	private String getLineDescription(int ilt) {
	    
	    switch (ilt) {
		case 1 : return SP + res.getString("msgRENT") + SP;
		case 2 : return SP + res.getString("msgWASH") + SP;
		case 3 : return SP + res.getString("msgSOIL_WEIGHT") + SP;
		case 4 : return SP + res.getString("msgCLEAN_WEIGHT") + SP;
		case 5 : return SP + res.getString("msgSALES") + SP;
		case 6 : return SP + res.getString("msgREPAIR") + SP;
		case 7 : return SP + res.getString("msgREPLACEMENT") + SP;
		case 8 : return SP + res.getString("msgAUTO_REPLACEMENT") + SP;
		case 9 : return SP + res.getString("msgLOSS") + SP;
		case 10 : return SP + res.getString("msgRESIDUALVALUE") + SP;
		case 11 : return SP + res.getString("msgOVERUSE") + SP;
		case 12 : return SP + res.getString("msgPREPEMBLEM") + SP;
		case 13 : return SP + res.getString("msgFINANCE") + SP;
		case 14 : return SP + res.getString("msgCASH_DELAY") + SP;
		case 15 : return SP + res.getString("msgMISCELLANEOUS") + SP;
				case 16 : return SP  + res.getString("msgSPECIALCHARGE")+ SP;
				case 17 : return SP + res.getString("msgMINIMUMINVOICEAMOUNT") + SP;
				case 18 : return SP  + res.getString("msgTAX")+ SP;
				case 19 : return SP + res.getString("msgEMBLEMRENT") + SP;
				case 20 : return SP + res.getString("msgLOCKERRENT") + SP;
				case 21 : return SP + res.getString("msgLOCKERSERVICE") + SP;
				case 22 : return SP + res.getString("msgLEASE") + SP;
				case 23 : return SP  + res.getString("msgSTOCKCHARGE")+ SP;
				case 24 : return SP  + res.getString("msgLOST_CUST_RESVAL_CHARGE")+ SP;
				case 25 : return SP  + res.getString("msgLOST_REVENUE_CHARGE")+ SP;
				default: return res.getString("msgUNKNOWN");
		    }
	}
    
	/**
	 * Builds the customer number, debtor name, client number and name for client invoices, and the
	 * invoice date. A null header gives the no-invoices text instead.
	 */
	private String getMessageCustomerAndDate(InvoiceHeader ih) {
	    if (ih != null) {
			return res.getString("msgCustomer1") + ih.getCustomer().getNumber() + SP + ih.getDebtor().getName() + SP + 
				(ih.getInvoiceHeaderClient() != null ? res.getString("msgCustomer1") + SP + 
					(ih.getInvoiceHeaderClient() != null? ih.getInvoiceHeaderClient().getClient().getClientNumber() : -1L) + SP + 
					((ih.getInvoiceHeaderClient() != null? ih.getInvoiceHeaderClient().getClient().getName() : -1)) +  SP :"")+ 
		    res.getString("msginvoice_date1") + SP + ih.getInvoiceDate();		
	    } else {
		return res.getString("msgNo_test_invoices");
	    }
	}
    
	/**
	 * Identifies a line by code and description in error messages about missing prices or turnover
	 * groups.
	 */
	private String getMessageCodeAndDescription(InvoiceLine il) {
	    return res.getString("msgCode") + SP + il.getCode() + res.getString("msgdescription") + SP + il.getDescription();
	}
	
	    /**
	     * Always shown as an error. The not-finalized prefix and the extra text are included only
	     * when given. With false and a null extra text, only the message is shown.
	     */
	    private void showMessageNotFinalized(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, boolean invoiceNotFinalized, String extraMessage, String message) {
		String msg = "";
	    msg = (invoiceNotFinalized ? res.getString("msgInvoice_not_finalized") + SP : "") + (extraMessage != null ? extraMessage + SP : "") + message;
	    showMessage(proxyPL, logProcessing, msg, true);
    }    

	    /**
	     * Names the debtor, date and split-up code of a group member that was not stored because
	     * its group failed or it had a zero amount.
	     */
	    private void showMessageNotFinalizedSplitUp(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader ih) {
			String msg = "";
            msg = res.getString("msgInvoice_not_finalized9") + SP +
		    res.getString("msgCustomer1") + SP + ih.getDebtor().getNumber() + SP + ih.getDebtor().getName() + SP + 
                    res.getString("msginvoice_date1") + SP + ih.getInvoiceDate() + SP +
                    res.getString("msgInvoice_splitup_code") + SP + ih.getSplitUpCode();
	    showMessage(proxyPL, logProcessing, msg, true);
        }

	    /**
	     * Shows the incomplete EDI fields after the debtor and invoice date.
	     */
	    private void showMessageNotFinalizedEDI(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing, InvoiceHeader ih, String extraSTR) {
			String msg = "";
			msg = res.getString("msgInvoice_not_finalized") + SP +
					res.getString("msgCustomer1") + SP + ih.getDebtor().getNumber() + SP + ih.getDebtor().getName() + SP + 
					res.getString("msginvoice_date1") + SP + ih.getInvoiceDate() + SP +
					res.getString("msgInvoice_not_finalized13") + SP + 
					extraSTR;
			showMessage(proxyPL, logProcessing, msg, true);
    	}

    // get/set methods
	public void setNumberOfFinalizedInvoices(int numberOfFinalizedInvoices){
	    // Lets callers reset or preset the count, since the worker only ever adds to it.
	    this.numberOfFinalizedInvoices = numberOfFinalizedInvoices;
	}

        public int getNumberOfFinalizedInvoices(){
            // Includes invoices counted in simulation runs.
            return this.numberOfFinalizedInvoices;
        }

        public void setFirstInvNo(long firstInvNo) {
		// Lets callers clear the number before a run, since the worker sets it only at run
		// position 1.
		this.firstInvNo = firstInvNo;
	}

        public long getFirstInvNo() {
	    return this.firstInvNo;
	}

        public void setLastInvNo(long lastInvNo) {
		this.lastInvNo = lastInvNo;
	}

        public long getLastInvNo() {
	    return this.lastInvNo;
	}

	/**
	 * Holds the total rounded to plant decimals once a run has finished.
	 */
	public double getTotalAmnt() {
		return totalAmnt;
    }

}	// end class
