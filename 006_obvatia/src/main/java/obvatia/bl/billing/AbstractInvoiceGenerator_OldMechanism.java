/*
 * Generates and supports invoices for the plant of the current session's business unit.
 * postConstruct runs first and reads the plant's system settings and the installed module flags
 * into fields. A caller then runs initializeGeneralData, which loads the plant, its allowed
 * invoice line types, the commonly used statuses and, on request, per-ID caches of turnover groups
 * and tax types. The header and line currency methods read those fields to copy each invoice
 * header and its lines into up to three currencies. Along the way, messages go to log4j, to an
 * optional progress listener and to log files whose names are built from a minute-resolution
 * timestamp.
 */
package obvatia.bl.billing;

import obvatia.bl.ABSModules;
import obvatia.bl.DescriptionObject;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.applicationaccess.IScheduledProcessLogFile;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.Language;
import obvatia.bl.delivery.Status;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.billing.PDARTransaction;
import obvatia.dal.billing.PDARTransactionType;
import obvatia.dal.billing.PDCityCounty;
import obvatia.dal.billing.PDCustomerBillingComment;
import obvatia.dal.billing.PDInvoiceFrequency;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.billing.PDInvoiceHeaderCurrency;
import obvatia.dal.billing.PDInvoiceLine;
import obvatia.dal.billing.PDInvoiceLineCurrency;
import obvatia.dal.billing.PDInvoiceLineType;
import obvatia.dal.billing.PDInvoiceLineVariousCurrency;
import obvatia.dal.billing.PDPlantInvoiceLineType;
import obvatia.dal.billing.PDSpecialCharge;
import obvatia.dal.billing.PDStates;
import obvatia.dal.billing.PDTaxGroup;
import obvatia.dal.contract.PDContractCustomer;
import obvatia.dal.contract.PDContractsPerCustomer;
import obvatia.dal.customer.PDContactPerson;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.customer.PDCurrencyExchangeRate;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerBillingInfo;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDWeekStatistics;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDUniqueItem;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSFolders;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;
import obvatia.util.ExceptionHandler;
import obvatia.util.HelperTools;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Keeps per-plant state in instance fields. They are filled in two stages: postConstruct for
 * settings and modules, then initializeGeneralData for plant data and caches. Methods that read
 * invoiceLineTypes, the status fields or the turnover caches depend on the second stage having run
 * on the same instance.
 */
public class AbstractInvoiceGenerator_OldMechanism implements MethodObject {
    /**
     * Localized message bundle, loaded in postConstruct for the session's language. Every error,
     * warning and log header in this class is looked up here, so it must be loaded before any
     * setting is read.
     */
    protected ABSResourceBundle res;

    protected static final int MONTHLY_START = 100;
    protected static final String TAX_US = "US";

    protected static final String TAB = "\t";
    protected static final String SPACE = " ";
    protected static final String COMMA = ", ";
    /**
     * CRLF line ending. It is appended by the FileWriter variant of addToLogForInvoiceJob and
     * written as its own line when the not-invoiced-customers log starts.
     */
    protected static final String NEWLINE = "\r\n";
    protected static final String SLASH = "/";
    protected static final String POINTS = ":";
    /**
     * Column separator used to join the header fields of the missing-prices, not-processed-notes
     * and not-invoiced-customers logs.
     */
    protected static final String LOG_SEPARATOR = ";";
    protected static final String DASH = "-";
    protected static final char DASH_CH = '-';

    /**
     * Base names for the log files of a run. They are protected and not final, so subclasses can
     * assign other names before the files are created.
     */
    protected String PROCESSING_FILE_NAME = "GenerateTestInvoices";
    protected String MISSING_PRICE_FILE_NAME = "MissingPrices";
    protected String NOT_PROCESSED_FILE_NAME = "NotProcessedNotes";
    protected String NOT_INVOICED_ACTIVITTIES_FILE_NAME = "NotInvoicedActivities";
    protected String NOT_CLOSED_BATCHES_FILE_NAME = "Batches";
    /**
     * Minute-resolution mask: two timestamps in the same minute format to the same text.
     * SimpleDateFormat keeps mutable state, and each method here that formats with it is
     * synchronized on this instance.
     */
    protected final SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'_'HH'h'mm");
    /**
     * Last mask handed out by createLogFile. It is static, so it is shared by every instance in
     * the JVM. createLogFile compares against it to give each new file a distinct minute stamp.
     */
    protected static String lastLogMask = "";

    /**
     * Session captured when the object is built. Every setting lookup and plant access goes
     * through its current business unit, so the whole object works for the plant that is current
     * at construction time.
     */
    protected Session session = ServerSessionMgr.getCurrentSession(); // Session

    // Invoice generation data
    protected Country taxableCountry;

    // Placebos for accessing the database
    protected PDARTransaction pdARTransaction;
    protected PDARTransactionType pdARTransactionType;
    protected PDCityCounty pdCityCounty;
    protected PDCountry pdCountry;
    protected PDCustomer pdCustomer;
    protected PDCurrency pdCurrency;
    protected PDCustomerActivities pdCustomerActivities;
    protected PDCustomerBillingComment pdCustomerBillingComment;
    protected PDCustomerBillingInfo pdCustomerBillingInfo;
    protected PDContactPerson pdContactPerson;
    protected PDContractsPerCustomer pdContractsPerCustomer;
    protected PDContractCustomer pdContractCustomer;
    protected PDInvoiceFrequency pdInvoiceFrequency;
    protected PDInvoiceHeader pdInvoiceHeader;
    protected PDInvoiceLine pdInvoiceLine;
    protected PDInvoiceLineType pdInvoiceLineType;
    protected PDPlant pdPlant;
    protected PDPlantInvoiceLineType pdPlantInvoiceLineType;
    protected PDRouteStop pdRouteStop;
    protected PDSpecialCharge pdSpecialCharge;
    protected PDStates pdStates;
    protected PDStatus pdStatus;
    protected PDTaxGroup pdTaxGroup;
    protected PDUniqueItem pdUniqueItem;
    protected PDLanguage pdLanguage;
    protected PDNonUniqueItem pdNonUniqueItem;
    protected PDWeekStatistics pdWeekStatistics;
    protected PDInvoiceHeaderCurrency pdInvoiceHeaderCurrency;
    protected PDInvoiceLineVariousCurrency pdInvoiceLineVariousCurrency;
    protected PDInvoiceLineCurrency pdInvoiceLineCurrency;
    protected PDCurrencyExchangeRate pdCurrencyExchangeRate;

    protected UniqueItemProcessor uniqueItemProcessor;

    // Commonly used invoice and packing note statuses
    protected Status statusInvoice;
    protected Status statusFinalInvoice;
    protected Status statusPackingNote;
    protected Status statusDelNoteInProgress;
    protected Status statusDelNotePrinted;
    protected Status statusWNoteInProgress;
    protected Status statusWNotePrinted;

    // Allowed invoice line types retrieved in certain plant
    protected InvoiceLineType[] invoiceLineTypes;
    /**
     * Parallel to invoiceLineTypes and indexed the same way: the plant's sequence number for each
     * line type value.
     */
    protected int[] invoiceLineSequences;
    // Cache for turnover groups of the existing invoice line types in the database
    // The array index is the ID of the invoice line type
    protected TurnoverGroup[] turnoverGroups;
    /**
     * Loaded in initializeGeneralData only when USETURNOVERGROUP and CREDITSQUEEZETOAR are both
     * on; if the lookup finds none, initialization throws.
     */
    protected TurnoverGroup tgCreditSqueeze;
    /**
     * Loaded only when USETURNOVERGROUP is on and ROUNDTOTALINVOICEAMNT is above zero; a missing
     * plant value stops initialization with an exception.
     */
    protected TurnoverGroup tgRoundInvoiceAmnt;
    /**
     * Tax type per invoice line type ID, filled in the same loop as turnoverGroups. Slots with no
     * matching type stay 0.
     */
    protected int[] taxTypes;
    /**
     * Accounts receivable transaction type fetched with the arguments "D" and 1 when
     * initializeGeneralData is asked for the additional data.
     */
    protected ARTransactionType invARTransactionType;

    /**
     * Threshold for showDebugMessage: a message is shown only when its level is less than or equal
     * to this value. At 0, logSystemSettingsAndModules and logStatusIDs return without writing
     * anything.
     */
    protected int DEBUG_LEVEL = 0;

    // Necessary system settings used during invoice generation
    protected String taxDefinition;
    /**
     * Derived from ZEROAMOUNTINVOICELINES together with deleteZeroLines. A value of 2 makes both
     * true, 3 makes both false, and any other value, such as 1, gives zeroLines true and
     * deleteZeroLines false.
     */
    protected boolean zeroLines;
    protected boolean deliveryDaysUS;
    protected int creditSqueezeType;
    protected int fillARTransactionDateSysSetting;
    /**
     * These defaults matter only until postConstruct overwrites them. A failed boolean lookup
     * yields false, not the initializer value shown here.
     */
    protected boolean noRentOnDeliveryStop = false;
    protected boolean useLegalNameBillTo = true;
    protected boolean useLegalNameDelTo = true;
    protected boolean onlyMinAmountInvoice = false;
    protected boolean deleteZeroLines, useTurnoverGroup, creditSqueezeToAR = false, recOnSiteInventory;
    protected boolean sqOnWearerLevel = false;
    protected int roundTotalAmntInvoice = 0;
    protected boolean setPricePerChange = false;
    protected int weightDecimals = 1;
    protected int weeksWarnLossCharge = 0;
    protected boolean bFinalizeZeroAmount = false;

    // Other information about the plant
    protected Language plantLanguage;
    protected Currency plantCurrency;
    protected boolean hasUnderUse;
    protected boolean hasModuleWashChangesPerWeek;
    boolean hasModuleCorrectionsInvoicesInAdvance;
    protected int acceptGiroFormat;
    protected InvoiceFinalization invoiceFinalization;
    protected boolean invoiceCollapseModels;
    protected int invoiceInsuranceMethod;
    protected boolean isCustomerBNL;

    protected int invoicePriceDeterminationMethod;

    /**
     * Read directly in postConstruct rather than through getBooleanSystemSetting, so a failed
     * lookup defaults to true instead of false.
     */
    protected boolean checkInvoicedBU; // Check if the invoiced business unit must be checked
    protected boolean isNETPRICEONINVOICE;
    protected boolean hasBDE;

    protected boolean hasModuleMasterAccountManagement;

    protected int underUseMethod;
    protected boolean hasRENTBASEDONMAX;
    protected Logger logger = LogManager.getLogger();

    boolean hasInvoicePerActivity;

    /**
     * Static, so each instance's postConstruct overwrites the one value shared by all instances.
     * It is passed as the destination to every ScheduledProcessLogFile built in
     * createNewLogFileForInvoiceJob.
     */
    protected static int settingLogDestination;

    protected int inAdvancePriceDate;

    protected int clientInvoicedBasedOn;

    protected boolean hasWeekStatistics;
    protected boolean hasPWBBasis;
    protected boolean hasPWBRent;
    protected boolean hasBM2Excess;
    protected boolean hasRELATEDLOANBILLING;

    protected int invoiceInactiveCPLProducts;

    protected int lossForPoolMethod;

    protected boolean hasInvoiceCurrency;
    protected int exchangeRateDetermination;
    protected int exchangeRateDateDetermination;

    // counting special cases for log
    protected int noOfMissingPrices = 0;
    protected int noOfNotProcessedNotes = 0;
    protected int noOfNotClosedBatches = 0;

    protected ArrayList invoiceCreated;

    /**
     * Source of every setting value and module flag read in this class. Settings are asked for per
     * plant; modules are asked for without a plant.
     */
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Runs once after construction. The bundle is loaded first because the setting helpers build
     * their error messages from it. Settings are read next, then module flags through
     * retrieveModules, then the two exchange-rate settings, whose failure is only logged.
     */
    @PostConstruct
    public void postConstruct() throws ServerArchipelException {
        res = ABSResourceBundle.getBundle("InvoiceGenerator_Res", ABSStringUtils.getLocale(session.getCurrentLanguage()
                .getCode()));

        // load system settings
        DEBUG_LEVEL = getIntSystemSetting("DEBUG_LEVEL");
        taxDefinition = getStringSystemSetting("TAXDEFINITION");
        zeroLines = getIntSystemSetting("ZEROAMOUNTINVOICELINES") != 3; // not on zero amount
        bFinalizeZeroAmount = getBooleanSystemSetting("FINALIZEZEROAMTINVOICES");
        deliveryDaysUS = getBooleanSystemSetting("DELIVERYDAYS_US");
        sqOnWearerLevel = getBooleanSystemSetting("SQONWEARERLEVEL");
        useLegalNameBillTo = getBooleanSystemSetting("USELEGALNAMEBILLTO");
        useLegalNameDelTo = getBooleanSystemSetting("USELEGALNAMEDELTO");
        creditSqueezeType = getIntSystemSetting("CREDITSQUEEZETYPE");
        fillARTransactionDateSysSetting = getIntSystemSetting("FILLARTRANSACTIONDATE");
        creditSqueezeToAR = getBooleanSystemSetting("CREDITSQUEEZETOAR");
        noRentOnDeliveryStop = getBooleanSystemSetting("NORENTONDELIEVERYSTOP");
        onlyMinAmountInvoice = getBooleanSystemSetting("ONLYMINAMOUNTINVOICE");
        recOnSiteInventory = getBooleanSystemSetting("RECORDONSITEINVENTORY");
        // Compares the same raw setting that zeroLines used above. Reading it twice yields two
        // flags from one setting, with the combinations described at zeroLines.
        deleteZeroLines = (getIntSystemSetting("ZEROAMOUNTINVOICELINES") == 2);// delete lines
        useTurnoverGroup = getBooleanSystemSetting("USETURNOVERGROUP");
        roundTotalAmntInvoice = getIntSystemSetting("ROUNDTOTALINVOICEAMNT");
        setPricePerChange = getBooleanSystemSetting("SETPRICEPERCHANGE");
        weightDecimals = getIntSystemSetting("WEIGHTDECIMALSMANUALINPUT");
        invoiceCollapseModels = getBooleanSystemSetting("INVCOLLAPSEMODELS");
        invoiceInsuranceMethod = getIntSystemSetting("INVOICEINSURANCEMETHOD");
        inAdvancePriceDate = getIntSystemSetting("INADVANCEPRICEDATE");
        clientInvoicedBasedOn = getIntSystemSetting("CLIENTINVOICEDBASEDON");

        // insurance method of zero means same as 1
        if (invoiceInsuranceMethod == 0)
            invoiceInsuranceMethod = 1;

        // Like every int read through getIntSystemSetting, this falls back to 0 when the lookup
        // fails. So a missing setting and an explicit 0 are indistinguishable here.
        weeksWarnLossCharge = getIntSystemSetting("WEEKSWARNLOSSCHARGE");

        invoicePriceDeterminationMethod = getIntSystemSetting("INVPRICEDETERMMETHOD");
        underUseMethod = getIntSystemSetting("UNDERUSEMETHOD");

        invoiceInactiveCPLProducts = getIntSystemSetting("INVOICEINACTIVECPLPRODUCT");

        lossForPoolMethod = getIntSystemSetting("LOSSFORPOOLMETHOD");
        // This try/catch reports the failure through the bundle and then forces the fallback value
        // true below.
        try {
            checkInvoicedBU = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "CHECKINVOICEBUSINESSUNIT");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error _getting")
                    + " CHECKINVOICEBUSINESSUNIT " + res.getString("systemsetting_"), false, true);
            checkInvoicedBU = true;
        }
        isNETPRICEONINVOICE = getBooleanSystemSetting("NETPRICEONINVOICE");

        // The static destination is taken from the session's plant. Later calls to
        // createNewLogFileForInvoiceJob pass it on unchanged.
        settingLogDestination = ScheduledProcessLogFile.getSettingLogDestination(session.getCurrentBusinessUnit().getPlant());

        acceptGiroFormat = 0;

        // getIntSystemSetting already returns 0 on a failed lookup. This outer catch also covers
        // an exception thrown out of the helper's error handling, so the format always ends up 0
        // rather than stopping postConstruct.
        try {
            acceptGiroFormat = getIntSystemSetting("ACCEPTGIROFORMAT");
        } catch (Exception e1) {
            acceptGiroFormat = 0;
        }
        // The finalization bean is fetched only for a nonzero giro format. With format 0
        // invoiceFinalization stays null, so code that uses it must check acceptGiroFormat first.
        if (acceptGiroFormat != 0)
            invoiceFinalization = Main.getBean(InvoiceFinalization.class);

        // Is customer BNL?

        this.isCustomerBNL = CustomerCode.BNL.getCode().equalsIgnoreCase(getCompanyShortName());

        // Module flags are read after the settings. The logging methods print both groups, and the
        // currency code reads hasUnderUse together with underUseMethod.
        retrieveModules();

        // If either lookup fails, both fields may remain 0. For the currency methods, 0 means
        // taking the currency object's own rate and using the invoice date itself as the
        // exchange-rate date.
        try {
            exchangeRateDetermination = (systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "EXCHANGERATEDETERMINATION"));
            exchangeRateDateDetermination = (systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                    "EXCHRATEDATEDETERMINATION"));
        } catch (Exception ex) {
            ExceptionHandler.handleWithLogOnly(ex, ex.getMessage());
        }
    }

    /**
     * Reads a per-plant string setting for the session's plant. On any exception it reports a
     * localized message naming the setting and returns null. So taxDefinition is null when
     * TAXDEFINITION cannot be read.
     */
    protected String getStringSystemSetting(String settingName) throws ServerArchipelException {
        try {
            return (systemSettingsAndModulesMgr.getStringSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " "
                    + settingName + " " + res.getString("systemsetting_"), false, true);
            return null;
        }
    }

    /**
     * Per-plant boolean lookup. Any failure is reported with the setting name and turned into
     * false, so a missing flag reads as switched off.
     */
    protected boolean getBooleanSystemSetting(String settingName) throws ServerArchipelException {
        try {
            return (systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " "
                    + settingName + " " + res.getString("systemsetting_"), false, true);
            return false;
        }
    }

    /**
     * Per-plant integer lookup. A failure is reported and turned into 0. Several callers treat 0
     * specially, for example the insurance method, which is then raised to 1 in postConstruct.
     */
    protected int getIntSystemSetting(String settingName) throws ServerArchipelException {
        try {
            return (systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), settingName));
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Invoice_Generator"), res.getString("Error_getting") + " "
                    + settingName + " " + res.getString("systemsetting_"), false, true);
            return 0;
        }
    }

    /**
     *
     * @return true or false: whether it was found the right allowed types for the invoice lines in plant
     *
     * @see InvoiceLineType
     */
    protected boolean retrievePlantInvoiceLineTypes(ProxyCallbackProgressListener proxyPL) throws ServerArchipelException {
        // define the invoice line index-(ID) and the sequence in connection with the plant
        invoiceLineTypes = new InvoiceLineType[38];
        invoiceLineSequences = new int[38];

        // Every slot starts empty, so a type with no plant row answers false in
        // isInvoiceLineTypeDefined. Its sequence number reads 0.
        for (int i = 0; i < invoiceLineTypes.length; i++) {
            invoiceLineTypes[i] = null;
            invoiceLineSequences[i] = 0;
        }

        // retrieving invoice line types allowed in the plant
        SelectionCriteria sc = new SelectionCriteria();
        // Restricts the rows to the session plant's ID. The other two arguments are passed to
        // SelectionCriteria as they stand.
        sc.addCondition("plant", 1, Long.valueOf(session.getCurrentBusinessUnit().getPlant().getID()), 9);

        // retrieve all invoice line types associated to the plant
        ArrayList plantInvoiceLineTypes = pdPlantInvoiceLineType.getCollection(sc);
        // With no rows at all, the method stops before taxableCountry is loaded. The message is
        // set only when a listener was passed.
        if (plantInvoiceLineTypes == null || plantInvoiceLineTypes.isEmpty()) {
            if (proxyPL != null)
                proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage"));
            return false;
        }

        // The raw list holds PlantInvoiceLineType objects. Each row links one invoice line type to
        // the plant together with a sequence number.
        for (Iterator itInvLineTypes = plantInvoiceLineTypes.iterator(); itInvLineTypes.hasNext();) {
            PlantInvoiceLineType pInvLineType = (PlantInvoiceLineType) itInvLineTypes.next();

            // Special charges are attached only to line types that define them. The query joins on
            // the line type's ID and keeps only charges whose FIXEDAMOUNT is 'N'.
            if (pInvLineType.getInvoiceLineType().isDefineSpecialCharge()) {
                pInvLineType.getInvoiceLineType().setSpecialCharges(
                        pdSpecialCharge.loadRelatedChildren(
                                "select INVOICELINETYPECHARGE.INVOICELINETYPE_ID, INVOICELINETYPECHARGE.SPECIALCHARGE_ID, "
                                        + "        INVOICELINETYPECHARGE.SYSTEMUSER_ID, INVOICELINETYPECHARGE.TIMESTAMP " + "from INVOICELINETYPECHARGE, SPECIALCHARGE "
                                        + "where INVOICELINETYPECHARGE.INVOICELINETYPE_ID = ? "
                                        + "    and INVOICELINETYPECHARGE.SPECIALCHARGE_ID = SPECIALCHARGE.SPECIALCHARGE_ID "
                                        + "    and SPECIALCHARGE.FIXEDAMOUNT = 'N' ", pInvLineType.getInvoiceLineType().getID(),
                                "obvatia.bl.billing.SpecialCharge"));
            }

            // If two plant rows share the same type value, the later row in the list overwrites
            // the earlier one in both arrays.
            invoiceLineTypes[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getInvoiceLineType();
            invoiceLineSequences[pInvLineType.getInvoiceLineType().getType()] = pInvLineType.getSequenceNumber();
        }

        // At least one of the type values 1 to 4 must be present for the plant.
        boolean found = isInvoiceLineTypeDefined(1)
                || isInvoiceLineTypeDefined(2)
                || isInvoiceLineTypeDefined(3)
                || isInvoiceLineTypeDefined(4);
        // The early false return needs a listener. With proxyPL null, the method goes on to load
        // the taxable country and returns true.
        if (!found && proxyPL != null) {
            // no invoice line type found not mandatory
            proxyPL.setErrorMessage(res.getString(" proxyPL_ErrorMessage1")
                    + " " + res.getString("invoice_line_types"));
            return false;
        }

        taxableCountry = pdCountry.getTaxableCountry();

        return true;
    }

    /**
     * Valid only after retrievePlantInvoiceLineTypes has created the array. The argument must lie
     * between 0 and 37.
     */
    protected boolean isInvoiceLineTypeDefined(int invoiceLineType) {
        return (invoiceLineTypes[invoiceLineType] != null);
    }

    /**
     * Retrieves commonly used statuses
     * @throws ServerArchipelException
     */
    protected void retrieveStatuses() throws ServerArchipelException {
        statusInvoice = new Status();
        statusInvoice.setStatusType("IN");
        statusInvoice.setCode("1");
        pdStatus.loadByUniqueIndex(statusInvoice);

        statusFinalInvoice = new Status();
        statusFinalInvoice.setStatusType("IN");
        statusFinalInvoice.setCode("2");
        pdStatus.loadByUniqueIndex(statusFinalInvoice);

        statusPackingNote = new Status();
        statusPackingNote.setStatusType("PN");
        statusPackingNote.setCode("10");
        pdStatus.loadByUniqueIndex(statusPackingNote);

        statusDelNoteInProgress = new Status();
        statusDelNoteInProgress.setStatusType("PN");
        statusDelNoteInProgress.setCode("20");
        pdStatus.loadByUniqueIndex(statusDelNoteInProgress);

        statusDelNotePrinted = new Status();
        statusDelNotePrinted.setStatusType("PN");
        statusDelNotePrinted.setCode("30");
        pdStatus.loadByUniqueIndex(statusDelNotePrinted);

        statusWNoteInProgress = new Status();
        statusWNoteInProgress.setStatusType("WN");
        statusWNoteInProgress.setCode("20");
        pdStatus.loadByUniqueIndex(statusWNoteInProgress);

        statusWNotePrinted = new Status();
        statusWNotePrinted.setStatusType("WN");
        statusWNotePrinted.setCode("30");
        pdStatus.loadByUniqueIndex(statusWNotePrinted);
    }

    /**
     * Indents the message with one tab per level and shows it only when level is at most
     * DEBUG_LEVEL. With DEBUG_LEVEL 3, a level-2 call prints two tabs before the text, and a
     * level-4 call prints nothing. File entries use priority 5.
     */
    protected void showDebugMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, int level,
                                    String message) {
        if (level <= DEBUG_LEVEL) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < level; i++)
                ABSStringUtils.concatenateStringsToStringBuilder(builder, TAB);

            if (proxyPL != null)
                proxyPL.setMessage(builder.toString() + message);
            if (fw != null)
                this.addToLog(fw, builder.toString() + message, 5);
        }
    }

    /**
     * Plain message: it goes to the listener as a normal message and to the file with priority 1.
     */
    protected void showMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null)
            proxyPL.setMessage(message);
        if (fw != null)
            this.addToLog(fw, message, 1);
    }

    /**
     * Error counterpart: it goes to the listener's error channel and to the file with priority 3.
     */
    protected void showErrorMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw, String message) {
        if (proxyPL != null)
            proxyPL.setErrorMessage(message);
        if (fw != null)
            this.addToLog(fw, message, 3);
    }

    /**
     * Warning counterpart: listener warning and file priority 2. Debug, info, warning and error
     * thus map to 5, 1, 2 and 3.
     */
    protected void showWarningMessage(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile fw,
                                      String message) {
        if (proxyPL != null)
            proxyPL.setWarningMessage(message);
        if (fw != null)
            this.addToLog(fw, message, 2);
    }

    /**
     * Writes without a specific priority by passing -1.
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message) {
        this.addToLog(fw, message, -1);
    }

    /**
     * Always logs at info level through log4j, even when fw is null. A ServerArchipelException
     * from writing the file is swallowed, so a file problem does not interrupt the caller.
     */
    protected void addToLog(ScheduledProcessLogFile fw, String message, int priority) {
        logger.info(message);
        if (fw != null) {
            try {
                fw.addMessageLinePlusNewLine(message, priority);
            } catch (ServerArchipelException e) {
                // don't do anything error occured writing on file
            }
        }
    }

    /**
     * Job-log variant taking the interface type. Unlike addToLog, fw is not checked for null. A
     * write failure is only logged.
     */
    protected void addToLogForInvoiceJob(IScheduledProcessLogFile fw, String message) {
        logger.info(message);
        try {
            fw.addMessageLinePlusNewLine(message);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");

        }
    }

    /**
     * Writes the message plus CRLF straight to the writer. An IOException goes to the caller, and
     * the writer is neither flushed nor closed here.
     */
    protected void addToLogForInvoiceJob(FileWriter fw, String message) throws IOException {
        logger.info(message);
        fw.write(message + NEWLINE);
    }

    /**
     *
     * @param poDesc object holding the descriptions
     * @param customerLanguage Language
     */
    protected void updateStrDescription(PersistentObjectDesc poDesc, Language customerLanguage) {
        DescriptionObject dObj = poDesc.getDescription(customerLanguage);

        // If the description is empty get the plant language
        if (dObj == null)
            dObj = poDesc.getDescription(plantLanguage);

        if (dObj != null) {
            // Clear the language of the found description
            dObj.setLanguage(null);
        }
    }

    /**
     *
     * @param invLineType Type needed to get the description
     * @param customerLanguage Language needed to return the description
     * @return String the description of the invoice line
     */
    protected String getInvLineDescription(InvoiceLineType invLineType, Language customerLanguage) {
        DescriptionObject dObj = invLineType.getDescription(customerLanguage);

        if (dObj == null)
            dObj = invLineType.getDescription(this.plantLanguage);

        if (dObj != null)
            return dObj.getDescription();
        else
            return invLineType.getFactoryDescription();
    }

    /**
     *
     * @param invLineSubType Subtype needed to get the description
     * @param customerLanguage Language that will see the description
     * @return String the description of subtype
     */
    protected String getInvLineSubTypeDescription(InvoiceLineSubType invLineSubType, Language customerLanguage) {
        DescriptionObject dObj = invLineSubType.getDescription(customerLanguage);

        if (dObj == null)
            dObj = invLineSubType.getDescription(this.plantLanguage);

        if (dObj != null)
            return dObj.getDescription();
        else
            return "";
        // return empty descritpion if no description is defined for any language (including plant language)
    }

    /**
     * Creates a new log file for a certain business unit and fileName
     * @param fileName the last part of the file name
     * @return the new log file
     */
    protected synchronized ScheduledProcessLogFile createNewLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode,
                                                                                 String fileName, String buCode, java.sql.Timestamp startTimestamp, long absLogProcessJob_ID) {

        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary"))
            fileName = jobCode + "_" + logMask + "_" + fileName;
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName;

        String folder = null;

        // A non-empty global log folder selects a per-run folder under invoiceJobLogDir, named
        // jobCode_mask. Otherwise the relative folder INVOICE is used.
        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
        else
            folder = "INVOICE";

        try {
            return new ScheduledProcessLogFile(fileName, null, absLogProcessJob_ID, settingLogDestination, folder);
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
        return null;
    }

    /**
     * Generates a new log file with the specified prefix
     */
    protected synchronized File createLogFile(String fileName) {
        return this.createLogFile("INVOICE", fileName);
    }

    /**
     * Generates a new log file with the specified prefix in the proper log folder
     */
    protected synchronized File createLogFile(String directory, String fileName) {

        Calendar cal = ABSCalendar.getInstance();
        String logMask = sdf.format(cal.getTime());
        // If the current minute already gave the previous file its mask, the calendar moves
        // forward one minute at a time until the mask differs. So three files requested in the
        // same minute get three consecutive minute stamps.
        while (logMask.equals(lastLogMask)) {
            cal.add(Calendar.MINUTE, 1);
            logMask = sdf.format(cal.getTime());
        }
        // Remembering the mask in the static field makes the next call, from any instance, skip
        // past it.
        lastLogMask = logMask;
        fileName = fileName + "_" + logMask + ".log";

        String folder = null;

        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = ABSFolders.getInstance().getLogFolder() + File.separatorChar + directory;
        else
            folder = "INVOICE";

        HelperTools.makeFolder(folder);

        return new File(folder, fileName);
    }

    /**
     * Generates a new log file with the specified name for an invoice job
     */
    protected synchronized File createLogFileForInvoiceJob(String invoiceJobLogDir, String jobCode, String fileName,
                                                           String buCode, Timestamp startTimestamp) {
        String logMask = sdf.format(startTimestamp);
        if (fileName.equals("Summary"))
            fileName = jobCode + "_" + logMask + "_" + fileName + ".log";
        else
            fileName = jobCode + "_" + buCode + "_" + logMask + "_" + fileName + ".log";
        String folder = null;

        if (ABSFolders.getInstance().getLogFolder().length() > 0)
            folder = invoiceJobLogDir + File.separatorChar + jobCode + "_" + logMask;
        else
            folder = "INVOICE";

        HelperTools.makeFolder(folder);

        return new File(folder, fileName);
    }

    /**
     * Orders special charges for adding to an invoice, going by the code below. Charges that do
     * not depend on the invoice amount come first, sorted by code. The charge given to the
     * constructor goes last among them, and charges that depend on the invoice amount follow,
     * sorted by code. With fixed A and C, constructor charge B, and amount-dependent D and E, the
     * order is A, C, B, D, E.
     */
    public static class MySpecialChargeComparator implements Comparator {
        /**
         * May be null, in which case charges that do not depend on the amount are ordered by code
         * alone.
         */
        protected SpecialCharge spChargeAppliedToSpecialCharge;

        public MySpecialChargeComparator(SpecialCharge spChargeAppliedToSpecialCharge) {
            this.spChargeAppliedToSpecialCharge = spChargeAppliedToSpecialCharge;
        }

        @Override
        public int compare(Object o1, Object o2) {
            SpecialCharge specialCharge1 = (SpecialCharge) o1;
            SpecialCharge specialCharge2 = (SpecialCharge) o2;

            // The order for the special charges to add must be:
            // 1. Special charges that have an amount dependent on invoice amount
            // 2. Fixed charges -> order by code, or by charge applied to special charge
            if (specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount())
                return specialCharge1.getCode().compareTo(specialCharge2.getCode());

            if (!specialCharge1.dependsOnInvoiceAmount() && specialCharge2.dependsOnInvoiceAmount())
                return -1;

            if (specialCharge1.dependsOnInvoiceAmount() && !specialCharge2.dependsOnInvoiceAmount())
                return 1;

            // Both specialCharge1 and specialCharge 2 are fixed charges
            if (spChargeAppliedToSpecialCharge != null) {
                if (specialCharge2.equals(spChargeAppliedToSpecialCharge))
                    return -1;

                if (specialCharge1.equals(spChargeAppliedToSpecialCharge))
                    return 1;
            }

            return specialCharge1.getCode().compareTo(specialCharge2.getCode());
        }
    }

    /**
     * Returns the customer specific tax type for an invoice line type and subtype, 0 if none applies.
     *
     * @param invoiceLineTypeID ID of the invoice line type
     * @param invoiceLineSubtype invoice line subtype
     * @return the tax type
     */
    public static int getTaxTypeForCustomerSpecificTax(long invoiceLineTypeID, long invoiceLineSubtype) {
        int taxType = 0;

        if ((invoiceLineTypeID == 1L)
                || (invoiceLineTypeID == 22L)
                || (invoiceLineTypeID == 11L)
                || (invoiceLineTypeID == 30L)) {
            taxType = 1;
        } else if ((invoiceLineTypeID == 2L)) {
            if (invoiceLineSubtype == 15L) {
                taxType = 5;
            } else {
                taxType = 2;
            }
        } else if (invoiceLineTypeID == 7L
                || invoiceLineTypeID == 8L
                || invoiceLineTypeID == 9L) {
            taxType = 3;
        } else if (invoiceLineTypeID == 5L) {
            taxType = 4;
        }
        return taxType;
    }

    /**
     * Writes some of the system settings and modules to the log object in order to know the configuration used for the
     * process.
     *
     * @param proxyPL Proxy progress listener used for recording messages to the monitor
     * @throws ServerArchipelException
     */
    protected void logSystemSettingsAndModules(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing)
            throws ServerArchipelException {
        try {
            if (DEBUG_LEVEL == 0)
                return;

            // =========================== WRITE SYSTEM SETTINGS TO LOG FILE ==============================

            this.showDebugMessage(
                    proxyPL,
                    logProcessing,
                    DEBUG_LEVEL,
                    "System settings: "
                            + "    TAXDEFINITION=" + taxDefinition + ";\n"
                            + "                   ZEROAMOUNTINVOICELINES="
                            + getIntSystemSetting("ZEROAMOUNTINVOICELINES") + ";\n"
                            + "                   DELIVERYDAYS_US=" + deliveryDaysUS + ";\n"
                            + "                   SQONWEARERLEVEL=" + sqOnWearerLevel + ";\n"
                            + "                   USELEGALNAMEBILLTO=" + useLegalNameBillTo + ";\n"
                            + "                   USELEGALNAMEDELTO=" + useLegalNameDelTo + ";\n"
                            + "                   CREDITSQUEEZETYPE=" + creditSqueezeType + ";\n"
                            + "                   CREDITSQUEEZETOAR=" + creditSqueezeToAR + ";\n"
                            + "                   NORENTONDELIEVERYSTOP=" + noRentOnDeliveryStop + ";\n"
                            + "                   ONLYMINAMOUNTINVOICE=" + onlyMinAmountInvoice + ";\n"
                            + "                   RECORDONSITEINVENTORY=" + recOnSiteInventory + ";\n"
                            + "                   USETURNOVERGROUP=" + useTurnoverGroup + ";\n"
                            + "                   ROUNDTOTALINVOICEAMNT=" + roundTotalAmntInvoice + ";\n"
                            + "                   SETPRICEPERCHANGE=" + setPricePerChange + ";\n"
                            + "                   WEIGHTDECIMALSMANUALINPUT=" + weightDecimals + ";\n"
                            + "                   INVCOLLAPSEMODELS=" + invoiceCollapseModels + ";\n"
                            + "                   INVOICEINSURANCEMETHOD=" + invoiceInsuranceMethod + ";\n"
                            + "                   WEEKSWARNLOSSCHARGE=" + weeksWarnLossCharge + ";\n"
                            + "                   INVPRICEDETERMMETHOD=" + invoicePriceDeterminationMethod + ";\n"
                            + "                   CHECKINVOICEBUSINESSUNIT=" + checkInvoicedBU + ";\n"
                            + "                   NETPRICEONINVOICE=" + isNETPRICEONINVOICE + ";\n"
                            + "                   CHARGEWASHCOGCHGWEEK="
                            + systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "CHARGEWASHCOGCHG/WEEK")
                            + ";\n"
                            + "                   CHARGEWASHCHGWEEK="
                            + systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "CHARGEWASHCHG/WEEK")
                            + ";\n"
                            + "                   CHANGESWEEKRELATEDTOMAX="
                            + systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "CHANGESWEEKRELATEDTOMAX")
                            + ";\n"
                            + "                   CHARGESOILWGHTONDELDATE="
                            + systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(),
                            "CHARGESOILWGHTONDELDATE")
                            + ";\n"
                            + "                   UNDERUSEMETHOD="
                            + underUseMethod
                            + ";\n"
                            + "                   INADVANCEPRICEDATE="
                            + inAdvancePriceDate
                            + ";\n"
                            + "                   CLIENTINVOICEDBASEDON="
                            + clientInvoicedBasedOn
                            + ";\n"
                            + "                   INVOICEINACTIVECPLPRODUCT="
                            + invoiceInactiveCPLProducts
                            + ";\n"
                            + "                  LOSSFORPOOLMETHOD="
                            + lossForPoolMethod
                            + "");

            // =========================== WRITE MODULES TO LOG FILE ==============================

            this.showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Modules        : " + "UNDERUSE=" + hasUnderUse
                    + ";\n                WASHCHANGESPERWEEK=" + hasModuleWashChangesPerWeek + ";\n                ACCEPTGIROFORMAT=" + acceptGiroFormat
                    + ";\n                MASTERACCOUNTMANAGEMENT=" + hasModuleMasterAccountManagement + ";\n                BDE=" + hasBDE
                    + ";\n                CORRECTIONSINVOICESINADVANCE=" + hasModuleCorrectionsInvoicesInAdvance + ";\n                RENTBASEDONMAX="
                    + hasRENTBASEDONMAX + ";\n                INVOICEPERACTIVITY=" + hasInvoicePerActivity + ";\n                BM2EXCESS="
                    + hasBM2Excess + ";\n                RELATEDLOANBILLING=" + hasRELATEDLOANBILLING + ";\n                INVOICECURRENCY="
                    + hasInvoiceCurrency + ";\n                PWBRENT=" + hasPWBRent);

            // =========================== WRITE DATABASECODE TO LOG FILE ==============================

            this.showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "DATABASECODE    :" + getCompanyShortName());
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * Writes on the log file the status ID and the type for each of the invoice/packing note statuses used in the
     * process
     *
     * @param proxyPL Proxy progress listener used for recording messages to the monitor
     */
    protected void logStatusIDs(ProxyCallbackProgressListener proxyPL, ScheduledProcessLogFile logProcessing) {
        try {
            if (DEBUG_LEVEL == 0)
                return;

            // Write the status IDs to log file
            this.showDebugMessage(proxyPL, logProcessing, DEBUG_LEVEL, "Status IDs: " + "INVOICE_UNSETTLED=" //$NON-NLS-1$
                    + statusInvoice.getID() + ";INVOICE_SETTLED=" + statusFinalInvoice.getID() + ";\n            PACKINGNOTE=" //$NON-NLS-1$
                    + statusPackingNote.getID() + ";PACKINGNOTE_IN_PROGRESS=" + statusDelNoteInProgress.getID() + ";PACKINGNOTE_PRINTED=" //$NON-NLS-1$
                    + statusDelNotePrinted.getID() + ";\n            WEIGHINGNOTE_IN_PROGRESS=" + statusWNoteInProgress.getID() //$NON-NLS-1$
                    + ";WEIGHINGNOTE_PRINTED=" + statusWNotePrinted.getID()); //$NON-NLS-1$
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Cannot_write_to"));
        }
    }

    /**
     * With the setting at 0 or below, the result is the invoice date. Above 0, it takes the end
     * date if present, otherwise the next-period start date, otherwise the invoice date. For
     * example, setting 1 with no end date and a next-period start returns that start. Being
     * static, it can be called without an instance.
     */
    public static final Date computeArTransactionDate(InvoiceHeader invoiceHeader, int fillARTransactionDateSysSetting) {
        Date arTransactionDate = invoiceHeader.getInvoiceDate();

        if (fillARTransactionDateSysSetting > 0) {
            if (invoiceHeader.getEndDate() == null) {
                if (invoiceHeader.getNextPeriodStartDate() == null) {
                    arTransactionDate = invoiceHeader.getInvoiceDate();
                } else {
                    arTransactionDate = invoiceHeader.getNextPeriodStartDate();
                }
            } else {
                arTransactionDate = invoiceHeader.getEndDate();
            }
        }

        return arTransactionDate;
    }

    /**
     * Applies the FILLARTRANSACTIONDATE value this instance read in postConstruct.
     */
    protected Date computeArTransactionDate(InvoiceHeader invoiceHeader) {
        return computeArTransactionDate(invoiceHeader, this.fillARTransactionDateSysSetting);
    }

    /**
     *
     * @param invoiceFrequencyNumber long
     * @return boolean true if the price code is a monthly based price indicator
     */

    public boolean isMonthlyPrice1(long invoiceFrequencyNumber) {
        return invoiceFrequencyNumber == 111L
                || invoiceFrequencyNumber == 121L
                || invoiceFrequencyNumber == 131L
                || invoiceFrequencyNumber == 141L
                || invoiceFrequencyNumber == 161L
                || invoiceFrequencyNumber == 171L;
    }

    /**
     * The exchange-rate date for the invoice's own currency is the invoice date, or the day before
     * it when exchangeRateDateDetermination is nonzero; other currencies take the date passed in.
     * Since && binds tighter than ||, EU rounding runs for type 1, or for type 2 in a different
     * currency. Type 0, or type 2 in the same currency, copies the header's rounding amount. The
     * create flag then chooses between insert and update.
     */
    protected void createOrUpdateInvoiceHeaderCurrency(InvoiceHeader ih, boolean create, int invoiceCurrencyType,
                                                       boolean sameCurrency, Date exchangeRateDate, double exchangeRate, InvoiceHeaderCurrency ihc) throws ServerArchipelException {

        ihc.setExchangeRateDate(sameCurrency ? exchangeRateDateDetermination == 0 ? ih.getInvoiceDate() : ABSDateUtils
                .getDatePlusDays(ih.getInvoiceDate(), -1) : exchangeRateDate);
        ihc.setExchangeRate(exchangeRate);

        if (invoiceCurrencyType == 1 || invoiceCurrencyType == 2 && !sameCurrency) {
            ihc.roundEUAmounts(ih.getRealCollectionType());
        } else {
            ihc.setRoundingAmount(ih.getRoundingAmount());
        }
        if (create)
            pdInvoiceHeaderCurrency.create(ihc);
        else
            pdInvoiceHeaderCurrency.store(ihc);

    }

    /**
     * Builds a fresh currency record for a various-type line, using a factor of 1 for the
     * invoice's own currency and the currency object's rate otherwise. Line type 18 is always
     * inserted, even on update. When create ends up false, the record is only returned and not
     * stored here. A price is converted only for type 16 and only when it is not -999.
     */
    protected InvoiceLineVariousCurrency createOrUpdateInvoiceLineVariousCurrency(InvoiceLineVarious invLine,
                                                                                  boolean create, Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
        double exchangeRate = currency.getExchangeRate();
        InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(invLine.getID());
        ilvc.setCurrency(currency);
        ilvc.setInvoiceCurrencyType(invoiceCurrencyType);

        if (!create && invLine.getInvoiceLineType().getID() == 18L) {
            create = true;
        }

        if (invLine.getInvoiceLineType().getID() == 16L
                && invLine.getPrice() != -999) {
            ilvc.setPrice(invLine.getPrice() * (sameCurrency ? 1 : exchangeRate));
        }
        ilvc.setOverAmount(invLine.getOverAmount() * (sameCurrency ? 1 : exchangeRate));
        ilvc.setVatAmount(invLine.getAmount() * (sameCurrency ? 1 : exchangeRate));

        // In a different currency, amounts round to the invoice-amount decimals and the price to
        // the currency's decimals. For type 16, the amount is then recomputed from the rounded
        // price. With price 0.333, rate 3, quantity 100 and two decimals, the price becomes 1.00
        // and the amount 100.00, instead of 33.3 times 3, which is 99.90.
        if (!sameCurrency) {
            ilvc.setOverAmount(ABSNumberUtils.round(ilvc.getOverAmount(), currency.getInvoiceAmountDecimals()));
            ilvc.setVatAmount(ABSNumberUtils.round(ilvc.getVatAmount(), currency.getInvoiceAmountDecimals()));

            if (invLine.getInvoiceLineType().getID() == 16L
                    && invLine.getPrice() != -999) {
                ilvc.setPrice(ABSNumberUtils.round(ilvc.getPrice(), currency.getDecimals()));

                if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0) {
                    ilvc.setVatAmount(
                            ABSNumberUtils.round(ilvc.getPrice() * invLine.getBilledQty(), currency.getInvoiceAmountDecimals()));
                }
            }

        }
        if (create)
            pdInvoiceLineVariousCurrency.create(ilvc);
        return ilvc;
    }

    /**
     * Line type 17 is always inserted. Repair price per minute is converted without rounding. In
     * the invoice's own currency, price and amount are copied, except a price of -999. Otherwise
     * the price is converted and rounded, and the amount is rebuilt as price divided by price
     * factor, times quantity, less the discount. For example, 12.50 with factor 10, quantity 40
     * and 20 percent discount gives 40.00.
     */
    protected InvoiceLineCurrency createOrUpdateInvoiceLineCurrency(InvoiceLine invLine, boolean create,
                                                                    Currency currency, int invoiceCurrencyType, boolean sameCurrency) throws ServerArchipelException {
        double exchangeRate = currency.getExchangeRate();
        InvoiceLineCurrency ilc = new InvoiceLineCurrency(invLine.getID());
        ilc.setCurrency(currency);
        ilc.setInvoiceCurrencyType(invoiceCurrencyType);

        if (!create && invLine.getInvoiceLineType().getID() == 17L) {
            create = true;
        }
        ilc.setRepairPricePerMinute(invLine.getRepairPricePerMinute() * (sameCurrency ? 1 : exchangeRate));
        if (sameCurrency) {
            if (invLine.getPrice() != -999)
                ilc.setPrice(invLine.getPrice());
            ilc.setAmount(invLine.getAmount());
        } else {
            if (invLine.getPrice() != -999)
                ilc.setPrice(ABSNumberUtils.round(invLine.getPrice() * exchangeRate, currency.getDecimals()));

            int priceFactor = 1;
            if (invLine instanceof InvoiceLineProduct) {
                priceFactor = ((InvoiceLineProduct) invLine).getPriceFactor();
            }
            if (invLine.getBilledQty() != 0 && invLine.getPrice() != 0) {
                ilc.setAmount(ABSNumberUtils.round(ilc.getPrice() / (priceFactor) * invLine.getBilledQty()
                        * ((100.0 - invLine.getDiscountPercentage()) / 100), currency.getInvoiceAmountDecimals()));
            } else {
                // With a zero quantity or zero price, the line's own amount is converted and
                // rounded instead of being rebuilt from the price.
                ilc.setAmount(ABSNumberUtils.round(invLine.getAmount() * exchangeRate, currency.getInvoiceAmountDecimals()));
            }
        }
        if (create) {
            pdInvoiceLineCurrency.create(ilc);
        }
        return ilc;
    }

    /**
     * Writes header and line currency records for up to three currencies. Slot 0 is the invoice
     * currency, slot 1 the customer's invoice currency and slot 2 the customer's plant currency; a
     * null slot is skipped. The slot index becomes the invoice currency type. The same currency in
     * two slots gets one record per slot.
     */
    protected void createOrUpdateInvoiceHeaderCurrencyWithLines(InvoiceHeader invoiceHeader, boolean create)
            throws ServerArchipelException {

        ArrayList<Currency> currencies = new ArrayList<Currency>();
        currencies.add(invoiceHeader.getCurrency());
        currencies.add(invoiceHeader.getCustomer().getInvoiceCurrency());
        currencies.add(invoiceHeader.getCustomer().getPlantCurrency());

        Date exchangeRateDate = exchangeRateDateDetermination == 0 ? invoiceHeader.getInvoiceDate()
                : ABSDateUtils.getDatePlusDays(invoiceHeader.getInvoiceDate(), -1);

        for (int i = 0; i <= 2; i++) {
            Currency currency = currencies.get(i);
            if (currency == null)
                continue;
            double exchangeRate = 1;
            double amount = 0;
            double amountWithoutTax = 0;
            double amountUnderuse = 0;
            Iterator itInvLines;
            boolean sameCurrency = currency.equals(invoiceHeader.getCurrency());

            InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(invoiceHeader.getID());
            ihc.setCurrency(currency);
            ihc.setInvoiceCurrencyType(i);

            // The rate stays 1 for the invoice's own currency. On create it comes from the
            // currency object, or, when exchangeRateDetermination is nonzero, from the rate table.
            // On update it is the rate stored earlier in the header currency record.
            if (!sameCurrency) {
                if (create) {
                    if (exchangeRateDetermination == 0) {
                        exchangeRate = currency.getExchangeRate();
                    } else {
                        // The lookup returns the rate at index 0 and its date at index 1. When the
                        // list is empty, the rate stays 1.
                        ArrayList exchangeRateValues = pdCurrencyExchangeRate.getExchangeRateForCurrenciesAndDate(
                                invoiceHeader.getCurrency().getID(), currency.getID(), exchangeRateDate);
                        if (!exchangeRateValues.isEmpty()) {
                            exchangeRate = (Double) exchangeRateValues.get(0);
                            // Writing the rate back into the currency object matters because both
                            // line helpers read currency.getExchangeRate(). Without it, the lines
                            // would use a different rate from the header.
                            currency.setExchangeRate(exchangeRate);
                            exchangeRateDate = (Date) exchangeRateValues.get(1);
                        }
                    }
                } else {
                    // On update the stored record supplies the rate, so regenerated lines reuse
                    // the rate from creation instead of the current one.
                    pdInvoiceHeaderCurrency.load(ihc);
                    exchangeRate = ihc.getExchangeRate();
                    currency.setExchangeRate(exchangeRate);
                }
            }
            // Lines of type 16 or 18 take the various-currency path; all other lines take the
            // normal path. Only lines marked extend add to the total amount.
            for (itInvLines = invoiceHeader.getInvoiceLines().iterator(); itInvLines.hasNext();) {
                InvoiceLine invLine = (InvoiceLine) itInvLines.next();
                // For types 16 and 18, the record's VAT amount is what is summed. Only type 16
                // also counts toward the amount excluding tax.
                if (invLine.getInvoiceLineType().getID() == 18L
                        || invLine.getInvoiceLineType().getID() == 16L) {
                    InvoiceLineVariousCurrency ilvc = createOrUpdateInvoiceLineVariousCurrency((InvoiceLineVarious) invLine,
                            create, currency, i, sameCurrency);
                    if (invLine.isExtend()) {
                        amount += ilvc.getVatAmount();
                        if (invLine.getInvoiceLineType().getID() == 16L) {
                            amountWithoutTax += ilvc.getVatAmount();
                        }
                    }
                } else {
                    InvoiceLineCurrency ilc = createOrUpdateInvoiceLineCurrency(invLine, create, currency, i,
                            sameCurrency);

                    if (invLine.isExtend()) {
                        amount += ilc.getAmount();
                    }
                    // Lines of type 9 count toward the amount excluding tax only when extended.
                    // Every other type counts regardless of the extend flag.
                    if (invLine.getInvoiceLineType().getID() != 9L || invLine.isExtend()) {
                        amountWithoutTax += ilc.getAmount();
                    }
                    // Also accumulate the value of the under use lines
                    if (hasUnderUse && underUseMethod == 2
                            && invLine.getInvoiceLineType().getID() == 1L
                            && invLine.getInvoiceLineSubType() == 6L) {
                        amountUnderuse += ilc.getAmount();
                    }
                }
            }
            // When the header is its own parent, its total excluding VAT, converted at the current
            // rate, replaces the line sum. It is also added to the total. A total of 100 at rate
            // 1.2 with 24 from extended lines gives 120 excluding tax and 144 in all.
            if (invoiceHeader.getParentInvoiceHeaderID() == invoiceHeader.getID()) {
                amountWithoutTax = invoiceHeader.getTotalAmountExclVAT() * exchangeRate;
                amount += amountWithoutTax;
            }
            // All three totals round to the target currency's invoice-amount decimals before they
            // are stored.
            amountWithoutTax = ABSNumberUtils.round(amountWithoutTax, currency.getInvoiceAmountDecimals());
            amount = ABSNumberUtils.round(amount, currency.getInvoiceAmountDecimals());
            amountUnderuse = ABSNumberUtils.round(amountUnderuse, currency.getInvoiceAmountDecimals());

            // The invoice's own currency copies the header's figures unchanged. Other currencies
            // store the computed sums, with both pre-billed and pay-this set to the same total.
            ihc.setPreBillAmount(sameCurrency ? invoiceHeader.getPreBilledAmount() : amount);
            ihc.setPayThisAmount(sameCurrency ? invoiceHeader.getPayThisAmount() : amount);
            ihc.setTotalAmountExclVAT(sameCurrency ? invoiceHeader.getTotalAmountExclVAT() : amountWithoutTax);
            ihc.setUnderUseAmount(sameCurrency ? invoiceHeader.getUnderUseAmount() : amountUnderuse);

            createOrUpdateInvoiceHeaderCurrency(invoiceHeader, create, i, currency
                    .equals(invoiceHeader.getCurrency()), exchangeRateDate, exchangeRate, ihc);

        }

    }

    /**
     * Writes the column header row of the missing-prices log at priority 3, with the columns
     * joined by LOG_SEPARATOR.
     */
    protected void initLogMissingPricesInvoiceJob(ScheduledProcessLogFile logMissingPrices) {
        addToLog(logMissingPrices, res.getString("Line_") + LOG_SEPARATOR + res.getString("Type") + LOG_SEPARATOR
                + res.getString("Bill_to_customer") + LOG_SEPARATOR + res.getString("Del_to_customer") + LOG_SEPARATOR
                + res.getString("Product") + LOG_SEPARATOR + res.getString("Size") + LOG_SEPARATOR
                + res.getString("Finishing_Method"), 3);
    }

    /**
     * Header row of the not-processed-notes log, written in the same separator format at priority
     * 3.
     */
    protected void initLogNotProcessedNotes(ScheduledProcessLogFile logNotProcessedNotes) {
        addToLog(logNotProcessedNotes, res.getString("_Type_of_Note_") + LOG_SEPARATOR + res.getString("Note_")
                + LOG_SEPARATOR + res.getString("Customer_") + LOG_SEPARATOR + res.getString("date") + LOG_SEPARATOR
                + res.getString("status"), 3);
    }

    /**
     * Fixed-width header whose column widths add up to 89 characters, followed by an underline of
     * 90 dashes. The header uses priority 3, and the underline the default of -1.
     */
    protected void initLogNotClosedBatches(ScheduledProcessLogFile logNotClosedBatches) {
        addToLog(logNotClosedBatches, ABSStringUtils.rightPad(res.getString("BusinessUnit"), 16, ' ')
                + ABSStringUtils.rightPad(res.getString("Year"), 6, ' ') + ABSStringUtils.rightPad(res.getString("Week"), 5, ' ')
                + ABSStringUtils.rightPad(res.getString("Batch"), 10, ' ') + ABSStringUtils.rightPad(res.getString("Day"), 12, ' ')
                + ABSStringUtils.rightPad(res.getString("Customer"), 30, ' ')
                + ABSStringUtils.rightPad(res.getString("NumberOfNotes"), 10, ' '), 3);
        addToLog(logNotClosedBatches, ABSStringUtils.rightPad(DASH, 90, DASH_CH));
    }

    /**
     * Starts with a blank line at priority 1, then writes the column header of the
     * not-invoiced-customers log at priority 3.
     */
    protected void initLogNotInvoicedCustomers(ScheduledProcessLogFile logNotInvoicedCustomers) {
        addToLog(logNotInvoicedCustomers, NEWLINE, 1);
        addToLog(logNotInvoicedCustomers, res.getString("logCustomer") + LOG_SEPARATOR + res.getString("logName") + LOG_SEPARATOR
                + res.getString("logLastInvoiceDate") + LOG_SEPARATOR + res.getString("logReason"),
                3);
    }

    /**
     * Initializes data like plant language, invoice line types, turnover
     * groups, etc. and also writes some information to the log object (like system settings, modules and status types)
     *
     * @param proxyPL Proxy progress listener used for recording messages to the monitor
     * @return True if everything was ok, false if obligatory data was missing
     * @throws ServerArchipelException
     */
    protected boolean initializeGeneralData(ProxyCallbackProgressListener proxyPL,
                                            ScheduledProcessLogFile logProcessing, boolean alsoAdditional) throws ServerArchipelException {

        pdPlant.loadInfo(session.getCurrentBusinessUnit().getPlant());
        plantLanguage = session.getCurrentBusinessUnit().getPlant().getLanguage();

        // Get the default currency for the plant country
        Country plantCountry = session.getCurrentBusinessUnit().getPlant().getCountry();
        pdCountry.loadInfo(plantCountry);
        plantCurrency = plantCountry.getDefaultCurrency();

        if (!this.retrievePlantInvoiceLineTypes(proxyPL))
            return false;

        retrieveStatuses();

        if (alsoAdditional) {
            // A null criteria asks for every invoice line type, not only those allowed in the
            // plant.
            ArrayList invoiceLineTypes = this.pdInvoiceLineType.getCollection(null);

            this.turnoverGroups = new TurnoverGroup[invoiceLineTypes.size() + 1];
            this.taxTypes = new int[invoiceLineTypes.size() + 1];

            for (int i = 0; i < this.turnoverGroups.length; i++) {
                this.turnoverGroups[i] = null;
                this.taxTypes[i] = 0;
            }

            if (invoiceLineTypes != null) {
                for (Iterator it = invoiceLineTypes.iterator(); it.hasNext();) {
                    InvoiceLineType invoiceLineType = (InvoiceLineType) it.next();
                    this.turnoverGroups[(int) invoiceLineType.getID()] = invoiceLineType.getTurnoverGroup();
                    this.taxTypes[(int) invoiceLineType.getID()] = invoiceLineType.getTaxType();
                }
            }

            // With both flags on, a missing credit-squeeze turnover group for the business unit
            // stops initialization with an exception.
            if (this.useTurnoverGroup && this.creditSqueezeToAR) {
                // If the turnover group for credit squeeze is not found the process should throw
                // an error
                this.tgCreditSqueeze = (TurnoverGroup) pdPlant.creditSqueezeTGOfBU(session.getCurrentBusinessUnit().getID());
                if (this.tgCreditSqueeze == null)
                    throw new ServerArchipelException(res.getString("Turnover_Group_for"),
                            res.getString("Turnover_Group_for"));
            }

            // The plant's rounding turnover group is needed only when rounding is on, and its
            // absence throws.
            if (this.useTurnoverGroup && this.roundTotalAmntInvoice > 0) {
                this.tgRoundInvoiceAmnt = session.getCurrentBusinessUnit().getPlant().getRoundAmntTurnoverGroup();
                if (this.tgRoundInvoiceAmnt == null)
                    throw new ServerArchipelException(res.getString("Turnover_Group_for_round"),
                            res.getString("Turnover_Group_for_round"));
            }

            this.invARTransactionType = this.pdARTransactionType.getARTransactionType("D", 1);
        }
        // Logging comes last, so the status IDs it prints are the ones loaded above.
        logSystemSettingsAndModules(proxyPL, logProcessing);
        logStatusIDs(proxyPL, logProcessing);

        return true;
    }

    /**
     * Reads each module flag globally, without a plant, unlike the per-plant settings. Each flag
     * is stored once per instance and is not refreshed later.
     */
    protected void retrieveModules() {
        hasUnderUse = systemSettingsAndModulesMgr.hasModule(ABSModules.UNDERUSE);
        hasModuleWashChangesPerWeek = systemSettingsAndModulesMgr.hasModule(ABSModules.WASHCHANGESPERWEEK);
        hasModuleMasterAccountManagement = systemSettingsAndModulesMgr.hasModule(ABSModules.MASTERACCOUNTMANAGEMENT);
        hasModuleCorrectionsInvoicesInAdvance = systemSettingsAndModulesMgr.hasModule(ABSModules.CORRECTIONSINVOICESINADVANCE);
        hasBDE = systemSettingsAndModulesMgr.hasModule(ABSModules.BDE);
        hasRENTBASEDONMAX = systemSettingsAndModulesMgr.hasModule(ABSModules.RENTBASEDONMAX);
        hasWeekStatistics = systemSettingsAndModulesMgr.hasModule(ABSModules.WEEKSTATISTICS);
        hasPWBBasis = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBBASIS);
        hasPWBRent = systemSettingsAndModulesMgr.hasModule(ABSModules.PWBRENT);
        hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
        hasRELATEDLOANBILLING = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        hasInvoiceCurrency = systemSettingsAndModulesMgr.hasModule(ABSModules.INVOICECURRENCY);
    }

}
