package obvatia.bl.delivery;

import obvatia.bl.ABSModules;
import obvatia.bl.HelperService;
import obvatia.bl.MethodObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.ProductService;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.billing.PDRouteControlExtraInfo;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCommunicationMethod;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerWashPrice;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDNonBusinessDay;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.customer.PDTransportArticle;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.delivery.PDCleanCountDelivery;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.delivery.PDStockCountScheduleDist;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDStay;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.product.PDProduct;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.ABSStringUtils;

import jakarta.annotation.PostConstruct;
import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Service;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.customer.NonBusinessDay;
import obvatia.bl.customer.StandardDelivery;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantService;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.NestedTransactionProcessException;
import obvatia.exceptions.SeqNextValFailure;
import obvatia.util.ABSDateUtils;
import obvatia.util.ProxyCallbackProgressListenerWithLogger;
import java.sql.Time;
import java.util.Hashtable;
import java.util.stream.Collectors;
import obvatia.bl.Main;
import obvatia.bl.billing.ManualInvoiceService;
import obvatia.util.ProcessCancelledException;
import java.util.Map;
import obvatia.bl.customer.Customer;
import obvatia.bl.plant.Plant;
import obvatia.util.ProxyCallbackProgressListener;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.POUpdateInfo;
import obvatia.bl.customer.StandardDeliveryLine;
import obvatia.bl.customer.TransportArticle;
import java.time.LocalDate;
import obvatia.bl.product.ProductGroup;
import obvatia.dto.delivery.DTOStandardDeliveryLineLoadParameters;
import obvatia.bl.customer.DTORentAmountPLPCCustomerInput;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.product.DTOProductConversion;
import obvatia.util.ABSCollectionsUtils;
import java.text.MessageFormat;
import obvatia.exceptions.UniqueConstrainedException;
import java.util.Arrays;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import java.util.HashSet;
import java.util.Set;
import obvatia.bl.billing.bm6.FactorsBM6;
import obvatia.util.ABSNumberUtils;
import obvatia.bl.customer.RentalQuantityAdjustment;
import obvatia.bl.garment.ReasonCode;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.bl.AmountPerDay;
import obvatia.bl.product.PlantProductSettings;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import obvatia.bl.product.PackContents;
import java.io.Serializable;
import java.util.Comparator;
import obvatia.bl.customer.StandardDeliveryAmntDetails;
import obvatia.bl.garment.Stay;
import obvatia.bl.scan.BatchJobContent;
import obvatia.dto.DTONumber2;
import obvatia.exceptions.TransactionShouldNotBeCommittedException;
import java.time.LocalTime;
import java.util.TreeMap;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.ExportLCTTransactions;
import obvatia.cache.CacheManager;
import obvatia.dal.Transaction;
import obvatia.dto.delivery.DTOPackingNote;
import obvatia.exceptions.IntegrityConstraintException;
import obvatia.exceptions.RecordChangedException;
import java.util.Locale;

@Service
@Scope("prototype")
public class PackingNoteGenerator implements MethodObject {
    protected Logger logger = LogManager.getLogger();

    private ABSResourceBundle res;

    public static final String TAB = "\t";
    public static final String BLANK = " ";
    public static final String CRLF = "\r\n";

    private static final int LOAD_OPTIMIZE_OLD = 0;


    private boolean createDelVarForRQA;
    private boolean allowDuplicteCPL;
    private boolean isCalledFromDeliveryVarForm;

    /**
     * Taken when the instance is constructed, so the session, its language and business unit are
     * those of the thread that asked for the bean; a generator kept and reused on another thread
     * still reads the first session.
     */
    private Session session = ServerSessionMgr.getCurrentSession();

    private DeliveryService deliveryService;

    private HelperService helperService;
    
    private BillingService billingService;
    

    private ProductService productService;
    
    private PDCustomer pdCustomer;
    private PDDepartment pdDepartment;
    private PDDistributionPoint pdDistributionPoint;
    private PDNonBusinessDay pdNonBusinessDay;
    private PDStandardDelivery pdStandardDelivery;
    private PDStandardDeliveryLine pdStandardDeliveryLine;
    private PDProductListPerCustomer pdProductListPerCustomer;
    private PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
    private PDDeliveryVariations pdDeliveryVariations;
    private PDPackingNote pdPackingNote;
    private PDPackingNoteLine pdPackingNoteLine;
    private PDPlantDepartment pdPlantDepartment;
    private PDRoute pdRoute;
    private PDRouteStop pdRouteStop;
    private PDStop pdStop;
    private PDRouteControl pdRouteControl;
    private PDStockCountScheduleDist pdStockCountScheduleDist;
    private PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
    private PDProductConversion pdProductConversion;
    private PDDeliveryPoint pdDeliveryPoint;
    private PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
    private PDProduct pdProduct;
    private PDSizeDefinition pdSizeDefinition;
    private PDFinishingMethod pdFinishingMethod;
    private PDLanguage pdLanguage;
    private PDCustomerWashPrice pdCustomerWashPrice;
    private PDPlantProductSettings pdPlantProductSettings;
    private PDTransportArticle pdTransportArticle;
    private PDReasonCode pdReasonCode;
    private PDPackContents pdPackContent;
    private PDBagTag pdBagTag;
    private PDStay pdStay;
    private PDProductGroup pdProductGroup;
    private PDCustomerActivities pdCustomerActivities;
    private PDCleanCountDelivery pdCleanCountDelivery;
    private PDDeliveryScan pdDeliveryScan;
    private PDCommunicationMethod pdCommunicationMethod;
    private PDStatus pdStatus;
    private PDCleanroomBatch pdCleanroomBatch;

    private AppServerCache appServerCache;

    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    private PDRouteControlExtraInfo pdRouteControlExtraInfo;


    private boolean settlementActive;
    private boolean createPnlLinePerDelScheme;
    private boolean createRouteControl;

    /**
     * Starts false and is set only when DELIVERYVARIATIONSPLIT reads 1; if reading settings fails
     * before that line it stays false.
     */
    private boolean rentalqtyadjsplitup = false;
    private boolean delVarForBundleRounding;
    private boolean hasOrderBasedSortingModule;
    private boolean hasUniqueBundles;
    private boolean hasFillPercentage;
    private boolean hasLoadOptimiser;
    private boolean hasLINENDELIVERYSTABILIZER;
    private boolean hasAutoReplDiff;
    private boolean hasROUTEOPTTCS;

    /**
     * Both default to true and keep that value if the settings read throws before reaching them,
     * so a failure leaves the permissive behaviour in place.
     */
    private boolean isAllowDelvarWithoutRQA = true;
    private boolean isAllowDNLinesWithoutRQA = true;
    private boolean isCalledFromDashBoard;
    private boolean hasBulkPackingAssistant;
    private boolean hasFacilityService;

    private int fillDeliveredAmount;
    private int srcNoDelivery;
    private int settingForcePickingFromStock;
    private int settingALWAYSCONSIDERDELSTOPCPL;
    private int settingOVERUNDERDELIVERYDATE;
    private int ssDeliveryVarReason;
    private int shortageOverdelivery;
    private int settingProductTransportArticles;
    private int settingAlwaysDeliverManualDV;
    private int bundleRoundMethod;
    private int deliverSoilAbuseQuantity;

    private ArrayList<String> dvToBeUpdated;

    private PlantDepartment defPlantDepart;


    /**
     * Keyed by distribution point ID and filled per instance; because the bean is
     * prototype-scoped, nothing cached here outlives one generator.
     */
    private HashMap<Long, DistributionPoint> hashDistribPoint = new HashMap<>();

    private boolean hasSDLTemporaryStop = false;

    private boolean hasPackers;
    private boolean hasInternalcalc;
    private boolean hasORS;
    private boolean hasBM2Excess;
    private boolean hasFixedDeliveryAdjustCirc;
    private boolean hasBagTags;
    private boolean hasExtraBags;
    private boolean hasRelatedLoanBilling;

    private boolean hasCustomerPackingNote;
    private boolean hasPhaseInOutPlpcModule;
    private boolean hasUniqueItemServiceModule;

    private boolean isCustomerLLG;
    private boolean generatePrePackingNotes;

    private boolean isRouteObligated;
    private boolean isCustomerSMG;

    private int ssLoadOptimizerRule;


    /**
     * Runs after injection, so systemSettingsAndModulesMgr and the session are available; the
     * resource bundle must be loaded first because readSystemSettingsAndModules uses it to label a
     * failure.
     */
    @PostConstruct
    public void postConstruct() {
        res = ABSResourceBundle.getBundle("ServerMessages_Res",
                ABSStringUtils.getLocale(session.getCurrentLanguage().getCode()));
        readSystemSettingsAndModules();
    }

    /**
     * Reads every plant setting for the session's current business unit into fields once per
     * instance. All setting reads share one try block: the first ServerArchipelException is only
     * logged, and every later setting in the block keeps its Java default (false or 0) or its
     * initialiser. Module flags are read after the catch, so they are always filled in even when
     * settings fail.
     */
    private void readSystemSettingsAndModules() {
        try {
            settlementActive = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "SETTLEMENTACTIVE");
            int val = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
            // Only the values 2 and 4 turn route control creation on; any other value, including 0
            // from a failed or absent read, leaves it off.
            createRouteControl = (val == 2 || val == 4);
            val = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARIATIONSPLIT");
            rentalqtyadjsplitup = (val == 1);
            delVarForBundleRounding = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELVARFORBUNDLEROUNDING");
            settingForcePickingFromStock = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FORCEPICKINGFROMSTOCK");
            createPnlLinePerDelScheme = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "CREATEPNLINEPERDELSCHEME");
            fillDeliveredAmount = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "FILLDELIVEREDAMOUNT");
            srcNoDelivery = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "SRCNODELIVERY");
            allowDuplicteCPL = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDUPLICATECPL");
            settingALWAYSCONSIDERDELSTOPCPL = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALWAYSCONSIDERDELSTOPCPL");
            settingOVERUNDERDELIVERYDATE = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "OVERUNDERDELIVERYDATE");
            isRouteObligated = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ROUTEOBLIGATED");
            settingAlwaysDeliverManualDV = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALWAYSDELIVERMANUALDV");
            ssDeliveryVarReason = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERYVARREASONCODE");
            settingProductTransportArticles = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "PRODUCTTRANSPORTARTICLES");
            bundleRoundMethod = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "BUNDLEROUNDMETHOD");
            deliverSoilAbuseQuantity = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "DELIVERSOILABUSEQUANTITY");
            isAllowDelvarWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDELVARWITHOUTRQA");
            isAllowDNLinesWithoutRQA = systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit().getPlant(), "ALLOWDNLINESWITHOUTRQA");
            // The company short name is compared case-insensitively against the code of each
            // CustomerCode constant; both flags are false when the name matches neither.
            isCustomerLLG = CustomerCode.LLG.getCode().equalsIgnoreCase(getCompanyShortName());
            isCustomerSMG = CustomerCode.SMG.getCode().equalsIgnoreCase(getCompanyShortName());
            ssLoadOptimizerRule = systemSettingsAndModulesMgr.getIntSettingValue(session.getCurrentBusinessUnit().getPlant(), "LOADOPTIMIZERSPLITRULE");
        } catch (ServerArchipelException ex) {
            // The failure is logged and swallowed, so construction still succeeds with partly read
            // settings rather than aborting the caller.
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing"));
        }
        // Outside the try: hasModule is called without handling ServerArchipelException, so these
        // lookups do not depend on the settings above having succeeded.
        hasOrderBasedSortingModule = systemSettingsAndModulesMgr.hasModule(ABSModules.ORDERBASEDSORTING);
        hasUniqueBundles = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEBUNDLES);
        hasFillPercentage = systemSettingsAndModulesMgr.hasModule(ABSModules.FILLPERCENTAGE);
        hasLoadOptimiser = systemSettingsAndModulesMgr.hasModule(ABSModules.LOADOPTIMIZER);
        hasLINENDELIVERYSTABILIZER = systemSettingsAndModulesMgr.hasModule(ABSModules.LINENDELIVERYSTABILIZER);
        hasAutoReplDiff = systemSettingsAndModulesMgr.hasModule(ABSModules.AUTOREPLACEDIFFERENCE);
        hasROUTEOPTTCS = systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEOPTTCS);
        hasPackers = systemSettingsAndModulesMgr.hasModule(ABSModules.PACKERS);
        hasInternalcalc = systemSettingsAndModulesMgr.hasModule(ABSModules.INTERNALCALC);
        hasORS = systemSettingsAndModulesMgr.hasModule(ABSModules.ORS);
        hasBM2Excess = systemSettingsAndModulesMgr.hasModule(ABSModules.BM2EXCESS);
        hasFixedDeliveryAdjustCirc = systemSettingsAndModulesMgr.hasModule(ABSModules.FIXEDDELIVERYADJUSTCIRC);
        hasBagTags = systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTAGS);
        hasExtraBags = systemSettingsAndModulesMgr.hasModule(ABSModules.EXTRABAGS);
        hasRelatedLoanBilling = systemSettingsAndModulesMgr.hasModule(ABSModules.RELATEDLOANBILLING);
        hasCustomerPackingNote = systemSettingsAndModulesMgr.hasModule(ABSModules.CUSTOMERPACKINGNOTE);
        hasPhaseInOutPlpcModule = systemSettingsAndModulesMgr.hasModule(ABSModules.PHASEINOUTPLPC);
        hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        hasBulkPackingAssistant = systemSettingsAndModulesMgr.hasModule(ABSModules.BULKPACKINGASSISTANT);
        hasFacilityService = systemSettingsAndModulesMgr.hasModule(ABSModules.FACILITYSERVICE);

    }



    /**
     * Returns the DRIVINGDATE column of the ROUTECONTROL row whose ROUTECONTROL_ID matches,
     * converted to java.sql.Date; the route control ID is boxed because the lookup takes Object
     * parameters.
     */
    public Date loadDrivingDateForMoveStopRouteControl(final long routeControlID) throws ServerArchipelException {
        return HelperService.getObjectByCode("ROUTECONTROL", "DRIVINGDATE", 1, new String[]{"ROUTECONTROL_ID"}, new Object[]{Long.valueOf(routeControlID)},
                Date.class);
    }

    /**
     * Runs in its own transaction that is committed on return, so removing the stop is kept even
     * if the caller's transaction later rolls back, and a failure here does not roll back the
     * caller.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void checkAndDeleteStopIfNoPN(Stop stop) {
        try {
            if (stop != null && stop.isHasContact() && stop.getRouteStop() != null && stop.getRouteStop().getStopType() == 4
                    && stop.getRouteStop().getCustomer() != null && stop.getRouteControl() != null && stop.getRouteControl().getRoute() != null) {

                // Customer is already known to be non-null from the guard, so the -1 branch is not
                // reached here. A missing delivery point is passed as 0 instead of null. The call
                // asks whether notes exist, and the result is negated so that true means none were
                // found.
                boolean notExistsPackingNotesForCustomerRouteDate = !pdPackingNote.arePackingNotesForCustomerRouteDate(stop.getRouteStop().getCustomer() != null ? stop.getRouteStop().getCustomer().getID() : -1, stop.getRouteControl().getRoute().getID(),
                        stop.getRouteControl().getDrivingDate(), true, stop.getDeliveryPoint() != null? stop.getDeliveryPoint().getID() : 0l);

                if (notExistsPackingNotesForCustomerRouteDate) {
                    // Removal is by ID only; the Stop object passed in is not changed and still
                    // holds its old state for the caller.
                    pdStop.remove(stop.getID());
                }
            }
        } catch (Exception ex) {
            // Logged with an empty message, unlike the settings failure above, which uses the
            // Generate_packing text.
            ExceptionHandlerServer.handleWithLogOnly(ex, "");
        }
    }

    /**
     * A day together with its close status
     */
    public static class HelperDay
    {
        private Date date;
        private int closeStatus;

        HelperDay(Date date, int closeStatus)
        {
            this.date = date;
            this.closeStatus = closeStatus;
        }

        public Date getDate() {
            return date;
        }

        public int getCloseStatus()
        {
            return closeStatus;
        }
    }

    public ArrayList<PackingNote> generatePackingNotes(
            CallbackObject pl,
                           ArrayList<DistributionPoint> distributionPoints,
                           Date deliveryDate,
                           Date productionDate,
                           java.sql.Time packDeadlineDate,
                           String dialogCode,
                           int deliveriesType,
                           String reference,
                           int ssRestrictGeneratePN,
                           int generatePackingNotesForRouteInProgress,
                           String pnRemark,
                           String dnRemark,
                           String minPackingDepartmentCode,
                           String maxPackingDepartmentCode,
                           boolean isSplitByReference
    ) throws ServerArchipelException {
        ArrayList<PackingNote> arrayPackNotes = new ArrayList<PackingNote>(); //to hold the generated packig notes

        // A null list returns an empty result before any lock is taken or progress is started.
        if (distributionPoints==null)
        {
            return arrayPackNotes;
        }

        isCalledFromDeliveryVarForm = "DeliveryVariations".equals(dialogCode);

        dvToBeUpdated = new ArrayList<String>();

        ProxyCallbackProgressListenerWithLogger proxyPL = null;

        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, "GeneratePackingNotes", session, true);
            proxyPL.startProcess();
        }

        // The bag-tag map is reset on every call, so tags collected per customer in a previous run
        // are not processed again by processExtraBagTags.
        pdPackingNote.setBtCreatedPerCust(new Hashtable<Long, ArrayList<BagTag>>());

        try {
            // The delivery note sequence is locked for the business unit for the whole run. The
            // finally block unlocks it, so every return inside this try still releases it.
            PlantService.lockBUSequence(session.getCurrentBusinessUnit(), "SEQ_DELIVERYNOTE");

            // An empty list with a listener reports a warning and returns no notes. Without a
            // listener, the empty loop below yields an empty result as well.
            if(distributionPoints.isEmpty() && proxyPL!=null )
            {
                proxyPL.setWarningMessage(res.getString("No_departements/distributionPoints_active"));
                return arrayPackNotes;
            }

            //dates between 1st day of week and deliveryDate
            ArrayList<HelperDay> helperDates = new ArrayList<HelperDay>();
            boolean firstDeliveryOfWeek = true;
            boolean lastDeliveryOfWeek = true;

            if (proxyPL!=null)
            {
                proxyPL.setNoOfUnitsBar(distributionPoints.size()); //one unit per distribution point
            }

            if (generatePrePackingNotes)
            {
                // This uses pl directly, not proxyPL, so pre-packing generation assumes a non-null
                // callback.
                pl.setMessage(res.getString("GeneratePrePackingNotes"));
            }

            NonBusinessDay nbd;
            StandardDelivery stdDelivery ;
            boolean daysPriorToDeltoGenPacN = hasDaysPriorToDeltoGenPacN();

            defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(session.getCurrentBusinessUnit().getPlant().getID());

            boolean fromExchangeCart = "TSExchangeCartPacking".equals(dialogCode) || "TSExchangeCartManualCount".equals(dialogCode);

            for (DistributionPoint dPoint:distributionPoints){

                //Loading the dPoint and returning the distribution point with the department and customer and language and delivery point.
                loadDeliveryPointForGeneratePackingNote(dPoint);

                if (proxyPL !=null)
                {
                    proxyPL.setMessage(res.getString("Processing_Customer") + " "+dPoint.getDepartment().getCustomer().getNumber() );
                }

                // Bulk-delivery customers are skipped only when a listener is present. Without a
                // listener they fall through and are processed like any other customer.
                if (dPoint.getDepartment().getCustomer().isBulkDelivery() && !dPoint.getDepartment().isExcludeFromBulkDelivery() && proxyPL !=null)
                {
                    //Bulk customer type is reported and skipped
                    proxyPL.setErrorMessage("\t"+ res.getString("msgBulkDelivery"));
                    // The progress bar is not incremented for skipped points, so the bar can
                    // finish short of the unit count.
                    continue;
                }

                stdDelivery = pdStandardDelivery.getDeliveryStandard(dPoint.getID(), (byte) 1, true); //getting the standard delivery using the distributionpoint id.
                if (stdDelivery == null) // Go to the next distribution and process the next one if exists...
                {
                    continue;
                }


                // Days-prior delay is checked only when that setting is active. A delayed standard
                // delivery skips the point entirely.
                if ( daysPriorToDeltoGenPacN
                        && isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery) ) {
                    continue;
                }

                stdDelivery.setDistributionPoint(dPoint);  //set distributionPoint to the stadard delivery


                // --- START: NonBusinessDay check ---------------------------------------------------------------------------------------------------
                nbd =  pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(),deliveryDate);  //getting the nonBuisnessday for the department related to the standard delivery
                // When the department is not open for the delivery date, no note is generated and
                // the close status is reported instead.
                if (checkNonBusinessDays(stdDelivery, nbd)) //check if this nonBuisness day is ok to generate packing note for
                {
                    // --- END: NonBusinessDay check -----------------------------------------------------------------------------------------------------


                    if (dPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)//Gernerate from 1st day of week to deliverydate
                    {
                        // helperDates is reassigned only for customers with standard quantity
                        // definition 2. For other customers it keeps the list from an earlier
                        // distribution point, or stays empty.
                        helperDates = buildHelperDatesPerDepartment(deliveryDate,
                                stdDelivery.getDistributionPoint().getDepartment(),
                                nbd,
                                pdNonBusinessDay);
                    }

                    //Calculate the firstDeliveryOfWeek

                    firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

                    //Calculate the lastDeliveryOfWeek

                    lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

//---------------------------------------------------------------------------------------------------


// --- START: Calculate route stop for selected department and date ---------------------------------------------------------------------------------------------------

                    RouteStop routeStop = null;
                    long customerID = dPoint.getDepartment().getCustomer().getID();
                    long deliveryPointID = dPoint.getDeliveryPoint().getID();
                    routeStop = getRouteStopForGeneratePackingNote(deliveryDate, session.getCurrentBusinessUnit(), routeStop, customerID, deliveryPointID);

// --- END: Calculate route stop for selected department and date ---------------------------------------------------------------------------------------------------



//---- START: Calculate routeControl (if not exists, attempt to create it as configured) for selected route, department and date (according to 'routeStop') ---------------------------------------------------------------------------------------------------
                    RouteControl routeControl = null;
                    Route route = (routeStop == null) ? null : routeStop.getRoute();
                    routeControl = getRouteControlForGeneratePackingNote(deliveryDate, route);
// --- END: Calculate routeControl (if not exists, attempt to create it as configured) for selected route, department and date (according to 'routeStop') ---------------------------------------------------------------------------------------------------

//--- START: Calculate stop for routeControl, route, department and date combination--
                    Stop stop = calculateStopForGeneratingPackingNote(deliveryDate, session.getCurrentBusinessUnit(), proxyPL, dPoint, routeStop, routeControl);
//--- END: Calculate stop for routeControl, route, department and date combination--

                    if(routeControl == null && stop != null){
                        routeControl = stop.getRouteControl();
                        route = routeControl.getRoute();
                        routeStop = null;
                    }

//---- START: check if Packing notes should be generated if route in progress exist --------------------------------------------------------------------------------------------------
                    if(shouldPackingNoteGenerationContinueWithNextDeparment(deliveryDate, generatePackingNotesForRouteInProgress, proxyPL, dPoint, customerID, route))
                        continue;
//---- END: check if Packing notes should be generated if route in progress exist ---------------------------------------------------------------------------------------------------

                    try {
                        // The call goes through the proxy, so each stop runs under its own
                        // transactional handling. A NestedTransactionProcessException is only
                        // logged, and the loop continues with the next point.
                        runThroughProxy(this).generatePackingNoteForStop(deliveryDate, productionDate, packDeadlineDate, deliveriesType, reference, ssRestrictGeneratePN, pnRemark, dnRemark, minPackingDepartmentCode, maxPackingDepartmentCode, fromExchangeCart, isSplitByReference, arrayPackNotes, session.getCurrentBusinessUnit(), proxyPL, helperDates, firstDeliveryOfWeek, lastDeliveryOfWeek, dPoint, stdDelivery, routeStop, route, routeControl, stop);
                    }
                    catch (NestedTransactionProcessException ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                else
                {
                    if (proxyPL!=null)
                    {
                        // nbd is dereferenced here and is assumed non-null whenever
                        // checkNonBusinessDays rejects a day.
                        proxyPL.setMessage("\t"+res.getString("Processing_Department") +" "+stdDelivery.getDistributionPoint().getDepartment().getNumber()
                                + ": " + (nbd.getCloseStatus() == 1 ? res.getString("Closed") : getCloseStatusErrorMessage(nbd)));
                    }
                }
                if (proxyPL!=null)
                {
                    proxyPL.incrementBar();
                }
            }
            processExtraBagTags(session.getCurrentBusinessUnit(), pdPackingNote.getBtCreatedPerCust());

        } catch (SeqNextValFailure snvfe) { // Sequence related exception (no need to handle it)
            // On a sequence failure, an empty list is returned even if some notes were already
            // generated.
            return new ArrayList<PackingNote>(); //empty ArrayList<PackingNote>

        } catch (Exception ex) {
            if (proxyPL!= null) {
                proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            }

            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
            // Other failures return the notes generated before the error.
            return arrayPackNotes;

        } finally {
            PlantService.unlockBUSequence(session.getCurrentBusinessUnit(),"SEQ_DELIVERYNOTE");
            // This runs even after a failure, so delivery variations collected before the failure
            // are still updated.
            updateProcessedDVNotOnPN(dvToBeUpdated);

            if (proxyPL!= null) {
                proxyPL.endProcess(session);
            }
            //Reset the flag ("isCalledFromDeliveryVarForm" is a field)
            if (isCalledFromDeliveryVarForm) {
                isCalledFromDeliveryVarForm = false;
            }
        }
        return arrayPackNotes;
    }

    private void loadDeliveryPointForGeneratePackingNote(DistributionPoint dPoint) throws ServerArchipelException {
        String txtRemarkOnPN = dPoint.getRemarkOnPackingNote();
        Date dateRemarkPN = dPoint.getPackRemarkEndDate();
        String txtRemarkOnDN = dPoint.getRemarkOnDeliveryNote();
        Date dateRemarkDN = dPoint.getDeliverRemarkEndDate();
        // loadInfo overwrites the remarks. When called from the delivery variation form, the
        // remarks passed in by the caller are saved first and restored afterwards, so edits made
        // on the form win.
        pdDistributionPoint.loadInfo(dPoint);
        if (isCalledFromDeliveryVarForm)
        {
            dPoint.setRemarkOnPackingNote(txtRemarkOnPN);
            dPoint.setPackRemarkEndDate(dateRemarkPN);
            dPoint.setRemarkOnDeliveryNote(txtRemarkOnDN);
            dPoint.setDeliverRemarkEndDate(dateRemarkDN);

        }

        pdDepartment.loadInfo(dPoint.getDepartment());
        pdCustomer.loadInfo(dPoint.getDepartment().getCustomer());  //loading customer info from the department in dPoint
        pdLanguage.loadInfo(dPoint.getDepartment().getCustomer().getLanguage());
    }

    private RouteStop getRouteStopForGeneratePackingNote(Date deliveryDate, BusinessUnit processBU, RouteStop routeStop, long customerID, long deliveryPointID) throws ServerArchipelException {
        // Calculate delivery week check according to dialog date
        int day = ABSDateUtils.getABSDayOfWeek(deliveryDate);
        int week = ABSDateUtils.getWeekNumber(deliveryDate);
        int year = ABSDateUtils.getYearNumberOfWeek(deliveryDate);
        ArrayList<DeliveryScheme> delSchemes = pdCustomerDeliveryScheme.getCustomerDeliverySchemeForDay(customerID, day, true);
        for (DeliveryScheme ds : delSchemes) {
            boolean weekCheckISOK = getBean(DeliverySchemeProcedures.class).isWeekDeliveryWeek(year, week, ds.getFrequency(), ds.getOffsetWeek());
            if (weekCheckISOK) {
                // The exact delivery point is tried first. -2L is used as the fallback delivery
                // point ID.
                routeStop = pdRouteStop.getRouteStopForCustomerForDate(customerID, deliveryDate,deliveryPointID,processBU.getID()); //Looking for exact deliveryPointID
                if(routeStop == null) // the exact check was not successful...
                    routeStop = pdRouteStop.getRouteStopForCustomerForDate(customerID, deliveryDate,-2L, processBU.getID());

            }
            // The first scheme that yields a route stop wins. Later schemes are not consulted.
            if (routeStop != null) //stop at the first route stop found
                break;
        }
        return routeStop;
    }

    private RouteControl getRouteControlForGeneratePackingNote(Date deliveryDate, Route route) throws ServerArchipelException {
        RouteControl routeControl = null;
        if (route != null) {
            routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
        }

        // A route control is created only when a route exists, none is stored for the date, and
        // creation is enabled.
        if (route != null && routeControl == null && createRouteControl) {
            routeControl = createNewRouteControl(route, deliveryDate);
        }
        return routeControl;
    }

    private boolean shouldPackingNoteGenerationContinueWithNextDeparment(Date deliveryDate, int generatePackingNotesForRouteInProgress, ProxyCallbackProgressListenerWithLogger proxyPL, DistributionPoint dPoint, long customerID, Route route) {
        boolean continueWithNextDept = false;
        // Mode 0 skips this check. Mode 1 skips departments whose route is in progress. Mode 2
        // only warns and continues.
        if (generatePackingNotesForRouteInProgress != 0) { // If the configuration says to check if route is in progress
            ArrayList<Long> arCustomers = new ArrayList<Long>();
            arCustomers.add(customerID);

            ArrayList<RouteControl> routeControls = new ArrayList<RouteControl>();
            try {
                routeControls = pdPackingNote.getRouteControlForSelectedDeliveryDate(deliveryDate, arCustomers);
            } catch (Exception e) {
                // A lookup failure is only logged. With no route controls, nothing blocks
                // generation.
                ExceptionHandlerServer.handleWithLogOnly(e, "");
            }

            if (route != null) {
                // With a route, only its own route controls are checked. With no route, every
                // route control of the customer for the date counts.
                routeControls = (ArrayList<RouteControl>) routeControls.stream().filter(rc -> rc.getRoute().getID() == route.getID()).collect(Collectors.toList());
            }
            for (RouteControl rc : routeControls) {
                // These statuses always block generation, whatever the mode, and stop the scan.
                if (rc.getPocketPCStatus() == 2 || rc.getSoilcountstatus() == 3) {
                    if (proxyPL != null) {
                        proxyPL.setErrorMessage(res.getString("No_packing_note_for_cust") + " " + dPoint.getDepartment().getCustomer().getNumber() +
                                res.getString("department") + " " + dPoint.getDepartment().getNumber() + res.getString("cons_point") + " " + dPoint.getDistributionPointNumber() + " " +
                                res.getString("can_be_generated") + " " + (route != null ? route.getRouteNumber() : ""));
                    }
                    continueWithNextDept = true;
                    break;
                }
                else if (rc.getPocketPCStatus() == 1 || rc.getPocketPCStatus() == 3 || rc.getPackingstatus() != 1 || rc.getSoilcountstatus() == 2) {
                    if (proxyPL != null) {
                        proxyPL.setWarningMessage(res.getString("Route") + " " + (route != null ? route.getRouteNumber() : "") + " " + res.getString("is_in_progress") +
                                " " + res.getString("Packing_notes_for_cust") + " " + (dPoint.getDepartment().getCustomer() != null ? dPoint.getDepartment().getCustomer().getNumber() : "") +
                                res.getString("department") + " " + dPoint.getDepartment().getNumber() + res.getString("cons_point") + " " + dPoint.getDistributionPointNumber() + " " +
                                (generatePackingNotesForRouteInProgress == 2 ? res.getString("will_be_created") : res.getString("will_not_be_created")));
                    }
                    continueWithNextDept = generatePackingNotesForRouteInProgress == 1;
                }
            }
        }
        return continueWithNextDept;
    }
	
	/**
	 * Runs as a nested transaction. Notes are appended to arrayPackNotes, which the caller owns,
	 * so entries added before a failure stay in the list even if the work is rolled back.
	 */
	@AbsTransactional(propagation = AbsPropagation.NESTED)	
	public void generatePackingNoteForStop(
			Date deliveryDate, Date productionDate, Time packDeadlineDate, int deliveriesType, String reference,
			int ssRestrictGeneratePN, String pnRemark, String dnRemark, String minPackingDepartmentCode, 
			String maxPackingDepartmentCode, boolean fromExchangeCart, boolean isSplitByReference,
			ArrayList<PackingNote> arrayPackNotes, BusinessUnit processBU, 
			ProxyCallbackProgressListenerWithLogger proxyPL, ArrayList<HelperDay> helperDates, 
			boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, DistributionPoint dPoint, 
			StandardDelivery stdDelivery, RouteStop routeStop, Route route, RouteControl routeControl, 
			Stop stop) throws Exception {
	
		try {
			// A null stop or a status-0 stop falls through to normal generation for deliveryDate.
			// Statuses 1, 2 and 4 only post a warning, and only when a listener exists. Any other
			// status produces no notes for this stop.
			if (stop != null && stop.getStatus() != 0) {
				if (stop.getStatus() == 1 && proxyPL != null) {
					proxyPL.setWarningMessage(
						"\t\t" + res.getString("Generate_Packing_2"));
				} else if (stop.getStatus() == 4 && proxyPL != null) {
					proxyPL.setWarningMessage(
						"\t\t" + res.getString("Generate_Packing_3"));
				} else if  (stop.getStatus() == 2 && proxyPL != null) {
					// Status 2 expects getMoveToStop() and its route control and route to be
					// populated; the message shows the target route and its driving date.
					proxyPL.setWarningMessage("\t\t" + res.getString("Generate_Packing_4") + " "  
					+ stop.getMoveToStop().getRouteControl().getRoute().getRouteNumber() 
					+ " " + stop.getMoveToStop().getRouteControl().getRoute().getDescription() 
					+ " " + res.getString("Generate_Packing_5") + " " 
					+ ABSDateUtils.getDefaultDateFormat().format(stop.getMoveToStop().getRouteControl().getDrivingDate()));
				} else if  (stop.getStatus() == 3) {
					// Status 3 is the only branch that generates notes for an existing
					// non-zero-status stop. It first loads the stop it was moved out of, because
					// the delivery date comes from that stop's route control.
					stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));	
					
					Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
					stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);
					
					pdRouteControl.loadInfo(stop.getRouteControl());
					
					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(routeControl);
					dtoProcessStandardDelivery.setRoute(route);
					dtoProcessStandardDelivery.setRouteStop(routeStop);
					dtoProcessStandardDelivery.setStop(stop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					// For status 3 the deliveryDate argument is ignored in favour of the move-out
					// stop's driving date.
					dtoProcessStandardDelivery.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
				}

			} else {
					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(routeControl);
					dtoProcessStandardDelivery.setRoute(route);
					dtoProcessStandardDelivery.setRouteStop(routeStop);
					dtoProcessStandardDelivery.setStop(stop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					dtoProcessStandardDelivery.setDeliveryDate(deliveryDate);
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
			}
		
			// This runs after the stop's own generation, so it sees the notes just produced,
			// whichever branch ran.
			checkAndDeleteStopIfNoPN(stop);

			// Moved-in stops are looked up by customer and the original deliveryDate, even when
			// the stop itself was delivered on another date.
			ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(
					dPoint.getDepartment().getCustomer().getID(), deliveryDate);
	
			// The current stop is removed from the moved-in list so its notes are not generated a
			// second time, because it was already handled above; contains() and remove() rely on
			// Stop equality.
			if (stop != null && movedInStops.contains(stop)) {
				movedInStops.remove(stop);
			}
					
			// Moved-in stops of the customer are delivered on the driving date of their move-out stop
			for (Stop movedInStop : movedInStops) {
				// A moved-in stop is processed when either side has no delivery point, or when
				// both delivery point IDs match. A null on either side therefore counts as a
				// match, not a skip.
				if (movedInStop.getDeliveryPoint() == null || dPoint.getDeliveryPoint() == null ||
						movedInStop.getDeliveryPoint().getID() == dPoint.getDeliveryPoint().getID()) {
					pdRouteControl.loadInfo(movedInStop.getRouteControl());					
					
					movedInStop.setMoveOutStop(pdStop.getMoveOutStop(movedInStop.getID()));	
					
					// The move-out route control is filled only with its driving date here, and
					// that date is then written into the in-memory object that later steps read.
					Date rcDrivingDate = loadDrivingDateForMoveStopRouteControl(movedInStop.getMoveOutStop().getRouteControl().getID());
					movedInStop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

					DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
					dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
					dtoProcessStandardDelivery.setRouteControl(movedInStop.getRouteControl());
					dtoProcessStandardDelivery.setRoute(movedInStop.getRouteControl().getRoute());
					dtoProcessStandardDelivery.setRouteStop(movedInStop.getRouteStop());
					dtoProcessStandardDelivery.setStop(movedInStop);
					dtoProcessStandardDelivery.setProcessBU(processBU);
					// Moved-in stops take the delivery date from the driving date of their
					// move-out stop's route control, not the deliveryDate passed in. That date
					// must be loaded first, on the lines above.
					dtoProcessStandardDelivery.setDeliveryDate(movedInStop.getMoveOutStop().getRouteControl().getDrivingDate());
					dtoProcessStandardDelivery.setPackDeadlineDate(packDeadlineDate);
					dtoProcessStandardDelivery.setProductionDate(productionDate);
					dtoProcessStandardDelivery.setStdDelOnly(false);
					dtoProcessStandardDelivery.setHelperDates(helperDates);
					dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
					dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
					dtoProcessStandardDelivery.setMinPackingDepartmentCode(minPackingDepartmentCode);
					dtoProcessStandardDelivery.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
					dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(false);
					dtoProcessStandardDelivery.setDeliveriesType(deliveriesType);
					dtoProcessStandardDelivery.setReference(reference);
					dtoProcessStandardDelivery.setSsRestrictGeneratePN(ssRestrictGeneratePN);
					dtoProcessStandardDelivery.setPnRemark(pnRemark);
					dtoProcessStandardDelivery.setDnRemark(dnRemark);
					dtoProcessStandardDelivery.setFromExchangeCart(fromExchangeCart);
					dtoProcessStandardDelivery.setSplitByReference(isSplitByReference);
					
					ArrayList<PackingNote> resArray = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
					arrayPackNotes.addAll(resArray);
				}
			}			
		} catch (ProcessCancelledException pce) {
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			throw snvfe;
		} catch (Exception ex) {
			if (proxyPL != null) {
				proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
			}
			throw new NestedTransactionProcessException(ex.getMessage());
		}
    }
	
	/**
	 * With a route control, the stop comes from the route control's own driving date; otherwise it
	 * is found by customer, deliveryDate, delivery point and business unit. The result may be
	 * null.
	 */
	private Stop calculateStopForGeneratingPackingNote(Date deliveryDate, BusinessUnit processBU, 
		ProxyCallbackProgressListenerWithLogger proxyPL, DistributionPoint dPoint, 
		RouteStop routeStop, RouteControl routeControl) throws ServerArchipelException {
		
		Stop stop = null;
		
		if (routeControl != null) {
			stop = Main.getBean(ManualInvoiceService.class).getStopForRouteControlAndCustomer(
					dPoint.getDepartment().getCustomer(), routeControl, routeStop, routeControl.getDrivingDate());
		 } else {
				stop = pdStop.getStopForCustomerForDate(
					dPoint.getDepartment().getCustomer().getID(), 
					deliveryDate, false, 
					dPoint.getDeliveryPoint().getID(), 
					processBU.getID());
				
				// A missing stop is reported only when a route is obligated and a listener exists.
				// Null is still returned either way.
				if (stop == null && isRouteObligated && proxyPL != null) {
					String deliveryPointCode = (String)HelperService.getObjectByCode("DELIVERYPOINT", "CODE", 
							1, new String []{"DELIVERYPOINT_ID"}, new Object[]{dPoint.getDeliveryPoint().getID()});
					
					proxyPL.setErrorMessage(res.getString("msgErrRouteDelPointDate1")
							+" "+deliveryPointCode+" "+res.getString("msgErrRouteDelPointDate2"));
				}
				
				// Route control and route details are loaded only for a stop found by date lookup;
				// the route-control branch returns its stop as given.
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
		 }
		
		return stop;
	}

	/**
	 * Returns null when pre-packing notes are off, and also when the status lookup fails, so
	 * callers cannot tell those two cases apart.
	 */
	private Status calculatePrePackingNoteStatus() {
		try {
			if (!generatePrePackingNotes) {
				return null;
			}
			
			return deliveryService.getStatus("PN", "60");
		} catch (ServerArchipelException sae) {
			return null;
		}
	}
	
	/**
	 * Unlike the pre-packing variant, a lookup failure here propagates to the caller.
	 */
	private Status calculateGenPackingNoteStatus() throws ServerArchipelException {		
		return deliveryService.getStatus("PN", "10");
	}

	
	/**
	 * Close status 2 maps to the delivery-closed message; every other value maps to the rent-stop
	 * message.
	 */
	private String getCloseStatusErrorMessage(NonBusinessDay nbd) {
		return nbd.getCloseStatus() == 2 ?
				res.getString("Closed_for_delivery") : res.getString("Closed_including_rent_stop");
	}
	
	/**
	 * Does nothing unless both bag-tag flags are set, and also does nothing for a null or empty
	 * map. Each map entry is handled separately, one list of bag tags per key.
	 */
	public void processExtraBagTags(BusinessUnit processBU, Hashtable<Long, ArrayList<BagTag>> hs) 
			throws ServerArchipelException {
		if (hasBagTags && hasExtraBags) {
	        if (hs != null && !hs.isEmpty()) {
	            for (Map.Entry<Long, ArrayList<BagTag>> bagTagEntry : hs.entrySet()) {
	            	ArrayList<BagTag> bagTagsPerCustomer = bagTagEntry.getValue();
	            	// One packing note is taken per bag tag, in order, so a note repeats when
	            	// several tags share it. The cast assumes toList() returns an ArrayList.
	            	ArrayList<PackingNote> packingNotePerCustomer = (ArrayList<PackingNote>) bagTagsPerCustomer.stream()
			               .map(bt -> bt.getPackingNote())
			               .collect(Collectors.toList());
	            	
	            	createExtraBagsBT(packingNotePerCustomer, processBU.getID());
	            }
	        }
		}
	}

    /**
     * This is unchecked, so it can pass out of processCustomer without being declared.
     * processCustomerTransactionally catches it on its own and reports it only when
     * hasLoadOptimiser is set.
     */
    public static class MaxCartException extends RuntimeException {

        public MaxCartException(String message) {
            super(message);
        }
    }


    /**
     * Generates packing notes for every selected route stop on deliveryDate. The BU delivery-note
     * sequence stays locked for the whole run. Per-customer failures are reported and skipped, and
     * only a SeqNextValFailure ends the loop early.
     */
    public void generatePackingNotesFromGeneratePNForm(CallbackObject pl, int selectionType, int sortingType,
													   long plantID, long businessUnitID, Date deliveryDate, boolean skipDepartments, boolean stdDelOnly, String minDepotCode,
													   String maxDepotCode, int minRouteNumber, int maxRouteNumber, long minCustomerNumber, long maxCustomerNumber,
													   long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo, long maxDistributionPointNo,
													   String minPackingDepartmentCode, String maxPackingDepartmentCode, Date productionDate, Time packDeadlineDate, boolean includeHolidayUsageFactor, String dialogCode,
													   int ssRestrictGeneratePN, boolean fromExchangeCart, boolean isSplitByReference) throws ServerArchipelException{

        this.createRouteControl = false;
        int val = this.systemSettingsAndModulesMgr.getIntSettingValue(this.session.getCurrentBusinessUnit().getPlant(), "ROUTECONTROLCREATION");
        // Route controls are created only when the plant setting ROUTECONTROLCREATION is 2 or 4.
        // Any other value, including 0, leaves this false.
        this.createRouteControl = val == 2 || val == 4;
        // This is reset on every call. The finally block always passes it to
        // updateProcessedDVNotOnPN, even when nothing was processed.
        this.dvToBeUpdated = new ArrayList<>();
        List<RouteStop> routeStops = null;
        BusinessUnit processBU = new BusinessUnit(businessUnitID);
        processBU.setPlant(new Plant(plantID));
        ProxyCallbackProgressListenerWithLogger proxyPL = new ProxyCallbackProgressListenerWithLogger(pl,dialogCode,"GeneratePackingNotes",
				this.session, true);

        // The per-customer bag-tag map is cleared before the run. processExtraBagTags reads it
        // after the loop, so entries from an earlier run would otherwise be processed again.
        this.pdPackingNote.setBtCreatedPerCust(new Hashtable<>());

        try {

            // The lock must come before any note is numbered. The finally block releases it on
            // every exit path, including the early return when no data is found.
            PlantService.lockBUSequence(processBU, "SEQ_DELIVERYNOTE");

            proxyPL.startProcess();

            writePNSelections(proxyPL, selectionType, sortingType, deliveryDate, skipDepartments, stdDelOnly, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber, maxCustomerNumber,
					minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, minPackingDepartmentCode, maxPackingDepartmentCode, productionDate, packDeadlineDate);

            routeStops = buildCustomerRouteStopMap(proxyPL, selectionType, deliveryDate, plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber, minCustomerNumber,
					maxCustomerNumber, minDistributionPointNo, maxDistributionPointNo, minDepartmentCode, maxDepartmentCode);

            // A null or empty selection returns here with a warning. The finally block still ends
            // the progress dialog and unlocks the sequence.
            if (routeStops == null || routeStops.isEmpty()) {
                proxyPL.setWarningMessage(res.getString("No_data_found"));
                return;
            }

            // This is declared outside the loop, so a customer without a route keeps the deadline
            // set for the previous customer. It stays null until the first customer with a route.
            Time packingDeadlineToBeCalculated = null;

            // Sorting must happen before the loop. With sortingType 3 the progress message prints
            // a customer only when the number changes, which groups correctly only when the same
            // customer's stops are adjacent.
            Collections.sort(routeStops, new MyCustomerComparatorOnRoute(sortingType));
            proxyPL.setNoOfUnitsBar(routeStops.size());

            long prevCustomerNumber = -1;
            for (RouteStop rs : routeStops) {
                Customer cust = rs.getCustomer();
                // A route stop whose ID is the negated customer ID marks a customer with no real
                // route stop. For example, customer ID 57 gets route stop ID -57. It is dropped to
                // null, so route and delivery point fall back to the stop lookups below.
                if (rs.getID() == -cust.getID()) { //dummy route stop
                    rs = null;
                }
                Route route = rs == null ? null : rs.getRoute();

                // The returned number is the one shown last. Feeding it back suppresses repeated
                // customer lines in truck-position sorting.
                prevCustomerNumber = setProgressMessageForCurrentProcessedCustomer(sortingType, proxyPL, prevCustomerNumber, rs, cust, route);

			    /* Do not create PackingNote when the customer inactive date is prior to the delivery date */
                if (ABSDateUtils.compareSQLDates(cust.getDateInactive(), deliveryDate) < 0) {
                    proxyPL.setMessage(res.getString("Customer") + " " + cust.getNumber()+" "+
                            res.getString("msgNotActiveAt")+" "+deliveryDate);
                    // Every skipped or processed customer advances the bar once, so the bar
                    // reaches the routeStops.size() set above.
                    proxyPL.incrementBar();
                    continue;
                }

                RouteControl routeControl = this.getRouteControlForGeneratePackingNote(deliveryDate, route);
                Stop stop = null;

                if (routeControl != null) {
                    stop = this.billingService.getStopForRouteControlAndCustomer(cust, routeControl, rs);


                } else {
                    // Without a route control for the route, the customer's stop for the date
                    // decides both. rs is cleared because the stop's own route control now
                    // replaces the selected route stop.
                    stop = this.pdStop.getStopForCustomerForDate(cust.getID(), deliveryDate);
                    if (stop != null) {
                        this.pdRouteControl.loadInfo(stop.getRouteControl());
                        this.pdRoute.loadInfo(stop.getRouteControl().getRoute());
                        routeControl = stop.getRouteControl();
                        route = routeControl.getRoute();
                        rs = null;
                    }
                }

                // Customers whose delivery point falls outside the distribution-point range are
                // skipped before any stop is touched.
                if (!isDistributionPointSelected(cust.getID(), minDepartmentCode, maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo, rs, stop)) {

                    proxyPL.incrementBar();
                    continue;
                }

//				   if one or more stops are moved out to this particular driving date,
//				   then packing notes of this customer are created for all these moved stops
                ArrayList<Stop> movedInStops = pdStop.getAllMoveInStops(cust.getID(), deliveryDate);

                // The stop already found may also be one of the moved-in stops. Removing it keeps
                // it from producing a second set of notes.
                if ((stop != null) && (movedInStops.contains(stop)))
                    //remove the moved-in stop already found for the customer
                    movedInStops.remove(stop);

                if (route != null) {
                    // An explicit pack deadline from the form always wins over the route's own
                    // deadline.
                    packingDeadlineToBeCalculated = (packDeadlineDate != null ? packDeadlineDate : route.getPackingDeadLine());
                }

                try {

                    // A null stop or status 0 is processed normally. Moved-in stops take
                    // precedence, and each is processed with the driving date of its move-out
                    // stop's route control as the delivery date, while the bulk date stays
                    // deliveryDate.
                    if ((stop == null) || (stop.getStatus() == 0)) {
                        // Handle the moved in stops
                        if ((movedInStops != null) && (!movedInStops.isEmpty())) {
                            Iterator<Stop> itStops = movedInStops.iterator();
                            while (itStops.hasNext()) {
                                stop = itStops.next();
                                this.pdRouteControl.loadInfo(stop.getRouteControl());

                                stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                                // The move-out route control's driving date is loaded and set
                                // before the DTO reads it as the delivery date.
                                Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                                stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                                DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                                DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                                dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                                dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                                dtoProcessCustomerTransactionally.setCustomer(cust);
                                dtoProcessCustomerTransactionally.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
                                dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                                dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                                dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                                dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                                dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                                dtoProcessCustomerTransactionally.setRouteStop(stop.getRouteStop());
                                dtoProcessCustomerTransactionally.setStop(stop);
                                dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                                dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                                // Sorting type 3 is truck-position sorting. The same test drives
                                // the progress message.
                                dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                                dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                                dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                                dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                                dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                                dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                                dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                                dtoProcessRouteStop.setRouteControl(stop.getRouteControl());
                                dtoProcessRouteStop.setProcessBU(processBU);
                                dtoProcessRouteStop.setProductionDate(productionDate);

                                dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                                processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                            }

                        } else {

                            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                            DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                            dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                            dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                            dtoProcessCustomerTransactionally.setCustomer(cust);
                            dtoProcessCustomerTransactionally.setDeliveryDate(deliveryDate);
                            dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                            dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                            dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                            dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                            dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                            dtoProcessCustomerTransactionally.setRouteStop(rs);
                            dtoProcessCustomerTransactionally.setStop(stop);
                            dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                            dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                            dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                            dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                            dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                            dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                            dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                            dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                            dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                            dtoProcessRouteStop.setRouteControl(routeControl);
                            dtoProcessRouteStop.setProcessBU(processBU);
                            dtoProcessRouteStop.setProductionDate(productionDate);

                            dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                            processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                        }

                    } else if (stop.getStatus() == 1) {

                        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_2"));

                    } else if (stop.getStatus() == 4) {

                        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_3"));

                    } else if (stop.getStatus() == 2) { //Stop was moved so print a message, there are no notes created

                        setMessageForMovedOutStop(proxyPL, stop);

                    } else if (stop.getStatus() == 3) { //Stop was moved so print packing notes for all move out stops

                        stop.setMoveOutStop(pdStop.getMoveOutStop(stop.getID()));
                        Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveOutStop().getRouteControl().getID());
                        stop.getMoveOutStop().getRouteControl().setDrivingDate(rcDrivingDate);

                        DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally = new DTOProcessCustomerTransactionally();
                        DTOProcessRouteStop dtoProcessRouteStop = new DTOProcessRouteStop();

                        dtoProcessCustomerTransactionally.setBulkDeliveryDate(deliveryDate);
                        dtoProcessCustomerTransactionally.setCheckDeliveryPoint(true);
                        dtoProcessCustomerTransactionally.setCustomer(cust);
                        dtoProcessCustomerTransactionally.setDeliveryDate(stop.getMoveOutStop().getRouteControl().getDrivingDate());
                        dtoProcessCustomerTransactionally.setIncludeHolidayUsageFactor(includeHolidayUsageFactor);
                        dtoProcessCustomerTransactionally.setMaxDepartmentCode(maxDepartmentCode);
                        dtoProcessCustomerTransactionally.setMinDepartmentCode(minDepartmentCode);
                        dtoProcessCustomerTransactionally.setMinDistributionPointNo(minDistributionPointNo);
                        dtoProcessCustomerTransactionally.setMaxDistributionPointNo(maxDistributionPointNo);
                        dtoProcessCustomerTransactionally.setRouteStop(rs);
                        dtoProcessCustomerTransactionally.setStop(stop);
                        dtoProcessCustomerTransactionally.setPackDeadlineDate(packingDeadlineToBeCalculated);
                        dtoProcessCustomerTransactionally.setStdDelOnly(stdDelOnly);
                        dtoProcessCustomerTransactionally.setTruckPosSort(sortingType == 3);

                        dtoProcessRouteStop.setFromExchangeCart(fromExchangeCart);
                        dtoProcessRouteStop.setMaxPackingDepartmentCode(maxPackingDepartmentCode);
                        dtoProcessRouteStop.setMinPackingDepartmentCode(minPackingDepartmentCode);
                        dtoProcessRouteStop.setSkipDepartments(skipDepartments);
                        dtoProcessRouteStop.setSsRestrictGeneratePN(ssRestrictGeneratePN);
                        dtoProcessRouteStop.setSplitByReference(isSplitByReference);
                        dtoProcessRouteStop.setRouteControl(routeControl);
                        dtoProcessRouteStop.setProcessBU(processBU);
                        dtoProcessRouteStop.setProductionDate(productionDate);

                        dtoProcessCustomerTransactionally.setDtoProcessRouteStop(dtoProcessRouteStop);

                        processCustomerTransactionally(proxyPL, dtoProcessCustomerTransactionally);
                    }

                    // This goes through the proxy so the call gets its transactional handling.
                    // After the moved-in loop, stop is the last moved-in stop, and that is the one
                    // checked.
                    runThroughProxy(this).checkAndDeleteStopIfNoPN(stop);

                } catch (SeqNextValFailure snvfe) {
                    throw (snvfe);
                } catch (Exception ex) {
                    proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());

                    ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
                }

                proxyPL.incrementBar();
            }

            // This runs once after all customers, using the bag tags counted per customer during
            // the run.
            processExtraBagTags(processBU, pdPackingNote.getBtCreatedPerCust());

        } catch (Exception ex) {

            proxyPL.setErrorMessage(res.getString("Error_") + ex.getMessage());
            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_packing1"));
        } finally {
            // Ending the dialog, updating the collected delivery values and unlocking always
            // happen, even after an exception.
            proxyPL.endProcess(session);
            updateProcessedDVNotOnPN(dvToBeUpdated);
            PlantService.unlockBUSequence(processBU, "SEQ_DELIVERYNOTE");
        }

    }


    /**
     * Builds the warning for a moved-out stop from the target stop's route, description and
     * driving date. The target stop, route stop and route are loaded first so their fields are
     * filled.
     */
    private void setMessageForMovedOutStop(ProxyCallbackProgressListenerWithLogger proxyPL, Stop stop) throws ServerArchipelException {
        this.pdStop.loadInfo(stop.getMoveToStop());
        this.pdRouteStop.loadInfo(stop.getMoveToStop().getRouteStop());
        this.pdRoute.loadInfo(stop.getMoveToStop().getRouteStop().getRoute());

        Date rcDrivingDate = this.loadDrivingDateForMoveStopRouteControl(stop.getMoveToStop().getRouteControl().getID());

        proxyPL.setWarningMessage("\t\t"+res.getString("Generate_Packing_4") + " " +
                stop.getMoveToStop().getRouteStop().getRoute().getRouteNumber() +
                " " + stop.getMoveToStop().getRouteStop().getRoute().getDescription()+
                " "+res.getString("Generate_Packing_5")+" "+
                ABSDateUtils.getDefaultDateFormat().format(rcDrivingDate));
    }

    /**
     * With sortingType 3, a message is written only when the customer number changes from
     * prevCustomerNumber. Other sortings write one line per route stop, leaving blanks for a null
     * route or route stop.
     */
    private long setProgressMessageForCurrentProcessedCustomer(int sortingType, ProxyCallbackProgressListenerWithLogger proxyPL, long prevCustomerNumber,
															   RouteStop rs, Customer cust, Route route) {
        if (sortingType == 3) {

            if (prevCustomerNumber != cust.getNumber()) {
                proxyPL.setMessage(res.getString("Processing_Customer") + " " +
                        cust.getNumber());
                prevCustomerNumber = cust.getNumber();
            }

        } else {

            proxyPL.setMessage(res.getString("Processing_Route") +
					" " + (route == null ? "" : String.valueOf(route.getRouteNumber()))+" "+
					res.getString("Route_Stop1")+ " " +
					(rs == null ? "" : String.valueOf(rs.getStopNumber())) +
					" " + res.getString("Customer")+" "+ cust.getNumber());
        }

        return prevCustomerNumber;
    }

    /**
     * Customer and language are loaded before processing. Errors are reported here and not
     * rethrown, so one customer's failure never stops the caller's loop. The call goes through the
     * proxy so processCustomer's transactional handling applies.
     */
    public void processCustomerTransactionally(ProxyCallbackProgressListener proxyPL, DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally) throws ServerArchipelException {

        Customer customer = dtoProcessCustomerTransactionally.getCustomer();
        this.pdCustomer.loadInfo(customer);
        this.pdLanguage.loadInfo(customer.getLanguage());
        try {

            runThroughProxy(this).processCustomer(proxyPL, dtoProcessCustomerTransactionally);

        } catch (ServerArchipelException sae) {
            proxyPL.setErrorMessage("\t" + res.getString("Error_")
                    + sae.getMessage());

            ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));

        } catch (MaxCartException ex) {
            // Without the load optimiser, a MaxCartException is dropped with no message or log.
            if (hasLoadOptimiser) {
                proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_")
				        +" "+ ex.getMessage());

                ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
            }
        } catch (Exception ex) {
            proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_")
				    + ex.getMessage());

            ExceptionHandlerServer.handleWithLogOnly(ex, res.getString("Generate_Packing"));
        }

    }

    /**
     * Returns true unless a delivery point is known and both distribution-point bounds are above
     * 0. In that case the data-access check decides. The stop's delivery point is preferred over
     * the route stop's.
     */
    protected boolean isDistributionPointSelected(long customerID, long minDepartmentCode, long maxDepartmentCode, long minDistributionPointNo,
												  long maxDistributionPointNo, RouteStop rs, Stop stop) throws ServerArchipelException {

        boolean result = true;
        long deliveryPointID = -1;

        if (stop != null && stop.getDeliveryPoint() != null) {
            deliveryPointID = stop.getDeliveryPoint().getID();
        } else {
            if (rs != null && rs.getDeliveryPoint() != null) {
                deliveryPointID = rs.getDeliveryPoint().getID();
            }
        }

		/*if we have DP setup, then we need to match delivery point against sel crit range*/
        if (deliveryPointID != -1 && minDistributionPointNo > 0 && maxDistributionPointNo > 0) {

            result = this.pdDeliveryPoint.existsDeliveryPointForDistributionPoints(deliveryPointID, customerID, minDepartmentCode,
					maxDepartmentCode, minDistributionPointNo, maxDistributionPointNo);

        }

        return result;
    }

    /**
     * Uses no dispatching plant, packing status 2, and commits in its own transaction.
     */
    public RouteControl createNewRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
        return createNewRouteControl(route, deliveryDate, null, 2,true);
    }

    /**
     * This method creates a new route control
     *
     * @param route        the route for which the route control will be created
     * @param deliveryDate the date at which the creation is done
     * @param plant        <code>Plant</code> object to be set as the dispatching plant of the newly created Route Control
     * @param packingstatus the status to which the deliveries in the stops inside the route control will be set in order to reflect
     *        the fact that the associated packing notes have been created
     * @param shouldCommit the flag that indicates whether this method is/isn't in the context of a business transaction or this is a standalone usage
     * @return the newly created <code>RouteControl</code> object
     * @throws ServerArchipelException
     */
    public RouteControl createNewRouteControl(Route route, Date deliveryDate, Plant plant, int packingstatus, boolean shouldCommit) throws ServerArchipelException {
        // Only the commit path goes through the proxy, so that the REQUIRES_NEW transaction on
        // createNewRouteControlWithCommit takes effect. A direct self-call would bypass it.
        return shouldCommit ?
                runThroughProxy(this).createNewRouteControlWithCommit(route, deliveryDate, plant, packingstatus) :
                createNewRouteControl(route,deliveryDate,plant,packingstatus);
    }

    /**
     * This commits in a new transaction, independent of any transaction the caller has open.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public RouteControl createNewRouteControlWithCommit(Route route, Date deliveryDate, Plant plant, int packingstatus) throws ServerArchipelException {
        return createNewRouteControl(route, deliveryDate, plant, packingstatus);
    }

    public RouteControl createNewRouteControl(Route route, Date deliveryDate, Plant plant, int packingstatus) throws ServerArchipelException {
        // The ID -1 marks a route control that is not stored yet. The already-created check below
        // may load an existing record and replace it.
        RouteControl routeControl = new RouteControl(-1);

        // A null plant falls back to the plant of the session's current business unit.
        if (plant != null) {
            routeControl.setPlant(plant);
        } else {
            routeControl.setPlant(session.getCurrentBusinessUnit().getPlant());
        }
        routeControl.setDrivingDate(deliveryDate);
        routeControl.setRoute(route);
        routeControl.setOriginalDrivingDate(deliveryDate);

        routeControl.setPackingstatus(packingstatus);
        routeControl.setSettlementstatus(1);
        routeControl.setSoilcountstatus(1);
        routeControl.setInvoicesGenStatus(1);
        routeControl.setSoilTicketPrinted(false);
        routeControl.setRouteListPrinted(false);
        routeControl.setDriver(route.getDriver());
        // Only a packing day with a positive ID is copied. Otherwise the packing day is cleared to
        // null.
        if(route.getPackingDay() != null && route.getPackingDay().getID() > 0){
            routeControl.setPackingDay(route.getPackingDay());
        } else {
            routeControl.setPackingDay(null);
        }
        routeControl.setPackingDeadline(route.getPackingDeadLine());
        routeControl.setLoadingDock(route.getLoadingDock());

        routeControl.setStartTime(null);
        routeControl.setReturnDate(null);
        routeControl.setReturnTime(null);

        // A new route control starts with all charge, cash-on-delivery and collection totals at
        // zero.
        routeControl.setTotalChargePreBilled(0);
        routeControl.setTotalChargeMinusAdj(0);
        routeControl.setTotalChargePlusAdj(0);
        routeControl.setTotalChargeUndelivered(0);
        routeControl.setTotalChargePayThisAmnt(0);

        routeControl.setTotalCodPreBilled(0);
        routeControl.setTotalCodMinusAdj(0);
        routeControl.setTotalCodPlusAdj(0);
        routeControl.setTotalCodUndelivered(0);
        routeControl.setTotalCodPayThisAmnt(0);
        routeControl.setTotalCodDelayed(0);

        routeControl.setTotalCashCollected(0);
        routeControl.setVoucherAmount(0);
        routeControl.setOverageAmount(0);
        routeControl.setTotalChargeCollections(0);

        routeControl.setTruck(route.getTruck());

        routeControl.setScrutinyStatus(10);
        routeControl.setPackingNoteGeneration(1);

        // Looking up an existing control for the same route and date must come first. If one is
        // found, its ID is positive and no duplicate is created.
        pdRouteControl.checkRouteControlAlreadyCreatedAndLoadInfo(routeControl);

        if (routeControl.getID() <= 0) {
            routeControl.setID(pdRouteControl.create(routeControl));
        }
        return routeControl;
    }


    /**
     * Runs in its own transaction that is committed on return, so each customer's notes are stored
     * independently of the calling loop.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void processCustomer(ProxyCallbackProgressListener proxyPL, DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally) throws Exception {
        try {
            ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

            DeliverySchemeProcedures deliverySchemeProcedures = Main.getBean(DeliverySchemeProcedures.class);

            DTOProcessRouteStop dtoProcessRouteStop = dtoProcessCustomerTransactionally.getDtoProcessRouteStop();
            Customer customer = dtoProcessCustomerTransactionally.getCustomer();
            Date deliveryDate = dtoProcessCustomerTransactionally.getDeliveryDate();

            // Throws when the customer has no visit on the delivery date. This check applies only
            // when the route stop is absent or already stored, and no stored stop is given. A
            // stored stop bypasses the visit check.
            if (((dtoProcessCustomerTransactionally.getRouteStop() == null) || (dtoProcessCustomerTransactionally.getRouteStop().getID() > 0))
                    && ((dtoProcessCustomerTransactionally.getStop() == null) || (dtoProcessCustomerTransactionally.getStop().getID() <= 0))
                    && (!deliverySchemeProcedures.isCustomerVisited(deliveryDate, customer.getID(), false))) {
                throw (new ServerArchipelException("Customer is not visited on this date !", ""));
            }

            // Only a route stop with a positive ID exists in storage, so only that one is reloaded
            // before its delivery point is read.
            if ((dtoProcessCustomerTransactionally.getRouteStop() != null) && (dtoProcessCustomerTransactionally.getRouteStop().getID() > 0)) {
                pdRouteStop.loadInfo(dtoProcessCustomerTransactionally.getRouteStop());
            }

            long deliveryPointID = getStopDeliveryPoint(dtoProcessCustomerTransactionally.getRouteStop(), dtoProcessCustomerTransactionally.getStop(), dtoProcessCustomerTransactionally.isCheckDeliveryPoint());

            PackingNote bulkPackingNote = null;
            if (customer.isBulkDelivery()) {
                bulkPackingNote = createBulkPackingNote(proxyPL, customer, dtoProcessRouteStop.getProcessBU(),
                        dtoProcessCustomerTransactionally.getBulkDeliveryDate(), dtoProcessCustomerTransactionally.getPackDeadlineDate(),
                        dtoProcessRouteStop.getProductionDate(), dtoProcessCustomerTransactionally.getStop());
            }


            DTOGetStandardDelivery dtoGetStandardDelivery = new DTOGetStandardDelivery();
            dtoGetStandardDelivery.setCustomerID(customer.getID());
            dtoGetStandardDelivery.setDeliveryDate(deliveryDate);
            dtoGetStandardDelivery.setCleanReturn(false);
            dtoGetStandardDelivery.setMinPackingDepartmentCode(dtoProcessRouteStop.getMinPackingDepartmentCode());
            dtoGetStandardDelivery.setMaxPackingDepartmentCode(dtoProcessRouteStop.getMaxPackingDepartmentCode());
            dtoGetStandardDelivery.setMinDepartmentNo(dtoProcessCustomerTransactionally.getMinDepartmentCode());
            dtoGetStandardDelivery.setMaxDepartmentNo(dtoProcessCustomerTransactionally.getMaxDepartmentCode());
            dtoGetStandardDelivery.setMinDipNo(dtoProcessCustomerTransactionally.getMinDistributionPointNo());
            dtoGetStandardDelivery.setMaxDipNo(dtoProcessCustomerTransactionally.getMaxDistributionPointNo());
            dtoGetStandardDelivery.setTruckLoadSort(dtoProcessCustomerTransactionally.isTruckPosSort());
            dtoGetStandardDelivery.setDeliveryPointID(deliveryPointID);
            dtoGetStandardDelivery.setProcessingPlantID(dtoProcessCustomerTransactionally.getDtoProcessRouteStop().getProcessBU().getPlant().getID());

            ArrayList<StandardDelivery> standardDeliveries = pdStandardDelivery.getStandardDeliveries(dtoGetStandardDelivery);

            // With no standard deliveries, the method returns after a warning. The no-delivery
            // product list pass is then skipped as well.
            if (standardDeliveries.isEmpty()) {
                proxyPL.setWarningMessage("\t" + res.getString("No_data_found_1"));
                return;
            }

            proxyPL.setNoOfSubunitsBar(standardDeliveries.size());

            // One DTO object is shared by all standard deliveries. Per-department fields are
            // overwritten on each pass before processing.
            DTOProcessStandardDelivery dtoProcessStandardDelivery = buildDTOProcessStandardDelivery(dtoProcessCustomerTransactionally, dtoProcessRouteStop, deliveryDate, bulkPackingNote);
            Department lastDepartment = null;
            for (StandardDelivery stdDelivery : standardDeliveries) {
                // The customer is attached to each department here, because checkNonBusinessDays
                // reads the quantity definition through the department's customer.
                stdDelivery.getDistributionPoint().getDepartment().setCustomer(customer);
                // A delayed standard delivery is only processed when it belongs to the last processed department
                if (!hasDaysPriorToDeltoGenPacN() || !isStandardDeliveryDaysPriorDelayed(proxyPL, deliveryDate, stdDelivery)
                        || (lastDepartment != null && lastDepartment.equals(stdDelivery.getDistributionPoint().getDepartment()))) {
                    lastDepartment = stdDelivery.getDistributionPoint().getDepartment();

                    NonBusinessDay nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(), deliveryDate);

                    if (isDepartmentOK(proxyPL, dtoProcessRouteStop, stdDelivery, nbd)) {
                        prepareDTOProcessStandardDeliveryForDepartmentOK(customer, deliveryDate, dtoProcessStandardDelivery, stdDelivery,
                                nbd);

                        generatePackNotes.addAll(processStandardDelivery(proxyPL, dtoProcessStandardDelivery));
                    }
                }
                proxyPL.incrementSubUnitsBar();
            }

            // Product lists are only walked when the customer has exactly one distribution point.
            // With more than one, no single point owns the customer-level product lists.
            if (srcNoDelivery == 1 && !hasAutoReplDiff && pdDistributionPoint.getNoDistrPointsPerCustomer(customer.getID(), true) == 1) {
                generatePackingNoteForPLPCList(proxyPL, generatePackNotes, dtoProcessRouteStop, customer, deliveryDate, dtoProcessStandardDelivery);
            }


        } catch (ProcessCancelledException pce) {
            throw (pce);
        } catch (SeqNextValFailure snvfe) {
            throw (snvfe);
        }

    }

    private boolean isDepartmentOK(ProxyCallbackProgressListener proxyPL, DTOProcessRouteStop dtoProcessRouteStop, StandardDelivery stdDelivery,
            NonBusinessDay nbd) throws ServerArchipelException {
        boolean departmentOK = checkNonBusinessDays(stdDelivery, nbd);
        if (!departmentOK) {
            proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " + getNonBusinessDayStatus(nbd));
        } else if (dtoProcessRouteStop.isSkipDepartments()) {
            departmentOK = checkDepartment(proxyPL, dtoProcessRouteStop, stdDelivery);
        }
        return departmentOK;
    }

    private void prepareDTOProcessStandardDeliveryForDepartmentOK(Customer customer, Date deliveryDate,
            DTOProcessStandardDelivery dtoProcessStandardDelivery, StandardDelivery stdDelivery, NonBusinessDay nbd)
            throws ServerArchipelException {
        ArrayList<HelperDay> helperDates = null;
        // Helper dates are built only for standard quantity definition 2; for all other
        // definitions they stay null.
        if (customer.getStandardQtyDefinition() == 2) {
            helperDates = buildHelperDatesPerDepartment(deliveryDate, stdDelivery.getDistributionPoint().getDepartment(), nbd, pdNonBusinessDay);
        }

        boolean firstDeliveryOfWeek = isFirstDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());
        boolean lastDeliveryOfWeek = isLastDeliveryOfWeek(deliveryDate, stdDelivery.getDistributionPoint().getDepartment());

        dtoProcessStandardDelivery.setFirstDeliveryOfWeek(firstDeliveryOfWeek);
        dtoProcessStandardDelivery.setLastDeliveryOfWeek(lastDeliveryOfWeek);
        dtoProcessStandardDelivery.setHelperDates(helperDates);
        dtoProcessStandardDelivery.setStdDelivery(stdDelivery);
    }

    private void generatePackingNoteForPLPCList(ProxyCallbackProgressListener proxyPL, ArrayList<PackingNote> generatePackNotes,
            DTOProcessRouteStop dtoProcessRouteStop, Customer customer, Date deliveryDate,
            DTOProcessStandardDelivery dtoProcessStandardDelivery) throws Exception {
        proxyPL.setMessage(res.getString("Processing_SRC_NO_Delivery"));

        DTOGetActivePLPCListPerDate dtoPlpc = new DTOGetActivePLPCListPerDate();
        dtoPlpc.setCustomerID(customer.getID());
        dtoPlpc.setDateActive(deliveryDate);
        dtoPlpc.setBusinessUnitID(dtoProcessRouteStop.getProcessBU().getID());
        dtoPlpc.setDistributionPointID(-1);
        dtoPlpc.setExcludeTOM(Collections.emptyList());
        dtoPlpc.setPlpcToBeSkipped(0);
        dtoPlpc.setAddRQA(false);

        ArrayList<ProductListPerCustomer> plpcList = pdProductListPerCustomer
                .getAllActiveProductListPerCustomerPerDate(dtoPlpc, false);

        // Lines already taken by generated notes are removed from the product list first, so the
        // no-delivery pass does not process them a second time.
        if (!plpcList.isEmpty() && (generatePackNotes != null) && (!generatePackNotes.isEmpty())) {
            deleteAlreadyProcessedPLPC(plpcList, generatePackNotes);
        }

        // Only source methods 2 and 3 take part in the no-delivery pass; all other methods are
        // dropped here.
        List<ProductListPerCustomer> filteredPLPCList =
                plpcList.stream()
                        .filter((plpc) -> (plpc.getSrcMethod() == 3
                                || plpc.getSrcMethod() == 2))
                        .collect(Collectors.toList());

        boolean invoiceWhenNoSoilCount = true;

        for (ProductListPerCustomer plpc : filteredPLPCList) {
            plpc.setCustomer(customer);
            // The flag is reset for each product list entry, because one entry's skip must not
            // carry over to the next.
            invoiceWhenNoSoilCount = true;
            proxyPL.setMessage("\t" + res.getString("Product_Code") + " " + plpc.getProduct().getCode() + ", " + res.getString(
                    "Size") + " " + plpc.getSizeDefinition().getCode() + ", " + res.getString("Finishing_Method") + " " + plpc.getFinishingMethod().getCode() + ", " + res.getString("SrcMethod") + " " + plpc.getSrcMethod());
            if (generatePackNotes != null && !generatePackNotes.isEmpty()) {

                // Every generated note is checked. Matching lines with a delivered or
                // auto-replacement quantity are removed from that note, and the entry is not
                // processed.
                for (PackingNote pn : generatePackNotes) {
                    invoiceWhenNoSoilCount =
                            skipAlreadyDeliveredProduct(proxyPL, invoiceWhenNoSoilCount, plpc, pn);
                }
            }

            if (invoiceWhenNoSoilCount) {
                // The restriction is set to -1 and the standard delivery is cleared, so processing
                // works from the product list entry and not from a department delivery.
                dtoProcessStandardDelivery.setSsRestrictGeneratePN(-1);
                dtoProcessStandardDelivery.setPlpc(plpc);
                dtoProcessStandardDelivery.setStdDelivery(null);

                // The list is normally non-null here. The null branch assigns to the local
                // parameter only, so the caller's list is not updated.
                if (generatePackNotes == null) {
                    generatePackNotes = processStandardDelivery(proxyPL, dtoProcessStandardDelivery);
                } else {
                    generatePackNotes.addAll(processStandardDelivery(proxyPL, dtoProcessStandardDelivery));
                }
            }
        }

        if (generatePackNotes == null || generatePackNotes.isEmpty()) {
            proxyPL.setMessage(res.getString("_No_products_to_be"));
        }
    }

    private boolean skipAlreadyDeliveredProduct(ProxyCallbackProgressListener proxyPL, boolean invoiceWhenNoSoilCount,
            ProductListPerCustomer plpc, PackingNote pn) {
        List<PackingNoteLine> pnLines = pn.getAllPackingNoteLines();
        if (pnLines != null && !pnLines.isEmpty()) {
            Iterator<PackingNoteLine> itPnLine = pnLines.iterator();
            while (itPnLine.hasNext()) {
                PackingNoteLine pnl = itPnLine.next();

                if (isPNLForPLPC(plpc, pnl)) {
                    // Only lines with a nonzero delivered or auto-replacement quantity count as
                    // already delivered. Lines where both are zero stay and do not block the
                    // entry.
                    if (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0) {
                        // The line is removed through the iterator, which avoids a
                        // ConcurrentModificationException on the note's line list. This changes
                        // the list returned by the note.
                        itPnLine.remove();
                        invoiceWhenNoSoilCount = false;
                        proxyPL.setMessage("\t" + res.getString("product_skipped") + res.getString("because_a_packing") + " : " + pn.getNoteNumber());
                    }
                }
            }
        }
        return invoiceWhenNoSoilCount;
    }

    private DTOProcessStandardDelivery buildDTOProcessStandardDelivery(
            DTOProcessCustomerTransactionally dtoProcessCustomerTransactionally, DTOProcessRouteStop dtoProcessRouteStop,
            Date deliveryDate, PackingNote bulkPackingNote) {
        //Build DTOProcessStandardDelivery
        DTOProcessStandardDelivery dtoProcessStandardDelivery = new DTOProcessStandardDelivery();
        dtoProcessStandardDelivery.setRouteControl(dtoProcessRouteStop.getRouteControl());
        // The route is taken from the route control when there is one, and is null otherwise.
        dtoProcessStandardDelivery.setRoute(
                (dtoProcessRouteStop.getRouteControl() != null ? dtoProcessRouteStop.getRouteControl().getRoute() : null));
        dtoProcessStandardDelivery.setRouteStop(dtoProcessCustomerTransactionally.getRouteStop());
        dtoProcessStandardDelivery.setStop(dtoProcessCustomerTransactionally.getStop());
        dtoProcessStandardDelivery.setProcessBU(dtoProcessRouteStop.getProcessBU());
        dtoProcessStandardDelivery.setDeliveryDate(deliveryDate);
        dtoProcessStandardDelivery.setPackDeadlineDate(dtoProcessCustomerTransactionally.getPackDeadlineDate());
        dtoProcessStandardDelivery.setProductionDate(dtoProcessRouteStop.getProductionDate());
        dtoProcessStandardDelivery.setStdDelOnly(dtoProcessCustomerTransactionally.isStdDelOnly());
        dtoProcessStandardDelivery.setMinPackingDepartmentCode(dtoProcessRouteStop.getMinPackingDepartmentCode());
        dtoProcessStandardDelivery.setMaxPackingDepartmentCode(dtoProcessRouteStop.getMaxPackingDepartmentCode());
        dtoProcessStandardDelivery.setBulkPackingNote(bulkPackingNote);
        dtoProcessStandardDelivery.setIncludeHolidayUsageFactor(dtoProcessCustomerTransactionally.isIncludeHolidayUsageFactor());
        dtoProcessStandardDelivery.setSsRestrictGeneratePN(dtoProcessRouteStop.getSsRestrictGeneratePN());
        dtoProcessStandardDelivery.setFromExchangeCart(dtoProcessRouteStop.isFromExchangeCart());
        dtoProcessStandardDelivery.setSplitByReference(dtoProcessRouteStop.isSplitByReference());

        // The deliveries type is always 1 for this path.
        dtoProcessStandardDelivery.setDeliveriesType(1);
        dtoProcessStandardDelivery.setFilterForInternalBU(dtoProcessRouteStop.isFilterForInternalBU());

        return dtoProcessStandardDelivery;
    }

    private boolean checkDepartment(ProxyCallbackProgressListener proxyPL,
            DTOProcessRouteStop dtoProcessRouteStop, StandardDelivery stdDelivery)
            throws ServerArchipelException {
        ArrayList<Boolean> resultTwoElem = pdStockCountScheduleDist.isDepartmentPackedOnDay_IsStockCountFound(
                        stdDelivery.getDistributionPoint().getID(),
                        ABSDateUtils.getABSDayOfWeek(dtoProcessRouteStop.getProductionDate()),
                        dtoProcessRouteStop.getProductionDate());

        boolean departmentOK = true;
        // The first element tells whether the department is packed on the production day. Only
        // then does the second element, stock count found, decide the result. A missing second
        // element counts as not OK.
        if (Boolean.TRUE.equals(resultTwoElem.get(0))) {
            departmentOK = (resultTwoElem.size() == 2) && (resultTwoElem.get(1).booleanValue());
            if (!departmentOK) {
                proxyPL.setMessage("\t" + res.getString("Processing_Department") + " " + stdDelivery.getDistributionPoint().getDepartment().getNumber() + ": " + res.getString("Stock_Count_not"));
            }
        }
        return departmentOK;
    }

    private boolean checkNonBusinessDays(StandardDelivery stdDelivery, NonBusinessDay nbd) throws ServerArchipelException {
        // A department is usable when it has no non-business day, or when that day has close
        // status 3. Any other status blocks it unless the fallback below applies.
        boolean departmentOK = (nbd == null) || (nbd.getCloseStatus() == 3);
        // Only customers with standard quantity definition 2 may use a moved date. For them the
        // department is also OK when the date the closure moves to is open, or has status 3.
        if (!departmentOK && stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2) {
            // A zero move means the closure is not moved, so the department stays blocked.
            if ((nbd.getMoveDays()) != 0) {
                NonBusinessDay nonBusinessDaysForMovedDate = pdNonBusinessDay.getDepartmentNonBusinessDay(stdDelivery.getDistributionPoint().getDepartment(),
                        nbd.getMovedDate());
                departmentOK = (nonBusinessDaysForMovedDate == null) || (nonBusinessDaysForMovedDate.getCloseStatus() == 3);
            }
        }
        return departmentOK;
    }

    /**
     * Status 1 is reported as closed. Any other status gets its message from
     * getCloseStatusErrorMessage.
     */
    private String getNonBusinessDayStatus(NonBusinessDay nbd) {
        return (nbd.getCloseStatus() == 1 ? res.getString("Closed") : getCloseStatusErrorMessage(
                nbd));
    }

	/** Returns the stop delivery point if not null otherwise returns route stop
	 * delivery point */
	private long getStopDeliveryPoint(RouteStop routeStop,
		Stop stop,
		boolean checkDeliveryPoint) {
		// -1 means no delivery point. When checkDeliveryPoint is false, the result is always -1.
		long deliveryPointID = -1;
		if (checkDeliveryPoint && stop != null && stop.getDeliveryPoint() != null)
			deliveryPointID = stop.getDeliveryPoint().getID();
		// The route stop is consulted only when the stop gave no delivery point.
		if (checkDeliveryPoint && deliveryPointID < 0 && routeStop != null
			&& routeStop.getDeliveryPoint() != null)
			deliveryPointID = routeStop.getDeliveryPoint().getID();
		return deliveryPointID;
	}

	private boolean hasDaysPriorToDeltoGenPacN() {
		boolean daysPriorToDeltoGenPacN = false;
		try {
			daysPriorToDeltoGenPacN =
				systemSettingsAndModulesMgr.getBooleanSettingValue(session.getCurrentBusinessUnit()
					.getPlant(),
					"DAYSPRIORTODELTOGENPACN");
		} catch (Exception e) {
			// Any failure reading the setting is only logged, and the setting counts as false.
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return daysPriorToDeltoGenPacN;
	}

	/** returns true if the delivery date is bigger than current date +
	 * number of days before. */
	private boolean isStandardDeliveryDaysPriorDelayed(ProxyCallbackProgressListener proxyPL,
		Date deliveryDate,
		StandardDelivery stdDelivery) {
		// The check only applies when a positive number of days is configured. With delivery on
		// the 10th and 3 days, the threshold is the 7th. If today is the 5th, the threshold is
		// still ahead, so the note is not yet due and the method returns true.
		if (stdDelivery.getMaxDaysBeforeToGenPackN() > 0) {
			Date currentDate = Date.valueOf(LocalDate.now());
			if (ABSDateUtils.compareSQLDates(
				ABSDateUtils.getDatePlusDays(deliveryDate,
					-stdDelivery.getMaxDaysBeforeToGenPackN()),
				currentDate) > 0) {
				// The progress bar advances for the skipped delivery, so the totals still add up.
				proxyPL.incrementSubUnitsBar();
				return true;
			}
		}
		return false;
	}

	private PackingNote createBulkPackingNote(ProxyCallbackProgressListener proxyPL,
		Customer customer,
		BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		Stop stop) throws ServerArchipelException {
		PackingNote packNote;
		PlantDepartment plantDepartment;
		// attach to bulk department
		long depID = pdDepartment.getBulkDepartmentOfCustomer(customer.getID());
		// -1 signals that the customer has no bulk department.
		if (depID == -1)
			throw new ServerArchipelException(res.getString("msgNoBulkDepartment"));
		long dipID = pdDistributionPoint.getFirstDistributionPointOfDepartment(depID, true);
		DistributionPoint dip = new DistributionPoint(dipID);
		pdDistributionPoint.loadInfo(dip);
		pdDistributionPoint.loadRelatedInfo(dip);

		pdLanguage.loadInfo(dip.getDepartment().getCustomer().getLanguage());
		// reuse a not invoiced packing note if there is one
		packNote = pdPackingNote.getNotInvoicedPackingNote(dip.getID(),
			deliveryDate,
			6);
		// A reused note is returned unchanged. Route, stop and pre-packing status are not
		// recomputed for it.
		if (packNote != null) {
			proxyPL.setMessage("\t" + res.getString("_Reuse_bulk_packing_note") + " "
				+ packNote.getNoteNumber());
			return packNote;
		}
		// Loaded on first use and then cached for the lifetime of this instance.
		if (defPlantDepart == null)
			defPlantDepart =
				pdPlantDepartment.getDefaultPlantDepartment(processBU.getPlant()
					.getID());
		plantDepartment = defPlantDepart;
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(dip.getID());
		dtoPackingNoteFound.setDeliveryDate(deliveryDate);
		dtoPackingNoteFound.setOrigin(6);
		dtoPackingNoteFound.setPlantDepartmentID(plantDepartment.getID());
		dtoPackingNoteFound.setProcessingBusinessUnitID(processBU.getID());
		dtoPackingNoteFound.setFilterForInternalBU(false);
		// Returns null when a matching packing note already exists, so callers must handle a null
		// result.
		if (pdPackingNote.isPackingNoteFound(dtoPackingNoteFound)) {
			return null;
		}
		packNote = setFieldsForPackingNote(processBU,
			deliveryDate,
			packDeadlineDate,
			productionDate,
			dip,
			plantDepartment);
		// Sets the status and reductionFactor for the generated PackingNotes when
		// pre-packing notes are generated
		if (generatePrePackingNotes) {
			// Linen reduction is read for the first distribution point of the bulk department,
			// with argument 1.
			int standardDeliveryLinenReduction =
				pdStandardDelivery.getLinenReduction(dipID, 1);
			computeStatusAndReduceFactorForPrePackingNotes(packNote,
				customer.getLinenReduceFactor(),
				standardDeliveryLinenReduction);
		}
		// The stop is resolved in this order: a route stop for the delivery point, then one
		// searched with -2, then that route's control for the date. When there is no route
		// control, the customer's stop for the date is used directly.
		if (stop == null) {
			RouteStop rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(),
				deliveryDate,
				dip.getDeliveryPoint()
					.getID(),
				processBU.getID());
			// Fall back to a route stop searched with delivery point -2
			if (rs == null)
				rs = pdRouteStop.getRouteStopForCustomerForDate(customer.getID(),
					deliveryDate,
					-2L,
					processBU.getID());
			Route route = rs == null ? null : rs.getRoute();
			RouteControl routeControl = null;
			if (route != null) {
				routeControl =
					pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
			}
			if (routeControl != null) {
				stop = billingService.getStopForRouteControlAndCustomer(customer, routeControl, rs);
			} else {
				stop = pdStop.getStopForCustomerForDate(customer.getID(), deliveryDate);
				if (stop != null) {
					pdRouteControl.loadInfo(stop.getRouteControl());
					pdRoute.loadInfo(stop.getRouteControl().getRoute());
				}
			}
		}
		// Whichever way the stop was found, its route control and route are loaded before being
		// copied onto the note.
		if (stop != null) {
			pdStop.loadInfo(stop);
			pdRouteControl.loadInfo(stop.getRouteControl());
			pdRoute.loadInfo(stop.getRouteControl().getRoute());
			packNote.setRoute(stop.getRouteControl().getRoute());
			packNote.setRouteControl(stop.getRouteControl());
			packNote.setStop(stop);
			packNote.setStopNumber(stop.getStopNumber());
		}
		return packNote;
	}

	private PackingNote setFieldsForPackingNote(BusinessUnit processBU,
		Date deliveryDate,
		Time packDeadlineDate,
		Date productionDate,
		DistributionPoint dip,
		PlantDepartment pd) throws ServerArchipelException {
		TransportArticle ta =
			new TransportArticle(helperService.getDefaultForTable("TRANSPORTARTICLE",
                session.getLocale()));
		// Create packing note
		PackingNote packNote = new PackingNote();
		packNote.setNoteNumber(0L);
		packNote.setProductionDate(productionDate);
		packNote.setDeliveryDate(deliveryDate);
		packNote.setEndDateForUse(deliveryDate);
		packNote.setOriginalDate(deliveryDate);
		packNote.setStatus(calculateGenPackingNoteStatus());
		packNote.setDistributionPoint(dip);
		packNote.setDeliveryPoint(dip.getDeliveryPoint());
		packNote.setPlantDepartment(pd);
		packNote.setTransportArticle(ta);
		packNote.setEmployee(null);
		packNote.setProcessBU(processBU);
		packNote.setInvoiceBU(processBU);
		packNote.setInternalProcessingBU(processBU);
		packNote.setDeadline(packDeadlineDate);
		packNote.setRemark(dip.getRemarkOnDeliveryNote(deliveryDate));
		packNote.setPnRemark(dip.getRemarkOnPackingNote(deliveryDate));
		packNote.setCleanReturn(false);
		packNote.setOccupancy((short) 100);
		packNote.setSequenceNumber((byte) 1);
		// Origin 16 is used when customer packing notes are on, otherwise 6. The reuse and
		// duplicate searches above always look for origin 6.
		packNote.setOrigin(hasCustomerPackingNote ? 16 : 6);
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		return packNote;
	}

	/** Returns the DeliveryVariations generated from a BM6 order (origin 13)
	 * whose delivery date is not the earliest one for their product, size and
	 * finishing method. */
	private ArrayList<DeliveryVariations> getDelVarBM6FirstDeliveryToBeRemoved(ArrayList<DeliveryVariations> delVarLines) {
		ArrayList<DeliveryVariations> dvBM6FirstDeliveryToBeRemoved =
			new ArrayList<DeliveryVariations>();
		HashMap<String, Date> mapDVFirstDeliveryDatePerProducrSzFin =
			new HashMap<String, Date>();
		// Sorted by ascending delivery date, so the first date stored per product, size and
		// finishing key below is the earliest one.
		ArrayList<DeliveryVariations> dvBM6FirstDeliveries = (ArrayList<DeliveryVariations>) delVarLines.stream()
			.filter(dv1 -> dv1.getOrigin() == 13)
			.sorted((o1, o2) -> o1.getDeliveryDate()
				.compareTo(o2.getDeliveryDate()))
			.collect(Collectors.toList());
		String key = null;
		for (DeliveryVariations dv : dvBM6FirstDeliveries) {
			key = dv.getProduct()
				.getCode()
				+ dv.getSizeDefinition()
					.getCode()
				+ dv.getFinishingMethod()
					.getCode();
			// Only the first, and therefore earliest, date is kept for each key. Later lines with
			// the same key never overwrite it.
			if (mapDVFirstDeliveryDatePerProducrSzFin.get(key) == null)
				mapDVFirstDeliveryDatePerProducrSzFin.put(key, dv.getDeliveryDate());
		}
		for (int i = 0; i < delVarLines.size(); i++) {
			if (delVarLines.get(i)
					.getOrigin() == 13) {
				String searchKey = delVarLines.get(i)
					.getProduct()
					.getCode()
					+ delVarLines.get(i)
						.getSizeDefinition()
						.getCode()
					+ delVarLines.get(i)
						.getFinishingMethod()
						.getCode();
				Date dv = mapDVFirstDeliveryDatePerProducrSzFin.get(searchKey);
				// Every origin 13 line whose date differs from the earliest date for its key is
				// marked for removal. Lines that share the earliest date are all kept. For
				// example, dates 3, 3 and 5 for one key keep both 3s and remove the 5.
				if (delVarLines.get(i)
					.getDeliveryDate()
					.compareTo(dv) != 0)
					dvBM6FirstDeliveryToBeRemoved.add(delVarLines.get(i));
			}
		}
		return dvBM6FirstDeliveryToBeRemoved;
	}

	/** Generates the packing notes for a standard delivery or a product list
	 * per customer */
	private ArrayList<PackingNote> processStandardDelivery(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery) throws Exception {
		try {
			ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
			ArrayList<StandardDeliveryLine> stdDelLines = null;
			ArrayList<DeliveryVariations> delVarLines = null;
			ArrayList<DeliveryVariations> delVarLinesForCabinetProducts = null;
			ArrayList<DeliveryVariations> delVarLinesOneOffOrderBM6 = null;
			DistributionPoint distributionPoint = null;
			DeliverySchemeProcedures deliverySchemeProcedures =
				Main.getBean(DeliverySchemeProcedures.class);
			ProductListPerCustomer plpc = dtoProcessStandardDelivery.getPlpc();
			// if StandardDelivery method is called
			if (plpc == null && dtoProcessStandardDelivery.getStdDelivery() != null) {
				// A null result means the standard delivery could not be locked or read. In that
				// case, nothing is generated and an empty list is returned.
				POUpdateInfo poUpdateInfo = pdStandardDelivery.lockAndGetUpdateInfo(dtoProcessStandardDelivery.getStdDelivery());
				if (poUpdateInfo == null) {
					return generatePackNotes;
				}
				// The locked user and timestamp are copied back onto the standard delivery for the
				// later update.
				dtoProcessStandardDelivery.getStdDelivery()
					.setSystemUserID(poUpdateInfo.getSystemUserID());
				dtoProcessStandardDelivery.getStdDelivery()
					.setTimestamp(poUpdateInfo.getTimestamp());
				stdDelLines =
					getStandardDeliveryLineListToProcess(dtoProcessStandardDelivery, stdDelLines);
				delVarLines = getDeliveryVariationsListToProcess(proxyPL,
					dtoProcessStandardDelivery,
					deliverySchemeProcedures,
					false);
				if (hasUniqueItemServiceModule) {
					delVarLinesForCabinetProducts =
						populateCabinetDVs(proxyPL, dtoProcessStandardDelivery, deliverySchemeProcedures);
				}
			} else if (plpc != null && hashDistribPoint != null) {
				distributionPoint = getDistributionPointToProcess(plpc);
			}
			boolean hasSomethingToGenerateOn = hasSomethingToGenerateOn(dtoProcessStandardDelivery,
				stdDelLines,
				delVarLines,
				delVarLinesForCabinetProducts);
			// With the restrict setting at 1, generation stops early when there is nothing to
			// generate on, unless splitting by reference is requested.
			if (dtoProcessStandardDelivery.getSsRestrictGeneratePN() == 1 && !hasSomethingToGenerateOn
				&& !dtoProcessStandardDelivery.isSplitByReference()) {
				logNothingToProcessWhenRestrictGeneratePN(proxyPL,
					dtoProcessStandardDelivery.getStdDelivery());
				return generatePackNotes;
			}
			// The origin 13 lines are pruned first. Afterwards, origin 12 lines are moved out of
			// delVarLines into their own list, so they are not generated twice.
			if (systemSettingsAndModulesMgr.hasModule(ABSModules.BILLINGMETHOD6)) {
				if (delVarLines != null && !delVarLines.isEmpty()) {
					ArrayList<DeliveryVariations> dvBm6FirstDelToRemove =
						getDelVarBM6FirstDeliveryToBeRemoved(delVarLines);
					delVarLines.removeAll(dvBm6FirstDelToRemove);
				}
				if (systemSettingsAndModulesMgr.hasModule(ABSModules.ROUTEASSISTANTONEOFFORDER)) {
					delVarLinesOneOffOrderBM6 = populateBM6OrderDVs(delVarLines);
				}
			}
			// The standard delivery path is used only when a standard delivery with a plant
			// department exists. Everything else goes through the product list path.
			if (dtoProcessStandardDelivery.getStdDelivery() != null
				&& dtoProcessStandardDelivery.getStdDelivery()
					.getPlantDepartment() != null) {
				generatePackNotes = generatePackingNotesForStandardDelivery(proxyPL,
					dtoProcessStandardDelivery,
					stdDelLines,
					delVarLines,
					distributionPoint,
					plpc);
			} else {
				generatePackNotes = generatePackingNotesForPLPC(proxyPL,
					dtoProcessStandardDelivery,
					stdDelLines,
					delVarLines,
					distributionPoint,
					plpc);
			}
			// One-off order notes and cabinet notes are appended after the main notes.
			if (delVarLinesOneOffOrderBM6 != null && !delVarLinesOneOffOrderBM6.isEmpty()) {
				generatePackNotes.addAll(generatePNSForBM6Order(proxyPL,
					dtoProcessStandardDelivery,
					delVarLinesOneOffOrderBM6,
					distributionPoint,
					plpc));
			}
			if (delVarLinesForCabinetProducts != null && !delVarLinesForCabinetProducts.isEmpty()) {
				generatePackingNotesForCabinetAndContent(proxyPL,
					dtoProcessStandardDelivery,
					generatePackNotes,
					delVarLinesForCabinetProducts,
					distributionPoint,
					plpc);
			}
			return generatePackNotes;
		} catch (ProcessCancelledException pce) {
			dvToBeUpdated.clear();
			throw pce;
		} catch (SeqNextValFailure snvfe) {
			if (proxyPL != null)
				proxyPL.setErrorMessage(res.getString("Error_Maximum"));
			throw snvfe;
		} catch (ServerArchipelException sae) {
			handleServerArchipelExceptionForProcessStandardDelivery(proxyPL,
				dtoProcessStandardDelivery,
				sae);
			dvToBeUpdated.clear();
			throw sae;
		} catch (Exception ex) {
			// if an not expected exception occurs then set the message
			if (proxyPL != null)
				proxyPL.setErrorMessage("\t" + res.getString("Unexpected_Error_") + " "
					+ ex.getMessage());
			dvToBeUpdated.clear();
			throw ex;
		}
	}

	protected void generatePackingNotesForCabinetAndContent(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<PackingNote> generatePackNotes,
		ArrayList<DeliveryVariations> delVarLinesForCabinetProducts,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		// Only unique item service type 1, the cabinets, goes here. Type 2 goes to the content
		// list below, and other types produce no notes.
		ArrayList<DeliveryVariations> delVarLinesCabinet =
			(ArrayList<DeliveryVariations>) delVarLinesForCabinetProducts.stream()
				.filter(line -> line.getProduct()
					.getUniqueItemService()
					.getType() == 1)
				.collect(Collectors.toList());
		if (delVarLinesCabinet != null && !delVarLinesCabinet.isEmpty()) {
			generatePackNotes.addAll(generatePNForCabinet(proxyPL,
				dtoProcessStandardDelivery,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		}
		ArrayList<DeliveryVariations> delVarLinesContent =
			(ArrayList<DeliveryVariations>) delVarLinesForCabinetProducts.stream()
				.filter(line -> line.getProduct()
					.getUniqueItemService()
					.getType() == 2)
				.collect(Collectors.toList());
		if (delVarLinesContent != null && !delVarLinesContent.isEmpty()) {
			generatePackNotes.addAll(generatePNForContent(proxyPL,
				dtoProcessStandardDelivery,
				delVarLinesContent,
				distributionPoint,
				plpc));
		}
	}

	private ArrayList<DeliveryVariations> populateBM6OrderDVs(ArrayList<DeliveryVariations> delVarLines) {
		// remove from DV list at the end delVarLinesBM6Order
		ArrayList<DeliveryVariations> delVarLinesBM6Order = new ArrayList<>();
		if (delVarLines != null && !delVarLines.isEmpty()) {
			// The origin 12 lines are removed from the caller's list in place. The removed lines
			// are returned.
			delVarLinesBM6Order =
				delVarLines.stream()
					.filter(dv -> dv.getOrigin() == 12)
					.collect(Collectors.toCollection(() -> new ArrayList<>()));
			delVarLines.removeAll(delVarLinesBM6Order);
		}
		return delVarLinesBM6Order;
	}

	private ArrayList<DeliveryVariations> populateCabinetDVs(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		DeliverySchemeProcedures deliverySchemeProcedures) throws ServerArchipelException {
		return getDeliveryVariationsListToProcess(proxyPL,
			dtoProcessStandardDelivery,
			deliverySchemeProcedures,
			true);
	}

	private ArrayList<PackingNote> generatePNSForBM6Order(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<DeliveryVariations> delVarLinesOneOffOrderBM6,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		ArrayList<PackingNote> generateBM6OrderPN = new ArrayList<PackingNote>();
		// One-off order lines always take the product list path, without standard delivery lines.
		generateBM6OrderPN.addAll(generatePackingNotesForPLPC(proxyPL,
			dtoProcessStandardDelivery,
			null,
			delVarLinesOneOffOrderBM6,
			distributionPoint,
			plpc));
		return generateBM6OrderPN;
	}

	private ArrayList<PackingNote> generatePNForCabinet(ProxyCallbackProgressListener proxyPL,
		DTOProcessStandardDelivery dtoProcessStandardDelivery,
		ArrayList<DeliveryVariations> delVarLinesCabinet,
		DistributionPoint distributionPoint,
		ProductListPerCustomer plpc) throws Exception {
		ArrayList<PackingNote> generateCabinetPackNotes = new ArrayList<PackingNote>();
		if (dtoProcessStandardDelivery.getStdDelivery() != null
			&& dtoProcessStandardDelivery.getStdDelivery()
				.getPlantDepartment() != null) {
			// Mirrors the branch choice in processStandardDelivery, passing only the cabinet
			// lines.
			generateCabinetPackNotes.addAll(generatePackingNotesForStandardDelivery(proxyPL,
				dtoProcessStandardDelivery,
				null,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		} else {
			generateCabinetPackNotes.addAll(generatePackingNotesForPLPC(proxyPL,
				dtoProcessStandardDelivery,
				null,
				delVarLinesCabinet,
				distributionPoint,
				plpc));
		}
		return generateCabinetPackNotes;
	}

	/** with the generatePNForContent method we will generate the packing notes linked to a plpc content */
	private ArrayList<PackingNote> generatePNForContent(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<DeliveryVariations> delVarLinesContent, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
			throws Exception {
		ArrayList<PackingNote> generateContentPackNotes = new ArrayList<PackingNote>();
		// The work is done on a copy with split-by-reference forced on. This keeps the caller's
		// DTO unchanged for later plpcs.
		DTOProcessStandardDelivery cloneDtoProcessStandardDelivery = (DTOProcessStandardDelivery)dtoProcessStandardDelivery.makeCopy();
		cloneDtoProcessStandardDelivery.setSplitByReference(true);
		// A standard delivery tied to one plant department is handled for that department only.
		// Otherwise every plant department in the plant that the lines use is handled.
		if (dtoProcessStandardDelivery.getStdDelivery() != null
				&& dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment() != null) {
			generateContentPackNotes.addAll(generatePackingNotesForStandardDelivery(proxyPL, cloneDtoProcessStandardDelivery, null,
					delVarLinesContent, distributionPoint, plpc));
		} else {
			generateContentPackNotes.addAll(generatePackingNotesForPLPC(proxyPL, cloneDtoProcessStandardDelivery, null,
					delVarLinesContent, distributionPoint, plpc));
		}
		return generateContentPackNotes;
	}
	private void handleServerArchipelExceptionForProcessStandardDelivery(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery, ServerArchipelException sae)  {
		if(proxyPL != null && dtoProcessStandardDelivery.getStdDelivery()!=null && dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint() != null){
			proxyPL.setMessage("\t" 
					+res.getString("Processing_Department")
					+" "
					+ (dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment()!=null
					?dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment().getNumber()
							:"")
									+" "+res.getString("_Consumption_Point")
									+" "+ dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDistributionPointNumber() 
							);
		}
		if(proxyPL != null){
			proxyPL.setErrorMessage("\t\t"+res.getString("Error") +sae.getMessage());
		}
		ExceptionHandlerServer.handleWithLogOnly(sae, res.getString("Generate_Packing"));
	}
	@SuppressWarnings("unused")
	private ArrayList<PackingNote> generatePackingNotesForPLPC(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> delVarLines, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
					throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		// With the internal BU filter, the plant comes from the processing BU. Without it, the
		// plant comes from the session's current business unit.
		long plantID = dtoProcessStandardDelivery.isFilterForInternalBU() ?
				dtoProcessStandardDelivery.getProcessBU().getPlant().getID()
				: session.getCurrentBusinessUnit().getPlant().getID();
		ArrayList<PlantDepartment> plantDepartments = getAllPlantDepartments(
				stdDelLines, delVarLines, plantID);
		boolean atLeastOnePlantDepartmentProcessed = false;
		for (PlantDepartment plantDepartment : plantDepartments) {
			// The department is loaded for each pass before any packing note lookup or creation
			// uses it.
			pdPlantDepartment.loadPlantDepartment(plantDepartment, false); 
			boolean packNoteFound = false;
			PackingNote pn = null;

			/** if a plpc is given, we first search if there is already a packing note generated
			 * for the same distribution point, delivery date and department */
			if (plpc == null) {
				DTOPackingNoteFound dtoPackingNoteFound = buildDtoPackingNoteFound(dtoProcessStandardDelivery, delVarLines, plantDepartment.getID());
				if (stdDelLines != null) {
					packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, true); 
				} else {
					packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, false);            	
				}
			} else {
				// A plpc needs a straight even return note when it is straight even exchange or
				// its specific put-up type is 2, 4 or 5. Any other type looks for the regular
				// note. This flag picks which of the two existing notes is searched.
				boolean pnStr = plpc.isStraightEvenExchange() || plpc.getSpecificPutUpType() == 2
						|| plpc.getSpecificPutUpType() == 4 || plpc.getSpecificPutUpType() == 5;
				pn = pdPackingNote.getPackingNoteFound(
						dtoProcessStandardDelivery.getStdDelivery() != null
						? dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID()
								: distributionPoint.getID(),
								dtoProcessStandardDelivery.getDeliveryDate(), plantDepartment.getID(), pnStr);
				packNoteFound = pn != null;
			}

			ArrayList<StandardDeliveryLine> myStdDelLines = new ArrayList<StandardDeliveryLine>();
			ArrayList<DeliveryVariations> myDelVarLines = new ArrayList<DeliveryVariations>();
			fillPlantDepartmentLines(plantDepartment, stdDelLines, delVarLines, myStdDelLines, myDelVarLines);

			/**In case of exchange cart and pn found: in this case, we must update the packing notes by adding the exchange lines if needed*/
			if(plpc != null && packNoteFound){
				addPackingNoteLinesWhenPLPCAndPNFound(proxyPL,
						dtoProcessStandardDelivery, plpc, pn);
				atLeastOnePlantDepartmentProcessed = true;
				continue;
			}

			// Departments whose code is outside the requested min/max packing department codes are
			// skipped, and the range is inclusive at both ends.
			if (!isPlantDepartmentProcessed(dtoProcessStandardDelivery, plantDepartment)) {
				continue;
			}		
			boolean isProcessedStdDelLinesNull = isProcessedStdDelLinesNull(dtoProcessStandardDelivery,
					distributionPoint, plantDepartment, packNoteFound);

			DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery,
					plpc, distributionPoint, packNoteFound, isProcessedStdDelLinesNull ? null :  myStdDelLines, myDelVarLines);
			dtoCreatePackingNote.setPlantDepartment(plantDepartment);
			generatePackNotes.addAll(generatePackingNotesForPLPCPlantDep(proxyPL, dtoCreatePackingNote));
			atLeastOnePlantDepartmentProcessed = true;
		}
		/**If there is no packing department or elligible packing department, we will log it*/
		if (!atLeastOnePlantDepartmentProcessed) {
			proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		}
		// Product groups are warned about from the full line lists, not from the lines of each
		// department.
		logProductGroupWithoutPackingDepartment(proxyPL,
				dtoProcessStandardDelivery, stdDelLines, delVarLines);
		return generatePackNotes;
	}

	private boolean isProcessedStdDelLinesNull(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			DistributionPoint distributionPoint, PlantDepartment pd,
			boolean packNoteFound) throws ServerArchipelException {
		// This is true only when a packing note already exists and the standard delivery was
		// already processed on it. When it is true, the caller passes null standard delivery
		// lines, so the same standard lines are not added to the note twice. A missing bulk
		// packing note is sent as -1.
		return packNoteFound && pdPackingNote.isStandardDeliveryProcessedOnPackingNote(
				dtoProcessStandardDelivery.getStdDelivery() != null
				? dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID()
						: distributionPoint.getID(),
						dtoProcessStandardDelivery.getDeliveryDate(), pd.getID(),
						dtoProcessStandardDelivery.getBulkPackingNote() == null
						? -1
								: dtoProcessStandardDelivery.getBulkPackingNote().getID());
	}

	/**
	 * Split-by-reference goes through generatePNByReference, and the plpc is kept. Otherwise, when
	 * a packing note already exists, the plpc is cleared before createPackingNote, so the existing
	 * note is extended instead of being built again from the customer's product list.
	 */
	private ArrayList<PackingNote> generatePackingNotesForPLPCPlantDep(
			ProxyCallbackProgressListener proxyPL, DTOCreatePackingNote dtoCreatePackingNote) throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		if (dtoCreatePackingNote.isSplitByReference()) {
			generatePackNotes.addAll(generatePNByReference(proxyPL, dtoCreatePackingNote));
		} else {
			if (dtoCreatePackingNote.isPackNoteFound()) {
				dtoCreatePackingNote.setPlpc(null);
			}
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
		}
		return generatePackNotes;
	}

	private boolean isPlantDepartmentProcessed(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			PlantDepartment pd) {
		return ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMinPackingDepartmentCode(), pd.getCode()) <= 0
				&& ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMaxPackingDepartmentCode(),
						pd.getCode()) >= 0;
	}
	private void addPackingNoteLinesWhenPLPCAndPNFound(
			ProxyCallbackProgressListener proxyPL,
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ProductListPerCustomer plpc, PackingNote pn) throws ServerArchipelException {
		PackingNote packNote = null;
		PackingNote packNoteStr = null;
		// Each packing note is split into a straight even return note and a regular one. Whichever
		// half pn is, a copy with the opposite flag and an empty line list is made to hold the
		// other kind. Both are handed to addLinesToPackingNote, so each line can go to the
		// matching half.
		if (pn.isStraightEvenReturn()) {
			packNote = (PackingNote)pn.makeCopy();
			packNote.setStraightEvenReturn(false);
			packNote.setAllPackingNoteLines(new ArrayList<>());
			packNoteStr = pn;
		} else {
			packNote = pn;
			packNoteStr = (PackingNote)pn.makeCopy();
			packNoteStr.setStraightEvenReturn(true);
			packNoteStr.setAllPackingNoteLines(new ArrayList<>());
		}
		addLinesToPackingNote(proxyPL, packNote, packNoteStr,
				null, null,
				dtoProcessStandardDelivery.getStdDelivery() == null
				|| dtoProcessStandardDelivery.getStdDelivery().isGeneratingZeroLines()
				, dtoProcessStandardDelivery.getHelperDates(), 
				dtoProcessStandardDelivery.isFirstDeliveryOfWeek(),
				dtoProcessStandardDelivery.isLastDeliveryOfWeek(), 
				dtoProcessStandardDelivery.isIncludeHolidayUsageFactor(),
				plpc,
				settingALWAYSCONSIDERDELSTOPCPL == 1
				&& dtoProcessStandardDelivery.getStdDelivery() != null ? 
						dtoProcessStandardDelivery.getStdDelivery().getID()
						: -1L, dtoProcessStandardDelivery.isFromExchangeCart());
		// Only the lines of the half that pn itself is are stored, under that half's ID. When pn
		// is regular, the lines stored are pn's under packNote's ID, which is the same object as
		// pn. The lines put on the copy are not stored here.
		if (!pn.isStraightEvenReturn()) {
			pdPackingNoteLine.storeAll(packNote.getID(), pn.getAllPackingNoteLines());
		} else {
			pdPackingNoteLine.storeAll(packNoteStr.getID(), packNoteStr.getAllPackingNoteLines());
		}
	}
	private void logProductGroupWithoutPackingDepartment(
			ProxyCallbackProgressListener proxyPL,
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines) {
		ArrayList<ProductGroup> productGroups = new ArrayList<ProductGroup>();
		if (stdDelLines != null && !stdDelLines.isEmpty()) {
			for (StandardDeliveryLine sdl: stdDelLines) {
				// Product groups are kept free of duplicates using contains, so this depends on
				// ProductGroup equality. The list is searched in full each time, so the cost is
				// quadratic in the number of groups.
				if (!productGroups.contains(sdl.getProductListPerDistrPoint().getProduct().getProductGroup())) {
					productGroups.add(sdl.getProductListPerDistrPoint().getProduct().getProductGroup());
				}
			}
		}
		if (delVarLines != null && !delVarLines.isEmpty()) {
			for (DeliveryVariations dv: delVarLines) {
				if (!productGroups.contains(dv.getProduct().getProductGroup())) {
					productGroups.add(dv.getProduct().getProductGroup());
				}
			}

		}
		if(!productGroups.isEmpty()) {
			if (proxyPL != null) {
				// The standard delivery, its distribution point and its department are used here
				// without a null check. This holds only when the caller has a standard delivery
				// with a department.
				proxyPL.setMessage("\t" + res.getString("Processing_Department") 
						+ " " + dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDepartment().getNumber() 
						+ " " + res.getString("_Consumption_Point") + " " +  dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getDistributionPointNumber()
						+ ": " +  res.getString("msgPNGen1"));
			}
			for (ProductGroup pg: productGroups) {
				if(proxyPL != null){
					proxyPL.setWarningMessage("\t\t"+pg.getCode()+" "+pg.getDescription(session.getCurrentLanguage()));
				}
			}    
		}
	}

	private ArrayList<PackingNote> generatePackingNotesForStandardDelivery(
			ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery,
			 ArrayList<StandardDeliveryLine> stdDelLines,
			 ArrayList<DeliveryVariations> delVarLines, DistributionPoint distributionPoint, ProductListPerCustomer plpc)
					throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		// The existence check uses the standard delivery's own department, because -1 falls back
		// to it in buildDtoPackingNoteFound.
		pdPlantDepartment.loadPlantDepartment(dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment(), false);
		/** We first check whether a packing note already exists. */
		DTOPackingNoteFound dtoPackingNoteFound = buildDtoPackingNoteFound(dtoProcessStandardDelivery, delVarLines, -1L);

		boolean packNoteFound = false;
		if (stdDelLines != null) {
			packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, true); 
		} else {
			packNoteFound = pdPackingNote.isPackingNoteFound(dtoPackingNoteFound, false);            	
		}
		// When a note already exists, the standard lines are dropped so only delivery variations
		// are added to it.
		if (packNoteFound) {
			stdDelLines = null;
		}
		boolean atLeastOnePlantDepartmentProcessed = false;
		// The same inclusive min/max code range is applied, here to the single department of the
		// standard delivery.
		if (ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMinPackingDepartmentCode(),
				dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getCode()) <= 0
				&& ABSStringUtils.compareStrings(dtoProcessStandardDelivery.getMaxPackingDepartmentCode(),
						dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getCode()) >= 0) {
			if(dtoProcessStandardDelivery.isSplitByReference()){
				DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery, plpc,
						distributionPoint, packNoteFound, stdDelLines, delVarLines);
				generatePackNotes.addAll(generatePNByReference(proxyPL, dtoCreatePackingNote));
			}else{
				// Without split by reference, the plpc and distribution point are not passed on.
				DTOCreatePackingNote dtoCreatePackingNote = buildDTOCreatePackingNote(dtoProcessStandardDelivery, null, null,
						packNoteFound,  stdDelLines, delVarLines);
				generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
			}
			atLeastOnePlantDepartmentProcessed = true;
		}
		/**If there is no packing department or elligible packing department, we will log it*/
		if (!atLeastOnePlantDepartmentProcessed) {
			proxyPL.setMessage("\t" + res.getString("msgGeneratePN_NoEligiblePackingDepartment"));
		}    
		return generatePackNotes;
	}

	private DTOPackingNoteFound buildDtoPackingNoteFound(
			DTOProcessStandardDelivery dtoProcessStandardDelivery,
			ArrayList<DeliveryVariations> delVarLines, long plantDepartmentID) throws ServerArchipelException {
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(
				dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID());
		dtoPackingNoteFound.setDeliveryDate(dtoProcessStandardDelivery.getDeliveryDate());
		dtoPackingNoteFound.setOrigin(0);
		// A non-positive department ID means the department of the standard delivery is used.
		dtoPackingNoteFound.setPlantDepartmentID(plantDepartmentID > 0 ?
				plantDepartmentID
				: dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment().getID());

		Map<String, BusinessUnit> pnBusinessUnits = getPackingNoteBusinessUnits(dtoPackingNoteFound.getDistributionPointID(), 
				delVarLines, dtoProcessStandardDelivery.getProcessBU(), dtoProcessStandardDelivery.isFilterForInternalBU());
		// This needs the "processingBU" key in the map. A missing entry throws a
		// NullPointerException.
		dtoPackingNoteFound.setProcessingBusinessUnitID(pnBusinessUnits.get("processingBU").getID());
		// When called from the delivery variations form, the internal calculation flag replaces
		// the DTO's filter.
		dtoPackingNoteFound.setFilterForInternalBU(isCalledFromDeliveryVarForm ? 
				hasInternalcalc : dtoProcessStandardDelivery.isFilterForInternalBU());
		return dtoPackingNoteFound;
	}

	private void logNothingToProcessWhenRestrictGeneratePN(ProxyCallbackProgressListener proxyPL,
			StandardDelivery stdDelivery) throws ServerArchipelException {
		ArrayList<Long> stdDeliveryInfo = pdStandardDelivery.getInfoForLog(stdDelivery.getID());
		proxyPL.setMessage( 
				res.getString("msgRestrictGeneratePNNoPNCreated1")
				+" "+(!stdDeliveryInfo.isEmpty() ? stdDeliveryInfo.get(0) : "")
						+" "+ res.getString("msgRestrictGeneratePNNoPNCreated2")
						+" "+(!stdDeliveryInfo.isEmpty() ? stdDeliveryInfo.get(1) : "")
								+" "+res.getString("msgRestrictGeneratePNNoPNCreated3") 
				);
	}

	/** We detect the distribution point we want to process */
	private DistributionPoint getDistributionPointToProcess(ProductListPerCustomer plpc) throws ServerArchipelException {
		DistributionPoint distributionPoint;
		// Distribution points are cached per customer ID for the life of this prototype-scoped
		// object. The customer is set again on every hit, because the cached department may hold
		// an earlier customer instance.
		if (hashDistribPoint.containsKey(plpc.getCustomer().getID())) {
			distributionPoint = hashDistribPoint.get(plpc.getCustomer().getID());
		} else {
			distributionPoint = pdDistributionPoint.getFirstActiveDistrbutionPoints(plpc.getCustomer().getID());
			if (distributionPoint.getDepartment() != null) {
				distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
			}
			hashDistribPoint.put(plpc.getCustomer().getID(), distributionPoint);
		}
		if (distributionPoint.getDepartment() != null) {
			distributionPoint.getDepartment().setCustomer(plpc.getCustomer());
		}
		return distributionPoint;
	}
	private ArrayList<StandardDeliveryLine> getStandardDeliveryLineListToProcess(
			DTOProcessStandardDelivery dtoProcessStandardDelivery, ArrayList<StandardDeliveryLine> stdDelLines) throws ServerArchipelException {
		/**We load the standard delivery lines only for the delivery types that need them */
		if (dtoProcessStandardDelivery.getDeliveriesType() != 2
				&& dtoProcessStandardDelivery.getDeliveriesType() != 3) {
			DTOStandardDeliveryLineLoadParameters sdlLoadDTO = createSDLLoadParams(dtoProcessStandardDelivery.getStdDelivery(),
					dtoProcessStandardDelivery.getRouteStop(), dtoProcessStandardDelivery.getDeliveryDate(),
					dtoProcessStandardDelivery.getProcessBU().getID(), dtoProcessStandardDelivery.isFilterForInternalBU());
			sdlLoadDTO.setProcessingPlantID(dtoProcessStandardDelivery.getProcessBU().getPlant().getID());
			stdDelLines = pdStandardDeliveryLine.loadAll(sdlLoadDTO);    
		}
		return stdDelLines;
	}

	/** a unique item service of type 2 marks a cabinet content */
	private boolean isDVForCabinetContent(DeliveryVariations deliveryVariations) {
		return hasUniqueItemServiceModule && deliveryVariations != null && deliveryVariations.getProduct() != null 
				&& deliveryVariations.getProduct().getUniqueItemService() != null
				&& deliveryVariations.getProduct().getUniqueItemService().getType() == 2;
	}

	private ArrayList<DeliveryVariations> getDeliveryVariationsListToProcess(ProxyCallbackProgressListener proxyPL, DTOProcessStandardDelivery dtoProcessStandardDelivery, DeliverySchemeProcedures deliverySchemeProcedures, boolean isUniqItemService) throws ServerArchipelException {
		ArrayList<DeliveryVariations> delVarLines = new ArrayList<DeliveryVariations>();

		// With standard-delivery-only processing, no variations are locked or read, and an empty
		// list is returned.
		if (dtoProcessStandardDelivery.isStdDelOnly()) {
			return delVarLines;
		}

		boolean isSettingALWAYSCONSIDERDELSTOPCPL = this.settingALWAYSCONSIDERDELSTOPCPL == 1;
		Date deliveryDate = dtoProcessStandardDelivery.getDeliveryDate();
		StandardDelivery stdDelivery = dtoProcessStandardDelivery.getStdDelivery();
		Customer customer = stdDelivery.getDistributionPoint().getDepartment().getCustomer();

		DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations = buildDTOLockNotProcessedDeliveryVariations(dtoProcessStandardDelivery);
		// The query locks the unprocessed variations it returns, so every row removed below is
		// either rescheduled or queued in dvToBeUpdated rather than left untouched.
		delVarLines = pdDeliveryVariations.lockNotProcessedDeliveryVariations(dtoLockNotProcessedDeliveryVariations, isUniqItemService);

		Iterator<DeliveryVariations> delVarLinesIterator = delVarLines.iterator();
		while (delVarLinesIterator.hasNext()) {
			DeliveryVariations deliveryVariations = delVarLinesIterator.next();
			boolean itMustBeRemoved = false;
			// With the setting on, a temporary delivery stop moves the variation to a later
			// delivery date and takes it off this packing note. The PLPC and standard-line checks
			// below still run for it.
			if (isSettingALWAYSCONSIDERDELSTOPCPL && deliveryService.existsTemporaryDeliveryStop(deliveryDate, customer.getID(), stdDelivery.getDistributionPoint().getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID(), false)) {
				storeDeliveryVariationsNewDateWhenHasDeliveryStop(deliverySchemeProcedures, stdDelivery, deliveryDate, deliveryVariations);
				itMustBeRemoved = true;
			}

			int plpcCheck = checkActivePLPCForDV(stdDelivery, deliveryDate, deliveryVariations);
			// Check results 1 and 3 take this branch. Any other result falls through to the
			// standard delivery line check instead.
			if (plpcCheck == 1 || plpcCheck == 3) {
				if (!isDVForCabinetContent(deliveryVariations)) {
					deliveryVariations.setOutstanding(true);
					// The variation stays on the note only when isProcessOutstandingDV allows it.
					// Otherwise it is marked processed and its ID is queued in dvToBeUpdated, so
					// it is not picked up again.
					if (!isProcessOutstandingDV(stdDelivery, deliveryVariations)) {
						deliveryVariations.setProcessed(true);
						dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
						itMustBeRemoved = true;
						proxyPL.setMessage("Delivery variation for customer " + customer.getNumber() + ", product " + deliveryVariations.getProduct().getCode() + ", size " + deliveryVariations.getSizeDefinition().getCode() + ", finishing method " + deliveryVariations.getFinishingMethod().getCode() + ", date " + ABSStringUtils.getABSDateFormatted(session.getLocale(), deliveryDate) + " is not added on the packingnote because the PLPC is not active.");
					}
				}
			} else if (!pdStandardDeliveryLine.checkActiveSDLForPNGeneration(customer.getID(), deliveryVariations.getProduct().getID(), deliveryVariations.getSizeDefinition().getID(), deliveryVariations.getFinishingMethod().getID(), stdDelivery.getDistributionPoint().getID(), deliveryDate)) {
				// Without the setting, an inactive standard delivery line only marks the variation
				// outstanding when a product conversion exists for the customer, product and
				// distribution point. Otherwise the variation is kept unchanged.
				if (isSettingALWAYSCONSIDERDELSTOPCPL || getDTOProductConversion(stdDelivery, deliveryVariations) != null) {
					deliveryVariations.setOutstanding(true);

					if (!isProcessOutstandingDV(stdDelivery, deliveryVariations)) {
						deliveryVariations.setProcessed(true);
						dvToBeUpdated.add(String.valueOf(deliveryVariations.getID()));
						itMustBeRemoved = true;


						// The error message is reported only when the setting is on. In the
						// conversion-only case the variation is dropped without a message.
						if (isSettingALWAYSCONSIDERDELSTOPCPL) {
							proxyPL.setErrorMessage("\t" + res.getString("msgDVCust") + " " + customer.getNumber() + ", " + res.getString("tproxyPL_Message14") + deliveryVariations.getProduct().getCode() + res.getString("msg_Size") + deliveryVariations.getSizeDefinition().getCode() + res.getString("_Finishing_Method_") + deliveryVariations.getFinishingMethod().getCode() + "," + res.getString("Date") + ABSStringUtils.getABSDateFormatted(session.getLocale(), deliveryDate) + " " + res.getString("msgNotAdded"));
						}
					}
				}
			}

			// Removal goes through the iterator because the list is being traversed. Removing
			// directly from the list would throw a ConcurrentModificationException on the next
			// step.
			if (itMustBeRemoved) {
				delVarLinesIterator.remove();
			}
		}

		return delVarLines;
	}

	/**
	 * Any lookup failure is logged and treated as "no conversion", so a failed lookup behaves the
	 * same as a missing one in the caller.
	 */
	private DTOProductConversion getDTOProductConversion(StandardDelivery stdDelivery, DeliveryVariations deliveryVariations) {
		DTOProductConversion dtopc = null;
		try {
			dtopc = pdProductConversion.getProductConversionDTO(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(),
					deliveryVariations.getProduct().getID(), true, 1,
					stdDelivery.getDistributionPoint().getID());
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return dtopc;
	}

	private boolean hasSomethingToGenerateOn(DTOProcessStandardDelivery dtoProcessStandardDelivery, ArrayList<StandardDeliveryLine> stdDelLines, ArrayList<DeliveryVariations> delVarLines, ArrayList<DeliveryVariations> delVarLinesForCabinetProducts) {
		boolean hasSomethingToGenerateOn = false;
		// The restriction applies only when the setting equals 1 and the note is not split by
		// reference. In every other case this returns false.
		if (dtoProcessStandardDelivery.getSsRestrictGeneratePN() == 1 && !dtoProcessStandardDelivery.isSplitByReference()) {
			// Lines whose amounts are null are skipped, so isAmountPerDayToDeliver never sees a
			// null list. A line counts only if some day has an amount above zero.
			hasSomethingToGenerateOn = stdDelLines.stream().filter(sdl -> sdl.getAllAmounts() != null).anyMatch(sdl -> isAmountPerDayToDeliver(sdl));
			if (!hasSomethingToGenerateOn && delVarLines != null && !delVarLines.isEmpty()) {
				hasSomethingToGenerateOn = delVarLines.stream().anyMatch(deliveryVariation -> deliveryVariation.getOrigin() == 1 || deliveryVariation.getOrigin() == 2
						|| deliveryVariation.getOrigin() == 3 || deliveryVariation.getOrigin() == 6);
			}
			// Cabinet-product variations are checked only when the unique-item service module is
			// active, using the same origin values as the other variations.
			if (hasUniqueItemServiceModule && !hasSomethingToGenerateOn && delVarLinesForCabinetProducts != null && !delVarLinesForCabinetProducts.isEmpty()) {
				hasSomethingToGenerateOn = delVarLinesForCabinetProducts.stream().anyMatch(deliveryVariation -> deliveryVariation.getOrigin() == 1 || deliveryVariation.getOrigin() == 2
						|| deliveryVariation.getOrigin() == 3 || deliveryVariation.getOrigin() == 6);
			}
		}
		return hasSomethingToGenerateOn;
	}

	private boolean isAmountPerDayToDeliver(StandardDeliveryLine sdl) {
		return sdl.getAllAmounts().stream().anyMatch(amountPerDay -> amountPerDay.getAmount() > 0);
	}

	private void storeDeliveryVariationsNewDateWhenHasDeliveryStop(DeliverySchemeProcedures deliverySchemeProcedures, StandardDelivery stdDelivery, Date deliveryDate, DeliveryVariations deliveryVariations) throws ServerArchipelException {
		// The search for the next delivery date starts the day after the current one, so the
		// current date, which has the stop, can never be returned again.
		Date newDeliveryDate = deliverySchemeProcedures.getNextDeliveryDate(ABSDateUtils.getDatePlusDays(deliveryDate, 1), stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID(), stdDelivery.getDistributionPoint().getDepartment().getID(), deliveryVariations.getProduct().getTypeOfMerchandise(), false, false);
		deliveryVariations.setDeliveryDate(newDeliveryDate);
		pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(deliveryVariations, true);
	}

	/**
	 * The returned code comes straight from existsProductListPerCustomer. The caller treats 1 and
	 * 3 as the case where the PLPC is not active for the delivery date.
	 */
	private int checkActivePLPCForDV(StandardDelivery stdDelivery, Date deliveryDate, DeliveryVariations deliveryVariations) throws ServerArchipelException {
		// New objects holding only IDs are built here, so the existence check matches on keys
		// alone and none of the loaded objects' other fields are used.
		ProductListPerCustomer plpcForDVCheck = new ProductListPerCustomer();
		plpcForDVCheck.setCustomer(new Customer(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID()));
		plpcForDVCheck.setProduct(new Product(deliveryVariations.getProduct().getID()));
		plpcForDVCheck.setSizeDefinition(new SizeDefinition(deliveryVariations.getSizeDefinition().getID()));
		plpcForDVCheck.setFinishingMethod(new FinishingMethod(deliveryVariations.getFinishingMethod().getID()));
		return pdProductListPerCustomer.existsProductListPerCustomer(plpcForDVCheck, true, true, deliveryDate);
	}

	private DTOLockNotProcessedDeliveryVariations buildDTOLockNotProcessedDeliveryVariations(DTOProcessStandardDelivery dtoProcessStandardDelivery) {
		Date dvDate = calculateDeliveryDateForDTOLockNotProcessedDeliveryVariations(dtoProcessStandardDelivery.getStop(), dtoProcessStandardDelivery.getDeliveryDate());

		DTOLockNotProcessedDeliveryVariations dtoLockNotProcessedDeliveryVariations = new DTOLockNotProcessedDeliveryVariations();
		dtoLockNotProcessedDeliveryVariations.setDistributionPointID(dtoProcessStandardDelivery.getStdDelivery().getDistributionPoint().getID());
		dtoLockNotProcessedDeliveryVariations.setDeliveryDate(dvDate);
		dtoLockNotProcessedDeliveryVariations.setReference(dtoProcessStandardDelivery.getReference());
		// Soil-count variations are excluded only for internal calculation when this run was not
		// started from the delivery variation form.
		dtoLockNotProcessedDeliveryVariations.setNoSoilCountDV(!isCalledFromDeliveryVarForm && hasInternalcalc);
		dtoLockNotProcessedDeliveryVariations.setForInscan(dtoProcessStandardDelivery.getDeliveriesType() == 3);
		dtoLockNotProcessedDeliveryVariations.setFilterForInternalBU(dtoProcessStandardDelivery.isFilterForInternalBU());
		dtoLockNotProcessedDeliveryVariations.setProcessingBusinessUnitID(dtoProcessStandardDelivery.getProcessBU().getID());
		dtoLockNotProcessedDeliveryVariations.setProcessingPlantID(dtoProcessStandardDelivery.getProcessBU().getPlant().getID());
		dtoLockNotProcessedDeliveryVariations.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
		return dtoLockNotProcessedDeliveryVariations;
	}

	private Date calculateDeliveryDateForDTOLockNotProcessedDeliveryVariations(Stop stop, Date deliveryDate) {
		Date dvDate;
		// A stop with status 3 whose move-out stop and own route both have driving dates uses the
		// later of the two dates. Any missing link falls back to the delivery date.
		if (stop != null && stop.getStatus() == 3 && stop.getMoveOutStop() != null && stop.getMoveOutStop().getRouteControl() != null && stop.getMoveOutStop().getRouteControl().getDrivingDate() != null && stop.getRouteControl() != null && stop.getRouteControl().getDrivingDate() != null) {
			if (ABSDateUtils.compareSQLDates(stop.getMoveOutStop().getRouteControl().getDrivingDate(), stop.getRouteControl().getDrivingDate()) < 0) {
				// the move-out stop's route is driven before the current route
				dvDate = stop.getRouteControl().getDrivingDate();
			} else {
				// This branch is also taken when both driving dates are equal.
				dvDate = stop.getMoveOutStop().getRouteControl().getDrivingDate();
			}
		} else {
			dvDate = deliveryDate;
		}
		return dvDate;
	}

	private ArrayList<PackingNote> generatePNByReference(ProxyCallbackProgressListener proxyPL, DTOCreatePackingNote dtoCreatePackingNote) throws Exception {

		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();
		ArrayList<DeliveryVariations> myDelVarLines = dtoCreatePackingNote.getDelVarLines();
		ArrayList<StandardDeliveryLine> myStdDelLines = dtoCreatePackingNote.getStdDelLines();

		Map<String, List<DeliveryVariations>> allDelVar = splitDeliveryVariationsByReference(myDelVarLines);


		if (myStdDelLines != null) {
			// This runs before the per-reference loop, so a fixed-amount variation in any
			// reference group removes the matching standard delivery lines (same product, size and
			// finishing method) from the final note.
			removeSDLforFixedDV(myDelVarLines, myStdDelLines);
		}

		// delivery variations without a reference are grouped under this key
		ArrayList<DeliveryVariations> delVarWithoutReference = (ArrayList<DeliveryVariations>) allDelVar.remove("ZZZZZZZZZZZZZZZ");

		for (Map.Entry<String, List<DeliveryVariations>> referenceDeliveryVariations : allDelVar.entrySet()) {

			proxyPL.setMessage("\t" + res.getString("msgSplitByReference"));
			ArrayList<DeliveryVariations> dvWithReference = (ArrayList<DeliveryVariations>) referenceDeliveryVariations.getValue();
			// Each reference note is built from variations alone; the standard delivery lines are
			// cleared here and restored only for the final reference-less note.
			dtoCreatePackingNote.setStdDelLines(new ArrayList<>());
			dtoCreatePackingNote.setDelVarLines(dvWithReference);
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));

		}

		// The final note is created only when there are reference-less variations or standard
		// delivery lines left. With neither, only the per-reference notes are returned.
		if ((delVarWithoutReference != null && !delVarWithoutReference.isEmpty()) || (myStdDelLines != null && !myStdDelLines.isEmpty())) {
			dtoCreatePackingNote.setStdDelLines(myStdDelLines);
			dtoCreatePackingNote.setDelVarLines(delVarWithoutReference);
			// The shared DTO is reused for every call, so the split flag is cleared only for this
			// last call, after all reference groups are done.
			dtoCreatePackingNote.setSplitByReference(false);
			generatePackNotes.addAll(createPackingNote(proxyPL, dtoCreatePackingNote));
		}

		return generatePackNotes;
	}

	private DTOCreatePackingNote buildDTOCreatePackingNote(DTOProcessStandardDelivery dtoProcessStandardDelivery, ProductListPerCustomer plpc, DistributionPoint distributionPoint, boolean packNoteFound, ArrayList<StandardDeliveryLine> standardDeliveryLineList, ArrayList<DeliveryVariations> deliveryVariationsList) {
		DTOCreatePackingNote dtoCreatePackingNote = new DTOCreatePackingNote();
		dtoCreatePackingNote.setStdDelivery(dtoProcessStandardDelivery.getStdDelivery());
		dtoCreatePackingNote.setRouteControl(dtoProcessStandardDelivery.getRouteControl());
		dtoCreatePackingNote.setRoute(dtoProcessStandardDelivery.getRoute());
		dtoCreatePackingNote.setRouteStop(dtoProcessStandardDelivery.getRouteStop());
		dtoCreatePackingNote.setStop(dtoProcessStandardDelivery.getStop());
		dtoCreatePackingNote.setProcessBU(dtoProcessStandardDelivery.getProcessBU());
		dtoCreatePackingNote.setDeliveryDate(dtoProcessStandardDelivery.getDeliveryDate());
		dtoCreatePackingNote.setPackDeadlineDate(dtoProcessStandardDelivery.getPackDeadlineDate());
		dtoCreatePackingNote.setProductionDate(dtoProcessStandardDelivery.getProductionDate());
		dtoCreatePackingNote.setHelperDates(dtoProcessStandardDelivery.getHelperDates());
		dtoCreatePackingNote.setFirstDeliveryOfWeek(dtoProcessStandardDelivery.isFirstDeliveryOfWeek());
		dtoCreatePackingNote.setLastDeliveryOfWeek(dtoProcessStandardDelivery.isLastDeliveryOfWeek());

		if (dtoProcessStandardDelivery.getStdDelivery() != null) {
			dtoCreatePackingNote.setPlantDepartment(dtoProcessStandardDelivery.getStdDelivery().getPlantDepartment());
		}

		dtoCreatePackingNote.setStdDelLines(standardDeliveryLineList);
		dtoCreatePackingNote.setDelVarLines(deliveryVariationsList);
		dtoCreatePackingNote.setPackNoteFound(packNoteFound);
		dtoCreatePackingNote.setBulkPackingNote(dtoProcessStandardDelivery.getBulkPackingNote());
		dtoCreatePackingNote.setIncludeHolidayUsageFactor(dtoProcessStandardDelivery.isIncludeHolidayUsageFactor());

		dtoCreatePackingNote.setPlpc(plpc);
		dtoCreatePackingNote.setDistributionPoint(distributionPoint);

		dtoCreatePackingNote.setPnRemark(dtoProcessStandardDelivery.getPnRemark());
		dtoCreatePackingNote.setDnRemark(dtoProcessStandardDelivery.getDnRemark());
		dtoCreatePackingNote.setFromExchangeCart(dtoProcessStandardDelivery.isFromExchangeCart());

		dtoCreatePackingNote.setSplitByReference(dtoProcessStandardDelivery.isSplitByReference());

		dtoCreatePackingNote.setFilterForInternalBU(dtoProcessStandardDelivery.isFilterForInternalBU());

		return dtoCreatePackingNote;
	}

	/**
	 * Only fixed-amount variations remove standard lines. The list is changed in place, and the
	 * removal relies on equals of product, size definition and finishing method.
	 */
	private void removeSDLforFixedDV(ArrayList<DeliveryVariations> deliveryVariations, ArrayList<StandardDeliveryLine> sdlLines) {
		for (DeliveryVariations dv : deliveryVariations) {
			if (!dv.isFixedAmount()) {
				continue;
			}

			sdlLines.removeIf(sdl -> dv.getProduct().equals(sdl.getProductListPerCustomer().getProduct())
					&& dv.getSizeDefinition().equals(sdl.getProductListPerCustomer().getSizeDefinition())
					&& dv.getFinishingMethod().equals(sdl.getProductListPerCustomer().getFinishingMethod()));
		}
	}

	private boolean isProcessOutstandingDV(StandardDelivery stdDelivery, DeliveryVariations deliveryVariations) throws ServerArchipelException {

		// A variation qualifies if it is a negative amount that updates the rental quantity, or if
		// its origin is 1. Even then, it only qualifies when the rented amount found below is
		// positive.
		boolean processOutstandingDV = (deliveryVariations.getAmount() < 0 && deliveryVariations.isUpdateRentQty()) || (deliveryVariations.getOrigin() == 1);
		DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
		dtoRentAmountPLPCCustomerInput.setCustomerID(stdDelivery.getDistributionPoint().getDepartment().getCustomer().getID());
		dtoRentAmountPLPCCustomerInput.setProductID(deliveryVariations.getProduct().getID());
		dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(deliveryVariations.getSizeDefinition().getID());
		dtoRentAmountPLPCCustomerInput.setFinishingMethodID(deliveryVariations.getFinishingMethod().getID());
		// The maximum date is used so the rent amount is looked up without a cut-off date.
		dtoRentAmountPLPCCustomerInput.setDate(ABSDateUtils.getABSMaxDate());
		dtoRentAmountPLPCCustomerInput.setDistributionPointID(stdDelivery.getDistributionPoint().getID());
		// Passing -1 as the origin means the origin takes no part in the rent amount lookup.
		dtoRentAmountPLPCCustomerInput.setOrigin(-1);
		dtoRentAmountPLPCCustomerInput.setNoLoan(false);
		dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
		dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);

		processOutstandingDV = processOutstandingDV && (pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput) > 0);

		return processOutstandingDV;
	}

	protected DTOStandardDeliveryLineLoadParameters createSDLLoadParams(StandardDelivery stdDelivery, RouteStop rs, Date deliveryDate,
			long processingBusinessUnitID, boolean forInternalBU) {
		DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
		sdlLoadDTO.setId(stdDelivery.getID());
		sdlLoadDTO.setDate(deliveryDate);
		// -1 is used when there is no route stop or customer.
		sdlLoadDTO.setCustID(rs != null && rs.getCustomer() != null ? rs.getCustomer().getID() : -1L);
		sdlLoadDTO.setLoadPLPC(true);
		// Processing-business-unit filtering and internal-BU loading are mutually exclusive.
		sdlLoadDTO.setOnlyForProcBU(!forInternalBU);
		sdlLoadDTO.setForInternalBU(forInternalBU);
		sdlLoadDTO.setProcessingBusinessUnitID(processingBusinessUnitID);
		sdlLoadDTO.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
		return sdlLoadDTO;
	}

	private ArrayList<PlantDepartment> getAllPlantDepartments(ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines, long plantID) throws Exception {

		ArrayList<PlantDepartment> plantDepartments = new ArrayList<>();
		if (stdDelLines != null) {
			for (StandardDeliveryLine sdl : stdDelLines) {
				PlantDepartment pd = sdl.getProductListPerDistrPoint().getProduct().getProductGroup()
						.getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}

		if (delVarLines != null) {
			for (DeliveryVariations dv : delVarLines) {
				PlantDepartment pd = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd != null && !plantDepartments.contains(pd)) {
					plantDepartments.add(pd);
				}
			}
		}

		// When no line carries a department, the plant's default department is returned, so
		// callers always get at least one entry.
		if (plantDepartments == null || plantDepartments.isEmpty()) {
			// The default department is fetched once per generator instance and reused for later
			// calls; because the scope is prototype, that cache does not outlive this instance.
			if (defPlantDepart == null) {
				defPlantDepart = pdPlantDepartment.getDefaultPlantDepartment(plantID);
			}
			plantDepartments.add(defPlantDepart);
		}

		return plantDepartments;
	}

	private void fillPlantDepartmentLines(PlantDepartment pd, ArrayList<StandardDeliveryLine> stdDelLines,
			ArrayList<DeliveryVariations> delVarLines, ArrayList<StandardDeliveryLine> myStdDelLines,
			ArrayList<DeliveryVariations> myDelVarLines) {
		if (stdDelLines != null) {
			for (Iterator it = stdDelLines.iterator(); it.hasNext();) {
				StandardDeliveryLine sdl = (StandardDeliveryLine) it.next();
				PlantDepartment pd1 = sdl.getProductListPerDistrPoint().getProduct().getProductGroup()
						.getPlantDepartment();
				// Departments are compared by ID here, while getAllPlantDepartments uses contains,
				// which relies on the equals of PlantDepartment.
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myStdDelLines.add(sdl);
					// Matched lines are removed from the input list, so repeated calls for each
					// department leave only the unassigned lines behind.
					it.remove();
				}
			}
		}

		if (delVarLines != null) {
			for (Iterator it = delVarLines.iterator(); it.hasNext();) {
				DeliveryVariations dv = (DeliveryVariations) it.next();
				PlantDepartment pd1 = dv.getProduct().getProductGroup().getPlantDepartment();
				if (pd1 != null && pd1.getID() == pd.getID()) {
					myDelVarLines.add(dv);
					it.remove();
				}
			}
		}
	}

	private int getToBeDeliveredAmount(PackingNote packNote) {
		// Returns -1 when the note has no line list; an empty list sums to 0.
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getToBeDeliveredAmount()).sum();
	}

	private int getReplaceNoDelAmount(PackingNote packNote) {
		if (packNote.getAllPackingNoteLines() == null) {
			return -1;
		}
		return packNote.getAllPackingNoteLines().stream().mapToInt(pnl -> pnl.getReplaceNoDelQty()).sum();
	}

	private ArrayList<PackingNote> createPackingNote(ProxyCallbackProgressListener proxyPL,
			DTOCreatePackingNote dtoCreatePackingNote) throws Exception {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<PackingNote>();

		// input params
		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();
		RouteControl routeControl = dtoCreatePackingNote.getRouteControl();
		Route route = dtoCreatePackingNote.getRoute();
		RouteStop rs = dtoCreatePackingNote.getRouteStop();
		Stop stop = dtoCreatePackingNote.getStop();
		ProductListPerCustomer plpc = dtoCreatePackingNote.getPlpc();

		logMessageForDepartmentForCreatePackingNote(proxyPL, dtoCreatePackingNote);

		boolean pnCreated = false;

		// stop with services or truck load status 3/4: create the packing note without route information
		if ((stop != null && stop.getServices() == 1)
				|| (routeControl != null && routeControl.getRouteControlExtraInfo() != null
						&& (routeControl.getRouteControlExtraInfo().getTruckLoadStatus() == 4
								|| routeControl.getRouteControlExtraInfo()
										.getTruckLoadStatus() == 3))) {

			routeControl = null;
			route = null;
			rs = null;
			stop = null;

			proxyPL.setWarningMessage("\t\t" + res.getString("generate_Packing_Services_2TruckLoad"));
		}

		// build PackingNote
		PackingNote packNote = buildPackingNote(dtoCreatePackingNote, routeControl, route, rs, stop);
		// Pre-packing status and reduction factor are set before the return copy is made, so the
		// copy inherits them.
		processForPrePackingNote(dtoCreatePackingNote, stdDelivery, plpc, packNote);

		PackingNote packNoteStr = buildPackingNoteSER(packNote);

		// Zero lines are generated when there is no standard delivery or when it asks for them.
		// The standard delivery ID is passed only when the ALWAYSCONSIDERDELSTOPCPL setting is 1;
		// otherwise -1.
		ArrayList<DeliveryVariations> processedDelVars = addLinesToPackingNote(proxyPL, packNote, packNoteStr,
				dtoCreatePackingNote.getStdDelLines(), dtoCreatePackingNote.getDelVarLines(),
				stdDelivery == null || stdDelivery.isGeneratingZeroLines(), dtoCreatePackingNote.getHelperDates(),
				dtoCreatePackingNote.isFirstDeliveryOfWeek(), dtoCreatePackingNote.isLastDeliveryOfWeek(),
				dtoCreatePackingNote.isIncludeHolidayUsageFactor(), plpc,
				settingALWAYSCONSIDERDELSTOPCPL == 1 && stdDelivery != null ? stdDelivery.getID() : -1L,
				dtoCreatePackingNote.isFromExchangeCart());

		// This must run before the cancel check and the saves, because a mismatch empties both
		// notes and the processed variations.
		boolean pnNoRouteToMatch = removeTheLinesBelongingToWrongDeliveryPoint(stdDelivery, rs, stop, packNote,
				packNoteStr, processedDelVars);

		boolean pnToCancel = isPNToCancel(packNote);

		boolean bothPNHaveLines = !pnToCancel && packNoteStr.getAllPackingNoteLines() != null
				&& !packNoteStr.getAllPackingNoteLines().isEmpty() && packNote.getAllPackingNoteLines() != null
				&& !packNote.getAllPackingNoteLines().isEmpty();

		// Matching variations are taken out of processedDelVars, so after this call the regular
		// note is saved only with the variations that did not go to the return note.
		ArrayList<DeliveryVariations> delVarsSER = getDeliveryVariationsSER(packNoteStr, processedDelVars,
				bothPNHaveLines);

		// The number of colli is truncated to int, so 2.9 gives 2 copies.
		int noOfPackingNoteCopies = (int) packNoteStr.getNumberOfColli();

		// One copy is printed per collo of the return note, with at least 1 copy when the collo
		// count is 0 or negative.
		int noOfCopies = noOfPackingNoteCopies > 0 ? noOfPackingNoteCopies : 1;

		// save Straight Even Return
		if (packNoteStr.getAllPackingNoteLines() != null && !packNoteStr.getAllPackingNoteLines().isEmpty()) {
			pnCreated = true;
			// Only the value 1 is copied onto the return note; any other value on the regular note
			// leaves the copy's own value unchanged.
			if (packNote.getStandardDeliveryIncluded() == 1) {
				packNoteStr.setStandardDeliveryIncluded(packNote.getStandardDeliveryIncluded());
			}
			generatePackNotes.addAll(savePackingNote(proxyPL, packNoteStr, routeControl, rs, delVarsSER, noOfCopies,
					packNote.getAllPackingNoteLines() == null || (packNote.getAllPackingNoteLines() != null && packNote
							.getAllPackingNoteLines().isEmpty()),
					dtoCreatePackingNote.getBulkPackingNote(),
					stdDelivery != null && stdDelivery.isGeneratingZeroLines(),
					dtoCreatePackingNote.isFromExchangeCart(), dtoCreatePackingNote.isFilterForInternalBU()));
			// When the regular note also has lines, its own save below updates the date, so
			// updating here as well would store it twice.
			if (packNote.getAllPackingNoteLines() == null || packNote.getAllPackingNoteLines().isEmpty()) {
				// the last packing date is updated here only when the normal
				// packing note has no lines
				updateStdDeliveryLastPackingDate(dtoCreatePackingNote, stdDelivery);
			}
		}

		// save Packing Note
		if (!pnToCancel && packNote.getAllPackingNoteLines() != null && !packNote.getAllPackingNoteLines().isEmpty()) {
			pnCreated = true;
			generatePackNotes.addAll(savePackingNote(proxyPL, packNote, routeControl, rs, processedDelVars, noOfCopies,
					true, dtoCreatePackingNote.getBulkPackingNote(),
					stdDelivery != null && stdDelivery.isGeneratingZeroLines(),
					dtoCreatePackingNote.isFromExchangeCart(), false));
			updateStdDeliveryLastPackingDate(dtoCreatePackingNote, stdDelivery);
		}

		// adjust the packing note production date when ORS and internal
		// calculation apply and service days are found
		int serviceDays = hasORS && hasInternalcalc && dtoCreatePackingNote.getDeliveryDate() != null
				? pdPackingNote.getServiceDaysForPackingNoteProdDate(packNote.getID())
				: 0;
		if (serviceDays > 0) {
			Date newProductionDate = updatePNProductionDateForORSAndInternalCalc(dtoCreatePackingNote, packNote,
					serviceDays);
			proxyPL.setWarningMessage(res.getString("msgChangeProductionDate") + " " + newProductionDate);
		}

		// create the cancel packing note if needed and update the processed delivery variations
		if (processedDelVars != null && !processedDelVars.isEmpty()) {
			// The cancel result is ORed with the earlier flag so that a saved regular or return
			// note still counts as created when no cancel note is made.
			pnCreated = createCancelPackingNote(proxyPL, packNote, processedDelVars, pnToCancel) || pnCreated;

			updateProcessedDeliveryVariations(proxyPL, packNote, processedDelVars);
		}

		if (!pnCreated) {
			proxyPL.setMessage(getLogMessageWhenNotPNCreated(dtoCreatePackingNote, stdDelivery,
					dtoCreatePackingNote.getDistributionPoint(), pnNoRouteToMatch));
		}

		return generatePackNotes;
	}

	private boolean createCancelPackingNote(ProxyCallbackProgressListener proxyPL, PackingNote packNote,
			ArrayList<DeliveryVariations> processedDelVars, boolean pnToCancel) throws ServerArchipelException {
		boolean pnCreated = false;
		// A cancel note is created when the whole note cancels to zero, or when at least one
		// processed variation was really counted rather than only flagged as processed.
		if (pnToCancel || processedDelVars.stream().anyMatch(delVars -> !delVars.isOnlyProcessed())) {
			pnCreated = true;
			// Note number 0 and sequence number 2 mark this as the cancel note; status code 40 of
			// the "PN" type is looked up per session locale.
			packNote.setNoteNumber(0L);
			packNote.setStatus(new Status(appServerCache.getStatusID("PN", "40", session.getLocale())));
			packNote.setSequenceNumber((byte) 2);
			pdPackingNote.create(packNote);

			proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + packNote.getNoteNumber());
		}

		return pnCreated;
	}

	private void processForPrePackingNote(DTOCreatePackingNote dtoCreatePackingNote, StandardDelivery stdDelivery,
			ProductListPerCustomer plpc, PackingNote packNote) throws ServerArchipelException {
		if (generatePrePackingNotes) {
			// Without a standard delivery, the reduction is read for the distribution point with
			// the argument 1.
			int standardDeliveryLinenReduction = stdDelivery != null ? stdDelivery.getLinenReduction()
					: pdStandardDelivery.getLinenReduction(dtoCreatePackingNote.getDistributionPoint().getID(), 1);
			// get the customer linen reduction factor from the std delivery's or the distribution point's customer
			int customerLinenReduceFactor = getCustomerLinenReduceFactorForPrePackingNote(stdDelivery,
					dtoCreatePackingNote.getDistributionPoint(), plpc);
			// set the status and reduction factor for pre packing notes
			computeStatusAndReduceFactorForPrePackingNotes(packNote, customerLinenReduceFactor,
					standardDeliveryLinenReduction);
		}
	}

	private boolean isPNToCancel(PackingNote packNote) {
		boolean pnToCancel = false;
		if (hasFixedDeliveryAdjustCirc && packNote.getAllPackingNoteLines() != null
				&& !packNote.getAllPackingNoteLines().isEmpty()) {
			// Cancelling requires the delivered amount plus the replace-no-delivery amount to be
			// exactly 0, for example 3 + (-3). The list is checked non-null first, so the -1
			// sentinel never enters this sum.
			pnToCancel = getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote) == 0;
		}
		return pnToCancel;
	}

	private PackingNote buildPackingNoteSER(PackingNote packNote) {
		// build the straight even return copy without lines
		PackingNote packNoteStr = (PackingNote) packNote.makeCopy();
		packNoteStr.setStraightEvenReturn(true);
		packNoteStr.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
		return packNoteStr;
	}

	private void updateStdDeliveryLastPackingDate(DTOCreatePackingNote dtoCreatePackingNote,
			StandardDelivery stdDelivery) throws ServerArchipelException {
		if (stdDelivery != null) {
			stdDelivery.setLastPackingDate(dtoCreatePackingNote.getDeliveryDate());
			pdStandardDelivery.storeInfo(stdDelivery);
		}
	}

	private void logMessageForDepartmentForCreatePackingNote(ProxyCallbackProgressListener proxyPL,
			DTOCreatePackingNote dtoCreatePackingNote) {
		// The department log line is skipped when the department number is -1.
		boolean writeLogMessageForDepartment = -1L != (dtoCreatePackingNote.getStdDelivery() != null
				? dtoCreatePackingNote.getStdDelivery().getDistributionPoint().getDepartment().getNumber()
				: dtoCreatePackingNote.getDistributionPoint().getDepartment().getNumber());

		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();

		// write log for the specific department and consumption point
		if (proxyPL != null && writeLogMessageForDepartment) {
			proxyPL.setMessage("\t" + res.getString("Processing_department") + " "
					+ (stdDelivery != null ? stdDelivery.getDistributionPoint().getDepartment().getNumber()
							: dtoCreatePackingNote.getDistributionPoint().getDepartment().getNumber())
					+ " " + res.getString("_Consumption_Point") + " "
					+ (stdDelivery != null ? stdDelivery.getDistributionPoint().getDistributionPointNumber()
							: dtoCreatePackingNote.getDistributionPoint().getDistributionPointNumber())
					+ " " + res.getString("msgPNGen2") + " "
					+ dtoCreatePackingNote.getPlantDepartment().getCode());
		}
	}

	private boolean removeTheLinesBelongingToWrongDeliveryPoint(StandardDelivery stdDelivery, RouteStop rs, Stop stop,
			PackingNote packNote, PackingNote packNoteStr, ArrayList<DeliveryVariations> processedDelVars) {

		// clear all lines when the delivery point of the stop or route stop
		// differs from the delivery point of the standard delivery
		boolean pnNoRouteToMatch = false;
		// The check only runs when there are processed variations and the standard delivery has a
		// delivery point. A mismatch on either the stop or the route stop clears everything.
		if (!ABSCollectionsUtils.isEmpty(processedDelVars) && stdDelivery != null
				&& stdDelivery.getDistributionPoint().getDeliveryPoint() != null) {
			long stdDeliveryPointID = stdDelivery.getDistributionPoint().getDeliveryPoint().getID();
			if ((stop != null && stop.getDeliveryPoint() != null
					&& stop.getDeliveryPoint().getID() != stdDeliveryPointID)
					|| (rs != null && rs.getDeliveryPoint() != null
							&& rs.getDeliveryPoint().getID() != stdDeliveryPointID)) {

				pnNoRouteToMatch = true;

				removeAll(processedDelVars);
				removeAll(packNote.getAllPackingNoteLines());
				removeAll(packNoteStr.getAllPackingNoteLines());
			}
		}

		return pnNoRouteToMatch;
	}

	/**
	 * Clears the list if it is not null.
	 * 
	 * @param list - the list to clear
	 */
	private static void removeAll(List list) {
		if (list != null) {
			list.clear();
		}
	}

	private ArrayList<DeliveryVariations> getDeliveryVariationsSER(PackingNote packNoteStr,
			ArrayList<DeliveryVariations> processedDelVars, boolean bothPNHaveLines) {
		// When only one note has lines, both saves share the same full list.
		if (!bothPNHaveLines) {
			return processedDelVars;
		}

		ArrayList<DeliveryVariations> delVarsSER = new ArrayList<DeliveryVariations>();
		Iterator itDelVarsSER = processedDelVars.iterator();
		while (itDelVarsSER.hasNext()) {
			DeliveryVariations dvSER = (DeliveryVariations) itDelVarsSER.next();
			for (PackingNoteLine pnLineSER : packNoteStr.getAllPackingNoteLines()) {
				// Only variations already stored (positive ID) whose product, size and finishing
				// method all match a return line are moved. The same variation may be added more
				// than once if it matches several lines.
				if (dvSER.getID() > 0 && pnLineSER.getProduct().getID() == dvSER.getProduct().getID()
						&& pnLineSER.getSizeDefinition().getID() == dvSER.getSizeDefinition().getID()
						&& pnLineSER.getFinishingMethod().getID() == dvSER.getFinishingMethod().getID()) {
					delVarsSER.add(dvSER);
					itDelVarsSER.remove();
				}
			}
		}
		return delVarsSER;
	}

	private int getCustomerLinenReduceFactorForPrePackingNote(StandardDelivery stdDelivery,
			DistributionPoint distributionPoint, ProductListPerCustomer plpc) {
		int customerLinenReduceFactor = 0;
		// The standard delivery's customer takes precedence. Without a customer product list the
		// factor stays 0.
		if (stdDelivery != null) {
			customerLinenReduceFactor = stdDelivery.getDistributionPoint().getDepartment().getCustomer()
					.getLinenReduceFactor();
		} else if (plpc != null) {
			customerLinenReduceFactor = distributionPoint.getDepartment().getCustomer().getLinenReduceFactor();
		}
		return customerLinenReduceFactor;
	}

	/**
	 * update all processed delivery variations
	 */
	private void updateProcessedDeliveryVariations(ProxyCallbackProgressListener proxyPL, PackingNote packNote,
			ArrayList<DeliveryVariations> processedDelVars) throws ServerArchipelException {
		Iterator itDelVars = processedDelVars.iterator();
		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = (DeliveryVariations) itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);

				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " "
							+ delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize")
							+ " " + delVars.getSizeDefinition().getCode() + " " + res.getString("and")
							+ res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " "
							+ res.getString("not_active_counted_and_processed"));
				}

				// ID -1 means the packing note was never stored. Only-processed variations are
				// then stored directly, without a note link.
				if (packNote.getID() == -1) {
					pdDeliveryVariations.storeInfo(delVars);
				}
			}
			// For a stored note, every variation is linked. New ones (ID -1) get the note as cause
			// note and are created; existing ones get it as packing note, which replaces the null
			// set just above.
			if (packNote.getID() != -1) {
				createOrStoreDelVarWhenUpdatingProcessedDV(packNote, delVars);
			}
		}

	}

	private void createOrStoreDelVarWhenUpdatingProcessedDV(PackingNote packNote, DeliveryVariations delVars)
			throws ServerArchipelException {
		if (delVars.getID() == -1) {
			delVars.setCauseNote(packNote);
			pdDeliveryVariations.createOrStoreDV(delVars, true);
		} else {
			delVars.setPackingNote(packNote);
			pdDeliveryVariations.storeInfo(delVars);
		}
	}
	
	/**
	 * Builds the log line used when no packing note was generated. It appends why: either the stop
	 * and delivery point did not match, or a packing note already exists, with its number and any
	 * delivery date shift.
	 */
	private String getLogMessageWhenNotPNCreated(DTOCreatePackingNote dtoCreatePackingNote, 
			StandardDelivery stdDelivery, DistributionPoint distributionPoint, boolean pnNoRouteToMatch) throws ServerArchipelException {
		String messageStr = "\t\t" + res.getString("_No_products_to_be");
		if(pnNoRouteToMatch){
			messageStr = messageStr + " " + res.getString("msgStopDeliveryPointNotMatch");
		} else if (dtoCreatePackingNote.isPackNoteFound()) {
			// Lookups use -1 when there is no plant department or bulk note. The distribution
			// point comes from the standard delivery when present, otherwise from the DTO.
			PackingNote packingNote = pdPackingNote.getPackingNote((stdDelivery != null) ? stdDelivery.getDistributionPoint().getID() : distributionPoint.getID(), 
					dtoCreatePackingNote.getDeliveryDate(), 0, 
					(dtoCreatePackingNote.getPlantDepartment() != null) ? dtoCreatePackingNote.getPlantDepartment().getID() : -1L, 
							(dtoCreatePackingNote.getBulkPackingNote() != null) ? dtoCreatePackingNote.getBulkPackingNote().getID(): -1L);
			String pattern;
			MessageFormat messageFormat;
			String message;
			if (packingNote == null) {
				messageStr = messageStr + " " + res.getString("because_a_packing");
			} else {
				pattern = res.getString("because_a_packing_note_number");
				messageFormat = new MessageFormat("");
				messageFormat.applyPattern(pattern);
				message = messageFormat.format(new String[] { String.valueOf(packingNote.getNoteNumber())});
				messageStr = messageStr + " " + message;
				// The date change is only reported when the existing note's original date differs
				// from its current delivery date.
				if (ABSDateUtils.compareSQLDates(packingNote.getOriginalDate(), packingNote.getDeliveryDate()) != 0) {
					pattern = res.getString("msgDeliveryDateChanged");
					messageFormat = new MessageFormat("");
					messageFormat.applyPattern(pattern);
					message = messageFormat.format(new String[] { String.valueOf(packingNote.getOriginalDate()), String.valueOf(packingNote.getDeliveryDate())});
					messageStr = messageStr + " " + message;
				}
			}
		}
		return messageStr;
	}
	
	/**
	 * Recalculates the production date as the delivery date minus service days, moved earlier for
	 * closures and weekends. The result is persisted and returned.
	 */
	private Date updatePNProductionDateForORSAndInternalCalc(DTOCreatePackingNote dtoCreatePackingNote, PackingNote packNote, int serviceDays) throws ServerArchipelException {
		Date newProductionDate = ABSDateUtils.getDatePlusDays(dtoCreatePackingNote.getDeliveryDate(), (-serviceDays));
		Date currentDate = Date.valueOf(LocalDate.now());
		Date dateCheck;
		int daysToDecrease = 0;
		dateCheck = newProductionDate;
		// Counts every non-business day from the initial production date through the delivery date
		// inclusive: plant (type 1), customer (type 2) and department (type 3) closures, plus ABS
		// weekdays 6 and 7. Each one found pushes production one more day earlier.
		while (ABSDateUtils.compareSQLDates(dateCheck, dtoCreatePackingNote.getDeliveryDate()) <= 0){
			if ((pdNonBusinessDay.isNonBusinessDay(1, packNote.getPlantDepartment().getPlant().getID(), dateCheck)) ||
					(pdNonBusinessDay.isNonBusinessDay(2, packNote.getCustomer().getID(), dateCheck)) ||
					(pdNonBusinessDay.isNonBusinessDay(3, packNote.getDepartment().getID(), dateCheck)) ||
					ABSDateUtils.getABSDayOfWeek(dateCheck) == 6 || ABSDateUtils.getABSDayOfWeek(dateCheck) == 7) {
				daysToDecrease++;
			}
			dateCheck = ABSDateUtils.getDatePlusDays(dateCheck, 1);
		}
		// The days counted in the window are only subtracted once and never rechecked, so the
		// shifted date can itself fall on a closure day. Example: delivery Wednesday, 2 service
		// days, one plant closure in between gives Monday minus 1 day.
		newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, - daysToDecrease);
		// A shifted date on weekday 6 moves back one day, and one on weekday 7 moves back two, so
		// both land on weekday 5. The checks run in this order, so a date moved off day 6 cannot
		// then match day 7.
		if(ABSDateUtils.getABSDayOfWeek(newProductionDate) == 6){
			newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, -1);
		}
		if(ABSDateUtils.getABSDayOfWeek(newProductionDate) == 7){
			newProductionDate = ABSDateUtils.getDatePlusDays(newProductionDate, -2);
		}
		// Production is never scheduled in the past. A date before today is clamped to today, even
		// if today is a non-business day.
		if (ABSDateUtils.compareSQLDates(newProductionDate, Date.valueOf(LocalDate.now())) < 0){
			newProductionDate = currentDate;
		}
		// The in-memory note and the stored row are both updated, so later steps in the same run
		// see the recalculated production date.
		packNote.setProductionDate(newProductionDate);
		pdPackingNote.updatePNProductionDate(packNote.getID(), newProductionDate);
		return newProductionDate;
	}
	
	private PackingNote buildPackingNote(DTOCreatePackingNote dtoCreatePackingNote, RouteControl routeControl,
			Route route, RouteStop rs, Stop stop) throws ServerArchipelException {
		PackingNote packNote = new PackingNote();
		StandardDelivery stdDelivery = dtoCreatePackingNote.getStdDelivery();
		DistributionPoint distributionPoint = dtoCreatePackingNote.getDistributionPoint();

		packNote.setNoteNumber(0L);	
		packNote.setProductionDate(dtoCreatePackingNote.getProductionDate());
		// A stop with status 3 that has a route control takes the route control's driving date as
		// the delivery date. In every other case the requested delivery date is used. The original
		// date always keeps the requested one.
		if (stop !=null && stop.getStatus() == 3 && routeControl != null ){
			packNote.setDeliveryDate(routeControl.getDrivingDate());
		} else {
			packNote.setDeliveryDate(dtoCreatePackingNote.getDeliveryDate());
		}
		packNote.setEndDateForUse(dtoCreatePackingNote.getDeliveryDate());
		// Customers with standard quantity definition 2 use the last helper date as their end
		// date. This requires that helper dates is non-empty, otherwise the lookup at size minus 1
		// throws.
		if (((stdDelivery != null) && stdDelivery.getDistributionPoint().getDepartment().getCustomer().getStandardQtyDefinition() == 2) ||
				((dtoCreatePackingNote.getPlpc() != null) && distributionPoint.getDepartment().getCustomer().getStandardQtyDefinition() == 2)){
			HelperDay helperDay = (HelperDay) dtoCreatePackingNote.getHelperDates().get(dtoCreatePackingNote.getHelperDates().size()-1);
			packNote.setEndDateForUse(helperDay.date);
		}
		packNote.setOriginalDate(dtoCreatePackingNote.getDeliveryDate());		
		packNote.setStatus(calculateGenPackingNoteStatus());
		
		packNote.setDistributionPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint);
		packNote.setDeliveryPoint((stdDelivery != null) ? stdDelivery.getDistributionPoint().getDeliveryPoint() : distributionPoint.getDeliveryPoint());
		packNote.setPlantDepartment(dtoCreatePackingNote.getPlantDepartment());
		packNote.setTransportArticle((stdDelivery != null) ? stdDelivery.getTransportArticle() : pdTransportArticle.getDefaultTransportArticle());
		packNote.setEmployee(null);

		Map<String, BusinessUnit> pnBusinessUnits = getPackingNoteBusinessUnits(packNote.getDistributionPoint().getID(), 
				dtoCreatePackingNote.getDelVarLines(), dtoCreatePackingNote.getProcessBU(), dtoCreatePackingNote.isFilterForInternalBU());
		packNote.setProcessBU(pnBusinessUnits.get("processingBU"));
		packNote.setInternalProcessingBU(pnBusinessUnits.get("internalBU"));
		packNote.setInvoiceBU(dtoCreatePackingNote.getProcessBU());
		
		// A customer-specific invoice business unit, when found, overrides the process business
		// unit set just above.
		BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), -1L);
		if (invBU != null) {
			packNote.setInvoiceBU(invBU);
		}
		if (route != null){
			packNote.setRoute(route);
		} else if (rs !=null){
			packNote.setRoute(rs.getRoute());
		}
		packNote.setRouteControl(routeControl);
		packNote.setDeadline(dtoCreatePackingNote.getPackDeadlineDate());
		DistributionPoint dipForRemark = (stdDelivery != null) ? stdDelivery.getDistributionPoint() : distributionPoint; 
		packNote.setRemark((dtoCreatePackingNote.getDnRemark() == null)	? 
				dipForRemark.getRemarkOnDeliveryNote(dtoCreatePackingNote.getDeliveryDate()) : dtoCreatePackingNote.getDnRemark());
		packNote.setPnRemark((dtoCreatePackingNote.getPnRemark() == null) ? 
				dipForRemark.getRemarkOnPackingNote(dtoCreatePackingNote.getDeliveryDate()) : dtoCreatePackingNote.getPnRemark());
		packNote.setCleanReturn(false);		
		packNote.setOccupancy((stdDelivery!= null) ? stdDelivery.getDistributionPoint().getDepartment().getOccupancy() : distributionPoint.getDepartment().getOccupancy());
		// Sequence number 2 is kept; any other value is reset to 1.
		if (packNote.getSequenceNumber() != 2) 
			packNote.setSequenceNumber((byte) 1);
		packNote.setOrigin(0);
		// Only the first variation line decides the origin: origin 12 on that line maps the note
		// to origin 19. The reference number is also taken from that first line.
		if (dtoCreatePackingNote.getDelVarLines() != null && !dtoCreatePackingNote.getDelVarLines().isEmpty() && 
				dtoCreatePackingNote.getDelVarLines().get(0).getOrigin() == 12){
			packNote.setOrigin(19);
		}
		packNote.setConsignmentNoteID(-1L);
		packNote.setStraightEvenReturn(false);
		packNote.setStop(stop);
		if(dtoCreatePackingNote.isSplitByReference()){
			if(dtoCreatePackingNote.getDelVarLines() != null && !dtoCreatePackingNote.getDelVarLines().isEmpty()){
				packNote.setReferenceNumber(dtoCreatePackingNote.getDelVarLines().get(0).getReference());
			}
		}
		if (stop != null){
			packNote.setStopNumber(stop.getStopNumber());
		} else {
			packNote.setStopNumber((rs == null) ? 0 : rs.getStopNumber());
		}
		if(stdDelivery != null) {
			packNote.setNumberOfColli(stdDelivery.getNumberOfTransportArticles());
		} 
		// -999 marks that there is no standard delivery to supply a combined transportation
		// number.
		packNote.setCombinedTransportationNr((stdDelivery != null) ? stdDelivery.getCombinedTransportationNr() : -999);

		return packNote;
	}
	
	/**
	 * Resolves the processing and internal business units for the note. Both are reloaded by ID
	 * before being returned under the keys "processingBU" and "internalBU".
	 */
	private Map<String, BusinessUnit> getPackingNoteBusinessUnits(long distributionPointID, ArrayList<DeliveryVariations> deliveryVariations, 
			BusinessUnit procBu, boolean isFilterForInternalBu) throws ServerArchipelException {
		Map<String, BusinessUnit> pnBusinessUnits = new HashMap<String, BusinessUnit>(2);
		BusinessUnit processingBu = null;
		BusinessUnit internalProcessingBu = null;
		// From the delivery variation form with internal calculation, the units come from the
		// first variation line. With no lines, they fall back to the distribution point's
		// processing unit and the session's unit. Without internal calculation, the internal unit
		// equals the processing unit.
		if (isCalledFromDeliveryVarForm) {
			if (hasInternalcalc) {
				if (deliveryVariations != null && !deliveryVariations.isEmpty() ){
					processingBu = deliveryVariations.get(0).getProcessingBusinessUnit();
					internalProcessingBu = deliveryVariations.get(0).getInternalBusinessUnit();
				} else {
					processingBu = pdCustomerActivities.getProcessingBUForDistributionPoint(distributionPointID);
					internalProcessingBu = session.getCurrentBusinessUnit();
				}
			} else {
				if (isCalledFromDashBoard) {
					processingBu = pdCustomerActivities.getProcessingBUForDistributionPoint(distributionPointID);
				} else {
					processingBu = session.getCurrentBusinessUnit();
				}
				internalProcessingBu = processingBu;
			}
		} else {
			processingBu = procBu;
			// Outside the form, the internal unit stays null unless internal calculation is on.
			if (hasInternalcalc) {
				internalProcessingBu = isFilterForInternalBu ? session.getCurrentBusinessUnit() : procBu;
			} 
		}
		// The processing unit must be non-null on every path here, or getID throws. The internal
		// unit may be null and is then stored as null.
		processingBu = helperService.genericLoadInfo(processingBu.getID(), BusinessUnit.class);
		if (internalProcessingBu != null) {
			internalProcessingBu = helperService.genericLoadInfo(internalProcessingBu.getID(), BusinessUnit.class);
		}
		pnBusinessUnits.put("processingBU", processingBu);
		pnBusinessUnits.put("internalBU", internalProcessingBu);
		return pnBusinessUnits;
	}

	private ArrayList<PackingNote> savePackingNote(ProxyCallbackProgressListener proxyPL, PackingNote packNote, RouteControl routeControl, RouteStop rs, ArrayList<DeliveryVariations> processedDelVars, int noOfCopies, boolean connectAllDelvars, PackingNote bulkPackingNote, boolean isGeneratingZeroLines, boolean fromExchangeCart, boolean filterForInternalBU) throws ServerArchipelException {
		ArrayList<PackingNote> generatePackNotes = new ArrayList<>();
		DTOPackingNoteFound dtoPackingNoteFound = new DTOPackingNoteFound();
		dtoPackingNoteFound.setDistributionPointID(packNote.getDistributionPoint().getID());
		dtoPackingNoteFound.setDeliveryDate(packNote.getDeliveryDate());
		dtoPackingNoteFound.setOrigin(packNote.getOrigin());
		dtoPackingNoteFound.setPlantDepartmentID(packNote.getPlantDepartment().getID());
		dtoPackingNoteFound.setProcessingBusinessUnitID(packNote.getProcessBU().getID());
		dtoPackingNoteFound.setFilterForInternalBU(filterForInternalBU);
		// skip generation if nothing is to be delivered and a matching packing note already exists
		if (!isCalledFromDeliveryVarForm && isGeneratingZeroLines && (getToBeDeliveredAmount(packNote) + getReplaceNoDelAmount(packNote)) == 0 && pdPackingNote.isPackingNoteFound(dtoPackingNoteFound)) {
			return generatePackNotes;
		}
		if (routeControl != null) {
			if (routeControl.getDriver() == null && rs.getRoute() != null) {
				routeControl.setDriver(rs.getRoute().getDriver());
			}
			// Packing status 2 is written both to the object and, for an existing route control,
			// directly by ID; a new one (-1) is created with it.
			routeControl.setPackingstatus(2);
			if (routeControl.getID() == -1) {
				pdRouteControl.create(routeControl);
			} else {
				pdRouteControl.updateRouteControlPackingStatus(routeControl.getID(), 2);
			}
		}
		// The cancelled status ID is looked up once and used both for setting and for recognising
		// cancelled notes below.
		long statusCancelled = appServerCache.getStatusID("PN", "40", session.getLocale());
		ArrayList<PackingNote> packingNotes = new ArrayList<>();
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			if (bulkPackingNote.getID() == -1) {
				bulkPackingNote.setNoteNumber(0);
				if (packNote.getAllPackingNoteLines() != null && !packNote.getAllPackingNoteLines().isEmpty()) {
					PackingNoteLine pnl = packNote.getAllPackingNoteLines().get(0);
					BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(packNote.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
					if (invBU != null) {
						bulkPackingNote.setInvoiceBU(invBU);
					}
					if (!filterForInternalBU && !isCalledFromDeliveryVarForm) {
						BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(packNote.getProcessBU().getID(), packNote.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
						if (internalBU != null) {
							bulkPackingNote.setInternalProcessingBU(internalBU);
						}
					}
				}
				// The bulk note is created once, then reused; the ID check above tells a new note
				// (-1) from one that is only locked and refreshed.
				pdPackingNote.create(bulkPackingNote);
				pdPackingNote.setBulkPackingNote(bulkPackingNote.getID());
				if (proxyPL != null) {
					proxyPL.setMessage("\t" + res.getString("_Create_bulk_packing_note") + " " + bulkPackingNote.getNoteNumber());
					proxyPL.addProcessedObject(bulkPackingNote.createVO());
				}
				generatePackNotes.add(bulkPackingNote);
			} else {
				pdPackingNote.lockAndGetUpdateInfo(bulkPackingNote);
			}
			// A bulk note with origin 6 makes the customer note be saved as cancelled (status code
			// 40).
			if (bulkPackingNote.getOrigin() == 6) {
				packNote.setStatus(new Status(statusCancelled));
				packNote.getStatus().setCode("40");
			}
			packNote.setBulkPackingNoteID(bulkPackingNote.getID());
		}
		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			packingNotes.addAll(splitPackingNotesToCarts(packNote));
		} else {
			packingNotes.add(packNote);
		}
		// Handles creation of packing notes
		Iterator it = packingNotes.iterator();
		while (it.hasNext()) {
			PackingNote pn = (PackingNote) it.next();
			// get invoice BU
			PackingNoteLine pnl = pn.getAllPackingNoteLines().get(0);
			// The first line decides the invoice business unit for the whole note; a note with no
			// lines throws here, since only the bulk branch above checks for an empty line list.
			BusinessUnit invBU = pdProduct.getInvoiceBusinessUnit(pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
			if (invBU != null) {
				pn.setInvoiceBU(invBU);
			}
			if (!filterForInternalBU && !isCalledFromDeliveryVarForm) {
				BusinessUnit internalBU = pdProduct.getInternalProcessingBusinessUnitForProduct(pn.getProcessBU().getID(), pn.getDistributionPoint().getDepartment().getCustomer().getID(), pnl.getProduct().getID());
				if (internalBU != null) {
					pn.setInternalProcessingBU(internalBU);
				}
			}
			// Each copy is saved through the same object: note number is reset to 0 and the ID
			// overwritten, so the returned list holds the same instance once per copy.
			for (int i = 0; i < noOfCopies; i++) {
				pn.setNoteNumber(0);
				// With fixed delivery adjustment, a copy with nothing to deliver is still created
				// but cancelled, with sequence number 2.
				if (hasFixedDeliveryAdjustCirc && getToBeDeliveredAmount(pn) == 0) {
					pn.setStatus(new Status(statusCancelled));
					pn.setSequenceNumber((byte) 2);
				}

				pn.setID(pdPackingNote.create(pn));

				if (proxyPL != null) {
					if (pn.getStatus().getID() == statusCancelled) {
						proxyPL.setMessage("\t\t" + res.getString("_Create_cancel_packing_note") + " " + pn.getNoteNumber());
					} else {
						proxyPL.setMessage("\t\t" + res.getString("_Create_packing_note") + " " + pn.getNoteNumber());
					}
					proxyPL.addProcessedObject(pn.createVO());
				}
				generatePackNotes.add(pn);
			}
		}
		if (bulkPackingNote != null && !packNote.isStraightEvenReturn() && !packNote.getDistributionPoint().getDepartment().isExcludeFromBulkDelivery()) {
			Iterator itline = packNote.getAllPackingNoteLines().iterator();
			// copy the lines onto the bulk packing note
			while (itline.hasNext()) {
				PackingNoteLine pnline = (PackingNoteLine) itline.next();
				int savToBeDelivered = pnline.getToBeDeliveredAmount();
				int savStandard = pnline.getStandardAmount();
				int savVarAmount = pnline.getVariationAmount();
				// Resetting the ID to -1 makes the create below insert a new row on the bulk note
				// instead of touching the customer note's line.
				pnline.setID(-1);
				pnline.setPackingNote(bulkPackingNote);
				// The bulk note carries the combined quantity of every copy, e.g. 5 to be
				// delivered with 3 copies adds 15 to the bulk line.
				pnline.setToBeDeliveredAmount(savToBeDelivered * noOfCopies);
				pnline.setVariationAmount(savVarAmount * noOfCopies);
				pnline.setStandardAmount(savStandard * noOfCopies);
				pnline.setDeliveredAmount(0);
				pnline.setDeliveredCogQty(0);
				pnline.setLocation(null);
				pnline.setRemarkForPackingInstructions(null);
				pnline.setAutoReplacementQty(0);
				pnline.setReplacementQty(0);
				pnline.setReplacementLossQty(0);
				pnline.setUpdateRentQty(0);
				pnline.setOrigin(1);
				try {
					pdPackingNoteLine.create(pnline, false);
				} catch (UniqueConstrainedException uce) {
					// the line already exists on the bulk packing note: update its amounts instead
					pdPackingNoteLine.updateBulkPackingNoteLine(bulkPackingNote.getID(), pnline.getProduct().getID(), pnline.getSizeDefinition().getID(), pnline.getFinishingMethod().getID(), (savToBeDelivered * noOfCopies), (savVarAmount * noOfCopies), (savStandard * noOfCopies));
				}
			}
		}

		if (!fromExchangeCart && hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
			ArrayList<DeliveryVariations> delVarsSplit = new ArrayList<>();
			Iterator<DeliveryVariations> itDelVarsSplit = processedDelVars.iterator();
			while (itDelVarsSplit.hasNext()) {
				DeliveryVariations delVars = itDelVarsSplit.next();
				// Stored variations that still need a note are taken out and linked by quantity
				// across the split notes; they are added back afterwards, so the loop below sees
				// them again.
				if (delVars.getID() > 0 && !delVars.isOnlyProcessed()) {
					delVarsSplit.add(delVars);
					itDelVarsSplit.remove();
				}
			}
			// The running totals are cleared before and after linking, because
			// linkDeliveryVariations uses DeliveredAmountNoPickup as a per-run counter of quantity
			// already assigned.
			updateDeliveredAmountNoPickup(packingNotes);
			// Linking order matters, since earlier variations fill line capacity first; the
			// comparator sets that order.
			Collections.sort(delVarsSplit, new LoadOptimizerDeliveryVariationsComparator());
			if (!delVarsSplit.isEmpty()) {
				Iterator<DeliveryVariations> itDelVars = delVarsSplit.iterator();
				while (itDelVars.hasNext()) {
					DeliveryVariations delVars = itDelVars.next();
					linkDeliveryVariations(packingNotes, delVars);
				}
			}
			updateDeliveredAmountNoPickup(packingNotes);
			processedDelVars.addAll(delVarsSplit);
		}

		Iterator<DeliveryVariations> itDelVars = processedDelVars.iterator();
		while (itDelVars.hasNext()) {
			DeliveryVariations delVars = itDelVars.next();
			if (delVars.isOnlyProcessed()) {
				delVars.setPackingNote(null);
				delVars.setProcessed(true);
				if (proxyPL != null) {
					proxyPL.setMessage("\t\t" + res.getString("The_Following_Product") + " " + delVars.getProduct().getCode() + " " + res.getString("having") + res.getString("msgSPSize") + " " + delVars.getSizeDefinition().getCode() + " " + res.getString("and") + res.getString("Finishing_Method") + " " + delVars.getFinishingMethod().getCode() + " " + res.getString("not_active_counted_and_processed"));
				}
				pdDeliveryVariations.storeInfo(delVars);
			} else // for deliveryvariations with ID -1 only set the cause note and store them
			if (delVars.getID() == -1) {
				// New variations are only attached when caused by this note, unless
				// connectAllDelvars asks for all of them.
				if (delVars.getCauseNote().equals(packNote) || connectAllDelvars) {
					delVars.setCauseNote(getMatchingPackingNote(delVars, packingNotes));
					pdDeliveryVariations.createOrStoreDV(delVars, true);
					itDelVars.remove();
				}
			} else // connect the deliveryvariations to the matching packing note
			if (delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1 || delVars.getPackingNote().equals(packNote) || connectAllDelvars) {
				// After a split, variations already linked to a concrete note above keep that note
				// and are only removed from the list.
				boolean wasSplit = (hasLoadOptimiser && bulkPackingNote == null && packNote.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking());
				if (!wasSplit || delVars.getPackingNote() == null || delVars.getPackingNote().getID() == -1) {
					delVars.setPackingNote(getMatchingPackingNote(delVars, packingNotes));
					if (wasSplit) {
						// if PackingNote was split on LoadingOptimizer - current PackingNoteLine may have changed
						updateFOCAmountOnSplitPN(delVars.getPackingNote(), delVars);
					}
					pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(delVars, true); // update dv to store the new packing note
				}
				// Every variation handled here leaves the list; what remains is returned to the
				// caller through processedDelVars.
				itDelVars.remove();
			}
		}
		if (hasBulkPackingAssistant && hasFacilityService) {
			for (PackingNote packingNote : generatePackNotes) {
				if (packingNote.getRouteControl() != null) {
					int routeBulkPackingStatus = pdRouteControlExtraInfo.getRouteBulkPackingStatus(packingNote.getRouteControl().getID());
					if ((routeBulkPackingStatus == 3 || routeBulkPackingStatus == 4) && isPutUpTypeBulk(packingNote.getAllPackingNoteLines(), packingNote.getRouteControl().getID())) {
						// The first qualifying note ends the scan; isPutUpTypeBulk has already set
						// the route bulk packing status to 2 by then.
						break;
					}
				}
			}
		}
		return generatePackNotes;
	}

	/**
	 * Returns true and sets the route's bulk packing status to 2 on the first line with put-up
	 * type 2; no line matches means no update.
	 */
	private boolean isPutUpTypeBulk(List<PackingNoteLine> packingNoteLines, long routeControlID) throws ServerArchipelException {
		for (PackingNoteLine packingNoteLine : packingNoteLines) {
			if (packingNoteLine.getPutUpType() == 2) {
				pdRouteControlExtraInfo.updateBulkPackingStatus(routeControlID, 2);
				return true;
			}
		}
		return false;
	}

	private void linkDeliveryVariations(ArrayList<PackingNote> packingNotes, DeliveryVariations delVars) throws ServerArchipelException {
		// Negative amounts are never spread over split notes; they stay in the list and are linked
		// by the matching step in savePackingNote.
		if (packingNotes.isEmpty() || delVars.getAmount() < 0) {
			return;
		}

		for (PackingNote pn : packingNotes) {
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
				if (isSameDVAndPNLProductSizeFM(delVars, pnl)) {
					if (pnl.getToBeDeliveredAmount() > pnl.getDeliveredAmountNoPickup()) {

						// A negative running total from earlier variations is cleared before a
						// positive, non-origin-1 variation without inventory trigger 11 is
						// counted, so the room check below starts at zero.
						if (hasRelatedLoanBilling && delVars.getAmount() > 0 && delVars.getOrigin() != 1 && !(delVars.getReasonCode() != null && delVars.getReasonCode().getInventoryTrigger() == 11) && pnl.getDeliveredAmountNoPickup() < 0) {
							pnl.setDeliveredAmountNoPickup(0);
						}

						int pnlVariationAmount = pnl.getToBeDeliveredAmount() - pnl.getStandardAmount();
						// The delivery variation fits entirely into what is left of this line's
						// variation, e.g. variation 10, already linked 4, amount 5: 9 <= 10, so it
						// is linked whole and the method returns.
						if (pnlVariationAmount >= pnl.getDeliveredAmountNoPickup() + delVars.getAmount()) {
							delVars.setPackingNote(pn);
							pnl.setDeliveredAmountNoPickup(pnl.getDeliveredAmountNoPickup() + delVars.getAmount());
							try {
								pdDeliveryVariations.store(delVars);
							} catch (UniqueConstrainedException ex) {
								pdDeliveryVariations.storeInfo(delVars);
							}
							updateFOCAmountOnSplitPN(pn, delVars);
							return;
						} else if (pnlVariationAmount > pnl.getDeliveredAmountNoPickup()) {
							DeliveryVariations dvSupplimentary = (DeliveryVariations) delVars.makeCopy();
							dvSupplimentary.setID(-1);
							dvSupplimentary.setAmount(pnlVariationAmount - pnl.getDeliveredAmountNoPickup());
							dvSupplimentary.setPackingNote(pn);
							pnl.setDeliveredAmountNoPickup((pnl.getDeliveredAmountNoPickup() + dvSupplimentary.getAmount()));
							delVars.setAmount(delVars.getAmount() - dvSupplimentary.getAmount());
							try {
								pdDeliveryVariations.create(dvSupplimentary);
							} catch (UniqueConstrainedException ex) {
								DeliveryVariations delVarTemp = pdDeliveryVariations.getDeliveryVariationsByUniqueIndex(delVars.getDistributionPoint().getID(), delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(), delVars.getPackingNote() != null ? delVars.getPackingNote().getID() : -1, delVars.isProcessed(), delVars.getDeliveryDate(), delVars.getOrigin(), delVars.getCauseNote() != null ? delVars.getCauseNote().getID() : -1, delVars.isUpdateRentQty(), delVars.getSoilCountSubType(), delVars.getReference(), delVars.getWebOrderLine() == null ? -1 : delVars.getWebOrderLine().getID(), delVars.getID(), delVars.getReasonCode() != null ? delVars.getReasonCode().getID() : -1, delVars.getAdjustmentReason() != null ? delVars.getAdjustmentReason().getID() : -1);
								if (delVarTemp != null) {
									delVarTemp.setAmount(delVarTemp.getAmount() + dvSupplimentary.getAmount());
									pdDeliveryVariations.store(delVarTemp);
								} else {
									logger.debug("Error on updating quantities, linkDeliveryVariations, try to create dvSupplimentary: {}", delVars);
								}
							}
							updateFOCAmountOnSplitPN(pn, dvSupplimentary);
						}
					}
				}
			}
		}
	}

	/**
	 * Only soil count subtypes 3 and 2 carry a no-charge amount; it is added to the matching line
	 * both in memory and in its database column.
	 */
	private void updateFOCAmountOnSplitPN(PackingNote packingNote, DeliveryVariations delVar) throws ServerArchipelException {
		if (!(delVar.getSoilCountSubType() == 3 || delVar.getSoilCountSubType() == 2)) {
			return;
		}
		// The line is searched only on the given note, so a note without a matching product, size
		// and finishing method leaves both counters unchanged.
		PackingNoteLine packingNoteLine = getMatchingPackingNoteLine(delVar, new ArrayList<>(Arrays.asList(packingNote)));
		if (packingNoteLine == null) {
			return;
		}
		if (delVar.getSoilCountSubType() == 3) {
			packingNoteLine.setNoChargePrevRejected(packingNoteLine.getNoChargePrevRejected() + delVar.getAmount());
			pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVREJECTED", packingNoteLine.getID(), packingNoteLine.getNoChargePrevRejected());
		}
		if (delVar.getSoilCountSubType() == 2) {
			packingNoteLine.setNoChargePrevShortage(packingNoteLine.getNoChargePrevShortage() + delVar.getAmount());
			pdPackingNoteLine.updateColumn("PACKINGNOTELINE", "NOCHARGEPREVSHORTAGE", packingNoteLine.getID(), packingNoteLine.getNoChargePrevShortage());
		}
	}

	private void updateDeliveredAmountNoPickup(ArrayList<PackingNote> packingNotes) {
		if (!packingNotes.isEmpty()) {
			packingNotes.stream()
							.flatMap(packingNote -> packingNote.getAllPackingNoteLines().stream())
							.forEach(pnl -> pnl.setDeliveredAmountNoPickup(0));
		}
	}

	private boolean isSameDVAndPNLProductSizeFM(DeliveryVariations delVars, PackingNoteLine pnl) {
		return delVars.getProduct().getID() == pnl.getProduct().getID()
						&& delVars.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
						&& delVars.getFinishingMethod().getID() == pnl.getFinishingMethod().getID();
	}

	/**
	 * Builds the reverse entry of a temporary loan: negated amount, dated at the loan end,
	 * unlinked from any note, with the original packing note as cause and rent quantity to be
	 * updated.
	 */
	public DeliveryVariations fillDeliveryVariationsForTemporaryLoan(DeliveryVariations delVars) {
		DeliveryVariations tempLoanDelVars = (DeliveryVariations) delVars.makeCopy();
		tempLoanDelVars.setID(-1);
		tempLoanDelVars.setAmount(delVars.getAmount() * -1);
		tempLoanDelVars.setDeliveryDate(delVars.getEndDate());
		tempLoanDelVars.setUpdateRentQty(true);
		tempLoanDelVars.setPackingNote(null);
		tempLoanDelVars.setCauseNote(delVars.getPackingNote());
		tempLoanDelVars.setProcessed(false);
		tempLoanDelVars.setEndDate(null);
		return tempLoanDelVars;
	}

    /*
     * Splits a packing note into load-optimised notes, one set per packing group,
     * filling carts up to the transport article's maximum fill percentage.
     * Packing product type 1 marks a base product.
     */
    private ArrayList splitPackingNotesToCarts(PackingNote packNote) {
        ArrayList<PackingNote> packNotes = new ArrayList<PackingNote>();
        int loadSequenceNr = 1;
        // This note is built before the lines are sorted and split, and it is appended last when
        // it is not null.
        PackingNote pn0 = makePackingNoteNotonCart(packNote);
        double maxFillPerc = packNote.getTransportArticle().getMaxFillPercentage() / 100.0;
        Collections.sort(packNote.getAllPackingNoteLines(), new MyLoadOptimizerComparator());
        Iterator it = packNote.getAllPackingNoteLines().iterator();
        int packGroup = -1;
        PackingNote packNoteTemp = null;
        ArrayList<PackingNote> packingNotesPerGroup = new ArrayList<PackingNote>();
        while (it.hasNext()) {
            PackingNoteLine pnl = (PackingNoteLine) it.next();
            // Previous rejected and shortage charges are cleared on every line before splitting,
            // so no copy inherits them.
            pnl.setNoChargePrevRejected(0);
            pnl.setNoChargePrevShortage(0);
            // The group is sorted first, so each change of packing group starts a new copy of the
            // note; lines of one group must be contiguous for this to hold.
            if (pnl.getProduct().getPackingGroup() != packGroup) {
                packNoteTemp = (PackingNote) packNote.makeCopy();
                packGroup = pnl.getProduct().getPackingGroup();
                packingNotesPerGroup.add(packNoteTemp);
            }
            packNoteTemp.addPackingNoteLine(pnl);
        }
        for (int j = 0; j < packingNotesPerGroup.size(); j++) {
            ArrayList<PackingNote> packNotesGroup = new ArrayList<PackingNote>();
            PackingNote packNoteGroup = packingNotesPerGroup.get(j);
            // Splits eerst route
            it = packNoteGroup.getAllPackingNoteLines().iterator();
            boolean hasBaseProduct = false;
            while (it.hasNext()) {
                PackingNoteLine pnl = (PackingNoteLine) it.next();
                if (!hasBaseProduct && pnl.getProduct().getPackingProductType() == 1) {
                    hasBaseProduct = true;
                }
                // The group is sorted by MyLoadOptimizerComparator, so after the first type 2 line
                // that follows a base product, the remaining lines are left for the passes below.
                if (pnl.getProduct().getPackingProductType() == 2 && hasBaseProduct) {
                    break;
                }

                double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                        packNoteGroup.getTransportArticle().getVolumeFactor();
                // The fill percentage caps a line only once a type 1 line has been seen in this
                // group. Example: maxCartQty 10, volume factor 1.0, fill 80 gives 8 bundles per
                // cart.
                double aux = pnl.getProduct().getMaxCartQty() * volumeFactor * (hasBaseProduct ? maxFillPerc : 1);
                int maxFillQty = (int) aux;
                // A positive capacity that truncates to zero is raised to one so every cart still
                // takes at least one bundle.
                if (maxFillQty == 0 && aux > 0) {
                    maxFillQty = 1;
                }
                // Full carts come from the integer quotient, and the remainder stays on the
                // original line. Example: 25 to deliver, 8 per cart, bundle 1 gives 3 notes with 1
                // left over.
                int noOfNotes = pnl.getToBeDeliveredAmount() / (maxFillQty * pnl.getBundleQty());
                int restToBeDelivered = pnl.getToBeDeliveredAmount() % (maxFillQty * pnl.getBundleQty());

                int stdQty = pnl.getStandardAmount();
                int updateRentQtyOrg = pnl.getUpdateRentQty();
                int variationAmount = pnl.getVariationAmount();
                for (int i = 0; i < noOfNotes; ++i) {
                    PackingNote pn = (PackingNote) packNoteGroup.makeCopy();
                    pn.setAllPackingNoteLines(new ArrayList());
                    pn.setAllPNContainers(packNote.getAllPNContainers());
                    PackingNoteLine pnl1 = (PackingNoteLine) pnl.makeCopy();
                    pnl1.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
                    // Delivered-excluding-excess and sold quantities move to the copy up to its
                    // size, and the original keeps the remainder, so their sums are preserved.
                    pnl1.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
                    pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl1.getDeliveredExclExcessQty());
                    pnl1.setQtySold(pnl.getQtySold() > pnl1.getToBeDeliveredAmount() ? pnl1.getToBeDeliveredAmount() : pnl.getQtySold());
                    pnl.setQtySold(pnl.getQtySold() - pnl1.getQtySold());

                    // Heavy soil moves entirely onto the first copy. Replacement quantities are
                    // cleared on the original, so they go with that copy too.
                    pnl1.setHeavySoilQty(pnl.getHeavySoilQty());
                    pnl.setHeavySoilQty(0);
                    pnl.setReplacementQty(0);
                    pnl.setReplacementLossQty(0);
                    if (pnl1.getDeliveredAmount() > 0) {
                        pnl1.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
                    }
                    if (pnl1.getDeliveredCogQty() > 0) {
                        pnl1.setDeliveredCogQty(pnl1.getDeliveredAmount());
                    }
                    // Standard quantity is allocated before variation, and each cart takes what it
                    // can until the running total is used up.
                    if (stdQty > 0) {
                        if (pnl1.getToBeDeliveredAmount() <= stdQty) {
                            pnl1.setStandardAmount(pnl1.getToBeDeliveredAmount());
                            stdQty -= pnl1.getStandardAmount();
                        } else {
                            pnl1.setStandardAmount(stdQty);
                            stdQty = 0;
                        }
                    } else {
                        pnl1.setStandardAmount(0);
                    }
                    // Variation only fills the part of the cart that standard quantity left free.
                    if (variationAmount > 0 && pnl1.getStandardAmount() < pnl1.getToBeDeliveredAmount()) {
                        if (pnl1.getToBeDeliveredAmount() <= variationAmount + pnl1.getStandardAmount()) {
                            pnl1.setVariationAmount(pnl1.getToBeDeliveredAmount() - pnl1.getStandardAmount());
                            variationAmount -= pnl1.getVariationAmount();
                        } else {
                            pnl1.setVariationAmount(variationAmount);
                            variationAmount = 0;
                        }
                    } else {
                        pnl1.setVariationAmount(0);
                    }

                    // Every cart except the last takes no more rent-update quantity than its
                    // variation amount. The last cart, when nothing is left over, also absorbs the
                    // unassigned standard, variation and rent quantities.
                    if (i < noOfNotes - 1) {
                        pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
                    } else if (restToBeDelivered > 0) {
                        pnl1.setUpdateRentQty(Math.min(pnl1.getVariationAmount(), updateRentQtyOrg));
                    } else {
                        pnl1.setUpdateRentQty(updateRentQtyOrg);
                        pnl1.setStandardAmount(pnl1.getStandardAmount() + stdQty);
                        pnl1.setVariationAmount(pnl1.getVariationAmount() + variationAmount);
                    }
                    if (updateRentQtyOrg > pnl1.getUpdateRentQty()) {
                        updateRentQtyOrg -= pnl1.getUpdateRentQty();
                    } else {
                        updateRentQtyOrg = 0;
                    }

                    pnl1.setStockCountQty(0);
                    pnl1.setNormStockLevel(0);
                    pnl1.setPrevDeliveredQty(0);
                    pnl1.setPrevStandardQty(0);
                    if (pnl1.getToBeDeliveredAmount() != 0) {
                        pn.getAllPackingNoteLines().add(pnl1);
                    }
                    // Notes are marked for the load optimiser report only when the customer has
                    // that flag set to 1.
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    // Load sequence numbers run across all groups in creation order. The note for
                    // goods not on a cart always gets the last number.
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
                        packNotesGroup.add(pn);
                    }
                }
                // The original line keeps only the rest. It is removed through the iterator once
                // empty, which is the only removal that is valid during iteration.
                pnl.setToBeDeliveredAmount(restToBeDelivered);
                pnl.setStandardAmount(stdQty);
                pnl.setVariationAmount(variationAmount);
                pnl.setUpdateRentQty(updateRentQtyOrg);
                // Lines left here carry over into the sequencing pass.
                if (pnl.getToBeDeliveredAmount() == 0) {
                    it.remove();
                }
            }

            // Optimaliseer route
            Collections.sort(packNoteGroup.getAllPackingNoteLines(), new MySequenceComparator(packNoteGroup));
            // makePackingNote builds notes from the front of the sorted list. The loop stops at
            // the first type 2 line so those lines can first be fitted into the free space of the
            // existing notes.
            while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
                PackingNoteLine pnl = packNoteGroup.getAllPackingNoteLines().get(0);
                if (pnl.getProduct().getPackingProductType() == 2) {
                    break;
                }
                PackingNote pn = makePackingNote(packNoteGroup, true);
                if (pn != null) {
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    packNotesGroup.add(pn);
                }
            }
            Iterator<PackingNoteLine> itRest = packNoteGroup.getAllPackingNoteLines().iterator();
            // The reversal makes the leftover pass below visit the most recently built notes
            // first; the reversal at 251 restores build order before further notes are appended.
            Collections.reverse(packNotesGroup);
            while (itRest.hasNext()) {
                PackingNoteLine pnl = itRest.next();
                int stdQty = pnl.getStandardAmount();
                int variationAmount = pnl.getVariationAmount();
                Iterator<PackingNote> itNotes = packNotesGroup.iterator();
                // Existing notes are filled until this line runs out. Lines still nonzero
                // afterwards are turned into new notes by the final loop.
                while (itNotes.hasNext() && pnl.getToBeDeliveredAmount() > 0) {
                    PackingNote pnn = itNotes.next();
                    int newPerc = 0;
                    int percBase = 0;
                    int percSupp = 0;
                    for (PackingNoteLine noteLine : pnn.getAllPackingNoteLines()) {
                        double volumeFactor = noteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                                pnn.getTransportArticle().getVolumeFactor();
                        double fillPerc = volumeFactor * pnn.getTransportArticle().getMaxFillPercentage() / 100;
                        if (noteLine.getProduct().getPackingProductType() == 1) {
                            // Base lines are measured against the capped capacity, so a note
                            // holding exactly maxCartQty * fillPerc bundles of one base product
                            // counts as 100.
                            percBase += (int) Math.round(((double) noteLine.getToBeDeliveredAmount() / noteLine.getBundleQty()) * 100 / (noteLine.getProduct().getMaxCartQty() * fillPerc));
                        } else {
                            // Supplementary lines are measured against full capacity without the
                            // fill percentage, matching how they are sized in the first pass.
                            percSupp += (int) Math.round(((double) noteLine.getToBeDeliveredAmount() / noteLine.getBundleQty()) * 100 / (noteLine.getProduct().getMaxCartQty() * volumeFactor));
                        }
                    }
                    if (pnl.getProduct().getPackingProductType() == 2) {
                        // For a type 2 line, the base share is rescaled from the fill-percentage
                        // scale back to full cart capacity before supplementary shares are
                        // subtracted. Example: max fill 80, percBase 50, percSupp 10 gives 100 -
                        // 40 - 10 = 50.
                        newPerc = 100 - (int) Math.round((double) pnn.getTransportArticle().getMaxFillPercentage() * percBase / 100.0) - percSupp;
                    } else {
                        newPerc = 100 - percBase;
                    }
                    if (newPerc > 0) {
                        double volumeFactor = pnl.isIgnoreVolumeFactorFromTransportArticle() ? 1 :
                                packNoteGroup.getTransportArticle().getVolumeFactor();
                        // Free space is converted to whole bundles and cut down to what is still
                        // to be delivered.
                        int maxFillQty = (int) (pnl.getProduct().getMaxCartQty() * volumeFactor * newPerc / 100);
                        PackingNoteLine pnl2 = (PackingNoteLine) pnl.makeCopy();
                        pnl2.setHeavySoilQty(pnl.getHeavySoilQty());
                        pnl.setHeavySoilQty(0);
                        if (maxFillQty * pnl.getBundleQty() > pnl.getToBeDeliveredAmount()) {
                            maxFillQty = pnl.getToBeDeliveredAmount() / pnl.getBundleQty();
                        }
                        pnl2.setToBeDeliveredAmount(maxFillQty * pnl.getBundleQty());
                        pnl2.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getDeliveredExclExcessQty());
                        pnl.setDeliveredExclExcessQty(pnl.getDeliveredExclExcessQty() - pnl2.getDeliveredExclExcessQty());
                        pnl2.setQtySold(pnl.getQtySold() > pnl2.getToBeDeliveredAmount() ? pnl2.getToBeDeliveredAmount() : pnl.getQtySold());
                        pnl.setQtySold(pnl.getQtySold() - pnl2.getQtySold());
                        if (pnl2.getDeliveredAmount() > 0) {
                            pnl2.setDeliveredAmount(maxFillQty * pnl.getBundleQty());
                        }
                        if (pnl2.getDeliveredCogQty() > 0) {
                            pnl2.setDeliveredCogQty(pnl2.getDeliveredAmount());
                        }
                        if (stdQty > 0) {
                            if (pnl2.getToBeDeliveredAmount() <= stdQty) {
                                pnl2.setStandardAmount(pnl2.getToBeDeliveredAmount());
                                stdQty -= pnl2.getStandardAmount();
                            } else {
                                pnl2.setStandardAmount(stdQty);
                                stdQty = 0;
                            }
                        } else {
                            pnl2.setStandardAmount(0);
                        }
                        if (variationAmount > 0 && pnl2.getStandardAmount() < pnl2.getToBeDeliveredAmount()) {
                            if (pnl2.getToBeDeliveredAmount() <= variationAmount + pnl2.getStandardAmount()) {
                                pnl2.setVariationAmount(pnl2.getToBeDeliveredAmount() - pnl2.getStandardAmount());
                                variationAmount -= pnl2.getVariationAmount();
                            } else {
                                pnl2.setVariationAmount(variationAmount);
                                variationAmount = 0;
                            }
                        } else {
                            pnl2.setVariationAmount(0);
                        }
                        pnl.setStandardAmount(stdQty);
                        pnl.setVariationAmount(variationAmount);
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() - pnl2.getToBeDeliveredAmount());
                        // Zero-quantity copies are not added, but the original's heavy soil has
                        // already been moved to them.
                        if (pnl2.getToBeDeliveredAmount() != 0) {
                            pnn.addPackingNoteLine(pnl2);
                        }
                    }
                }
                if (pnl.getToBeDeliveredAmount() == 0) {
                    itRest.remove();
                }
            }

            Collections.reverse(packNotesGroup);
            while (!packNoteGroup.getAllPackingNoteLines().isEmpty()) {
                PackingNote pn = makePackingNote(packNoteGroup, false);
                if (pn != null) {
                    if (pn.getCustomer().getPrintLoadOptimizerDocument() == 1) {
                        pn.setPackingNoteReportType((short) 1);
                    }
                    pn.setLoadSequenceNr(loadSequenceNr++);
                    packNotesGroup.add(pn);
                }
            }

            packNotes.addAll(packNotesGroup);
        }

        if (pn0 != null) {
            pn0.setLoadSequenceNr(loadSequenceNr++);
            packNotes.add(pn0);
        }
        return packNotes;
    }

	/**
	 * This method creates a new Packingnote that fits in the transport article.
	 * 
	 * @param packingNote   the packingnote
	 * @param basePartOnly  used to split in to base part and content part
	 * @return the new packingnote
	 */
	private PackingNote makePackingNote(PackingNote packingNote, boolean basePartOnly) {
		// The original note's lines are consumed: fully packed lines are removed from it, and
		// split lines keep only their remaining amounts, so repeated calls carve the source note
		// into successive notes.
		PackingNote newPackingNote = (PackingNote) packingNote.makeCopy();
		newPackingNote.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
		newPackingNote.setAllPNContainers(packingNote.getAllPNContainers());
		double totalFullFillPercentage = 0.0;
		Iterator<PackingNoteLine> packingNoteLineIterator = packingNote.getAllPackingNoteLines().iterator();
		boolean basePartFound = false;
		PackingNoteLine basePartAlternative = null;
		while(packingNoteLineIterator.hasNext()){
			PackingNoteLine packingNoteLine = packingNoteLineIterator.next();
			if (packingNoteLine.getProduct().getPackingProductType() == 1){
				basePartFound = true;
			} else {
				if (basePartOnly){
					if (basePartAlternative != null){
						// In base-part-only mode a non-base line is only packed when a held-back
						// alternative exists; the alternative is copied instead and is consumed
						// once.
						packingNoteLine = basePartAlternative;
						basePartAlternative = null;
					} else {
						// With no alternative held, the first non-base line ends the note here, so
						// the empty-note check at the end is skipped and an empty note can be
						// returned.
						return newPackingNote;
					}
				}
			}
			PackingNoteLine tempPackingNoteLine = (PackingNoteLine) packingNoteLine.makeCopy();
			tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
			// Clears the source line, not the copy, before either is split.
			packingNoteLine.setHeavySoilQty(0);
			double volumeFactor = packingNoteLine.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packingNote.getTransportArticle().getVolumeFactor();
			double maxVolumeForBase = volumeFactor * packingNote.getTransportArticle().getMaxFillPercentage() / 100d; 
			// Share of one cart this line needs, in percent: 30 units in bundles of 5 with
			// maxCartQty 4 and factor 1.0 gives 6/4*100 = 150. Base parts (type 1) are measured
			// against the reduced base volume.
			double fullFillPercentage = (((double)packingNoteLine.getToBeDeliveredAmount() / (double) packingNoteLine.getBundleQty()) * (double) 100)
					/ ((double) (packingNoteLine.getProduct().getMaxCartQty()) * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor));
			int maxFillPercentage = packingNote.getTransportArticle().getMaxFillPercentage();
			// Unlike fullFillPercentage, this multiplies by the whole percentage, not
			// percentage/100, so it is 100 times a per-cart count: maxCartQty 4, volumeFactor 1.0,
			// 80 percent gives 320.
			int maxFillAmount = (int) ((double) packingNoteLine.getProduct().getMaxCartQty() * volumeFactor * maxFillPercentage);
			if (maxFillAmount == 0 && (((double) packingNoteLine.getProduct().getMaxCartQty() * volumeFactor * maxFillPercentage) > 0)){
				maxFillAmount = 1;
			}
			// Throws ArithmeticException when maxFillAmount or the bundle quantity is 0;
			// maxFillAmount is only forced to at least 1 when the raw product is positive.
			int minNumPNs = packingNoteLine.getToBeDeliveredAmount() / (maxFillAmount * packingNoteLine.getBundleQty());
			if (basePartFound && packingNoteLine.getProduct().getPackingProductType() == 2){
				// Once the base part is done, the fill already used is rescaled to the transport
				// article's fill limit before content lines are added: 50 used at a limit of 80
				// becomes 40.
				totalFullFillPercentage = ((double) packingNote.getTransportArticle().getMaxFillPercentage() * totalFullFillPercentage / 100d);
				basePartFound = false;
			}
			boolean fullPackingFound = false;
			
			// Above 100 the line cannot fit in one cart, so only whole bundles filling the
			// remaining space are taken.
			if (fullFillPercentage > 100d){ //bulk item, try to fill the package as much as possible
				fullFillPercentage = 100d - totalFullFillPercentage;
				int numToBeDelivered = (int) ((packingNoteLine.getProduct().getMaxCartQty() * packingNoteLine.getBundleQty()) * fullFillPercentage * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor) / (double) 100);
				int numBundles = numToBeDelivered / packingNoteLine.getBundleQty();
				if (numBundles <= 0)
					continue;
				int fullPackingAmount = numBundles * packingNoteLine.getBundleQty();
				tempPackingNoteLine.setToBeDeliveredAmount(fullPackingAmount);
				fullPackingFound = numToBeDelivered == fullPackingAmount;
				if (!fullPackingFound && numToBeDelivered != 0){ // take rounding errors into account.
					// Rounding down to whole bundles lowers the fill in proportion: 25 percent for
					// 7 units packed as 6 becomes about 21.4.
					fullFillPercentage = fullFillPercentage * fullPackingAmount / (double) numToBeDelivered;
				}
			}
			if (fullFillPercentage > 0d && (fullFillPercentage + totalFullFillPercentage <= 100d)){
				
				if ((tempPackingNoteLine.getDeliveredAmount() > 0)){
					tempPackingNoteLine.setDeliveredAmount(tempPackingNoteLine.getToBeDeliveredAmount());
				}
				if (packingNoteLine.getDeliveredCogQty() > 0) {
					tempPackingNoteLine.setDeliveredCogQty(tempPackingNoteLine.getDeliveredAmount());
				}
				newPackingNote.getAllPackingNoteLines().add(tempPackingNoteLine);
				if (packingNoteLine.getToBeDeliveredAmount() <= tempPackingNoteLine.getToBeDeliveredAmount()){ 
					//the rest of the packingNoteLine fits into this packingnote
					
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					// Removing through the iterator is the only safe way to drop the line while
					// iterating over the list.
					packingNoteLineIterator.remove();
				} else {

					int standardAmount = packingNoteLine.getStandardAmount();
					if (standardAmount > 0){
						if (tempPackingNoteLine.getToBeDeliveredAmount() <= standardAmount){ // would fit in standard part
							tempPackingNoteLine.setStandardAmount(tempPackingNoteLine.getToBeDeliveredAmount());
							standardAmount = standardAmount - tempPackingNoteLine.getStandardAmount();
						} else { // is bigger than standard part
							tempPackingNoteLine.setStandardAmount(standardAmount);
								packingNoteLine.setStandardAmount(0);
							standardAmount = 0;
						}
					} else {
						tempPackingNoteLine.setStandardAmount(0);
					}
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					// The source line keeps the remainder so the next note continues from it.
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() - tempPackingNoteLine.getVariationAmount());
					packingNoteLine.setStandardAmount(standardAmount);
				}
				totalFullFillPercentage = totalFullFillPercentage + fullFillPercentage;
				// Exact equality; a floating total just below 100 lets the loop keep adding lines.
				if (totalFullFillPercentage == 100d) return newPackingNote;
			} else if (fullFillPercentage > 0d && (fullFillPercentage + totalFullFillPercentage > 100d)){ //packingNoteLine is too big to fit into the transport article
				fullFillPercentage = 100d - totalFullFillPercentage;
				int numToBeDelivered = (int) ((packingNoteLine.getProduct().getMaxCartQty() * packingNoteLine.getBundleQty()) * fullFillPercentage * (packingNoteLine.getProduct().getPackingProductType() == 1 ? maxVolumeForBase : volumeFactor) / (double) 100);
				
				
				// A line that would have to be split is held back as a base-part alternative while
				// it needs less than one full note and either rule 0 applies or more lines follow;
				// it is then used in place of the next non-base line when basePartOnly is set.
				if (numToBeDelivered < packingNoteLine.getToBeDeliveredAmount() && minNumPNs == 0 && (ssLoadOptimizerRule == 0 || packingNoteLineIterator.hasNext())){
					basePartAlternative = packingNoteLine;
					continue; // keep this packingNoteLine as basepart alternative
				}
				int numBundles = numToBeDelivered / packingNoteLine.getBundleQty();
				if (numBundles <= 0)
					continue;
				int fullPackingAmount = numBundles * packingNoteLine.getBundleQty();
				tempPackingNoteLine.setToBeDeliveredAmount(fullPackingAmount);
				fullPackingFound = numToBeDelivered == fullPackingAmount;
				if ((tempPackingNoteLine.getDeliveredAmount() > 0)){
					tempPackingNoteLine.setDeliveredAmount(tempPackingNoteLine.getToBeDeliveredAmount());
				}
				if (packingNoteLine.getDeliveredCogQty() > 0) {
					tempPackingNoteLine.setDeliveredCogQty(tempPackingNoteLine.getDeliveredAmount());
				}
				newPackingNote.getAllPackingNoteLines().add(tempPackingNoteLine);
				if (packingNoteLine.getToBeDeliveredAmount() <= tempPackingNoteLine.getToBeDeliveredAmount()){ 
					//the rest of the packingNoteLine fits into this packingnote
					
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					packingNoteLineIterator.remove();
				} else {

					int standardAmount = packingNoteLine.getStandardAmount();
					if (standardAmount > 0){
						if (tempPackingNoteLine.getToBeDeliveredAmount() <= standardAmount){ // would fit in standard part
							standardAmount = standardAmount - tempPackingNoteLine.getToBeDeliveredAmount();
							
							// A negative variation on the copy reduces the standard part taken
							// here.
							tempPackingNoteLine.setStandardAmount(tempPackingNoteLine.getToBeDeliveredAmount() + (tempPackingNoteLine.getVariationAmount() < 0 ? tempPackingNoteLine.getVariationAmount() : 0));
						} else { // is bigger than standard part
							tempPackingNoteLine.setStandardAmount(standardAmount);
							packingNoteLine.setStandardAmount(0);
							standardAmount = 0; 
						}
					} else {
						tempPackingNoteLine.setStandardAmount(0);
					}
					if (tempPackingNoteLine.getToBeDeliveredAmount() <= packingNoteLine.getVariationAmount() + tempPackingNoteLine.getStandardAmount()){
						tempPackingNoteLine.setVariationAmount(tempPackingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getStandardAmount());
					} else { // this should be the last part of the variation
						tempPackingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount());
					}
					
					packingNoteLine.setToBeDeliveredAmount(packingNoteLine.getToBeDeliveredAmount() - tempPackingNoteLine.getToBeDeliveredAmount());
					packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() - tempPackingNoteLine.getVariationAmount());
					packingNoteLine.setStandardAmount(standardAmount);
				}
				// The copy takes at most its own delivered amount of the excess-exclusive
				// quantity; the rest stays on the source line.
				tempPackingNoteLine.setDeliveredExclExcessQty(packingNoteLine.getDeliveredExclExcessQty() > tempPackingNoteLine.getToBeDeliveredAmount() ? tempPackingNoteLine.getToBeDeliveredAmount() : packingNoteLine.getDeliveredExclExcessQty());
				packingNoteLine.setDeliveredExclExcessQty(packingNoteLine.getDeliveredExclExcessQty() - tempPackingNoteLine.getDeliveredExclExcessQty());
				
				// A split without rounding loss means the note is full; otherwise only the rounded
				// share is counted.
				if (fullPackingFound || numToBeDelivered == 0){
					totalFullFillPercentage = 100d;
				} else {
					totalFullFillPercentage = totalFullFillPercentage + fullFillPercentage * fullPackingAmount / (double) numToBeDelivered;
				}
				if (totalFullFillPercentage == 100d) return newPackingNote;
			}
		}
		// null signals that nothing fit, so callers must not treat it as an empty note.
		if (newPackingNote.getAllPackingNoteLines().isEmpty()){
			return null;
		}

		return newPackingNote;

	}
	
	/**
	 * Determines the last packingnote that holds a packingNoteLine compatible with the deliveryvariations,
	 * or the first packingnote if none matches.
	 * 
	 * @param deliveryVariations the deliveryvariations
	 * @param packingNotes the packingnotes
	 * @return the matching packingnote, or null if there are no packingnotes
	 */
	private PackingNote getMatchingPackingNote(DeliveryVariations deliveryVariations, ArrayList<PackingNote> packingNotes){

		if (packingNotes.isEmpty()){
			return null;
		}
		// Falls back to the first note when no line matches; later matches overwrite earlier ones,
		// so the last match wins.
		PackingNote packingNote = packingNotes.get(0);
		for (PackingNote pn : packingNotes){
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()){
				if (isSameDVAndPNLProductSizeFM(deliveryVariations, pnl)){
					packingNote = pn;
				}
			}
		}
		return packingNote;
	}

	/**
	 * Determines the packingNoteLine in the packingNotes that is compatible with the deliveryVariations
	 * and is the last one in the list.
	 * @param dv the DeliveryVariations
	 * @param packingNotes the PackingNotes
	 * @return the PackingNoteLine that is compatible with the deliveryVariations
	 */
	private PackingNoteLine getMatchingPackingNoteLine(DeliveryVariations dv, ArrayList<PackingNote> packingNotes) {
		if (packingNotes == null || packingNotes.isEmpty()){
			return null;
		}
		PackingNoteLine packingNoteLine = null;
		for (PackingNote pn : packingNotes){
			// Notes without lines are skipped; null is returned if no line in any note matches.
			if (pn.getAllPackingNoteLines() == null) continue;
			if (pn.getAllPackingNoteLines().isEmpty()) continue;
			for (PackingNoteLine pnl : pn.getAllPackingNoteLines()){
				if (isSameDVAndPNLProductSizeFM(dv, pnl)){
					packingNoteLine = pnl;
				}
			}
		}
		return packingNoteLine;
	}

	/**
	 * This method returns true if the unique itemservice module is present
	 * and the type of the product's unique itemservice is 1 or 2
	 * @param product the product to check
	 * @return true if the product is a unique itemcabinet or content, false otherwise
	 */
	private boolean isUniqueItemCabinetOrContent(Product product) {
		// Always false unless the module flag is set, whatever the product's service type.
		return hasUniqueItemServiceModule && product != null && product.getUniqueItemService() != null && (product.getUniqueItemService().getType() == 1 || product.getUniqueItemService().getType() == 2);
	}

    /**
     * Set the order qty by searching the delivery variations
     * if none are found, generate quantity 0; otherwise set
     * the qty of the delivery variation in the packing note line.
     * Delete each processed delivery variation from the list
     */
    private ArrayList<DeliveryVariations> addLinesToPackingNote(ProxyCallbackProgressListener pl,
                                                                PackingNote packingNote, PackingNote packingNoteStr,
                                                                ArrayList<StandardDeliveryLine> stdDelLines,
                                                                ArrayList<DeliveryVariations> delVarLines,
                                                                boolean generateZeroLines, ArrayList<HelperDay> helperDates,
                                                                boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek,
                                                                boolean includeHolidayUsageFactor,
                                                                ProductListPerCustomer plpcCreator,
                                                                long stdDeliveryID, boolean fromExchangeCart) throws ServerArchipelException {

        // Collects every variation consumed in all three steps. The caller receives this list.
        ArrayList<DeliveryVariations> processedDelVars = new ArrayList<DeliveryVariations>();
        PackingNoteLinePerDelScheme pnlds = null;
        boolean statusMovedIn = false;

        HashMap shouldIgnorePLPC = new HashMap();
        HashMap shouldIgnorePLPCforDV = new HashMap();


        // Stop status 3 marks a moved stop. For such a stop, standard amounts are calculated from
        // the original date instead of the delivery date.
        if(packingNote.getStop() != null){
            if(packingNote.getStop().getStatus() == 3){
                statusMovedIn = true;
            }
        }

        // Keys of delivery variations that update the rent quantity with a positive amount. They
        // let later steps add a line even where noDeliveryWithoutRQA would block it.
        Set<String> existsDVPositiveRQA = new HashSet<>();
        boolean delVarLinesAvailable = false;
        // delVarLinesAvailable gates step (2), so a list made only of zero rent-quantity updates
        // never produces lines of its own.
        if (delVarLines != null && !delVarLines.isEmpty()) {
            for (DeliveryVariations dv : delVarLines) {
                // delivery var con amount = 0 non devono essere considerate
                if (!dv.isUpdateRentQty() || dv.getAmount() > 0) {
                    delVarLinesAvailable = true;
                    if (dv.isUpdateRentQty() && dv.getAmount() > 0) {
                        existsDVPositiveRQA.add(buildKeyForSetExistsDVPositiveRQA(dv.getProduct(), dv.getSizeDefinition(), dv.getFinishingMethod()));
                    }
                }
            }
        }


        logger.debug("-addLinesToPackingNote. stdDelLines= {}", stdDelLines);

// (1) ********************************************************************************************
        if (stdDelLines != null) {
            // The list passed in is emptied here. Each pass takes the head line and also removes
            // every later line with the same product, size and finishing method, so each such
            // combination becomes exactly one packing note line.
            while (!stdDelLines.isEmpty()) {
                packingNote.setStandardDeliveryIncluded(1);

                // Prepare 'StandardDeliveryLine'
                StandardDeliveryLine stdDelHistLine = stdDelLines.get(0); // first element
                stdDelLines.remove(0); // delete the first line

                logger.debug("--addLinesToPackingNote.stdDelHistLine.getTemporaryDeliveryStops()= {}", stdDelHistLine.getTemporaryDeliveryStops());

                if (shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                    logger.debug("---addLinesToPackingNote.shouldIgnoreSDL= {}", stdDelHistLine);
                    // The value stored is whatever hasSDLTemporaryStop holds after shouldIgnoreSDL
                    // returns, so that call must come first; the map later drives
                    // cleanDVForStoppedSDL, which drops delivery variations for these customer
                    // product lists.
                    shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop);

                    continue;
                } else {
                    // A later line for the same customer product list that is not ignored lifts
                    // the ignore mark, so one active line is enough to keep its delivery
                    // variations. The second shouldIgnoreSDL call repeats the one just made and
                    // can update hasSDLTemporaryStop again.
                    if (shouldIgnorePLPC.containsKey(stdDelHistLine.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLine, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                        shouldIgnorePLPC.remove(stdDelHistLine.getProductListPerCustomerID());
                    }
                }

                // se ho già un DV che genera l'inserimento delle'apparecchiature nella bozza
                // cerco di non inserirle a 0 se c'è già a positivo
                String key = buildKeyForSetExistsDVPositiveRQA(stdDelHistLine.getProductListPerDistrPoint().getProduct(), stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition(), stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
                // A line is built when a delivery variation with a positive rent quantity already
                // exists for the same product, size and finishing method, or when
                // noDeliveryWithoutRQA allows delivery. Without the first check the item could be
                // added at zero while a positive variation is already going in.
                if (existsDVPositiveRQA.contains(key) || !noDeliveryWithoutRQA(pl, stdDelHistLine.getProductListPerCustomer(), stdDelHistLine.getProductListPerDistrPoint(), packingNote.getDeliveryDate()))  {

                    // Prepare 'PackingNoteLine'
                    PackingNoteLine packNoteLine = new PackingNoteLine();
                    packNoteLine.setDetPlantProductSettings(false);
                    packNoteLine.setProduct(stdDelHistLine.getProductListPerDistrPoint().getProduct());
                    packNoteLine.setSizeDefinition(stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition());
                    packNoteLine.setFinishingMethod(stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod());
                    packNoteLine.setLocation(stdDelHistLine.getProductListPerCustomerID() > 0 ? pdStandardDeliveryLine.getLocationFromSDLForPLPC(stdDelHistLine.getProductListPerCustomerID()) : null);
                    packNoteLine.setRemarkForPackingInstructions(stdDelHistLine.getRemarkForPackingInstructions());
                    packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                    setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                    ProductListPerCustomer plpc = stdDelHistLine.getProductListPerCustomer();

                    Date dataDelivery;
                    // se lo stop non è in spostamento data consegna
                    if (!statusMovedIn) {
                        dataDelivery = packingNote.getDeliveryDate();
                    }
                    // se hs spostamento in data allora uso la data di partenza
                    else {
                        dataDelivery = packingNote.getOriginalDate();
                    }

                    // delivery scheme - calcolo std amount utilizzando data partenza
                    boolean delSchemeOk = calculateStdAmounts(packNoteLine, stdDelHistLine, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
                    // The first line's standard amount seeds the total. Each matching line below
                    // resets the standard amount to 0 before its own calculation and adds its
                    // result, so setStandardAmount(totalAmount) afterwards holds the sum. For
                    // example, 10 and 5 give 15.
                    int totalAmount = packNoteLine.getStandardAmount();

                    int dayNR = ABSDateUtils.getABSDayOfWeek(dataDelivery);
                    createPackingNoteLineDetails(packNoteLine, stdDelHistLine, dayNR);
                    if (hasROUTEOPTTCS) {
                        packNoteLine.addStandardDeliveryLine(stdDelHistLine);
                    }
                    if (plpc.isStraightEvenExchange() && stdDelHistLine.getDeliveryScheme() != null) {
                        createPNLPerDelScheme(packNoteLine, stdDelHistLine);
                    } else {
                        if (createPnlLinePerDelScheme) {
                            if (stdDelHistLine.getDeliveryScheme() == null) {
                                ExceptionHandlerServer.addToLog("PnLinePerDelSchemeNonSee not created because DeliveryScheme is null");
                            } else {
                                createPNLPerDelSchemeNonSee(packNoteLine, stdDelHistLine);
                            }
                        }
                    }


                    // Read all std.lines with same pr.key
                    Iterator<StandardDeliveryLine> it = stdDelLines.iterator();
                    while (it.hasNext()) {
                        StandardDeliveryLine sdl = it.next();

                        // ID Product, ID SizeDef. & ID Finishing Method?
                        if ((sdl.getProductListPerDistrPoint().getProduct().getID() == stdDelHistLine.getProductListPerDistrPoint().getProduct().getID())
                                && (sdl.getProductListPerDistrPoint().getSizeDefinition().getID() == stdDelHistLine.getProductListPerDistrPoint().getSizeDefinition().getID())
                                && (sdl.getProductListPerDistrPoint().getFinishingMethod().getID() == stdDelHistLine.getProductListPerDistrPoint().getFinishingMethod().getID())) {

                            // A matching line that should be ignored adds nothing to the amount,
                            // but it is still removed from the list further down, and it marks the
                            // head line's customer product list for ignoring.
                            if (!shouldIgnoreSDL(sdl, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                                // Check 'Location'
                                if (packNoteLine.getLocation() == null) packNoteLine.setLocation(sdl.getLocation());

                                // Check 'Remark for packing instruction'
                                if (packNoteLine.getRemarkForPackingInstructions() == null) {
                                    packNoteLine.setRemarkForPackingInstructions(sdl.getRemarkForPackingInstructions());
                                }

                                packNoteLine.setStandardAmount(0);

                                // delivery scheme - calcolo std amount utilizzando data partenza
                                boolean delSchemeOk1 = calculateStdAmounts(packNoteLine, sdl, dataDelivery, packingNote.getDistributionPoint().getDepartment(), helperDates, includeHolidayUsageFactor, plpc);
                                // The scheme counts as valid if any line merged into this packing
                                // note line was valid. Zero lines are generated only when it is
                                // valid and generateZeroLines is set.
                                delSchemeOk = delSchemeOk || delSchemeOk1; // delivery scheme è ok se uno dei due è ok
                                totalAmount += packNoteLine.getStandardAmount();

                                // Create the 'PackingNoteLineDetails'
                                createPackingNoteLineDetails(packNoteLine, sdl, dayNR);
                                if (hasROUTEOPTTCS) {
                                    packNoteLine.addStandardDeliveryLine(sdl);
                                }

                                // Here the per-scheme record is created without checking for a
                                // null delivery scheme, unlike the head line above.
                                if (plpc.isStraightEvenExchange()) {
                                    createPNLPerDelScheme(packNoteLine, sdl);
                                } else {
                                    if (createPnlLinePerDelScheme) {
                                        createPNLPerDelSchemeNonSee(packNoteLine, sdl);
                                    }
                                }
                            } else {
                                shouldIgnorePLPC.put(stdDelHistLine.getProductListPerCustomerID(), hasSDLTemporaryStop);
                                logger.debug("----addLinesToPackingNote shouldIgnoreSDL= {}", stdDelHistLine);
                            }

                            // Delete std. line after processing
                            it.remove();
                        }
                    }

                    // Set total amount
                    packNoteLine.setStandardAmount(totalAmount);

                    if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                        packNoteLine.setPutUpType(3);
                    } else {
                        packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));
                    }

                    // Straight even exchange lines and put-up types 2, 4 and 5 go to
                    // packingNoteStr. Everything else goes to packingNote. Step (2) makes the same
                    // choice with the test inverted and guards against a null plpc.
                    PackingNote pn = !plpc.isStraightEvenExchange() && packNoteLine.getPutUpType() != 2 && packNoteLine.getPutUpType() != 4 && packNoteLine.getPutUpType() != 5 ? packingNote : packingNoteStr;

                    // Delivery variations for stopped lines are dropped before addLineToPackNote
                    // consumes them, so a stopped product cannot reappear through a variation.
                    delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPC, delVarLines, packingNote, stdDeliveryID);

                    // The rent quantity is read before the line is added so that
                    // checkAndProcessStandReductionForPNL can compare the value from before the
                    // addition with the value after it.
                    int previousRQA = getRQA(packNoteLine, pn);

                    ArrayList<DeliveryVariations> currProcessedDelVars =
                            addLineToPackNote(pl, pn, packNoteLine, delVarLines, (delSchemeOk && generateZeroLines),
                                    stdDelHistLine.getProductListPerDistrPoint().getRentalQuantity(), firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, false);
                    checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
                    // aggiungo i delivery variation processati all'elenco generale dei delivery variation processati
                    if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                        processedDelVars.addAll(currProcessedDelVars);
                        logger.debug("------addLinesToPackingNote processedDelVars= {}", processedDelVars);
                        for (DeliveryVariations dv : currProcessedDelVars) {
                            // Only variations with origin 3 whose reason code is missing or whose
                            // inventory trigger is not 11 get a per-scheme record. The record
                            // starts with delivered and to-be-delivered both equal to the
                            // variation amount, and with insert flag 'I'.
                            if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null)) {
                                if (dv.getDeliveryScheme() != null) {
                                    pnlds = new PackingNoteLinePerDelScheme();
                                    pnlds.setPackingNoteLine(packNoteLine);
                                    pnlds.setDeliveryScheme(dv.getDeliveryScheme());
                                    pnlds.setStartDate(dv.getDeliveryDate());
                                    pnlds.setDeliveredQty(dv.getAmount());
                                    pnlds.setToBeDeliveredQty(dv.getAmount());
                                    pnlds.setDbFlag('I');
                                    logger.debug("---.addLinesToPackingNote dv= {}", dv);
                                    packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
                                }
                            }
                        }
                    }

                    // PASS PREPRECEDING COGS
                    checkCOGandSetDelCOGQty(packNoteLine, plpc);
                }
            } // WHILE end
        } // IF stdDelLines != null

// (2) ********************************************************************************************

        //se sono state fatte delle variazioni.
        if (((delVarLines != null) && (!delVarLines.isEmpty())) && delVarLinesAvailable) {
            DeliveryVariations delVarLine = null;
            PackingNoteLine packNoteLine = null;
            ProductListPerCustomer plpc = null;

            // When setting 1 is active, standard lines are reloaded for the date, customer and
            // processing business unit, so stopped product lists are found even when none were
            // passed in and step (1) did not see them.
            if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
                DTOStandardDeliveryLineLoadParameters sdlLoadDTO = new DTOStandardDeliveryLineLoadParameters();
                sdlLoadDTO.setId(stdDeliveryID);
                sdlLoadDTO.setDate(packingNote.getDeliveryDate());
                sdlLoadDTO.setCustID(packingNote.getCustomer().getID());
                sdlLoadDTO.setOnlyForProcBU(true);
                sdlLoadDTO.setProcessingBusinessUnitID(packingNote.getProcessBU().getID());
                sdlLoadDTO.setProcessingPlantID(packingNote.getProcessBU().getPlant().getID());
                sdlLoadDTO.setCalledFromDelVarDlg(isCalledFromDeliveryVarForm);
                ArrayList<StandardDeliveryLine> stdDelLinesForStoppedDV = pdStandardDeliveryLine.loadAll(sdlLoadDTO);

                if (stdDelLinesForStoppedDV != null && !stdDelLinesForStoppedDV.isEmpty()) {
                    for (StandardDeliveryLine stdDelHistLineStoppedDV : stdDelLinesForStoppedDV) {
                        if (shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                            logger.debug("--- deliveryVar only.  addLinesToPackingNote.shouldIgnoreSDL={}", stdDelHistLineStoppedDV);
                            shouldIgnorePLPCforDV.put(stdDelHistLineStoppedDV.getProductListPerCustomerID(), hasSDLTemporaryStop);
                        } else {
                            if (shouldIgnorePLPCforDV.containsKey(stdDelHistLineStoppedDV.getProductListPerCustomerID()) && !shouldIgnoreSDL(stdDelHistLineStoppedDV, packingNote.getDeliveryDate(), packingNote.getOriginalDate(), statusMovedIn)) {
                                shouldIgnorePLPCforDV.remove(stdDelHistLineStoppedDV.getProductListPerCustomerID());
                            }
                        }
                    }
                }

                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);
            }

            logger.debug("-.addLinesToPackingNote.delVarLines= {}", delVarLines);

            // Each pass must shrink delVarLines, either by the explicit remove below or through
            // addLineToPackNote and cleanDVForStoppedSDL consuming entries. Otherwise this loop
            // never ends.
            while (!delVarLines.isEmpty()) {
                delVarLine = delVarLines.get(0);

                plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), delVarLine.getProduct().getID(), delVarLine.getSizeDefinition().getID(), delVarLine.getFinishingMethod().getID());
                logger.debug("-.addLinesToPackingNote.plpc= {}", plpc);

                ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
                plpd.setDistributionPoint(delVarLine.getDistributionPoint());
                plpd.setProduct(delVarLine.getProduct());
                plpd.setSizeDefinition(delVarLine.getSizeDefinition());
                plpd.setFinishingMethod(delVarLine.getFinishingMethod());

                String key = buildKeyForSetExistsDVPositiveRQA(delVarLine.getProduct(), delVarLine.getSizeDefinition(), delVarLine.getFinishingMethod());

                // controllo anche se esiste un delivery variation con rental qty positiva
                // se non c'è procedo con il controllo normale
                if ((delVarLine.getProductConversionCPL() == null) && (!existsDVPositiveRQA.contains(key))) {
                    if (noDeliveryWithoutRQA(pl, plpc, plpd, packingNote.getDeliveryDate()))  {
                        delVarLines.remove(delVarLine);
                        continue;
                    }
                }

                // Prepare 'PackingNoteLine'
                packNoteLine = new PackingNoteLine();
                packNoteLine.setDetPlantProductSettings(false);
                packNoteLine.setProduct(delVarLine.getProduct());
                packNoteLine.setSizeDefinition(delVarLine.getSizeDefinition());
                packNoteLine.setFinishingMethod(delVarLine.getFinishingMethod());
                // prendo location da sdl
                packNoteLine.setLocation(plpc != null && plpc.getID() > 0 ? pdStandardDeliveryLine.getLocationFromSDLForPLPC(plpc.getID()) : null);
                packNoteLine.setRemarkForPackingInstructions(null);

                // Variation origin 12 gives the packing note line origin 16.
                if (delVarLine.getOrigin() == 12) {
                    packNoteLine.setOrigin(16);
                }

                packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                // Lines driven only by variations have no standard or delivered amount. The
                // quantity comes entirely from the variations.
                packNoteLine.setStandardAmount(0);
                packNoteLine.setDeliveredAmount(0);
                packNoteLine.setReasonCode(delVarLine.getReasonCode());

                if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                    packNoteLine.setPutUpType(3);
                } else {
                    packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpc, packNoteLine.getProduct().getID()));
                }

                PackingNote pn = (plpc != null && plpc.isStraightEvenExchange()) || packNoteLine.getPutUpType() == 2 || packNoteLine.getPutUpType() == 4 || packNoteLine.getPutUpType() == 5 ? packingNoteStr : packingNote;

                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);

                int previousRQA = getRQA(packNoteLine, pn);

                ArrayList<DeliveryVariations> currProcessedDelVars =
                        addLineToPackNote(pl, pn,
                                packNoteLine, delVarLines, generateZeroLines,
                                getAllRentalQtyFromAllPLPDForPLPC(plpc),
                                firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, true);

                checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);

                // aggiungo i delivery variation processati all'elenco generale dei delivery variation processati
                if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                    processedDelVars.addAll(currProcessedDelVars);
                    logger.debug("--.addLinesToPackingNoteprocessedDelVars= {}", processedDelVars);

                    for (DeliveryVariations dv : currProcessedDelVars) {
                        if (dv.getOrigin() == 3 && ((dv.getReasonCode() != null && dv.getReasonCode().getInventoryTrigger() != 11) || dv.getReasonCode() == null)) {
                            if (dv.getDeliveryScheme() != null) {
                                pnlds = new PackingNoteLinePerDelScheme();
                                pnlds.setPackingNoteLine(packNoteLine);
                                pnlds.setDeliveryScheme(dv.getDeliveryScheme());
                                pnlds.setStartDate(dv.getDeliveryDate());
                                pnlds.setDeliveredQty(dv.getAmount());
                                pnlds.setToBeDeliveredQty(dv.getAmount());
                                pnlds.setDbFlag('I');
                                logger.debug("---.addLinesToPackingNote dv= {}", dv);
                                packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
                            }
                        }
                    }
                }
            } // WHILE end
        }

        // PASS on the new PLPD
        if (plpcCreator != null) {
            PackingNoteLine packNoteLine = null;
            ProductListPerDistributionPoint plpd = new ProductListPerDistributionPoint();
            plpd.setDistributionPoint(packingNote.getDistributionPoint());
            plpd.setProduct(plpcCreator.getProduct());
            plpd.setSizeDefinition(plpcCreator.getSizeDefinition());
            plpd.setFinishingMethod(plpcCreator.getFinishingMethod());

            String key = buildKeyForSetExistsDVPositiveRQA(plpcCreator.getProduct(), plpcCreator.getSizeDefinition(), plpcCreator.getFinishingMethod());
            if (!existsDVPositiveRQA.contains(key) && !noDeliveryWithoutRQA(pl, plpcCreator, plpd, packingNote.getDeliveryDate()))  {

                // Prepare 'PackingNoteLine'
                packNoteLine = new PackingNoteLine();
                packNoteLine.setDetPlantProductSettings(false);
                packNoteLine.setProduct(plpcCreator.getProduct());
                packNoteLine.setSizeDefinition(plpcCreator.getSizeDefinition());
                packNoteLine.setFinishingMethod(plpcCreator.getFinishingMethod());
                packNoteLine.setLocation(null);
                packNoteLine.setRemarkForPackingInstructions(null);

                packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine, packingNote.getDistributionPoint().getID());
                setMaxCartQty(packNoteLine, packingNote, fromExchangeCart);

                packNoteLine.setStandardAmount(0);
                packNoteLine.setDeliveredAmount(0);

                if (hasPackers && isCalledFromDeliveryVarForm && !isUniqueItemCabinetOrContent(packNoteLine.getProduct())) {
                    packNoteLine.setPutUpType(3);
                } else {
                    packNoteLine.setPutUpType(pdProductListPerCustomer.getSpecificPutUpTypeByPLPC(plpcCreator, packNoteLine.getProduct().getID()));
                }

                PackingNote pn = !plpcCreator.isStraightEvenExchange() && packNoteLine.getPutUpType() != 2 && packNoteLine.getPutUpType() != 4 && packNoteLine.getPutUpType() != 5 ? packingNote : packingNoteStr;

                //devo eliminare da delVarLines quelli a stop
                delVarLines = cleanDVForStoppedSDL(shouldIgnorePLPCforDV, delVarLines, packingNote, stdDeliveryID);

                int previousRQA = getRQA(packNoteLine, pn);
                ArrayList currProcessedDelVars =
                        addLineToPackNote(pl, pn,
                                packNoteLine, delVarLines, generateZeroLines,
                                getAllRentalQtyFromAllPLPDForPLPC(plpcCreator),
                                firstDeliveryOfWeek, lastDeliveryOfWeek, plpcCreator, true);
                checkAndProcessStandReductionForPNL(pl, packNoteLine, pn, previousRQA);
                if (currProcessedDelVars != null && !currProcessedDelVars.isEmpty()) {
                    processedDelVars.addAll(currProcessedDelVars);
                }
            }
        }
        logger.debug("----.addLinesToPackingNote processedDelVars= {}", processedDelVars);

        return processedDelVars;
    }

    private PnLinePerDelSchemeNonSee createPNLPerDelSchemeNonSee(PackingNoteLine packNoteLine, StandardDeliveryLine sdl) {
        PnLinePerDelSchemeNonSee pnldsNonSee = new PnLinePerDelSchemeNonSee();

        pnldsNonSee.setPackingNoteLine(packNoteLine);
        pnldsNonSee.setDeliveryScheme(sdl.getDeliveryScheme());
        pnldsNonSee.setStartDate(sdl.getDateActive());
        pnldsNonSee.setDeliveredQty(packNoteLine.getStandardAmount());
        pnldsNonSee.setToBeDeliveredQty(packNoteLine.getStandardAmount());
        pnldsNonSee.setDbFlag('I');
        packNoteLine.addPnLinePerDelSchemeNonSee(pnldsNonSee);
        return pnldsNonSee;
    }

    private PackingNoteLinePerDelScheme createPNLPerDelScheme(PackingNoteLine packNoteLine, StandardDeliveryLine sdl) {
        PackingNoteLinePerDelScheme pnlds = new PackingNoteLinePerDelScheme();

        pnlds.setPackingNoteLine(packNoteLine);
        pnlds.setDeliveryScheme(sdl.getDeliveryScheme());
        pnlds.setStartDate(sdl.getDateActive());
        pnlds.setDeliveredQty(packNoteLine.getStandardAmount());
        pnlds.setToBeDeliveredQty(packNoteLine.getStandardAmount());
        pnlds.setDbFlag('I');
        packNoteLine.addPackingNoteLinePerDeliveryScheme(pnlds);
        return pnlds;
    }

    protected String buildKeyForSetExistsDVPositiveRQA(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod) {
        return product.getID() + "," + sizeDefinition.getID() + "," + finishingMethod.getID();
    }
    
    /**
     * When the ALWAYSCONSIDERDELSTOPCPL setting is active, removes the delivery variation lines
     * (except those for cabinet content) whose product list per customer has a temporary stop
     * (unless the packing note has a manual stop) or whose standard delivery line is not active.
     * @param shouldIgnorePLPC
     * @param delVarLines
     * @param packingNote
     * @param stdDeliveryID
     * @return 
     */
    private ArrayList cleanDVForStoppedSDL(HashMap shouldIgnorePLPC, ArrayList<DeliveryVariations> delVarLines, PackingNote packingNote, long stdDeliveryID) {
        // Null or empty input skips all filtering and is returned as is; a non-empty list is
        // filtered in place and the same list object is returned.
        if (delVarLines != null && !delVarLines.isEmpty()) {

            if (settingALWAYSCONSIDERDELSTOPCPL == 1) {
                try {
                    ArrayList<ProductListPerCustomer> plpcList = new ArrayList<ProductListPerCustomer>();
                    ProductListPerCustomer plpc = null;
                    Stop packingNoteStop = packingNote.getStop();
                    boolean existsManualRouteStop = false;
                    if (packingNoteStop != null && packingNoteStop.getRouteStop() != null && packingNote.getRouteControl() != null) {
                        existsManualRouteStop = pdStop.existsManualStopForRouteStop(packingNoteStop.getRouteStop().getID(), packingNote.getRouteControl().getID());
                    }

                    // The packing note counts as manually stopped only when its stop has status 0
                    // or 3 and either has no route stop or a manual stop exists for that route
                    // stop and route control. In that case temporary stops on the standard
                    // delivery lines are not applied.
                    boolean hasPackingNoteManualStop = packingNoteStop != null && (packingNoteStop.getRouteStop() == null|| existsManualRouteStop) && (packingNoteStop.getStatus() == 0 || packingNoteStop.getStatus() == 3);
                    Iterator itDVStop = delVarLines.iterator();
                    while (itDVStop.hasNext()) {
                        DeliveryVariations dv = (DeliveryVariations) itDVStop.next();
                        // plpcList caches customer product lists across iterations so lines with
                        // the same product, size and finishing method do not each trigger a
                        // database lookup.
                        plpc = retrievePLPC(packingNote, plpcList, dv);
                        logger.debug("-----.addLinesToPackingNote settingALWAYSCONSIDERDELSTOPCPL= {}" , settingALWAYSCONSIDERDELSTOPCPL);
                        boolean ignorePLPC = false;
                        if(!hasPackingNoteManualStop){
                           // A line without a customer product list is looked up under -1L; with
                           // no entry there, the line is not ignored.
                           Boolean existsSDLTemporaryStop = (Boolean) shouldIgnorePLPC.get(plpc != null ? plpc.getID() : -1L);
                           ignorePLPC = existsSDLTemporaryStop != null && existsSDLTemporaryStop.booleanValue();
                        }
                           
                        // Cabinet content lines are always kept. The activity check on the
                        // standard delivery line runs only when the temporary stop flag alone does
                        // not already remove the line.
                        if( !isDVForCabinetContent(dv) &&
                            (ignorePLPC ||
                            pdStandardDeliveryLine.isSDLOnlyNotActive(stdDeliveryID, dv, packingNote.getOriginalDate()))){
                            logger.debug("------.addLinesToPackingNote remove dv= {}",dv);
                            // Removal goes through the iterator because removing from the list
                            // directly while iterating would throw a
                            // ConcurrentModificationException.
                            itDVStop.remove();
                        }
                    }
                } catch (ServerArchipelException sae) {
                    ExceptionHandlerServer.addToLogOnly(sae.getMessage());
                }
            }
            return delVarLines;
        } else {
            return delVarLines;
        }
    }

    private ProductListPerCustomer retrievePLPC(PackingNote packingNote, ArrayList<ProductListPerCustomer> plpcList, DeliveryVariations dv) throws ServerArchipelException {
        ProductListPerCustomer plpc = null;
        long sizeStarID = pdSizeDefinition.getSizeStarID();
        for (ProductListPerCustomer plpcIter : plpcList) {
            // A cached customer product list with the size-star size definition matches any size
            // of the variation; product and finishing method must match exactly.
            if (plpcIter.getProduct().getID() == dv.getProduct().getID() && (plpcIter.getSizeDefinition().getID() == dv.getSizeDefinition().getID() || plpcIter.getSizeDefinition().getID() == sizeStarID) && plpcIter.getFinishingMethod().getID() == dv.getFinishingMethod().getID()) {
                plpc = plpcIter;
                break;
            }
        }
        if (plpc == null) {
            // The database lookup uses the variation's exact size. Only a non-null result is
            // cached, so a miss is queried again for the next matching variation.
            plpc = pdProductListPerCustomer.getPLPCForPNGeneration(packingNote.getDeliveryDate(), packingNote.getDistributionPoint().getDepartment().getCustomer().getID(), dv.getProduct().getID(), dv.getSizeDefinition().getID(), dv.getFinishingMethod().getID());
            if (plpc != null) {
                plpcList.add(plpc);
            }
        }
        return plpc;
    }

    /**
     * When a PLPC exists but does not relates with specific PLPD will suposse
     * that the rental amount is 0.
     *
     * @param plpc
     * @return
     * @throws ServerArchipelException
     */
    public int getAllRentalQtyFromAllPLPDForPLPC(ProductListPerCustomer plpc) throws ServerArchipelException {
        ArrayList<ProductListPerDistributionPoint> plpds = null;
        // Any missing product, size or finishing method skips the lookup and yields 0, the same as
        // having no distribution point lists.
        if (plpc != null && plpc.getProduct() != null && plpc.getSizeDefinition() != null && plpc.getFinishingMethod() != null) {
            plpds = pdProductListPerDistributionPoint.getAllPLPDP(plpc.getCustomerID(), plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID());
        }
        if (plpds != null) {
            // Sums the rental quantity over all the customer's distribution point lists, for
            // example 4 + 0 + 6 gives 10.
            return plpds.stream().mapToInt( plpdp -> plpdp.getRentalQuantity()).sum();
        } else {
            return 0;
        }
    }

    private boolean shouldIgnoreSDL(StandardDeliveryLine stdDelHistLine, Date deliveryDate, Date originalDeliveryDate, boolean stopMovedIn) {
        // The flag is reset on every call and set only when a year-week, week or date stop
        // matches. Callers must read it right after this call, before the next one overwrites it.
        hasSDLTemporaryStop = false;
        // a temporary stop on the line ignores it; otherwise the delivery scheme
        // must deliver on that day and be active.
        if (stdDelHistLine.hasYearWeekStop(deliveryDate) || stdDelHistLine.hasWeekStop(deliveryDate) || stdDelHistLine.hasDateStop(deliveryDate)) {
            hasSDLTemporaryStop = true;
            return true;
        } else if (stdDelHistLine.getDeliveryScheme() != null) {
            // When the stop was moved in, the scheme is checked against the original delivery
            // date's weekday, not the moved date.
            if (!isSDLDelivered(stdDelHistLine.getAllAmounts(), ABSDateUtils.getABSDayOfWeek(stopMovedIn ? originalDeliveryDate : deliveryDate))) {
                return true;
            }

            if (!getBean(DeliverySchemeProcedures.class).isDeliverySchemeActive(stdDelHistLine.getDeliveryScheme(), stopMovedIn ? originalDeliveryDate : deliveryDate)) {
                return true;
            }
        }
        return false;
    }

    public boolean noDeliveryWithoutRQA(ProxyCallbackProgressListener proxyPL, ProductListPerCustomer plpc, ProductListPerDistributionPoint plpd, Date deliveryDate) throws ServerArchipelException {
        // The check applies only when delivery variations without a rental quantity are disallowed
        // and both lists are given; otherwise delivery is never blocked.
        if (!isAllowDelvarWithoutRQA && plpc != null && plpd != null) {
            if (plpc.shouldBeCheckedForAllowDelVarWithoutRQA() && deliveryService.checkRentAmount(plpd, deliveryDate)) {
                // This sets the error on the progress listener for the caller to report. The
                // method itself returns true rather than throwing.
                proxyPL.setErrorMessage(res.getString("msgErrDVWithoutRQA") + " " + res.getString("msgProductCode") + " " + plpd.getProduct().getCode()
                        + ", " + res.getString("msgSizeCode") + " " + plpd.getSizeDefinition().getCode() + ", " + res.getString("msgFinMethod") + " " + plpd.getFinishingMethod().getCode());
                return true;
            } else {
                return false;
            }

        } else {
            return false;
        }
    }

    private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote, PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount, boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc, boolean fromDelivVariations) throws ServerArchipelException {
        // Passing null as the last argument selects the overload's default for that parameter.
        return addLineToPackNote(pl, packNote, packNoteLine, delVarLines, generateZeroLines, rentalAmount, firstDeliveryOfWeek, lastDeliveryOfWeek, plpc, fromDelivVariations, null);
    }


    private ArrayList<DeliveryVariations> addLineToPackNote(ProxyCallbackProgressListener pl, PackingNote packNote,
            PackingNoteLine packNoteLine, ArrayList delVarLines, boolean generateZeroLines, int rentalAmount,
            boolean firstDeliveryOfWeek, boolean lastDeliveryOfWeek, ProductListPerCustomer plpc,
            boolean fromDelivVariations, String reference) throws ServerArchipelException {

        // Reset per line because later steps read this field as the shortage or overdelivery of
        // the current line only.
        shortageOverdelivery = 0;
        boolean delAmountFixedDelAdjustCirc = false;
        ProductListPerDistributionPoint plpd = null;
        if (hasFixedDeliveryAdjustCirc) {
            plpd = this.pdProductListPerDistributionPoint.getPLPD(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(),
                    packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());

            // Fixed delivery with circulation adjustment applies only when the distribution point
            // list exists and its adjust flag is 1; otherwise the line follows normal delivery
            // rules.
            delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
        }

        ArrayList<DeliveryVariations> processedDelVars = calculateReplaceShortageRejectedAmount(packNote,
                packNoteLine, delVarLines, delAmountFixedDelAdjustCirc);
        processedDelVars.addAll(calculateDeliveredAmount(packNote, packNoteLine, delVarLines, plpc));

        // Free replacements for earlier rejects and shortages are added on top of the calculated
        // amount, so they are delivered even if nothing else is due.
        packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount()
                + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());

        int autoReplaceAmount = 0;
        int soilAmount = calculateSoilAmount(processedDelVars);
        int heavyAndCleanAmount = calculateHeavyAndCleanAmount(processedDelVars);
        int correctLoansAmount = calculateAmountForLoanCorrection(processedDelVars);

        try {
            // Without a product list per customer the line cannot be billed; only soil counts can
            // still be booked against the previous product list.
            if (plpc == null) {
                if (!fromDelivVariations) {
                    // Codes are loaded only when missing, so the warning below can name the
                    // product, size and finishing method.
                    if (packNoteLine.getProduct().getCode() == null || "".equals(packNoteLine.getProduct().getCode())) {
                        pdProduct.loadInfo(packNoteLine.getProduct());
                    }
                    if (packNoteLine.getSizeDefinition().getCode() == null || "".equals(packNoteLine.getSizeDefinition().getCode())) {
                        pdSizeDefinition.loadInfo(packNoteLine.getSizeDefinition());
                    }
                    if (packNoteLine.getFinishingMethod().getCode() == null || "".equals(packNoteLine.getFinishingMethod().getCode())) {
                        pdFinishingMethod.loadInfo(packNoteLine.getFinishingMethod());
                    }
                    if (pl != null) {
                        pl.setWarningMessage("\t\t" + res.getString("No_valid_Product_List") + " " + packNoteLine.getProduct().getCode() + " "
                                + res.getString("_Size_Definition_") + " " + packNoteLine.getSizeDefinition().getCode() + " "
                                + res.getString("_Finishing_Method_") + " " + packNoteLine.getFinishingMethod().getCode());
                    }
                }
                if (soilAmount != 0) {
                    ProductListPerCustomer oldPLPC = pdProductListPerCustomer.getOldProductListPerCustomer(packNote.getDeliveryDate(),
                            packNote.getDistributionPoint().getDepartment().getCustomer().getID(), packNoteLine.getProduct().getID(),
                            packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
                    if (oldPLPC != null) {
                        // The old list is locked before its returned quantity is raised, so
                        // concurrent updates cannot lose the soil amount.
                        pdProductListPerCustomer.lockAndGetUpdateInfo(oldPLPC);
                        oldPLPC.setQuantityReturned(oldPLPC.getQuantityReturned() + soilAmount);
                        pdProductListPerCustomer.storeInfo(oldPLPC);
                        ArrayList<DeliveryVariations> result = new ArrayList<>();
                        for (DeliveryVariations delVar : processedDelVars) {
                            if (delVar.getOrigin() == 1
                                    && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 7)) {
                                delVar.setOnlyProcessed(true);
                                result.add(delVar);
                            }
                        }
                        // Only soil count variations of subtypes 1 and 7 are returned as
                        // processed; the line itself is not added to the packing note.
                        return result;
                    } else if (pl != null && !fromDelivVariations) {
                        pl.setWarningMessage("\t\t\t" + res.getString("No_Old_Product_List"));
                    }
                }
                // Variations coming from delivery variations still go on with a null product list;
                // other lines stop here with nothing processed.
                if (!fromDelivVariations) {
                    return new ArrayList<>();
                }
            }

            createDelVarForRQA = false;

            boolean allUpdateRentQtyAndNegative = false;
            // Only when nothing was counted, corrected or heavy-cleaned can the line consist
            // purely of negative rent-quantity updates, which later still allows adding the line.
            if (soilAmount + correctLoansAmount + heavyAndCleanAmount == 0) {
                allUpdateRentQtyAndNegative = processedDelVars.stream()
                        .noneMatch(dv -> !dv.isUpdateRentQty() || dv.getAmount() > 0);
            }
            int processedDelVarsBefSize = processedDelVars.size();
            int addToVarAmount = 0;
            if (rentalqtyadjsplitup && !settlementActive) {
                addToVarAmount = plpc != null ? processRentalQuantityAdjustmentsSplitUp((soilAmount + correctLoansAmount + heavyAndCleanAmount),
                        packNote, packNoteLine, processedDelVars, plpc) : 0;
            } else {
                addToVarAmount = plpc != null ? processRentalQuantityAdjustments((soilAmount + correctLoansAmount + heavyAndCleanAmount),
                        packNote, packNoteLine, processedDelVars, plpc) : 0;
            }
            int calculatedDeliveredAmount = 0;

            // When a manual amount is set and the setting forces manual delivery variations, the
            // line is raised to standard plus manual; the shortfall minus extra delivery is kept
            // so a correcting variation can be made below.
            if (hasRelatedLoanBilling && packNoteLine.getManualAmount() != -999 && settingAlwaysDeliverManualDV == 1
                    && packNoteLine.getDeliveredAmount() < packNoteLine.getStandardAmount() + packNoteLine.getManualAmount()) {
                calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getExtraDelivery();
                packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount() + packNoteLine.getManualAmount());
            }

            // The delivered amount is pinned to standard plus any positive extra delivery; the
            // difference from standard is kept to correct via a variation.
            if (delAmountFixedDelAdjustCirc) {
                if (calculatedDeliveredAmount == 0) {
                    calculatedDeliveredAmount = packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount();
                } else {
                    calculatedDeliveredAmount = calculatedDeliveredAmount - packNoteLine.getStandardAmount();
                }

                packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount()
                        + (packNoteLine.getExtraDelivery() > 0 ? packNoteLine.getExtraDelivery() : 0));
            }

            // Outstanding variations block delivery of this line entirely.
            if (isOutstandingAmount(processedDelVars)) {
                packNoteLine.setDeliveredAmount(0);
                packNoteLine.setToBeDeliveredAmount(0);
            }

            // Auto replacement runs only if a method is set, the frequency matches (0 or 1 every
            // delivery, 2 first of week, 3 last of week) and it was not done already for this
            // note.
            if (plpc != null && plpc.getSrcMethod() != 0 && (plpc.getSrcFrequency() == 0 || plpc.getSrcFrequency() == 1
                    || (plpc.getSrcFrequency() == 2 && firstDeliveryOfWeek) || (plpc.getSrcFrequency() == 3 && lastDeliveryOfWeek))
                    && !pdPackingNote.isAutoReplacementAlreadyProcessed(packNote, plpc)) {
                switch (plpc.getSrcMethod()) {
                    case 1:
                        // Method 1 is a percentage of the soil count, rounded up: 15% of 10 soiled
                        // gives 1.5, so 2.
                        autoReplaceAmount = (int) ABSNumberUtils.roundUp(plpc.getSrcPercentageSoilCount() * soilAmount / 100.0F);
                        break;
                    case 2:
                        double srcPercentageInventory = plpc.getSrcPercentageInventory();
                        // Billing method 6 takes the inventory percentage from the current BM6
                        // level and falls back to 0 when any part is missing.
                        if (plpc.getBillingMethod() == 6) {
                            FactorsBM6 factorsBM6PLPCLevel = pdProductListPerCustomer.getBM6CurrentFactors(plpc.getID());
                            srcPercentageInventory = (factorsBM6PLPCLevel != null) && (factorsBM6PLPCLevel.getLevelBM6() != null)
                                    && factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc() != null
                                    ? factorsBM6PLPCLevel.getLevelBM6().getInventoryMaintPerc().doubleValue() : 0;
                        }
                        // Method 2 is a percentage of the rental amount: 5% of 30 gives 1.5,
                        // rounded up to 2.
                        autoReplaceAmount = (int) ABSNumberUtils.roundUp((srcPercentageInventory * rentalAmount) / 100);
                        break;
                    case 3:
                        autoReplaceAmount = plpc.getSrcQuantity();
                        break;
                    default:
                        break;
                }
            }

            packNoteLine.setAutoReplacementQty(autoReplaceAmount);

            if (plpc != null && plpc.isDeliverReplaceQty()) {
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() + autoReplaceAmount);
            }

            int delAmount = packNoteLine.getDeliveredAmount();
            int roundedAmount = 0;
            // A variation is always needed for a negative amount, and for bundle rounding only
            // when that setting is on.
            boolean createVar = delVarForBundleRounding || delAmount < 0;

            int freeOfChargeAmount = packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();

            // Free-of-charge replacements set a floor on the amount to deliver.
            if (freeOfChargeAmount > 0 && freeOfChargeAmount > delAmount) {
                delAmount = Math.max(delAmount, freeOfChargeAmount);
            }

            /*
                Round the delivered amount to the bundle quantity, only if the department
                of the distribution point is set to standard pack amount.
             */
            int stdPackAmount = packNoteLine.getBundleQty();
            if (delAmount > 0) {
                if (stdPackAmount > 1 && packNote.getDistributionPoint().getDepartment().isStandardPackAmount()) {
                    delAmount = calculateDelAmountBasedOnBundleQty(delAmount, stdPackAmount);
                }

                // The rounding difference is what is not delivered now: 23 wanted with bundles of
                // 10 rounded to 20 leaves 3.
                roundedAmount = packNoteLine.getDeliveredAmount() - delAmount;

                // A negative shortfall from the manual or fixed-delivery step replaces or adds to
                // the rounding difference and always needs a variation.
                if (calculatedDeliveredAmount < 0) {
                    roundedAmount = createVar ? roundedAmount + calculatedDeliveredAmount : calculatedDeliveredAmount;
                    createVar = true;
                }

            } else if (delAmount < 0 && delAmount != addToVarAmount) {
                roundedAmount = delAmount;
                if (calculatedDeliveredAmount != 0) {
                    roundedAmount = calculatedDeliveredAmount;
                    // A positive correction with a negative delivered amount gets no variation.
                    if (roundedAmount > 0) {
                        createVar = false;
                    }
                }
                if (delAmountFixedDelAdjustCirc) {
                    // With fixed delivery the standard amount is delivered even when the
                    // calculation went negative.
                    delAmount = packNoteLine.getStandardAmount();
                }

            }

            boolean pnlNeedsToBeAdded = false;

            // The line is added when no delivery variations were dropped, or some remain, or all
            // were negative rent-quantity updates, and also the product list forces a packing
            // note, a zero line is allowed or something is delivered.
            if ((processedDelVarsBefSize <= processedDelVars.size() || (processedDelVarsBefSize > processedDelVars.size()
                    && (processedDelVars.size() > 0 || allUpdateRentQtyAndNegative)))
                    && (plpc != null && plpc.isCreatePackingNote() ||

                    (generateZeroLines && delAmount <= 0 && packNoteLine.getNoChargePrevRejected() >= 0
                    && packNoteLine.getNoChargePrevShortage() >= 0) || delAmount > 0)) {

                // The variation is taken before the delivered amount is cut to its rounded,
                // non-negative value.
                packNoteLine.setVariationAmount(packNoteLine.getDeliveredAmount() - packNoteLine.getStandardAmount());
                packNoteLine.setDeliveredAmount(delAmount > 0 ? delAmount : 0);
                packNoteLine.setToBeDeliveredAmount(delAmount > 0 ? delAmount : 0);
                pnlNeedsToBeAdded = true;
            }

            // When the department corrects shortages by standard delivery, the variation is kept
            // only for cleanroom batches or product groups that correct shortages themselves.
            if (createVar && calculatedDeliveredAmount == 0 && roundedAmount > 0 && packNoteLine.getVariationAmount() > packNoteLine.getToBeDeliveredAmount()) {
                boolean dsCorrectShortages = "Y".equals(HelperService.getObjectByCode("STANDARDDELIVERY", "CORRECTSHORTAGES", 2,
                        new String[]{"DISTRIBUTIONPOINT_ID", "SEQUENCENUMBER"}, new Object[]{packNote.getDistributionPoint().getID(),
                            packNote.getSequenceNumber()}));
                ProductGroup pg = pdProductGroup.getProductGroupForProduct(packNoteLine.getProduct().getID());
                createVar = !dsCorrectShortages || packNote.isCleanroomBatch() || pg.isCorrectionShortages();
            }

            /* Create the correcting delivery variation for the rounded amount */
            if (roundedAmount != 0 && createVar && (soilAmount + correctLoansAmount + addToVarAmount + heavyAndCleanAmount > 0
                    || addToVarAmount == 0) && !createDelVarForRQA) {
                DeliveryVariations delVars = new DeliveryVariations();
                delVars.setID(-1L);
                delVars.setAmount(roundedAmount);
                delVars.setCauseNote(packNote);
                // Setting 0 dates the correction the day after this delivery; any other value
                // keeps the same day.
                delVars.setDeliveryDate(settingOVERUNDERDELIVERYDATE == 0 ? ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1) : packNote.getDeliveryDate());
                delVars.setDistributionPoint(packNote.getDistributionPoint());
                delVars.setProduct(packNoteLine.getProduct());
                delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                delVars.setFixedAmount(false);
                // Origin 4 marks variations created here; ID -1 marks them as not yet stored.
                delVars.setOrigin(4);
                delVars.setPackingNote(null);
                delVars.setProcessed(false);
                if (packNoteLine.getReference() == null) {
                    delVars.setReference(reference);
                } else {
                    delVars.setReference(packNoteLine.getReference());
                }
                delVars.setReasonCode(packNoteLine.getReasonCode());
                processedDelVars.add(delVars);
            } else if (delAmount < 0) {
                // Processed amounts count positive and unprocessed negative; the balance decides
                // how much of the negative variations carries over to the next day.
                int toBeProcessed = processedDelVars.stream().mapToInt(dv -> dv.getAmount() * (dv.isProcessed() ? 1 : -1)).sum();
                ArrayList<DeliveryVariations> preservedDeliveryVariations = new ArrayList<>();
                for (DeliveryVariations processedDeliveryVariations : processedDelVars) {
                    if (hasRelatedLoanBilling && !processedDeliveryVariations.isUpdateRentQty() &&
                            processedDeliveryVariations.getOrigin() != 1 && processedDeliveryVariations.getAmount() < 0 && toBeProcessed != 0) {
                        DeliveryVariations processedDeliveryVariationsClone = (DeliveryVariations) processedDeliveryVariations.makeCopy();
                        processedDeliveryVariationsClone.setID(-1L);
                        processedDeliveryVariationsClone.setCauseNote(packNote);
                        processedDeliveryVariationsClone.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                        processedDeliveryVariationsClone.setFixedAmount(false);
                        processedDeliveryVariationsClone.setOrigin(4);
                        processedDeliveryVariationsClone.setPackingNote(null);
                        processedDeliveryVariationsClone.setProcessed(false);
                        if (processedDeliveryVariationsClone.getReference() == null) {
                            processedDeliveryVariationsClone.setReference(reference);
                        }
                        // The last carried clone may take the whole remaining balance, which then
                        // ends the carry-over.
                        if (toBeProcessed > processedDeliveryVariationsClone.getAmount()) {
                            processedDeliveryVariationsClone.setAmount(toBeProcessed);
                            toBeProcessed = 0;
                        } else {
                            toBeProcessed = toBeProcessed - processedDeliveryVariationsClone.getAmount();
                        }
                        preservedDeliveryVariations.add(processedDeliveryVariationsClone);
                    }
                }
                processedDelVars.addAll(preservedDeliveryVariations);
            }

            if (delAmountFixedDelAdjustCirc) {
                int soilCountQty = 0;
                int outstandingLoansQty = 0;

                long delVarID = -1L;
                for (DeliveryVariations delVar : processedDelVars) {
                    // Only stored variations count. Soil counts or reason trigger 11 add to soil;
                    // other negative ones are outstanding loans, capped at the soil count so the
                    // net passed on is never negative.
                    if (delVar.getID() > 0) {
                        if (delVar.getOrigin() == 1 || (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)) {
                            soilCountQty += delVar.getAmount();
                        }
                        if (delVar.getAmount() < 0 && (delVar.getReasonCode() == null || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                            outstandingLoansQty += -delVar.getAmount();
                        }
                        delVarID = delVar.getID();
                    }
                }

                if (outstandingLoansQty > soilCountQty) {
                    outstandingLoansQty = soilCountQty;
                }

                processRQAFixedDelivery(pl, packNote, packNoteLine, soilCountQty - outstandingLoansQty, plpd, delVarID);
            }

            // The passive stock flag is set first because the delivered amount step below reads
            // it.
            packNoteLine.getProduct().setRecordPassiveStock(pdProduct.isRecordPassiveStock(packNoteLine.getProduct().getID()));
            calculateDeliveredAmountForPNL(packNote, packNoteLine, plpc);
            checkCOGandSetDelCOGQty(packNoteLine, plpc);
            if (pnlNeedsToBeAdded) {
                addOrChangeExistingPNL(packNote, packNoteLine);
            } else if (!processedDelVars.isEmpty()) {
                // When the line is not added, soil count variations of subtypes 2 and 3 are
                // detached from the packing note.
                for (DeliveryVariations delVar : processedDelVars) {
                    if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 2
                            || delVar.getSoilCountSubType() == 3)) {
                        delVar.setPackingNote(null);
                    }
                }
            }
        } catch (ProcessCancelledException pce) {
            // Cancellation is passed on so the caller can stop; other errors are reported under
            // the packing note label.
            throw pce;
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Packing_note"));
        }

        return processedDelVars;
    }

    /**
     * Applies the fill-delivered-amount setting: 0 clears only unique pool items and passive stock
     * disposables, 2 always clears, 1, 3 and 4 follow their own rules; other values leave the
     * amount unchanged.
     */
    public void calculateDeliveredAmountForPNL(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc) {

        // With order based sorting, merchandise type 2 in the department with code METRIC is never
        // prefilled.
        if (hasOrderBasedSortingModule && packNoteLine.getProduct().getTypeOfMerchandise() == 2
                && "METRIC".equalsIgnoreCase(packNote.getPlantDepartment().getCode())) {
            packNoteLine.setDeliveredAmount(0);
            return;
        }

        // Disposables (type 3) picked from passive stock are never prefilled when picking from
        // stock is forced.
        boolean passiveStockDisposables = packNoteLine.getProduct().getTypeOfMerchandise() == 3 && packNoteLine.getProduct().isRecordPassiveStock() &&
                settingForcePickingFromStock == 1;

        switch (fillDeliveredAmount) {
            case 0:
                if (packNoteLine.getProduct().isUniquePoolItem() || passiveStockDisposables) {
                    packNoteLine.setDeliveredAmount(0);
                }
                break;

            case 1:
                calculateDeliveredAmountWhenFillDeliveredAmountIsOne(packNote, packNoteLine, plpc, passiveStockDisposables);
                break;

            case 2:
                packNoteLine.setDeliveredAmount(0);
                break;

            case 3:
                calculateDeliveredAmountWhenFillDeliveredAmountIsThree(packNoteLine, passiveStockDisposables);
                break;

            case 4:
                calculateDeliveredAmountWhenFillDeliveredAmountIsFour(packNote, packNoteLine, plpc, passiveStockDisposables);
                break;
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsOne(PackingNote packNote, PackingNoteLine packNoteLine,
            ProductListPerCustomer plpc, boolean passiveStockDisposables) {
        // Unique pool items in packs or multi-piece bundles are not prefilled when unique bundles
        // are on; otherwise setting 4 rules apply.
        if (packNoteLine.getProduct().isUniquePoolItem() && hasUniqueBundles && (packNoteLine.getProduct().isPack()
                || packNoteLine.getProduct().getPackingAmount() > 1)) {
            packNoteLine.setDeliveredAmount(0);
        } else {
            calculateDeliveredAmountWhenFillDeliveredAmountIsFour(packNote, packNoteLine, plpc, passiveStockDisposables);
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsThree(PackingNoteLine packNoteLine, boolean passiveStockDisposables) {
        // Pack type 2 gets 0; otherwise the delivered amount equals the amount to be delivered.
        if (packNoteLine.getProduct().getPackType() == 2 || passiveStockDisposables) {
            packNoteLine.setDeliveredAmount(0);
        } else {
            packNoteLine.setDeliveredAmount(packNoteLine.getToBeDeliveredAmount());
        }
    }

    private void calculateDeliveredAmountWhenFillDeliveredAmountIsFour(PackingNote packNote, PackingNoteLine packNoteLine, ProductListPerCustomer plpc,
            boolean passiveStockDisposables) {
        if (packNoteLine.getProduct().isUniquePoolItem()) {
            if (plpc != null) {
                // Unique pool items that are not coded uniquely are prefilled with the amount due
                // when it is positive or the note has origin 3; without a product list the amount
                // stays as it is.
                packNoteLine.setDeliveredAmount(!plpc.isCodeUniquely() && (packNoteLine.getToBeDeliveredAmount() > 0 || packNote.getOrigin() == 3)
                        ? packNoteLine.getToBeDeliveredAmount() : 0);
            }
        } else if (passiveStockDisposables) {
            packNoteLine.setDeliveredAmount(0);
        }
    }
    
    /**
     * Rounds the delivery amount to a multiple of the pack amount.
     * With a bundle round method the amount is rounded half up to whole bundles
     * (method 1 delivers at least one bundle); otherwise it is rounded up to the next multiple.
     */
     private int calculateDelAmountBasedOnBundleQty(int delAmount ,int stdPackAmount )
    {
        // Example with a pack amount of 10: 14 gives 10 and 15 gives 20; with method 1 an amount
        // of 3 still gives 10, as at least one bundle is delivered.
        if(bundleRoundMethod >= 1)
        {
            int bundlesNr = delAmount/stdPackAmount;
            int difference = delAmount%stdPackAmount;
            // Dividing by 2.0 keeps the half-way point exact for odd pack amounts, e.g. 3.5 for a
            // pack of 7, so a rest of 3 rounds down and 4 rounds up.
            if (difference >= stdPackAmount/2.0  || (bundleRoundMethod == 1 && bundlesNr == 0))
                bundlesNr ++;
            delAmount = bundlesNr * stdPackAmount;
        }
        else
            delAmount = (int) ABSNumberUtils.getMultipleOfBiggerThan(stdPackAmount, delAmount);
            
        return delAmount; 
     }

    public int processRentalQuantityAdjustments(
            int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine,
            ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (processedDelVars == null || processedDelVars.isEmpty())
            return 0;
        // the end result of processed delivery variations is stored in rentalQuantityAmount
        int rentalQuantityAmount = 0;
        ReasonCode negReasonCode = null, negAdjustmentReasonCode = null;
        String negReference = null;
        ReasonCode posReasonCode = null, posAdjustmentReasonCode = null;
        String posReference = null;
        int posAmount = 0;
        Date chargeStartDate = null; 
        PlantDepartment pd = null;
        if (!isCustomerLLG)
            Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        Iterator it = processedDelVars.iterator();
        DeliveryVariations delVarFound = null;
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        while (it.hasNext()) {
            DeliveryVariations delVar = (DeliveryVariations) it.next();
            // With related loan billing only negative variations count towards the rental
            // quantity; positive ones are left out.
            if (delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() &&
                    (!hasRelatedLoanBilling || delVar.getAmount() < 0)) {
                rentalQuantityAmount += delVar.getAmount();
                if(delVar.getAmount() < 0)
                {   
                    negDelVars.add(delVar);
                    // Reason code, adjustment reason and reference come from the first negative
                    // variation only, while the charge start date is the latest of all of them.
                    if (negAdjustmentReasonCode == null) 
                    {
                        negAdjustmentReasonCode = delVar.getAdjustmentReason();
                        negReasonCode = delVar.getReasonCode();
                        negReference = delVar.getReference();
                        // delVarFound ends up as the last chosen positive variation if there is
                        // one, otherwise the first negative one.
                        delVarFound = delVar;
                    }
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());

                }
                // Once a positive adjustment reason is found it is kept; when the first positive
                // variation has no adjustment reason, a later and larger amount replaces it.
                if (posAdjustmentReasonCode == null && delVar.getAmount() > 0 && posAmount < delVar.getAmount()) 
                {
                    posAdjustmentReasonCode = delVar.getAdjustmentReason();
                    posReasonCode = delVar.getReasonCode();
                    posReference = delVar.getReference();
                    posAmount = delVar.getAmount() ;
                    delVarFound = delVar;
                }
                if(pd == null && delVar.getPlantDepartment() != null)
                    pd = delVar.getPlantDepartment();
            } else if (delVar.getOrigin() == 1 ||
                delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11)
            {
                soilCountDelVars.add(delVar);
            }
    }
                if (rentalQuantityAmount == 0)
                    return 0; // no rental quantity is included in this packing note line
    
    int addToVarAmount = 0;   // for rental quantity adjustment
    int quantity = 0;   // for rental quantity adjustment
    DeliveryVariations delVars = new DeliveryVariations();
        if (rentalQuantityAmount < 0) {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) 
            {
                // without a soil amount, the rental quantity delivery variations are taken out of this line
                int qtyRemoved = 0;
                Iterator it1 = processedDelVars.iterator();
                while(it1.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it1.next();
                    if(delVar.getOrigin() != 1 || delVar.getSoilCountSubType() != 1
                            && delVar.getSoilCountSubType() != 7
                            && delVar.getSoilCountSubType() != 4
                            && delVar.getSoilCountSubType() != 5)
                        if(delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() && (!hasRelatedLoanBilling || delVar.getAmount() < 0) ){
                            qtyRemoved += delVar.getAmount();
                            // Removal goes through the iterator, so the list is changed while
                            // walking it without a ConcurrentModificationException.
                            it1.remove();
                        }
                }
                // qtyRemoved is negative, so subtracting it raises the delivered amount back, e.g.
                // delivered 10 with -4 removed gives 14.
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                rentalQuantityAmount -= qtyRemoved;
                if (packNoteLine.getDeliveredCogQty() > 0) 
                {
                    packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
                
                }
                // When every rental quantity variation was removed the method returns the removed
                // (negative) total instead of 0, so callers can see what was taken out.
                if (rentalQuantityAmount == 0)
                    return qtyRemoved; // no rental quantity is included in this packing note line
            }
            if (soilAmount == 0 && plpc.getSoilCountMethod() == 0)
                quantity = rentalQuantityAmount;
            else if (soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage()>= 0) 
            {
                addToVarAmount = soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
                quantity = rentalQuantityAmount;
                packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
            } else if (soilAmount > rentalQuantityAmount && rentalQuantityAmount>=0 || soilAmount+rentalQuantityAmount > 0 && rentalQuantityAmount<0)  {
                quantity = rentalQuantityAmount;
                packNoteLine.setVariationAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
            }
            else {
                // The reduction exceeds what this line can absorb, so only the soil amount is
                // booked now and the rest moves to the next day, e.g. soil 2 and rental -5 give
                // quantity -2 and a carried-over variation of -3.
                quantity = - soilAmount;
                if(!hasRelatedLoanBilling)
                {
                    // the remaining negative amount is carried over to a new delivery variation on the next day
                    delVars.setID(-1);
                    delVars.setAmount(soilAmount + rentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVars.setCauseNote(packNote);
                    delVars.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVars.setDistributionPoint(packNote.getDistributionPoint());
                    delVars.setProduct(packNoteLine.getProduct());
                    delVars.setSizeDefinition(packNoteLine.getSizeDefinition());
                    delVars.setFinishingMethod(packNoteLine.getFinishingMethod());
                    delVars.setFixedAmount(false);
                    // Origin 4 marks the carried-over variation; it is dated one day after the
                    // packing note and has no packing note yet, so it is picked up on the next
                    // run.
                    delVars.setOrigin(4);
                    delVars.setPackingNote(null);
                    delVars.setProcessed(false);
                    delVars.setReference(negReference);
                    delVars.setReasonCode(negReasonCode);
                    delVars.setAdjustmentReason(negAdjustmentReasonCode);
                    // The carried-over variation only updates the rental quantity again when the
                    // first negative variation had an adjustment reason.
                    delVars.setUpdateRentQty(negAdjustmentReasonCode == null? false:true);
                    delVars.setChargeStartDate(chargeStartDate);
                    delVars.setPlantDepartment(pd);
                    processedDelVars.add(delVars);
                }
                else 
                {
                    Iterator it2 = negDelVars.iterator();
                    // qty holds the soil amount still left to absorb; each negative variation uses
                    // it up in the sorted order, and only a remainder that stays negative becomes
                    // a new variation for the next day.
                    int qty = soilAmount;
                    while (it2.hasNext())
                    {
                        DeliveryVariations delVar = (DeliveryVariations) it2.next();
                        DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
                        delVarNew.setID(-1);
                        // chargeStartDate is reset so every copy takes only the charge start date
                        // of its own source variation.
                        chargeStartDate = null;
                        if(delVar.getChargeStartDate() != null)
                            chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                        delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                        delVarNew.setCauseNote(packNote);
                        delVarNew.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                        delVarNew.setFixedAmount(false);
                        delVarNew.setOrigin(4);
                        delVarNew.setPackingNote(null);
                        delVarNew.setReasonCode(delVar.getReasonCode());
                        delVarNew.setAdjustmentReason(delVar.getAdjustmentReason());
                        delVarNew.setProcessed(false);
                        delVarNew.setUpdateRentQty(delVar.getAdjustmentReason() == null? false:true);
                        delVarNew.setChargeStartDate(chargeStartDate);
                        if(delVarNew.getAmount() < 0)
                        {
                            processedDelVars.add(delVarNew);
                        }
                        // Once the soil amount is used up qty stays 0, so later variations are
                        // carried over in full.
                        if(qty + delVar.getAmount() <= 0 )
                            qty = 0;
                        else
                            qty += delVar.getAmount();
                    }
                }
                // This flag stays set on the instance; the prototype scope gives each use its own
                // generator.
                createDelVarForRQA = true;
            }
        } else if (rentalQuantityAmount > 0) {
            addToVarAmount = rentalQuantityAmount;
            if (!settlementActive) 
            {
                packNoteLine.setUpdateRentQty(rentalQuantityAmount);
                packNoteLine.setAdjustmentReason(posAdjustmentReasonCode);
            }
            
            quantity = rentalQuantityAmount;
            
        }
        
        long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
        // A negative quantity is booked through computeRentalQuantityAdjustments together with the
        // soil count variations; zero or positive quantities are only booked here while settlement
        // is active.
        if (quantity < 0){
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, false);
        } else if (quantity >= 0 && settlementActive){
                RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
                rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
                rentalQtyAdjustment.setAdjustmentDate(Date.valueOf(LocalDate.now()));
                rentalQtyAdjustment.setQuantity(quantity);
                
                if(rentalQuantityAmount < 0) {
                    rentalQtyAdjustment.setReasonCode(negAdjustmentReasonCode != null ? negAdjustmentReasonCode : negReasonCode);
                    rentalQtyAdjustment.setRemark(negReference);
                } else {
                    rentalQtyAdjustment.setReasonCode(posAdjustmentReasonCode != null ? posAdjustmentReasonCode : posReasonCode);
                    rentalQtyAdjustment.setRemark(posReference);
                }
                
                rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                // An existing adjustment found by getUnique is added to instead of creating a
                // second one, so several lines on the same key add up in one record.
                long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
                if(rqaID > 0) {
                    rentalQtyAdjustment.setID(rqaID);
                    pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
                    rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
                    rentalQtyAdjustment.setDeliveryVariation(delVarFound);
                    if(rentalQuantityAmount < 0)
                        rentalQtyAdjustment.setRemark(negReference);
                    else
                        rentalQtyAdjustment.setRemark(posReference);
                    pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
                } else
                    rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
                // This runs after both storeInfo and create, so the product list always has an
                // autosoil product once an adjustment is booked.
                productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID()); //be sure we have an autosoil product 
                if(packNoteLine.getRqaIDS() == null)
                    packNoteLine.setRqaIDS(new ArrayList<Long>());
                // The adjustment IDs of this line are collected so later steps can link back to
                // them.
                packNoteLine.getRqaIDS().add(rqaID);
        }
        return rentalQuantityAmount;
    }
    
    public int processRentalQuantityAdjustmentsSplitUp(
            int soilAmount, PackingNote packNote, PackingNoteLine packNoteLine,
            ArrayList<DeliveryVariations> processedDelVars, ProductListPerCustomer plpc) throws ServerArchipelException {
        if (processedDelVars == null || processedDelVars.isEmpty())
            return 0;
        
        // Sorting comes before the totals and negDelVars are built, so the split-up order of
        // negative variations follows the comparator.
        Collections.sort(processedDelVars, new MyNegativeRQADeliveryVariationsComparator());
        
        int negrentalQuantityAmount = 0;
        int posrentalQuantityAmount = 0;
        ReasonCode negReasonCode = null, posReasonCode = null, dvRC = null;
        Date chargeStartDate = null; 
        ArrayList<DeliveryVariations> negDelVars = new ArrayList<>();
        
        ArrayList<DeliveryVariations> soilCountDelVars = new ArrayList<>();
        for(DeliveryVariations delVar: processedDelVars) {
            // Unlike processRentalQuantityAdjustments, every variation that updates the rental
            // quantity counts here, whatever its add-to-existing or loan billing flags are.
            if (delVar.isUpdateRentQty()) 
            {
                if (delVar.getAmount() < 0)
                    negrentalQuantityAmount += delVar.getAmount();
                if (delVar.getAmount() > 0)
                    posrentalQuantityAmount += delVar.getAmount();
                if(delVar.getAmount() < 0)
                {
                    if (negReasonCode == null)
                        negReasonCode = delVar.getAdjustmentReason();
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    negDelVars.add(delVar);
                }

                if (posReasonCode == null && delVar.getAmount()>0)
                {
                    posReasonCode = delVar.getAdjustmentReason();
                    dvRC = delVar.getReasonCode();
                }
                    
            } else if (delVar.getAmount() > 0 && (delVar.getOrigin() == 1 || delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) )
                soilCountDelVars.add(delVar);
        }
        if (negrentalQuantityAmount == 0 && posrentalQuantityAmount == 0)
            return 0;

        // Negative and positive totals are handled separately, so a line can get both a reduction
        // and an increase in one call.
        if (negrentalQuantityAmount < 0) 
        {
            if (soilAmount == 0 && plpc.getSoilCountMethod() > 0) 
            {
                // without a soil amount, the negative rental quantity delivery variations are taken out of this line
                int qtyRemoved = 0;
                Iterator it = processedDelVars.iterator();
                while(it.hasNext()) {
                    DeliveryVariations delVar = (DeliveryVariations) it.next();
                    if(delVar.getOrigin() != 1 || delVar.getSoilCountSubType() != 1
                            && delVar.getSoilCountSubType() != 7
                            && delVar.getSoilCountSubType() != 4
                            && delVar.getSoilCountSubType() != 5)
                        if(delVar.isUpdateRentQty() && !delVar.isAddToExistingPN() && delVar.getAmount() < 0){
                            qtyRemoved += delVar.getAmount();
                            it.remove();
                        }
                }
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - qtyRemoved);
                negrentalQuantityAmount -= qtyRemoved;
            } 
            // A negative result is the part of the reduction that the soil amount and the
            // no-charge counts cannot cover.
            int newDelVar = soilAmount + negrentalQuantityAmount + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage();
            if (newDelVar >= 0)
                packNoteLine.setVariationAmount(newDelVar);
            else
            {   // split up
                int qty = soilAmount;
                for(DeliveryVariations delVar: negDelVars) {
                    DeliveryVariations delVarNew = (DeliveryVariations) delVar.makeCopy();
                    delVarNew.setID(-1);
                    chargeStartDate = null;
                    if(delVar.getChargeStartDate() != null)
                        chargeStartDate = ABSDateUtils.getMaxDateAcceptNull(chargeStartDate, delVar.getChargeStartDate());
                    // Unlike the non split-up method, reason code, adjustment reason and the
                    // rental quantity flag are kept as copied from the source variation.
                    delVarNew.setAmount(qty + delVar.getAmount() + packNoteLine.getNoChargePrevRejected() + packNoteLine.getNoChargePrevShortage());
                    delVarNew.setCauseNote(packNote);
                    delVarNew.setDeliveryDate(ABSDateUtils.getDatePlusDays(packNote.getDeliveryDate(), 1));
                    delVarNew.setFixedAmount(false);
                    delVarNew.setOrigin(4);
                    delVarNew.setPackingNote(null);
                    delVarNew.setProcessed(false);
                    delVarNew.setChargeStartDate(chargeStartDate);
                    if(delVarNew.getAmount() < 0)
                    {
                        processedDelVars.add(delVarNew);
                    }
                    if(qty + delVar.getAmount() <= 0 )
                        qty = 0;
                    else
                        qty += delVar.getAmount();
                }
                createDelVarForRQA = true;
                // newDelVar is negative here, so the delivered amount goes up by the carried-over
                // part; it is clamped at 0 next.
                packNoteLine.setDeliveredAmount(packNoteLine.getDeliveredAmount() - newDelVar);
            }
            // The delivered amount is never left negative, and the cog quantity follows it when
            // one is set.
            if (packNoteLine.getDeliveredAmount() < 0)
                packNoteLine.setDeliveredAmount(0);
            if (packNoteLine.getDeliveredCogQty() > 0)
                packNoteLine.setDeliveredCogQty(packNoteLine.getDeliveredAmount());
            long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
            computeRentalQuantityAdjustments(packNote, packNoteLine, processedDelVars, soilCountDelVars, plpdpID, true);
        }
        if (posrentalQuantityAmount > 0) 
        {
            packNoteLine.setUpdateRentQty(posrentalQuantityAmount);
            packNoteLine.setAdjustmentReason(posReasonCode);
            if(ssDeliveryVarReason != 0 && hasPhaseInOutPlpcModule)
            {
                long reasonCodePhaseOutID = -1;
                try{
                     // When the phase in/out reason code is missing, a warning is logged and the
                     // ID stays -1, so no reason code matches and no adjustment is made.
                     reasonCodePhaseOutID = HelperService.getIDByCode("REASONCODE", "PHASEINOUTPRODUCTS", "REASONCODE_ID", String.valueOf("Y"));
                } catch(ExhaustedResultSetException ex) {
                    ExceptionHandlerServer.addToLogOnly(res.getString("msgWarningNoReasonCodePhaseInoutProductToProcessRqa"));
                }
                // Phase-out adjustments are only created when the first positive variation has the
                // phase in/out code as adjustment reason or reason code.
                if( (posReasonCode != null && posReasonCode.getID() == reasonCodePhaseOutID) ||
                        (dvRC != null && dvRC.getID() == reasonCodePhaseOutID))
                {
                    long plpdpID = determineProductListPerDistributionPoint(packNote, packNoteLine);
                for (DeliveryVariations dv : processedDelVars)
                    if( dv.getReasonCode() != null && dv.getReasonCode().getID() == reasonCodePhaseOutID )
                    {
                        boolean isAdjustmentReasonSampleIssue = dv.getAdjustmentReason() != null && dv.getAdjustmentReason().isSampleIssue();
                        createRentalQuantityAdjustment(plpdpID, dv.getAmount(), dv, isAdjustmentReasonSampleIssue , packNote.getDeliveryDate(), packNoteLine, packNote.getDeliveryDate(), packNote.getDeliveryDate(), rentalqtyadjsplitup, true, 0);
                    }
                }
            }                
        }
        // The result is the net of both totals, so equal negative and positive amounts return 0
        // even after both were processed.
        return negrentalQuantityAmount + posrentalQuantityAmount;
    }
    
    private long determineProductListPerDistributionPoint(PackingNote packNote, PackingNoteLine packNoteLine) throws ServerArchipelException {
        // look up the ProductListPerDistributionPoint of this line
        long plpdpID = pdProductListPerDistributionPoint.getPLPDPID(packNote.getDistributionPoint().getID(), packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        // create a new ProductListPerDistributionPoint when it does not exist; it is added at the end of the count sequence
        if(plpdpID == -1) {
            ProductListPerDistributionPoint plpdp = new ProductListPerDistributionPoint();
            plpdp.setProduct(packNoteLine.getProduct());
            plpdp.setSizeDefinition(packNoteLine.getSizeDefinition());
            plpdp.setFinishingMethod(packNoteLine.getFinishingMethod());
            plpdp.setDistributionPoint(packNote.getDistributionPoint());
            plpdp.setOrderingMethod((byte) 2);
            plpdp.setHolydayUsageFactor(100);
            int seq = pdProductListPerDistributionPoint.getMaxSequenceForDistributionPoint(packNote.getDistributionPoint().getID())+1;
            plpdp.setCountSequence((short) seq);
            pdProductListPerDistributionPoint.create(plpdp);
            plpdpID = plpdp.getID();
            // A standard delivery line is created together with the new record when none exists
            // for it.
            pdStandardDeliveryLine.createNotExistingSDL(plpdpID, packNoteLine.getProduct().getID(), packNoteLine.getSizeDefinition().getID(), packNoteLine.getFinishingMethod().getID());
        }
        return plpdpID;
    }


	private void computeRentalQuantityAdjustments(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList<DeliveryVariations> processedDelVars, ArrayList<DeliveryVariations> soilCountDelVars, long plpdpID, boolean rentalqtyadjsplitup) throws ServerArchipelException {
		/**
		 * we need to:
		 * -combine the positive soil counts qty in a list to be compared
		 * -combine the negative dv's in a list to be compared
		 * -handle the rental quantity adjustments
		 */
		int scIdx = 0;
		int dvIdx = 0;
		int scQty = 0;
		int dvQty = 0;
		int mQty = 0;
		int alReadyProcessedQuantities=0;
		boolean soilRead = false;
		boolean dvRead = false;
		DeliveryVariations soilCountDelVar = null;
		DeliveryVariations dv = null;
		//only positive soil counts are listed, negative ones are summed up
		ArrayList<DeliveryVariations> onlyPozitiveDelVars = new ArrayList<>();
		int soilnegative = 0;
		for (DeliveryVariations delVar : soilCountDelVars) {
			if (delVar.getAmount() < 0) {
				soilnegative += delVar.getAmount();
			} else {
				onlyPozitiveDelVars.add(delVar);
			}
		}

		//put the delivery variations useable in a list
		ArrayList<DeliveryVariations> delVarsForUpdRQA = new ArrayList<>();
		for (DeliveryVariations d : processedDelVars) {
			// Only soil-count variations (origin 1) and stored negative rent updates not added to
			// an existing packing note take part in adjustments.
			if ((d.getOrigin() != 1) && !(d.isUpdateRentQty() && d.getAmount() < 0 && !d.isAddToExistingPN())) {
				continue;
			}
			delVarsForUpdRQA.add(d);
		}

		//switch onlyPozitive with those
		soilCountDelVars = onlyPozitiveDelVars;
		// Merges positive soil counts with usable delivery variations, two cursors at once. The
		// loop ends as soon as either list is used up, and any leftover quantity on the other side
		// gets no adjustment.
		while (scIdx < soilCountDelVars.size() && dvIdx < delVarsForUpdRQA.size()) {
			if (!soilRead) {
				//read next soil count
				soilCountDelVar = soilCountDelVars.get(scIdx);
				scQty = soilCountDelVar.getAmount();
				soilRead = true;

				// While soil counts stay negative, each positive count first pays down the
				// accumulated negative sum. Example: negatives of -5 and a count of 3 give
				// soilnegative -2 and scQty -2.
				if (soilnegative < 0) {
					soilnegative += scQty;
					scQty = soilnegative;
				}

				// If the running sum is still negative and more counts follow, this count is used
				// up against the negatives and the next one is read. The last count goes through
				// even while the sum is negative.
				if (soilnegative < 0 && scIdx < soilCountDelVars.size() - 1) {
					continue;
				}
			}

			if (!dvRead) {
				dv = delVarsForUpdRQA.get(dvIdx);

				// Skips variations that do not update rent quantity, are not yet stored (ID <= 0)
				// or, with related loan billing, are not negative. If the first variation
				// qualifies the loop is never entered. dv is only replaced when the soil count
				// matches product, size and finishing method of the current dv, so a non-matching
				// dv can stay selected while the index moves on.
				while ((!dv.isUpdateRentQty() || dv.getID() <= 0 || hasRelatedLoanBilling && dv.getAmount()>=0) && dvIdx < delVarsForUpdRQA.size()) {
					dvIdx++;
					//try to match the same lines
					if (dvIdx < delVarsForUpdRQA.size() && soilCountDelVar.getProduct().getID()==dv.getProduct().getID() && soilCountDelVar.getSizeDefinition().getID()==dv.getSizeDefinition().getID() && soilCountDelVar.getFinishingMethod().getID()==dv.getFinishingMethod().getID()) {
						dv = delVarsForUpdRQA.get(dvIdx);
					}
				}
				// Reaching the end while skipping ends the whole computation, even if soil counts
				// remain.
				if (dvIdx == delVarsForUpdRQA.size()) {
					return; //all dels vars processed
				}
				dvRead = true;
				dvQty = dv.getAmount();
			}

			// Both quantities are compared as negatives: mQty is the smaller reduction. Example:
			// dvQty -4 and scQty 6 give mQty -4; dvQty -8 and scQty 6 give mQty -6.
			if (dvQty >= -scQty) {
				mQty = dvQty;
			} else {
				mQty = -scQty;
			}

			boolean dvAdjustmentLLG = isCustomerLLG && dv.getAdjustmentReason() != null && dv.getAdjustmentReason().getInventoryTrigger() == 2;
			boolean isAdjustmentReasonSampleIssue = dv.getAdjustmentReason() != null && dv.getAdjustmentReason().isSampleIssue();
			Date soilCountDate = soilCountDelVar.getOrigin() == 3 ? soilCountDelVar.getDeliveryDate() : soilCountDelVar.getSoilCountDate();
			createRentalQuantityAdjustment(plpdpID, mQty, dv, isAdjustmentReasonSampleIssue, soilCountDate,packNoteLine, dvAdjustmentLLG ? packNote.getDeliveryDate() : dv.getDeliveryDate(), dv.getDeliveryDate(), rentalqtyadjsplitup, false,alReadyProcessedQuantities);
			// The running total is passed to later calls so a loan adjustment already reduced in
			// this pass is not capped against the same quantity twice.
			alReadyProcessedQuantities+=mQty;//next occurrences shall not count this qty again
			// When the soil count is fully used, the next one is read. Otherwise the remainder is
			// carried forward, for example 6 + (-4) leaves 2.
			if (mQty == -scQty) {
				scIdx++;
				soilRead = false;
			} else {
				scQty += mQty;
			}

			// In the same way, a variation used only partly keeps its remainder for the next soil
			// count.
			if (mQty == dvQty) {
				dvIdx++;
				dvRead = false;
			} else {
				dvQty = dvQty - mQty;
			}
		}
	}

	private void createRentalQuantityAdjustment(long plpdpID, int quantity, DeliveryVariations deliveryVariation, boolean sampleItem, Date soilCountDate, PackingNoteLine packNoteLine, Date deliveryDate, Date originalDeliveryDate, boolean rentalqtyadjsplitup, boolean phaseInLinenORS,int alReadyProcessedQuantities) throws ServerArchipelException {
		// A zero quantity creates nothing and adds no ID to the line.
		if (quantity == 0) {
			return;
		}
		Date currentDate = Date.valueOf(LocalDate.now());

		Date adjustmentDate = calculateAdjustmentDate(deliveryVariation.getAdjustmentReason(), deliveryVariation.getChargeStartDate(), soilCountDate, deliveryVariation.getOrigin(), deliveryDate, rentalqtyadjsplitup, currentDate);

		// Origin 2 marks adjustments whose reason has inventory trigger 3. All others use origin
		// 0.
		int rqaOrigin = (deliveryVariation.getAdjustmentReason() == null || deliveryVariation.getAdjustmentReason().getInventoryTrigger() != 3) ? 0 : 2;

		RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
		rentalQtyAdjustment.setProductListPerDistributionPoint(new ProductListPerDistributionPoint(plpdpID));
		rentalQtyAdjustment.setAdjustmentDate(phaseInLinenORS ? deliveryDate : adjustmentDate);
		rentalQtyAdjustment.setQuantity(quantity);
		rentalQtyAdjustment.setReasonCode(deliveryVariation.getAdjustmentReason());
		rentalQtyAdjustment.setRemark(deliveryVariation.getReference());
		rentalQtyAdjustment.setOrigin(rqaOrigin);
		rentalQtyAdjustment.setDeliveryVariation(deliveryVariation);
		rentalQtyAdjustment.setSampleItem(sampleItem);

		// An existing adjustment with the same key is merged into, not duplicated.
		long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
		int totalLoanRQAs = 0;
		// For origin 2 adjustments the current loan rent amount for this customer, product, size
		// and finishing method is read. It is used to keep the loan total from going below zero.
		if (rentalQtyAdjustment.getOrigin() == 2) {
			pdProductListPerDistributionPoint.loadInfo(rentalQtyAdjustment.getProductListPerDistributionPoint());
			long customerID = pdDistributionPoint.getCustomerOfDistributionPoint(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();

			dtoRentAmountPLPCCustomerInput.setCustomerID(customerID);
			dtoRentAmountPLPCCustomerInput.setProductID(rentalQtyAdjustment.getProductListPerDistributionPoint().getProduct().getID());
			dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(rentalQtyAdjustment.getProductListPerDistributionPoint().getSizeDefinition().getID());
			dtoRentAmountPLPCCustomerInput.setFinishingMethodID(rentalQtyAdjustment.getProductListPerDistributionPoint().getFinishingMethod().getID());
			Date rqaDate = ABSDateUtils.getMaxDateAcceptNull(deliveryVariation.getChargeStartDate()!=null?deliveryVariation.getChargeStartDate():originalDeliveryDate,adjustmentDate);
			dtoRentAmountPLPCCustomerInput.setDate(rentalqtyadjsplitup ? currentDate : rqaDate);
			dtoRentAmountPLPCCustomerInput.setDistributionPointID(rentalQtyAdjustment.getProductListPerDistributionPoint().getDistributionPoint().getID());
			dtoRentAmountPLPCCustomerInput.setOrigin(2);
			dtoRentAmountPLPCCustomerInput.setNoLoan(false);
			dtoRentAmountPLPCCustomerInput.setCheckSampleItem(true);
			totalLoanRQAs = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
		}

		if (rqaID > 0) {
			rentalQtyAdjustment.setID(rqaID);
			pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
			rentalQtyAdjustment.setDeliveryVariation(deliveryVariation);
			rentalQtyAdjustment.setRemark(deliveryVariation.getReference());
			// The merged negative quantity is capped so the loan total stays at zero. The quantity
			// before capping is appended to the remark after a ";".
			if (rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity()-alReadyProcessedQuantities < 0) {
				rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity());
				rentalQtyAdjustment.setQuantity(rentalQtyAdjustment.getQuantity() + totalLoanRQAs * -1);
			} else {
				rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
			}
			pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
		} else {
			// A new origin 2 adjustment may not reduce more than the current loan total. Here the
			// quantity becomes exactly minus that total. A total of 0 skips the cap.
			if (totalLoanRQAs != 0 && rentalQtyAdjustment.getOrigin() == 2 && rentalQtyAdjustment.getQuantity() < 0 && totalLoanRQAs + rentalQtyAdjustment.getQuantity() < 0) {
				rentalQtyAdjustment.setRemark((rentalQtyAdjustment.getRemark() != null ? rentalQtyAdjustment.getRemark() : "") + ";" + rentalQtyAdjustment.getQuantity());
				rentalQtyAdjustment.setQuantity(totalLoanRQAs * -1);
			}
			rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		}
		productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
		// The line's list of adjustment IDs is created on first use, so several calls can append
		// to it.
		if (packNoteLine.getRqaIDS() == null) {
			packNoteLine.setRqaIDS(new ArrayList<>());
		}
		packNoteLine.getRqaIDS().add(rqaID);
	}

	private Date calculateAdjustmentDate(ReasonCode reasonCode, Date chargeStartDate, Date soilCountDate, int origin, Date deliveryDate, boolean rentalqtyadjsplitup, Date currentDate) {
		//without a charge start date the adjustment date is the soil count date (or the current date),
		//for origin 3 or an LLG adjustment it is the delivery date
		Date adjustmentDate = null;
		boolean dvAdjustmentLLG = isCustomerLLG && reasonCode != null && reasonCode.getInventoryTrigger() == 2;
		// Split-up adjustments are always dated today. Otherwise a charge start date acts as a
		// lower bound on the soil count date or today, taken through the null-accepting max.
		if (rentalqtyadjsplitup) {
			adjustmentDate = currentDate;
		} else if (chargeStartDate == null) {
			if (origin != 3 && !dvAdjustmentLLG) {
				if (soilCountDate == null) {
					adjustmentDate = currentDate;
				} else {
					adjustmentDate = soilCountDate;
				}
			} else {
				adjustmentDate = deliveryDate;
			}
		} else {
			if (soilCountDate == null) {
				adjustmentDate = ABSDateUtils.getMaxDateAcceptNull(currentDate, chargeStartDate);
			} else {
				adjustmentDate = ABSDateUtils.getMaxDateAcceptNull(soilCountDate, chargeStartDate);
			}
		}
		return adjustmentDate;
	}


	private boolean calculateStdAmounts(PackingNoteLine packNoteLine, StandardDeliveryLine stdDelHistory, Date deliveryDate, Department department, ArrayList<HelperDay> helperDates, boolean includeHolidayUsageFactor, ProductListPerCustomer plpc) throws ServerArchipelException {
		// Without a delivery scheme the standard amount is 0, and the method still reports
		// success.
		if (stdDelHistory.getDeliveryScheme() == null) {
			packNoteLine.setStandardAmount(0);
			return true;
		}

		int dayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);
		// Definition 1 takes the amount for the delivery weekday only. Any other value sums the
		// amounts of all helper days.
		if (department.getCustomer().getStandardQtyDefinition() == 1) {
            // calculated from single day
            int stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), dayNo);
            //holiday usage factor
            if (includeHolidayUsageFactor) {
				// Factors are percentages rounded up. Example: 7 at factor 50 gives 3.5, which
				// becomes 4.
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
			}

            //occupancy
            if (stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * department.getOccupancy() / 100);
			}

			// plpc is dereferenced here, so the later null checks on plpc cannot protect this
			// path.
			boolean isProductSetUpAsBM6 = plpc.getBillingMethod() == 6;
            //fill percentage
            if (hasFillPercentage && !isProductSetUpAsBM6) {
				// Fill percentage comes from the specific value, then the plant product settings,
				// then defaults to 100, leaving the amount unchanged. A failed lookup is only
				// logged and the next fallback is used.
				long fillPercentage = 100;
				if (plpc != null && plpc.getSpecificFillPercentage() != null) {
					fillPercentage = plpc.getSpecificFillPercentage();
				} else {
					PlantProductSettings pps = null;
					if (plpc != null) {
						try {
							pps = pdPlantProductSettings.getUnique(session.getCurrentBusinessUnit().getPlant().getID(), plpc.getProduct().getID());
						} catch (Exception ex) {
							ExceptionHandlerServer.handleWithLogOnly(ex, "");
						}
					}
					if (pps != null && pps.getFillPercentage() != null) {
						fillPercentage = pps.getFillPercentage();
					}
				}
				stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * fillPercentage / 100);
			}
			packNoteLine.setStandardAmount(stdDelAmount);
		} else {
			// calculated from more days
            int totalAmount = 0;
            int stdDelAmount;
            for (HelperDay hd : helperDates) {
				//the standard amount is accumulated over all days
				stdDelAmount = this.getStdAmountPerDay(stdDelHistory.getAllAmounts(), ABSDateUtils.getABSDayOfWeek(hd.date));
                //holiday usage factor
                if (hd.closeStatus == 2) {
					stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
				}
                //do not deliver
                if (hd.closeStatus == 1){
					stdDelAmount = 0;
				}
                // The requested holiday factor applies only to the delivery day itself, and only
                // when that day is open (status 0).
                if (includeHolidayUsageFactor && ABSDateUtils.compareSQLDates(deliveryDate, hd.date) == 0 && hd.closeStatus == 0) {
					stdDelAmount = (int) ABSNumberUtils.roundUp((double) stdDelAmount * stdDelHistory.getProductListPerDistrPoint().getHolydayUsageFactor() / 100);
				}

                totalAmount += stdDelAmount;
            }

			// Occupancy is applied once to the sum, not per day. Fill percentage is not applied in
			// this branch.
			if (stdDelHistory.getProductListPerDistrPoint().getProduct().isOccupancyRelated()) {
				totalAmount = (int) ABSNumberUtils.roundUp((double) totalAmount * department.getOccupancy() / 100);
			}
			packNoteLine.setStandardAmount(totalAmount);
		}
		return true;
	}

	/**
	 * A weekday with no entry, or no entries at all, counts as 0.
	 */
	private int getStdAmountPerDay(List<AmountPerDay> amountsPerDay, int dayNo) {
		if (amountsPerDay == null || amountsPerDay.isEmpty()) {
			return 0;
		}
		for (AmountPerDay amountPerDay : amountsPerDay) {
			if (amountPerDay.getDayNumber() == dayNo) {
				return amountPerDay.getAmount();
			}
		}
		return 0;
	}

	/**
	 * A weekday counts as delivered when it has any entry, even one with amount 0.
	 */
	private boolean isSDLDelivered(List<AmountPerDay> amountsPerDay, int dayNo) {
		if (amountsPerDay == null || amountsPerDay.isEmpty()) {
			return false;
		}
		for (AmountPerDay amountPerDay : amountsPerDay) {
			if (amountPerDay.getDayNumber() == dayNo) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Collects the replacement, shortage and rejected amounts of the line from the
	 * delivery variations still to process and marks those as processed.
	 */
	private ArrayList<DeliveryVariations> calculateReplaceShortageRejectedAmount(PackingNote packNote, PackingNoteLine packNoteLine, ArrayList toProcessDelVars, boolean delAmountFixedDelAdjustCirc) {
		ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
		if (toProcessDelVars == null || toProcessDelVars.isEmpty()) {
			return processedDelVars;
		}
		int deliverSoilLossQuantity = 0;
		try {
			// If the setting cannot be read, it falls back to 0, so replacement loss is then
			// always delivered.
			deliverSoilLossQuantity = systemSettingsAndModulesMgr.getIntSettingValue("DELIVERSOILLOSSQUANTITY");
		} catch (ServerArchipelException e) {
			deliverSoilLossQuantity = 0;
			ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
		}
		Product product = packNoteLine.getProduct();
		SizeDefinition sizeDefinition = packNoteLine.getSizeDefinition();
		FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();

		int replaceAmount = 0;
		int shortageAmount = 0;
		int rejectedAmount = 0;
		int replaceLossAmount = 0;

		DeliveryVariations delVar;
		for (Iterator it = toProcessDelVars.iterator(); it.hasNext();) {
			delVar = (DeliveryVariations) it.next();
			// Only replacements (origin 7), shortages and rejections (subtypes 2 and 3) are
			// handled. With delAmountFixedDelAdjustCirc, origin 5 variations that do not update
			// rent quantity are handled as well.
			if ((delVar.getOrigin() != 7 && delVar.getSoilCountSubType() != 2
							&& delVar.getSoilCountSubType() != 3)
					&&
					(!delAmountFixedDelAdjustCirc || delVar.getOrigin() != 5
							|| delVar.isUpdateRentQty())
			) {
				continue;
			}
			if (delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sizeDefinition) && delVar.getFinishingMethod().equals(finishingMethod)) {

				// An origin 7 variation with subtype 0 is counted as a replacement. The else-if
				// chain below can add the same amount again as a shortage or overdelivery only for
				// other subtypes.
				if (delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 0) {
					replaceAmount += delVar.getAmount();
				}
				if (delVar.getOrigin() == 7 && delVar.getSoilCountSubType() == 6) {
					replaceLossAmount += delVar.getAmount();
				} else if (delVar.getSoilCountSubType() == 2) {
					shortageAmount += delVar.getAmount();
				} else if (delVar.getSoilCountSubType() == 3) {
					rejectedAmount += delVar.getAmount();
				} else if (delVar.getOrigin() == 5 && !delVar.isUpdateRentQty()) {
					// The overdelivery accumulates in a field, so it carries over across lines of
					// this instance.
					shortageOverdelivery += delVar.getAmount();
				}
				// Matched variations are removed from the caller's list, so no later line picks
				// them up again.
				it.remove();
				delVar.setPackingNote(packNote);
				delVar.setProcessed(true);
				processedDelVars.add(delVar);
			}
		}

		int replaceNoDelQty = calculateReplaceNoDelQty(deliverSoilLossQuantity, replaceAmount, replaceLossAmount);

		packNoteLine.setReplacementQty(replaceAmount);
		packNoteLine.setReplacementLossQty(replaceLossAmount);
		packNoteLine.setNoChargePrevShortage(shortageAmount);
		packNoteLine.setNoChargePrevRejected(rejectedAmount);
		packNoteLine.setReplaceNoDelQty(replaceNoDelQty);

		return processedDelVars;

	}

	//no delivery qty handling
	private int calculateReplaceNoDelQty(int deliverSoilLossQuantity, int replaceAmount, int replaceLossAmount) {
		// Setting value 2 means a replacement is not delivered. Example: abuse 2 and loss 1 with
		// amounts 3 and 2 give 3.
		return (deliverSoilAbuseQuantity == 2 ? replaceAmount : 0) + (deliverSoilLossQuantity == 2 ? replaceLossAmount : 0);
	}

	private int calculateSoilAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if (processedDelVars == null || processedDelVars.isEmpty()) {
			return 0;
		}
		int soilAmount = 0;
		for (DeliveryVariations delVar : processedDelVars) {
			// Only soil counts (origin 1) with subtypes 0, 1 or 7 make up the soil amount.
			if (delVar.getOrigin() == 1 && (delVar.getSoilCountSubType() == 1 || delVar.getSoilCountSubType() == 0 || delVar.getSoilCountSubType() == 7)) {
				soilAmount += delVar.getAmount();
			}
		}
		return soilAmount;
	}

    /**
     * Sums the amounts of processed variations whose reason code has inventory trigger 11 and
     * ignores the rest. Variations without a reason code never count. A null or empty list gives
     * 0.
     */
    private int calculateAmountForLoanCorrection(ArrayList<DeliveryVariations> processedDelVars) {
        if (processedDelVars == null || processedDelVars.isEmpty()) {
            return 0;
        }
        int soilAmount = 0;
        for (DeliveryVariations delVar : processedDelVars) {
            if (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 11) {
                soilAmount += delVar.getAmount();
            }
        }
        return soilAmount;
    }

    /**
     * Works out the delivered amount of one packing note line from the pending delivery
     * variations. Matching variations are removed from toProcessDelVars through its iterator, so
     * the caller's list shrinks. The variations that were consumed are returned. Without a match
     * the line keeps its standard amount and an empty list comes back.
     */
    private ArrayList<DeliveryVariations> calculateDeliveredAmount(PackingNote packNote,
                                                                   PackingNoteLine packNoteLine,
                                                                   ArrayList<DeliveryVariations> toProcessDelVars,
                                                                   ProductListPerCustomer plpc)
            throws ServerArchipelException {
        ArrayList<DeliveryVariations> processedDelVars = new ArrayList<>();
        Product product = packNoteLine.getProduct();
        SizeDefinition sdf = packNoteLine.getSizeDefinition();
        FinishingMethod finishingMethod = packNoteLine.getFinishingMethod();
        boolean delAmountFixedDelAdjustCirc = false;
        if (hasFixedDeliveryAdjustCirc) {
            ProductListPerDistributionPoint plpd = pdProductListPerDistributionPoint
                    .getPLPD(packNote.getDistributionPoint().getID(), product.getID(),
                            sdf.getID(), finishingMethod.getID());
            delAmountFixedDelAdjustCirc = plpd != null && plpd.getAdjustCircInventory() == 1;
        }
        if (toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            // Both sorts are stable, so the list ends up ordered by delivery date and keeps the
            // amount order within one date. Swapping the two calls would make amount the main key.
            Collections.sort(toProcessDelVars,
                    new MyAmountDeliveryVariationsComparator(isCustomerLLG));
            Collections.sort(toProcessDelVars, new DeliveryDateDeliveryVariationsComparator());
        }
        int varAmount = 0;
        int manualAmount = 0;
        ReasonCode reasonCode = null;
        String reference = null;
        int loanAmount = 0;
        boolean hasManualDV = false;
        DeliveryVariations delVar = null;
        boolean found = false;
        Iterator it = null;
        if (toProcessDelVars != null && !toProcessDelVars.isEmpty()) {
            it = toProcessDelVars.iterator();
            // Origin 7 variations are skipped and can never start a line. The loop stops at the
            // first one that matches product, size definition and finishing method, and it leaves
            // the iterator just past it.
            while (it.hasNext() && !found) {
                delVar = (DeliveryVariations) it.next();
                if (delVar.getOrigin() == 7) {
                    continue;
                }
                found = delVar.getProduct().equals(product)
                        && delVar.getSizeDefinition().equals(sdf)
                        && delVar.getFinishingMethod().equals(finishingMethod);
            }
        }
        if (!found) {
            //no deliveryVariations found for the product
            packNoteLine.setDeliveredAmount(packNoteLine.getStandardAmount());
            return processedDelVars;
        }
        int stockCountQty = 0;
        int normStockLevel = 0;
        int prevDeliveredQty = 0;
        int prevStandardQty = 0;
        boolean customerFreeOfCharge = plpc != null && pdCustomer.isCustomerReturnCleanPerPLPC(plpc.getID());
        boolean fixedAmount = delVar.isFixedAmount();
        // A fixed amount replaces the standard amount, so the standard is zeroed. From here on the
        // delivered amount is varAmount alone and not varAmount plus standard.
        if (fixedAmount) {
            packNoteLine.setStandardAmount(0);
        }
        boolean toBeSold = delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger() == 9;
        // Removes the first matching variation through the iterator. The loop further down goes on
        // from this position, so it only sees variations that come after the first match.
        it.remove();
        // Holds {previous standard qty, previous delivered qty}. It is reset to zeros when the
        // lookup returns null, so the stabilizer adjustment then falls back to the plain amount.
        int[] prevAmounts = new int[2];
        java.sql.Date prevLinenOrderingMethodDate = null;
        // The linen delivery stabilizer path is taken only for ordering method 1 with a non-fixed
        // variation that has a stock count date. The previous amounts are looked up for that date.
        if (hasLINENDELIVERYSTABILIZER && packNote.getCustomer().getLinenOrderingMethod() == 1
                && !delVar.isFixedAmount() && delVar.getStockCountDate() != null) {
            prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(packNote
                    .getDistributionPoint().getID(), product.getID(), sdf.getID(), 
                    finishingMethod.getID(), delVar.getStockCountDate());
            if (prevAmounts == null) {
                prevAmounts = new int[2];
            }
            prevLinenOrderingMethodDate = delVar.getStockCountDate();
            // Keeps the reason code and reference of a variation that makes the running total
            // negative. Here varAmount is still 0, so this means the variation amount is itself
            // negative.
            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount < 0)
                    && delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            prevStandardQty = prevAmounts[0];
            prevDeliveredQty = prevAmounts[1];
            if (prevStandardQty == 0 || prevDeliveredQty == 0) { // No Previous Stock count data available
                varAmount += delVar.getAmount(); // Package Standard is left unchanged
            } else {
                varAmount = (varAmount + delVar.getAmount())
                        + (prevStandardQty - prevDeliveredQty);
                // Adjust Package Standard:
                // old standard + amount + (last Std. amt. - last Del. qty.)
            }

            stockCountQty += delVar.getStockCountQty();
            normStockLevel = delVar.getNormStockLevel();
        } else {
            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount < 0)
                    && delVar.getAmount() < varAmount) {
                reasonCode = delVar.getReasonCode();
                reference = delVar.getReference();
            }
            // Outside the stabilizer path the first matching variation sets varAmount directly
            // instead of adding to it.
            varAmount = delVar.getAmount();
            // The excess charge exclusion only counts positive amounts, and only when the list has
            // a non-zero charge excess. Either the reason code excludes excess charge, or it is an
            // origin 1, subtype 5 variation for a customer who gets clean returns per list.
            if (hasBM2Excess && (delVar.getAmount() > 0 && plpc != null && plpc.getChargeExcess() != 0
                    && (delVar.getReasonCode() != null && delVar.getReasonCode().isExcludeExcessCharge()
                    || delVar.getOrigin() == 1
                    && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge))) {
                packNoteLine.setDeliveredExclExcessQty(packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
            }
            if (delVar.getOrigin() == 1
                    && delVar.getSoilCountSubType() == 4) {
                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
            }
            if (delVar.getOrigin() == 3 && (delVar.getAmount() > 0)
                    && (delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger()
                    != 11 || delVar.getReasonCode() == null)) {
                manualAmount += delVar.getAmount();
                hasManualDV = true;
            }
            // Any trigger other than 11 passes this test, so the check on trigger 3 adds nothing.
            // Unlike the manual amount above, negative amounts count here, but a reason code is
            // required. The running loan total is written as the extra delivery.
            if (delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                    && delVar.getReasonCode() != null
                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                    || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                loanAmount += delVar.getAmount();
                packNoteLine.setExtraDelivery(loanAmount);
            }
        }
        packNoteLine.setReasonCode(reasonCode);
        packNoteLine.setReference(reference);
        delVar.setPackingNote(packNote);
        delVar.setProcessed(true);
        processedDelVars.add(delVar);
        boolean finish = false;
        // The loop goes on only while the amount is above zero. A variation that brings the total
        // to zero or below stops all later matching variations for this line.
        int amount = (fixedAmount ? varAmount : (varAmount + packNoteLine.getStandardAmount()));
        // The loop ends at the first variation for a different product. This depends on the sort
        // keeping variations of one product next to each other.
        while ((it.hasNext() && !finish) && amount > 0) {
            delVar = (DeliveryVariations) it.next();
            if (delVar.getProduct().equals(product) && delVar.getSizeDefinition().equals(sdf)
                    && delVar.getFinishingMethod().equals(finishingMethod)) {
                if (delVar.getOrigin() != 7) {
                    // Fixed variations continue here only when they come from origin 3 or 6. Other
                    // fixed variations are marked processed and stored, and they do not change the
                    // amount.
                    if (!delVar.isFixedAmount() || delVar.getOrigin() == 3
                            || delVar.getOrigin() == 6) {
                        delVar.setProcessed(true);
                        if (hasLINENDELIVERYSTABILIZER && (packNote.getCustomer().getLinenOrderingMethod()
                                == 1) && !delVar.isFixedAmount()
                                && delVar.getStockCountDate() != null) {
                            // Previous amounts are fetched again only when the stock count date
                            // differs from the last one fetched. Variations that share a date
                            // reuse the cached pair.
                            if (ABSDateUtils.compareSQLDates(prevLinenOrderingMethodDate,
                                    delVar.getStockCountDate()) != 0) {
                                prevAmounts = pdPackingNoteLine.computePrevStdAndNormAmounts(
                                        packNote.getDistributionPoint().getID(),
                                        product.getID(), sdf.getID(), finishingMethod.getID(), 
                                        delVar.getStockCountDate());
                                if (prevAmounts == null) {
                                    prevAmounts = new int[2];
                                }
                                prevLinenOrderingMethodDate = delVar.getStockCountDate();
                            }
                            prevStandardQty = prevAmounts[0];
                            prevDeliveredQty = prevAmounts[1];
                            if (delVar.getReasonCode() != null && (delVar.getAmount() + varAmount) < 0
                                        && delVar.getAmount() < varAmount) {
                                reasonCode = delVar.getReasonCode();
                                reference = delVar.getReference();
                            }
                            // Each stabilized variation adds its own previous standard minus
                            // delivered gap. Two variations with the same date therefore add the
                            // same gap twice.
                            varAmount = varAmount + delVar.getAmount() + ((prevStandardQty == 0 || prevDeliveredQty == 0)
                                    ? 0 : (prevStandardQty - prevDeliveredQty));
                            stockCountQty += delVar.getStockCountQty();
                            normStockLevel = delVar.getNormStockLevel();
                            delVar.setPackingNote(packNote);
                            processedDelVars.add(delVar);
                        } else {
                            // This is the amount the line would be delivered with after this
                            // variation. It is used only to decide whether this variation's reason
                            // code should mark the line.
                            int newVariationAmount = delVar.getAmount() + varAmount;
                            int calculatedDeliveredAmount = 0;
                            int deliveredAmount;
                            deliveredAmount = fixedAmount ? newVariationAmount : (newVariationAmount
                                    + packNoteLine.getStandardAmount());

                            if (hasRelatedLoanBilling && manualAmount != 0 && deliveredAmount
                                    < packNoteLine.getStandardAmount() + manualAmount) {
                                // With related loan billing and manual additions, the delivered
                                // amount that falls short of standard plus manual is reduced by
                                // the loan extra delivery. Example: delivered 8, extra 3 gives 5.
                                calculatedDeliveredAmount = deliveredAmount - packNoteLine.getExtraDelivery();
                            }
                            if (delAmountFixedDelAdjustCirc) {
                                // For adjust-circulation lines the value becomes relative to the
                                // standard. A negative result marks the line with this reason
                                // code.
                                calculatedDeliveredAmount = (calculatedDeliveredAmount == 0)
                                        ? deliveredAmount - packNoteLine.getStandardAmount()
                                        : (calculatedDeliveredAmount - packNoteLine.getStandardAmount());
                            }
                            if (delVar.getReasonCode() != null && ((delVar.getAmount() + varAmount < 0)
                                    && delVar.getAmount() < varAmount
                                    || delAmountFixedDelAdjustCirc && calculatedDeliveredAmount < 0)) {
                                reasonCode = delVar.getReasonCode();
                                reference = delVar.getReference();
                            }
                            delVar.setPackingNote(packNote);
                            varAmount = varAmount + delVar.getAmount();
                            processedDelVars.add(delVar);
                            if (hasBM2Excess && (delVar.getAmount() > 0
                                    && plpc != null && plpc.getChargeExcess() != 0
                                    && (delVar.getReasonCode() != null
                                    && delVar.getReasonCode().isExcludeExcessCharge()
                                    || delVar.getOrigin() == 1
                                    && delVar.getSoilCountSubType() == 5 && customerFreeOfCharge))) {
                                packNoteLine.setDeliveredExclExcessQty(
                                        packNoteLine.getDeliveredExclExcessQty() + delVar.getAmount());
                            }
                            if (delVar.getOrigin() == 1
                                    && delVar.getSoilCountSubType() == 4) {
                                packNoteLine.setHeavySoilQty(packNoteLine.getHeavySoilQty() + delVar.getAmount());
                            }
                            if (delVar.getOrigin() == 3 && (delVar.getAmount() > 0)
                                    && ((delVar.getReasonCode() != null && delVar.getReasonCode().getInventoryTrigger()
                                    != 11 || delVar.getReasonCode() == null))) {
                                manualAmount += delVar.getAmount();
                                hasManualDV = true;
                            }
                            if (delVar.getOrigin() == 3 && (delVar.getAmount() != 0)
                                    && delVar.getReasonCode() != null
                                    && (delVar.getReasonCode().getInventoryTrigger() == 3
                                    || delVar.getReasonCode().getInventoryTrigger() != 11)) {
                                loanAmount += delVar.getAmount();
                                packNoteLine.setExtraDelivery(loanAmount);
                            }
                        }
                    } else { //fixed delivery variation
                        try {
                            delVar.setProcessed(true);
                            // A failure to store is only logged. The variation is still removed
                            // from the list below and does not count toward the amount.
                            pdDeliveryVariations.store(delVar);
                        } catch (ServerArchipelException e) {
                            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
                        }

                    }
                    packNoteLine.setReasonCode(reasonCode);
                    packNoteLine.setReference(reference);
                    // Removes every consumed matching variation from the caller's list, the fixed
                    // ones included. Origin 7 variations stay in the list.
                    it.remove();
                } //else origin 7: the delivery variation is ignored
            } else {//delVar belongs to another product
                finish = true;
            }
            // The amount is recomputed after every step, including after fixed variations that did
            // not change it.
            amount = (fixedAmount ? varAmount : (varAmount + packNoteLine.getStandardAmount()));
        }
        if (hasRelatedLoanBilling && hasManualDV) {
            packNoteLine.setManualAmount(manualAmount);
        }
        //overrule amount in case of replaceNoDelQty
        amount -= packNoteLine.getReplaceNoDelQty();
        //set delivered amount
        packNoteLine.setDeliveredAmount(amount);
        // The quantity sold equals the delivered amount only for a trigger 9 first variation or
        // merchandise type 3. Otherwise it is 0.
        packNoteLine.setQtySold(!toBeSold
                && packNoteLine.getProduct().getTypeOfMerchandise() != 3
                ? 0 : packNoteLine.getDeliveredAmount());
        packNoteLine.setStockCountQty(stockCountQty);
        packNoteLine.setNormStockLevel(normStockLevel);
        packNoteLine.setPrevDeliveredQty(prevDeliveredQty);
        packNoteLine.setPrevStandardQty(prevStandardQty);
        // Without a charge excess the whole delivered amount counts as excluded from excess. This
        // overwrites the totals built up above.
        if (hasBM2Excess && (plpc != null && plpc.getChargeExcess() == 0)) {
            packNoteLine.setDeliveredExclExcessQty(amount);
        }
        return processedDelVars;
    }

    /**
     * Writes a summary of the packing note selection parameters to the progress listener, one
     * message per line. Selection or sorting types outside 1 to 3 produce no message for that
     * part.
     */
    public void writePNSelections(ProxyCallbackProgressListener pl,
                                  int selectionType, int sortingType,
                                  java.sql.Date deliveryDate,
                                  boolean skipDepartments, boolean stdDelOnly,
                                  String minDepotCode, String maxDepotCode,
                                  int minRouteNumber, int maxRouteNumber,
                                  long minCustomerNumber, long maxCustomerNumber,
                                  long minDepartmentCode, long maxDepartmentCode,
                                  long minDistributionPointNo, long maxDistributionPointNo,
                                  String minPackingDepartmentCode, String maxPackingDepartmentCode,
                                  java.sql.Date productionDate, java.sql.Time packDeadlineDate
    ) {
        switch (selectionType) {
            case 1:
                pl.setMessage(res.getString("Selection_on_Date"));
                break;
            case 2:
                pl.setMessage(res.getString("Selection_on_Route"));
                break;
            case 3:
                pl.setMessage(res.getString("Selection_on_Customer"));
                break;
        }
        switch (sortingType) {
            case 1:
                pl.setMessage(res.getString("Sort_Notes_on_Route"));
                break;
            case 2:
                pl.setMessage(res.getString("Sort_Notes_on"));
                break;
            case 3:
                pl.setMessage(res.getString("Sort_Notes_on1"));
                break;
        }
        pl.setMessage(res.getString("Delivery_date") + "\t" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(deliveryDate)
                + " " + new SimpleDateFormat("EEEEE 'week' ww").format(deliveryDate));
        if (skipDepartments) {
            pl.setMessage(res.getString("Skip_departments_if"));
        }
        if (stdDelOnly) {
            pl.setMessage(res.getString("Process_Standard"));
        }
        switch (selectionType) {
            case 2:
                pl.setMessage(res.getString("From_depot") + "\t" + minDepotCode + "\t to \t" + maxDepotCode);
                // The route range is shown only when the depot range is a single depot. A null
                // minimum depot also gets there.
                if (minDepotCode != null && !minDepotCode.equals(maxDepotCode)) {
                    break;
                }
                pl.setMessage(res.getString("From_route") + "\t" + minRouteNumber + "\t to \t" + maxRouteNumber);
                break;
            case 3:
                pl.setMessage(res.getString("From_customer") + "\t" + minCustomerNumber + "\t to \t" + maxCustomerNumber);
                // Department and distribution point ranges are shown only when they narrow down a
                // single customer, and distribution points only for a single department.
                if (minCustomerNumber == maxCustomerNumber) {
                    pl.setMessage(res.getString("From_department") + "\t" + minDepartmentCode + "\t to \t" + maxDepartmentCode);
                    if (minDepartmentCode == maxDepartmentCode) {
                        pl.setMessage(res.getString("From_distribution") + "\t" + minDistributionPointNo + "\t to \t" + maxDistributionPointNo);
                    }
                }
                break;
        }
        pl.setMessage(res.getString("From_packing") + "\t" + minPackingDepartmentCode + "\t to \t" + maxPackingDepartmentCode);
        pl.setMessage(res.getString("Production_date") + "\t" + DateFormat.getDateInstance(DateFormat.MEDIUM).format(productionDate)
                + " " + new SimpleDateFormat("EEEEE 'week' ww").format(productionDate));
        pl.setMessage(res.getString("Packing_deadline") + "\t" + packDeadlineDate);

        if (generatePrePackingNotes) {
            pl.setMessage(res.getString("GeneratePrePackingNotes"));
        }
    }

    /**
     * Collects the route stops to deliver for the selection type. Types 2 and 3 add placeholder
     * stops for selected customers who have none. Any other type returns null.
     */
    private List<RouteStop> buildCustomerRouteStopMap(ProxyCallbackProgressListener pl,
                                                      int selectionType,
                                                      java.sql.Date deliveryDate,
                                                      long plantID,
                                                      long businessUnitID,
                                                      String minDepotCode, String maxDepotCode,
                                                      int minRouteNumber, int maxRouteNumber,
                                                      long minCustomerNumber, long maxCustomerNumber,
                                                      long minDistributionPointNo, long maxDistributionPointNo,
                                                      long minDepartmentCode, long maxDepartmentCode) throws ServerArchipelException {
        List<RouteStop> customerRouteStopMap = null;
        pl.setMessage(res.getString("Find_customers"));
        ArrayList<Customer> customers = null;
        switch (selectionType) {
            case 1:
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, null, null, -1, -1);
                break;
            case 2:
                customers = pdCustomer.getAllActiveCustomersProcessedByBUHavingDVAndNotHavingRSID(deliveryDate,
                        plantID, businessUnitID,
                        minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, minDepotCode, maxDepotCode, minRouteNumber, maxRouteNumber);
                customerRouteStopMap = addCustomersWithoutRouteStop(customerRouteStopMap, customers);
                break;
            case 3:
                customers = pdCustomer.getAllActiveCustomersProcessedByBU(deliveryDate, businessUnitID,
                        minCustomerNumber, maxCustomerNumber, plantID);
                customerRouteStopMap = pdRoute.getCustomerRouteStopsToDeliver(deliveryDate,
                        plantID, businessUnitID, minCustomerNumber, maxCustomerNumber,
                        minDistributionPointNo, maxDistributionPointNo, minDepartmentCode,
                        maxDepartmentCode);
                customerRouteStopMap = addCustomersWithoutRouteStop(customerRouteStopMap, customers);
                break;
        }
        return customerRouteStopMap;
    }

    private List<RouteStop> addCustomersWithoutRouteStop(List<RouteStop> customerRouteStopMap, ArrayList<Customer> customers) {
        if (customers == null) return customerRouteStopMap;  // nothing to do

        if (customerRouteStopMap == null) { // nothing in current route stop map
            customerRouteStopMap = new ArrayList<>();
        }
        for (Customer customer : customers) {
            if (!isCustomerContained(customer, customerRouteStopMap)) { 
                // Create a dummy route stop
                RouteStop dummyRS = new RouteStop(-customer.getID()); //use negative customerID as rs id
                dummyRS.setCustomer(customer);
                customerRouteStopMap.add(dummyRS);
            }
        }
        return customerRouteStopMap;
    }

    private boolean isCustomerContained(Customer customer, List<RouteStop> customerRouteStopMap) {
        // Every route stop needs a non-null customer here. The match is by ID and is linear, so
        // adding n customers costs O(n·m).
        return customerRouteStopMap.stream().anyMatch(rs -> rs.getCustomer().getID() == customer.getID());
    }

    /**
     * Checks the days before this one in the same week. Day numbers run from 1 to 7, so day 1
     * always counts as first.
     */
    private boolean isFirstDeliveryOfWeek(java.sql.Date deliveryDate, Department department) throws ServerArchipelException {
        // true if deliveryDate is the first delivery day in this week for
        // the given department
        int currDayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);

        for (int i = 1; i < currDayNo; i++) {
            java.sql.Date prevDate = ABSDateUtils.getDatePlusDays(deliveryDate, i - currDayNo);

            if (isDelivery(prevDate, department)) {
                return false;
            }
        }
        return true;
    }

    private boolean isLastDeliveryOfWeek(java.sql.Date deliveryDate, Department department) throws ServerArchipelException {
        // true if deliveryDate is the last delivery day in this week for
        // the given department
        int currDayNo = ABSDateUtils.getABSDayOfWeek(deliveryDate);

        for (int i = currDayNo + 1; i <= 7; i++) {
            // Looks forward over the rest of the week. Day 7 always counts as last.
            java.sql.Date laterDate = ABSDateUtils.getDatePlusDays(deliveryDate, i - currDayNo);

            if (isDelivery(laterDate, department)) {
                return false;
            }
        }
        return true;
    }

    /**
     * checks if a product can be delivered based on the deliveryDate and the department.
     */
    private boolean isDelivery(Date date, Department department)
            throws ServerArchipelException {
        int depCloseStatus = pdNonBusinessDay.getCloseStatusForDepartment(department.getID(),
                date);
        // The customer-level close status is consulted only when the department has none of its
        // own (status 0).
        if (depCloseStatus == 0) {
            depCloseStatus = pdNonBusinessDay.getCloseStatusForCustomer(department.getCustomer()
                    .getID(),
                    date);
        }
        // For customers with standard quantity definition 2, a date that a non-business day has
        // moved a delivery onto also counts, even if it is not a regular delivery day. All other
        // customers need a regular delivery day.
        if (department.getCustomer().getStandardQtyDefinition() == 2) {
            if (isDeptOpenned(depCloseStatus) &&
                (department.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(date)) ||
                 pdNonBusinessDay.isDateAMovedDeliveryDate(department,
                                                           date))) { //check if the delivery is done on the current date
                return true;
            }
        } else {
            return department.isDeliveredOn(ABSDateUtils.getABSDayOfWeek(date)) &&
                   isDeptOpenned(depCloseStatus);
        }
        return false;
    }

    /**
     * get the next date for the department's deliveryDay and checks if the dept. is closed.
     * if the date is closed it will add another one until it finds an open date.
     */
    public static ArrayList<HelperDay> buildHelperDatesPerDepartment(Date deliveryDate,
                                                                     Department department,
                                                                     NonBusinessDay nbd,
                                                                     PDNonBusinessDay pdNonBusinessDay) throws ServerArchipelException {
        ArrayList<HelperDay> helperDates = new ArrayList<>();
        if (department == null || department.getAllDeliveryDays() == null ||
            department.getAllDeliveryDays().isEmpty()) {
            return helperDates;
        }
        Date nextDate = deliveryDate;
        // With no non-business day given, the start date is treated as open (status 0).
        int depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();

        // A non-zero moveDays shifts the start by that many days. The close status is then taken
        // from the non-business day of the shifted date, not from the original one.
        if (nbd != null && nbd.getMoveDays() != 0) {
            nextDate = ABSDateUtils.getDatePlusDays(deliveryDate, nbd.getMoveDays());
            nbd = pdNonBusinessDay.getDepartmentNonBusinessDay(department,
                                                               nextDate);
            depCloseStatus = nbd == null ? 0 : nbd.getCloseStatus();
        }
        boolean nextDelDayFound = false;
        // The start date is always added, whatever its status. The loop then adds each following
        // day until one is found that is open and is either a regular delivery day or a moved
        // delivery date. That found day is not added to the list. The early return above ensures
        // delivery days exist, but the loop only ends once such a day is reached.
        while (!nextDelDayFound) {
            helperDates.add(new HelperDay(nextDate, depCloseStatus));

            nextDate = ABSDateUtils.getDatePlusDays(nextDate, 1);
            int dayNo = ABSDateUtils.getABSDayOfWeek(nextDate);
            NonBusinessDay nbd1 = pdNonBusinessDay.getDepartmentNonBusinessDay(department,
                                                                               nextDate);
            depCloseStatus = nbd1 == null ? 0 : nbd1.getCloseStatus();
            nextDelDayFound =
                    department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus);
            // Only an open day that is not a regular delivery day is checked for a moved delivery.
            // A closed day never ends the search.
            if (!department.isDeliveredOn(dayNo) && isDeptOpenned(depCloseStatus)) {
                nextDelDayFound =
                        pdNonBusinessDay.isDateAMovedDeliveryDate(department, nextDate);
            }
        }
        return helperDates;
    }

    /**
     * Close statuses 1, 2 and 4 mean closed. Every other value, including 0 for "no entry", counts
     * as open.
     */
    private static boolean isDeptOpenned(final int depCloseStatus) {
        return !(depCloseStatus == 1 ||
                 depCloseStatus == 2 ||
                 depCloseStatus == 4);
    }

    public void checkCOGandSetDelCOGQty(PackingNoteLine pnl,
                                        ProductListPerCustomer plpc) throws ServerArchipelException {
        // The COG quantity is copied from the delivered amount only for merchandise types 1 and 2,
        // and only when the billing rules below apply. Otherwise it is left unchanged.
        if (plpc != null &&
            (pnl.getProduct().getTypeOfMerchandise() == 1 ||
             pnl.getProduct().getTypeOfMerchandise() == 2) &&
            shouldSetDeliveredCOGQty(plpc)) {
            // The delivered amount is used as it stands at call time, so this must run after that
            // amount is final.
            pnl.setDeliveredCogQty(pnl.getDeliveredAmount());
        }
    }

    private boolean shouldSetDeliveredCOGQty(ProductListPerCustomer plpc) throws ServerArchipelException {
        // Two cases apply. Billing method 4 with charge-washes-only-for-COG 3 always qualifies.
        // Billing method 3 with price usage 3 and flag 1 qualifies only if the customer's wash
        // price for this product, size and finishing applies to COG only.
        return (plpc.getBillingMethod() == 4 &&
                plpc.getChargeWashesOnlyForCOG() == 3) ||
               (plpc.getBillingMethod() == 3 &&
                plpc.getPriceUsage() == 3 &&
                plpc.getChargeWashesOnlyForCOG() == 1 &&
                pdCustomerWashPrice.isOnlyCOGWashPrice(plpc.getID(),
                                                           plpc.getProduct().getID(),
                                                           plpc.getSizeDefinition().getID(),
                                                           plpc.getFinishingMethod().getID()));
    }

    /**
     * Orders route stops by route, stop number and customer number.
     */
    private static class MyCustomerComparatorOnRoute implements Comparator<RouteStop> {
        private int selectionType;

        MyCustomerComparatorOnRoute(int selectionType) {
            this.selectionType = selectionType;
        }

        @Override
        public int compare(RouteStop o1, RouteStop o2) {
            int compValue = compareObjectsAsc(o1, o2);
            // In descending mode (selectionType 2) only the ±1 results are flipped. The ±2 results
            // for null stops or stops without a route stop keep their sign, so those entries stay
            // at the end of the list in both directions.
            if (selectionType == 2 && compValue != 2 && compValue != -2) {
                compValue *= -1;
            }
            return compValue;
        }

        private int compareObjectsAsc(RouteStop rs1, RouteStop rs2) {
            if (rs1 == null && rs2 == null) {
                return 0;
            } else if (rs1 == null && rs2 != null) {
                return 2;
            } else if (rs1 != null && rs2 == null) {
                return -2;
            }

            Customer cust1 = rs1.getCustomer();
            Customer cust2 = rs2.getCustomer();

            // A route stop whose ID equals the negated customer ID counts as "no route stop" for
            // this customer. From here on it is treated like a null entry.
            if (rs1.getID() == -cust1.getID()) {
                rs1 = null;
            }

            if (rs2.getID() == -cust2.getID()) {
                rs2 = null;
            }

            // Selection type 3 orders by customer number only and ignores routes and stops.
            if (selectionType == 3) {
                return compareNumbers(cust1.getNumber(), cust2.getNumber());
            }

            // customers with a routestop are placed at the top of the list
            if (rs1 == null && rs2 != null) {
                return 2;
            } else if (rs1 != null && rs2 == null) {
                return -2;
            } else if (rs1 == null && rs2 == null) {
                return compareNumbers(cust1.getNumber(), cust2.getNumber());
            }

            // compare routes
            int compValue = 0;
            // A stop without a route sorts before a stop with a route. Two stops without routes
            // tie here and fall through to stop number and then customer number.
            if ((rs1 != null && rs1.getRoute() == null) && (rs2 != null && rs2.getRoute() != null)) {
                compValue = -1;
            } else if (rs1.getRoute() != null && rs2.getRoute() == null) {
                compValue = 1;
            } else if ((rs1 != null && rs1.getRoute() == null) && (rs2 != null && rs2.getRoute() == null)) {
                compValue = 0;
            } else {
                compValue = ((rs1 != null && rs1.getRoute() != null) && (rs2 != null && rs2.getRoute() != null)) ? compareNumbers(rs1.getRoute().getRouteNumber(), rs2.getRoute().getRouteNumber()) : 0;
            }

            if (compValue != 0) {
                return compValue;
            }
            // compare stops
            compValue = compareNumbers(rs1.getStopNumber(), rs2.getStopNumber());
            if (compValue != 0) {
                return compValue;
            }
            // compare customers
            return compareNumbers(cust1.getNumber(), cust2.getNumber());
        }
    }

    /**
     * helper class for sorting the PackNot
     */
    private static class Old_MySequenceComparator implements Comparator<PackingNoteLine>, Serializable {
        @Override
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            int val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
            if (val != 0) {
                return val;
            }
            // Example: 30 to deliver with maxCartQty 40 gives round(3000 / 40) = 75. The minus
            // sign puts higher percentages first.
            int perc1 = (int)Math.round((double)(pnl1.getToBeDeliveredAmount() * 100) / pnl1.getProduct().getMaxCartQty());
            int perc2 = (int)Math.round((double)(pnl2.getToBeDeliveredAmount() * 100) / pnl2.getProduct().getMaxCartQty());
            return -compareNumbers(perc1, perc2); // should order desc
        }
    }

    /**
     * Compare the packingLine in the given TA (with correct rotation by packingProductType)
     *   This rotation will calculate the percent of fill on the TA
     *   The value returned by this comparator will influence the order in which the packingLines will be added to the TA
     */
    private static class MySequenceComparator implements Comparator<PackingNoteLine>, Serializable {
        private PackingNote packNoteGroup;

        MySequenceComparator(PackingNote packNoteGroup) {
            this.packNoteGroup = packNoteGroup;
        }

        @Override
        public int compare(PackingNoteLine pnl1, PackingNoteLine pnl2) {
            // Packing product type is the primary key and packing sequence the secondary key. The
            // fill percentage only breaks ties within the same type and sequence.
            int val = compareNumbers(pnl1.getProduct().getPackingProductType(), pnl2.getProduct().getPackingProductType());
            if (val != 0) {
                return val;
            }
            val = compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
            if (val != 0) {
                return val;
            }

            boolean baseProduct = (pnl1.getProduct().getPackingProductType() == 1); //Base 1

            // Lines flagged to ignore the transport article use a volume factor of 1.0. Non-base
            // products ignore both factors, because fillPerc is then 1.0.
            double volumeFactor1 = pnl1.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();
            double volumeFactor2 = pnl2.isIgnoreVolumeFactorFromTransportArticle() ? 1.0 : packNoteGroup.getTransportArticle().getVolumeFactor();

            double fillPerc1 = (baseProduct ? (volumeFactor1 * packNoteGroup.getTransportArticle().getMaxFillPercentage() / 100.0) : 1.0);
            double fillPerc2 = (baseProduct ? (volumeFactor2 * packNoteGroup.getTransportArticle().getMaxFillPercentage() / 100.0) : 1.0);

            // Fill percentage is bundles to deliver as a share of cart capacity. For base products
            // (packing type 1), capacity is scaled by the volume factor and the max fill
            // percentage. Example: 120 pieces in bundles of 10 give 12 bundles. With maxCartQty
            // 20, volume factor 1.0 and max fill 80, capacity is 16, so 12 * 100 / 16 = 75. Fuller
            // lines sort first.
            int perc1 = (int)Math.round(((double)pnl1.getToBeDeliveredAmount() / (double)pnl1.getBundleQty() * 100.0) / (pnl1.getProduct().getMaxCartQty() * fillPerc1));
            int perc2 = (int)Math.round(((double)pnl2.getToBeDeliveredAmount() / (double)pnl2.getBundleQty() * 100.0) / (pnl2.getProduct().getMaxCartQty() * fillPerc2));

            return -compareNumbers(perc1, perc2); // should order desc
        }
    }

    private static class MyPNSequenceComparator implements Comparator<PackingNote>, Serializable {
        @Override
        public int compare(PackingNote pn1, PackingNote pn2) {
            // Each packing note is assumed to hold at least one line. Notes are ordered by the
            // packing sequence of their first line only.
            PackingNoteLine pnl1 = pn1.getAllPackingNoteLines().get(0);
            PackingNoteLine pnl2 = pn2.getAllPackingNoteLines().get(0);

            return compareNumbers(pnl1.getPackingSequence(), pnl2.getPackingSequence());
        }
    }

    /**
     * Returns only -1, 0 or 1. The ±2 markers in the route comparator therefore never come from
     * this method.
     */
    private static int compareNumbers(long n1, long n2) {
        if (n1 == n2) {
            return 0;
        } else {
            return n1 < n2 ? -1 : 1;
        }
    }

    /**
     * Add delivery variations to PackingNote. Returns a list with the updated or newly created packing note lines
     * @param pn PackingNote
     * @param delVarID ArrayList of IDs of DeliveryVariations
     * @param isToBeDeliveredForAddToPN selects which quantity must be updated. True = toBeDeliv, false = delivered
     * @param fromExchangeCart true if method was invoked when adding a product from the exchange cart
     * @return ArrayList of PackingNoteLine
     * @throws ServerArchipelException in case of errors
     */
    public ArrayList addToDeliveryNote(PackingNote pn, ArrayList delVarID, boolean isToBeDeliveredForAddToPN,
                                       boolean fromExchangeCart) throws ServerArchipelException {
        ArrayList<PackingNoteLine> delVarReturned = new ArrayList<>();
        if (pn == null || delVarID == null || delVarID.isEmpty()) {
            return delVarReturned;
        }
        Iterator itDelVar = delVarID.iterator();
        ArrayList<DeliveryVariations> verifDelVar = new ArrayList<>();
        try {
            while (itDelVar.hasNext()) {
                long idDV = (Long)(itDelVar.next());
                DeliveryVariations delVars = new DeliveryVariations(idDV);
                pdDeliveryVariations.loadInfo(delVars);
                ArrayList pns = new ArrayList();

                pns.add(pn);

                PackingNoteLine pnl = getMatchingPackingNoteLine(
                        delVars, pns);
                long pnlID = 0;
                // A line not found among the note's loaded lines is looked up in the database.
                // This happens only when the note is already stored (ID > 0). A failed lookup is
                // only logged, and processing continues as if no line existed.
                if (pnl == null && pn.getID() > 0) {
                    try {
                        pnlID = pdPackingNoteLine.getPackingNoteLine(pn.getID(), delVars.getProduct().getID(), //selects ID of a packNoteLine
                                                                     delVars.getSizeDefinition().getID(),
                                                                     delVars.getFinishingMethod().getID());
                        if (pnlID > 0) {
                            pnl = new PackingNoteLine(pnlID);
                            pnl.setProduct(delVars.getProduct());
                            pnl.setSizeDefinition(delVars.getSizeDefinition());
                            pnl.setFinishingMethod(delVars.getFinishingMethod());
                            pnl.setID(pnlID);
                            pdPackingNoteLine.loadInfo(pnl);
                        }
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                if (pnl != null) {
                    pnl.setProduct(delVars.getProduct());
                    pnl.setSizeDefinition(delVars.getSizeDefinition());
                    pnl.setFinishingMethod(delVars.getFinishingMethod());
                    if (pnlID > 0) {
                        pnl.setID(pnlID);
                    }
                    pdPackingNoteLine.loadInfo(pnl);
                    // The flag selects which quantity the variation adds to. The variation amount
                    // is raised in both cases.
                    if (isToBeDeliveredForAddToPN) {
                        pnl.setToBeDeliveredAmount(pnl.getToBeDeliveredAmount() +
                                                   delVars.getAmount());
                        createPackingNoteLinePackContents(pn, delVars, pnl);
                    } else {
                        pnl.setDeliveredAmount(pnl.getDeliveredAmount() +
                                               delVars.getAmount());
                    }
                    pnl.setVariationAmount(pnl.getVariationAmount() +
                                           delVars.getAmount());
                    // A variation either raises the rent-update quantity or sets the adjustment
                    // reason, never both.
                    if (delVars.isUpdateRentQty()) {
                        pnl.setUpdateRentQty(pnl.getUpdateRentQty() +
                                             delVars.getAmount());
                    } else {
                        pnl.setAdjustmentReason(delVars.getAdjustmentReason());
                    }
                    pnl.setPackingNote(pn);

                    pdPackingNoteLine.store(pnl);

                    // The same line can be matched by several variations. It is returned once but
                    // stored after each one.
                    if (!delVarReturned.contains(pnl)) {
                        delVarReturned.add(pnl);
                    }
                } else {
                    // A negative variation cannot create a new line; it may only reduce an
                    // existing one.
                    if (delVars.getAmount() < 0) {
                        throw new ServerArchipelException(res.getString("msgAddToExistingMinusDV"));
                    }
                    // Within one call, a second variation for the same distribution point,
                    // product, size and finishing does not create another line. It is still marked
                    // processed below.
                    Iterator<DeliveryVariations> itList = verifDelVar.iterator();
                    boolean foundDelVar = false;
                    while (itList.hasNext() && !foundDelVar) {
                        DeliveryVariations delVarList = itList.next();
                        if (delVarList.getDistributionPoint().getID() ==
                            delVars.getDistributionPoint().getID() &&
                            delVarList.getProduct().getID() ==
                            delVars.getProduct().getID() &&
                            delVarList.getSizeDefinition().getID() ==
                            delVars.getSizeDefinition().getID() &&
                            delVarList.getFinishingMethod().getID() ==
                            delVars.getFinishingMethod().getID()) {
                            foundDelVar = true;
                        }
                    }

                    if (!foundDelVar) {
                        int amount = delVars.getAmount();
                        int minQty = 0, newRentalQuantity;
                        ProductListPerCustomer plpc = pdProductListPerCustomer.getPLPCForPNGeneration(pn.getDeliveryDate(),
                                pn.getDistributionPoint().getDepartment().getCustomer().getID(),
                                delVars.getProduct().getID(),
                                delVars.getSizeDefinition().getID(),
                                delVars.getFinishingMethod().getID());
                        // Only billing method 2 imposes a minimum. An explicit minimum quantity
                        // wins. Otherwise the minimum is the turnaround percentage of the current
                        // rental quantity, rounded up. Example: 30 % of 17 gives 5.1, which
                        // becomes 6.
                        if (plpc != null
                            &&
                            plpc.getBillingMethod() == 2) {
                            if (plpc.getMinimumQuantity() > 0) {
                                minQty = plpc.getMinimumQuantity();
                            } else {
                                newRentalQuantity = pdRentalQuantityAdjustment.getRentAmountForCustomerAndProduct(delVars.getDistributionPoint().getDepartment().getCustomer().getID(),
                                        delVars.getProduct().getID(),
                                        delVars.getSizeDefinition().getID(),
                                        delVars.getFinishingMethod().getID(),
                                        pn.getDeliveryDate());

                                minQty = (int)(ABSNumberUtils.roundUp((plpc.getMinimumTurnAround() *
                                                                       newRentalQuantity) /
                                                                      100.0));
                            }
                        }
                        // The minimum only raises the amount and never lowers it.
                        if (minQty != 0 && minQty > amount) {
                            amount = minQty;
                        }
                        PackingNoteLine packNoteLine = new PackingNoteLine();
                        packNoteLine.setDetPlantProductSettings(false);
                        packNoteLine.setProduct(delVars.getProduct());
                        packNoteLine.setSizeDefinition(delVars.getSizeDefinition());
                        packNoteLine.setFinishingMethod(delVars.getFinishingMethod());
                        packNoteLine.setLocation(null); // we'll get from prod plant settings
                        packNoteLine.setRemarkForPackingInstructions(null); // we'll get from prod plant settings
                        packNoteLine.setPackingNote(new PackingNote(pn.getID()));
                        packNoteLine = pdPackingNoteLine.getProductPlantSettings(packNoteLine,	pn.getDistributionPoint().getID());
                        setMaxCartQty(packNoteLine, pn, fromExchangeCart);

                        int stdPackAmount = packNoteLine.getBundleQty();
                        // Rounding to bundle quantity applies only for bundles larger than 1 and
                        // departments using standard pack amounts.
                        if (stdPackAmount > 1
                            && pn.getDistributionPoint().getDepartment().isStandardPackAmount()) {
                            amount = calculateDelAmountBasedOnBundleQty(amount,
                                                                        stdPackAmount);
                        }
                        if (isToBeDeliveredForAddToPN) {
                            packNoteLine.setToBeDeliveredAmount(amount +
                                                                packNoteLine.getToBeDeliveredAmount());
                        } else {
                            packNoteLine.setDeliveredAmount(amount +
                                                            packNoteLine.getDeliveredAmount());
                        }
                        packNoteLine.setVariationAmount(amount +
                                                        packNoteLine.getVariationAmount());
                        if (!delVarReturned.contains(packNoteLine)) {
                            delVarReturned.add(packNoteLine);
                        }
                        // The line must be created first, because the pack-content rows below are
                        // keyed by its new ID.
                        packNoteLine.setID(pdPackingNoteLine.create(packNoteLine));
                        createPackingNoteLineForPackContentList(pn, isToBeDeliveredForAddToPN, packNoteLine);
                        verifDelVar.add(delVars);
                    }
                }
                try {
                    if (pn.getID() > 0) {
                        delVars.setPackingNote(pn);
                    }
                    delVars.setProcessed(true);
                    // The copy is what gets stored and totalled, so the fields of delVars can be
                    // reset afterwards without affecting it.
                    DeliveryVariations delVarsExist = (DeliveryVariations)delVars.makeCopy();
                    int dvAmount = 0;
                    pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(delVarsExist,
                                                                                 true);
                    try {
                        dvAmount =
                                pdDeliveryVariations.getExistenDeliveryVariationsTotalAmount(delVarsExist);
                    } catch (Exception ex) {
                        ExceptionHandlerServer.addToLogOnly(ex.getMessage());
                    }
                    // If the existing variations for this item total less than zero, the remainder
                    // is re-created as a new unprocessed variation for the next day. It has origin
                    // 4, ID -1 and no reference, and records this note as its cause. A failure
                    // while totalling leaves dvAmount at 0, so nothing is carried over.
                    if (dvAmount < 0) {
                        delVars.setProcessed(false);
                        delVars.setCauseNote(delVars.getPackingNote());
                        delVars.setDeliveryDate(ABSDateUtils.getDatePlusDays(
                                delVars.getPackingNote().getDeliveryDate(),
                                1));
                        delVars.setPackingNote(null);
                        delVars.setAmount(dvAmount);
                        delVars.setOrigin(4);
                        delVars.setReference(null);
                        delVars.setID(-1L);
                        pdDeliveryVariations.createOrStoreDV(delVars, true);
                    }
                } catch (Exception ex) {
                    // Every variation is stored as it is processed. If a later one fails, the
                    // handler receives the error, and the earlier changes have already been
                    // written.
                    throw new Exception(ex.getMessage(), ex);
                }
            }
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex);
        }
        return delVarReturned;
    }

    private void createPackingNoteLineForPackContentList(PackingNote pn, boolean isToBeDeliveredForAddToPN, PackingNoteLine packNoteLine) throws ServerArchipelException {
        // Pack contents are created only for to-be-delivered additions. Existing content rows are
        // not duplicated.
        ArrayList<PackContents> contents = isToBeDeliveredForAddToPN ? pdPackContent.getAggregateContent(packNoteLine.getProduct().getID(), pn.getDeliveryDate()) : null;
        if (contents != null) {
            packNoteLine.getProduct().setAllPackContents(contents);
            packNoteLine.getProduct().setPack(true);
            for (PackContents packContent : contents) {
                if (!pdPackingNoteLine.existsPackingNoteLineContentForPNL(packNoteLine.getID(), packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID())) {
                    pdPackingNoteLine.createPackingNoteLineContents(packNoteLine, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), packContent.getAmount());
                }
            }
        }
    }

    /**
     * Creates the missing pack content lines of a packing note line for the
     * packed product of a DeliveryVariations(DV)
     * @param pn PackingNote
     * @param delVars DeliveryVariations
     * @param pnl PackingNoteLine
     * @throws ServerArchipelException in case of errors
     */
    private void createPackingNoteLinePackContents(PackingNote pn, DeliveryVariations delVars, PackingNoteLine pnl) throws ServerArchipelException {
        ArrayList contents = pdPackContent.getAggregateContent(pnl.getProduct().getID(), pn.getDeliveryDate());
        if (contents != null) {
            pnl.getProduct().setAllPackContents(contents);
            pnl.getProduct().setPack(true);
            Iterator it = contents.iterator();
            while (it.hasNext()) {
                PackContents packContent = (PackContents)it.next();
                if (!pdPackingNoteLine.existsPackingNoteLineContentForPNL(pnl.getID(), packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID())) {
                    // A new content row gets the pack's own amount plus the variation amount. Rows
                    // that already exist are left untouched.
                    pdPackingNoteLine.createPackingNoteLineContents(pnl, packContent.getProduct().getID(), packContent.getSizeDefinition().getID(), packContent.getFinishingMethod().getID(), (packContent.getAmount() + delVars.getAmount()));
                }
            }
        }
    }
	

	private void createPackingNoteLineDetails(PackingNoteLine packNoteLine, StandardDeliveryLine sdl, int dayNR) {
		ArrayList<StandardDeliveryAmntDetails> standardDeliveryAmtDetailsList = sdl.getAllAmountsDetails(dayNR);
		if(standardDeliveryAmtDetailsList != null && !standardDeliveryAmtDetailsList.isEmpty()) {
			ArrayList<PackingNoteLineDetails> pnldls = new ArrayList<>();
			int itemNRIndex = 0;
			for(StandardDeliveryAmntDetails stdAmtDet: standardDeliveryAmtDetailsList) {
	    		PackingNoteLineDetails pnld = new PackingNoteLineDetails();
	    		// The offset is looked up only once, on the first detail, and then applies to
	    		// every later detail of the same call; if the first item is not a duplicate, none
	    		// of them is shifted.
	    		if(allowDuplicteCPL && itemNRIndex == 0 && packNoteLine.getPackingNoteLineDetails() != null) {
	    			itemNRIndex = isItemDuplicated(packNoteLine.getPackingNoteLineDetails(), stdAmtDet.getItemNumber());
	    		}
	    		// Without duplicate handling the item number is copied unchanged, so repeated
	    		// calls for the same line can append details with clashing item numbers.
	    		pnld.setItemNumber(stdAmtDet.getItemNumber() + itemNRIndex);
	    	    pnld.setQuantity(stdAmtDet.getQuantity());
	    	    pnld.setInstructions(stdAmtDet.getInstructions());
	    	    pnldls.add(pnld);
	    	}
			
			// Details are appended, never replaced, so each call for the same day adds to what
			// earlier calls left on the line.
			if(packNoteLine.getPackingNoteLineDetails() != null) {
				packNoteLine.getPackingNoteLineDetails().addAll(pnldls);
			} else {
				packNoteLine.setPackingNoteLineDetails(pnldls);
			}
		}
	}

	private int isItemDuplicated(ArrayList<PackingNoteLineDetails> details, int itemNR) { 
		for (PackingNoteLineDetails pnlAmtDet : details) {
			if(pnlAmtDet.getItemNumber() == itemNR) {
				// When the item number already exists, the offset returned is the last detail's
				// item number, not a count. Example: existing items 1,2,3 and a new item 2 give
				// offset 3, so the new details become 5, 6, ...
				return details.get(details.size()-1).getItemNumber();
			}
		}
		return 0;
	}
	
	private static class MyLoadOptimizerComparator implements Comparator<PackingNoteLine>, Serializable {
		/*
		 * Packing Group 
		 * Packing Product Type
		 * Packing Sequence
		 * Max Cart Quantity DESC 
		 * Product Code ASC
		 */
		@Override
		public int compare(PackingNoteLine o1, PackingNoteLine o2) {
			Product prod1 = o1.getProduct();
			Product prod2 = o2.getProduct();
			int val = compareNumbers(prod1.getPackingGroup(), prod2.getPackingGroup());
			if (val != 0) return val;
			val = compareNumbers(prod1.getPackingProductType(), prod2.getPackingProductType());
			if (val != 0) return val;
			val = compareNumbers(o1.getPackingSequence(), o2.getPackingSequence());
			if (val != 0) return val;
			// Max cart quantity is negated after comparing, so larger carts sort first while every
			// other key is ascending.
			val = compareNumbers(prod1.getMaxCartQty(), prod2.getMaxCartQty());
			if (val != 0) return val*-1;
			// Product code is the last key; two lines of the same product with equal sequence
			// compare as equal.
			return prod1.getCode().compareTo(prod2.getCode());
		}
	};
	
	/**
	 * moves from the received packingnote the lines that should not be put in cart to a copy of it:
	 * lines without max cart quantity or without packing group, or with nothing to be delivered
	 */
	private PackingNote makePackingNoteNotonCart(PackingNote packNote) {
		PackingNote pn = (PackingNote)packNote.makeCopy();
		pn.setAllPackingNoteLines(new ArrayList<>());
		// The copy shares the container list of the source note.
		pn.setAllPNContainers(packNote.getAllPNContainers());
		Iterator it = packNote.getAllPackingNoteLines().iterator();
		while (it.hasNext()) {
			PackingNoteLine pnl = (PackingNoteLine)it.next();
			// Lines are taken from the source note while it is being iterated, so only the
			// iterator may remove them. A line is moved if it has no max cart quantity, no packing
			// group, or a to-be-delivered amount of zero or less.
			if (pnl.getProduct().getMaxCartQty()==0 ||
					pnl.getProduct().getPackingGroup()==0 || !(pnl.getToBeDeliveredAmount() > 0)) {
				// Moved lines lose their previous rejected and shortage no-charge counts.
				pnl.setNoChargePrevRejected(0);
				pnl.setNoChargePrevShortage(0);
				pn.getAllPackingNoteLines().add(pnl);
				it.remove();
			}
		}
		// if no lines were moved
		if (pn.getAllPackingNoteLines().isEmpty()) return null;
		return pn;
	}
	
	private boolean processRQAFixedDelivery(ProxyCallbackProgressListener pl, PackingNote packNote, 
			PackingNoteLine packNoteLine, int amount, ProductListPerDistributionPoint plpd, long delVarID) throws ServerArchipelException {
    	boolean rqaCreated = true;
    	// An adjustment is only needed when the fixed amount differs from the standard amount; its
    	// quantity is standard minus amount, e.g. 10 standard and 7 delivered give +3.
    	if (packNoteLine.getStandardAmount() - amount != 0) {
        	ReasonCode rc = pdReasonCode.getFixedDeliveryAdjustCircRC();
        	if (rc == null) {
        		// With no reason code set up, the delivered amounts are still recalculated below;
        		// only the adjustment is skipped and a warning is shown.
        		rqaCreated = false;
        		pl.setWarningMessage("\t" + res.getString("No_RQA_Created"));
        	} else {
    			RentalQuantityAdjustment rentalQtyAdjustment = new RentalQuantityAdjustment();
    			rentalQtyAdjustment.setProductListPerDistributionPoint(plpd);
    			rentalQtyAdjustment.setAdjustmentDate(packNote.getDeliveryDate());
    			rentalQtyAdjustment.setQuantity(packNoteLine.getStandardAmount() - amount);
    			rentalQtyAdjustment.setRemark("0");
    			rentalQtyAdjustment.setOrigin(0);
    			rentalQtyAdjustment.setSampleItem(true);
    			rentalQtyAdjustment.setReasonCode(rc);
    			rentalQtyAdjustment.setDeliveryVariation(new DeliveryVariations(delVarID));
    			try {
    				// An existing matching adjustment gets this quantity added to it, otherwise a
    				// new one is created, so reruns add up instead of making duplicates.
    				long rqaID = pdRentalQuantityAdjustment.getUnique(rentalQtyAdjustment);
					if(rqaID > 0) {    						
						updateRQAForPNL(rentalQtyAdjustment, rqaID); 
					} else {
						rqaID = createRQAForPnl(rentalQtyAdjustment);
					}
    				packNoteLine.setRqaIDS(new ArrayList<>(Arrays.asList(rqaID)));
					rqaCreated = true;
    			}
    			catch(Exception e) {
    				// Errors are only logged and the method still returns true, so the caller
    				// cannot tell that no adjustment was stored.
    				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
    			}
        	}
    	}    	    	    	

		// Manual amounts are counted only for customers with related loan billing; in both cases
		// the shortage or overdelivery value is added on top.
		if(hasRelatedLoanBilling && packNoteLine.getManualAmount() > 0) {
			packNoteLine.setToBeDeliveredAmount(
	    			packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery);
	    	packNoteLine.setDeliveredAmount(
	    			packNoteLine.getStandardAmount() + packNoteLine.getManualAmount() + shortageOverdelivery); 
		} else {
	    	packNoteLine.setToBeDeliveredAmount(
	    			packNoteLine.getStandardAmount() + shortageOverdelivery);
	    	packNoteLine.setDeliveredAmount(
	    			packNoteLine.getStandardAmount() + shortageOverdelivery); 
		}
    	if (packNoteLine.getStandardAmount() == 0 && packNoteLine.getToBeDeliveredAmount() == 0) {
    		packNoteLine.setVariationAmount(0);
    	}
		return rqaCreated;    	
	}

	private void updateRQAForPNL(RentalQuantityAdjustment rentalQtyAdjustment, long rqaID)
			throws ServerArchipelException {
		int quantity = rentalQtyAdjustment.getQuantity();
		rentalQtyAdjustment.setID(rqaID);
		pdRentalQuantityAdjustment.loadInfo(rentalQtyAdjustment);
		// The new quantity is added to the stored one, e.g. stored 4 plus new 3 saves 7.
		rentalQtyAdjustment.setQuantity(quantity + rentalQtyAdjustment.getQuantity());
		pdRentalQuantityAdjustment.storeInfo(rentalQtyAdjustment);
	}

	private long createRQAForPnl(RentalQuantityAdjustment rentalQtyAdjustment) throws ServerArchipelException {
		DeliveryVariations deliveryVariations = rentalQtyAdjustment.getDeliveryVariation();
		// A negative ID marks a variation that was never stored, so the link is dropped before
		// create.
		if(deliveryVariations != null && deliveryVariations.getID() < 0) {
			rentalQtyAdjustment.setDeliveryVariation(null);
		}
		long rqaID = pdRentalQuantityAdjustment.create(rentalQtyAdjustment);
		// Autosoil for the product list entry is refreshed after every new adjustment.
		productService.updateAutosoilForPLPC(rentalQtyAdjustment.getProductListPerDistributionPoint().getID());
		return rqaID;
	}

	private void createExtraBagsBT(ArrayList<PackingNote> packingNotePerCust, long processBUId) throws ServerArchipelException{
		int noRegularBags = 0;
		PackingNote lastGeneratedPN = new PackingNote();
		long lastPNId = 0;
		long noExtraBags = 0;
		if(packingNotePerCust != null && !packingNotePerCust.isEmpty()) {
			for(PackingNote pn: packingNotePerCust) {
				noRegularBags++;
				// The note with the highest ID is taken as the last generated one and carries all
				// extra bag tags.
				if(lastPNId < pn.getID()) {
					lastPNId = pn.getID();
					lastGeneratedPN = pn;
				}
				noExtraBags += pdPackingNoteLine.getExtraBagsQty(pn.getID());
			}
			
			try {
				// Extra bags are the sum of each note's line extras plus a count that depends on
				// the number of notes.
				noExtraBags += pdPackingNote.getNumberOfExtraBags(processBUId, noRegularBags);
				long stayID = pdStay.getStayID(6, 10);
				pdPackingNote.loadInfo(lastGeneratedPN);
				for(int i = 1; i <= noExtraBags; i++) {
					BagTag bagTag = new BagTag();
					// Every extra bag gets the same primary ID, the note number followed by a
					// percent sign.
					bagTag.setPrimaryID(lastGeneratedPN.getNoteNumber() + "%");
					bagTag.setDistributionPoint(lastGeneratedPN.getDistributionPoint());
					bagTag.setPackingNote(lastGeneratedPN);
					bagTag.setStay(new Stay(stayID));
					bagTag.setStatus(0);
					bagTag.setUnexpected(false);
					bagTag.setExtraBag(true);
					bagTag.setPriority(0);
					bagTag.setDeliveryDate(lastGeneratedPN.getDeliveryDate());
					pdBagTag.create(bagTag);
				}
			} catch(Exception e) {
				// A failure can stop partway, leaving the bags created so far in place.
				ExceptionHandlerServer.handle(e);
			}
		}
	}
	
	public void updateProcessedDVNotOnPN(ArrayList idArray) throws ServerArchipelException {
		// Null or empty input does nothing.
		if(idArray == null || idArray.isEmpty()) return;
		pdDeliveryVariations.updateProcessedDVNotOnPN(idArray);
	}
	
	
	private int calculateHeavyAndCleanAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return 0;
		
		return processedDelVars.stream()
				.filter((delVar) -> isSoilCountHeavyOrCleanReturn(delVar))
				.mapToInt(delVar -> delVar.getAmount())
				.sum();
	}

	private boolean isSoilCountHeavyOrCleanReturn(DeliveryVariations delVar) {
		// Only origin 1 variations with soil count subtype 4 or 5 count toward this sum.
		return delVar.getOrigin() == 1 && 
				(delVar.getSoilCountSubType() == 4 || 
						delVar.getSoilCountSubType() == 5);
	}


	public static class MyProcessDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {

		private boolean hasRelatedLoanBilling;

		public MyProcessDeliveryVariationsComparator(boolean hasRelatedLoanBilling) {
			this.hasRelatedLoanBilling = hasRelatedLoanBilling;
		}

		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

			// Mixed signs sort first: a negative amount goes before a positive one. The product
			// test is zero when either amount is zero, so zero amounts fall through to the later
			// rules; very large amounts can overflow the int product and flip the sign test.
			if (dv1.getAmount() * dv2.getAmount() < 0) {
				return dv1.getAmount() < 0 && dv2.getAmount() > 0 ? -1 : 1;
			} else if(hasRelatedLoanBilling && dv1.getOrigin() != dv2.getOrigin()
					&& (dv1.getOrigin() == 3
						&& (dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
						|| dv1.getReasonCode() == null)
					|| dv2.getOrigin() == 3
						&& (dv2.getReasonCode() != null && dv2.getReasonCode().getInventoryTrigger() != 11
						|| dv2.getReasonCode() == null))) {
				// origin 3 without reason code trigger 11 comes first
				return dv1.getOrigin() == 3
						&& (dv1.getReasonCode() != null && dv1.getReasonCode().getInventoryTrigger() != 11
						|| dv1.getReasonCode() == null) ? -1 : 1;
			} else if (dv1.isUpdateRentQty() != dv2.isUpdateRentQty()) {
				// Variations that update the rent quantity come first; then those with an end date
				// go before open-ended ones.
				return dv1.isUpdateRentQty() ? -1 : 1;
			} else if (dv1.getEndDate() == null && dv2.getEndDate() != null) {
				return 1;
			} else if (dv1.getEndDate() != null && dv2.getEndDate() == null) {
				return -1;
			} else if(!dv1.getDeliveryDate().equals(dv2.getDeliveryDate())) {
				return dv1.getDeliveryDate().compareTo(dv2.getDeliveryDate());
			} else if (dv1.getAdjustmentReason() == null && dv2.getAdjustmentReason() != null) {
				return 1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() == null) {
				return -1;
			} else if (dv1.getAdjustmentReason() != null && dv2.getAdjustmentReason() != null && !dv1.getAdjustmentReason().getCode().equals(dv2.getAdjustmentReason().getCode())) {
				return dv1.getAdjustmentReason().getCode().compareTo(dv2.getAdjustmentReason().getCode());
			} else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType()){
				// Subtype 3 goes first, then 2; for other differing subtypes the amount decides.
				if(dv1.getSoilCountSubType() == 3 ) return -1;
				if(dv2.getSoilCountSubType() == 3 ) return 1;
				if(dv1.getSoilCountSubType() == 2 ) return -1;
				if(dv2.getSoilCountSubType() == 2 ) return 1;
			}
			// Final tie-break sorts larger amounts first but never returns 0, so two equal
			// variations compare as -1 both ways; this breaks the Comparator contract and a strict
			// sort may throw on such input.
			return (dv1.getAmount() >= dv2.getAmount()) ? -1 : 1;
		}
	
	}

	public static class LoadOptimizerDeliveryVariationsComparator implements java.util.Comparator, Serializable {

		public int compare(Object o1, Object o2) {

			DeliveryVariations dv1 = (DeliveryVariations) o1;
			DeliveryVariations dv2 = (DeliveryVariations) o2;
			// A null on either side counts as equal to anything, which leaves nulls wherever the
			// sort happens to place them.
			if (dv1 == null || dv2 == null) return 0;
			
			
			// soil count sub type 3 first
			if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv1.getSoilCountSubType() == 3)
				return -1;
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv2.getSoilCountSubType() == 3)
				return 1;

            // then soil count sub type 2
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv1.getSoilCountSubType() == 2)
				return -1;
			else if (dv1.getSoilCountSubType() != dv2.getSoilCountSubType() && dv2.getSoilCountSubType() == 2)
				return 1;
			
			else if (dv1.getSoilCountSubType() == dv2.getSoilCountSubType() 
					&& (dv1.getSoilCountSubType() == 2 ||
					dv1.getSoilCountSubType() == 3))
				return ABSNumberUtils.compareIntegers(dv1.getAmount(), dv2.getAmount());
			
			
			// different sign
			else if(dv1.getAmount() * dv2.getAmount()<=0) {
				// -x +x
				if(dv1.getAmount() < 0 && dv2.getAmount() >= 0)  return -1;
				// +x -x
				else if(dv2.getAmount() < 0 && dv1.getAmount() >= 0)  return 1;
			}
			
			// reason code with inventory trigger 11
			if (dv1.getReasonCode() != null && !dv1.getReasonCode().equals(dv2.getReasonCode())
					&& dv1.getReasonCode().getInventoryTrigger() == 11) {
				// Returns 0 against an origin 1 variation even though the two differ, so ordering
				// among trigger 11 and origin 1 entries is not transitive and depends on input
				// order.
				if (dv2.getOrigin() == 1)
					return 0;
				else
					return -1;
			}
			else if (dv2.getReasonCode() != null && !dv2.getReasonCode().equals(dv1.getReasonCode())
					&& dv2.getReasonCode().getInventoryTrigger() == 11) {
				if (dv1.getOrigin() == 1)
					return 0;
				else
					return 1;
			}
			// different origin, origin 1 first
			else if(dv1.getOrigin() != dv2.getOrigin()) {
				if (dv1.getOrigin() == 1)
					return -1;
				else if (dv2.getOrigin() == 1)
					return 1;
			}


			return 0;
		}
	}
	
	
	private boolean isOutstandingAmount(ArrayList<DeliveryVariations> processedDelVars) {
		if(processedDelVars == null || processedDelVars.isEmpty()) return false;
		return processedDelVars.stream().anyMatch((delVar) -> delVar.isOutstanding());
	}
	
	private int getRQA(PackingNoteLine packingNoteLine, PackingNote packingNote) throws ServerArchipelException {
		// Checks run only for SMG customers when variations and lines without an adjustment are
		// both disallowed; otherwise 0 is returned.
		if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA || !isCustomerSMG 
				|| packingNoteLine == null || packingNote == null) return 0;
		final DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
		dtoRentAmountPLPCCustomerInput.setCustomerID(packingNote.getCustomer().getID());
		dtoRentAmountPLPCCustomerInput.setProductID(packingNoteLine.getProduct().getID());
		dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(packingNoteLine.getSizeDefinition().getID());
		dtoRentAmountPLPCCustomerInput.setFinishingMethodID(packingNoteLine.getFinishingMethod().getID());		
		dtoRentAmountPLPCCustomerInput.setDate(packingNote.getDeliveryDate());
		dtoRentAmountPLPCCustomerInput.setDistributionPointID(packingNote.getDistributionPoint().getID());
		dtoRentAmountPLPCCustomerInput.setOrigin(0);
		dtoRentAmountPLPCCustomerInput.setNoLoan(false);
		dtoRentAmountPLPCCustomerInput.setCheckSampleItem(false);
		dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
		return pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
	}
	
	private void checkAndProcessStandReductionForPNL(ProxyCallbackProgressListener proxyPL, PackingNoteLine packingNoteLine,
				PackingNote packingNote, int previousRQA) throws ServerArchipelException {
			if (isAllowDelvarWithoutRQA || isAllowDNLinesWithoutRQA || !isCustomerSMG
					|| packingNoteLine == null || packingNote == null) return;
			// Only a line that had a positive rent amount before can be reset; the amount is then
			// recalculated with the same inputs plus the extra calculation flags turned off.
			if(previousRQA > 0) {
				final DTORentAmountPLPCCustomerInput dtoRentAmountPLPCCustomerInput = new DTORentAmountPLPCCustomerInput();
				dtoRentAmountPLPCCustomerInput.setCustomerID(packingNote.getCustomer().getID());
				dtoRentAmountPLPCCustomerInput.setProductID(packingNoteLine.getProduct().getID());
				dtoRentAmountPLPCCustomerInput.setSizeDefinitionID(packingNoteLine.getSizeDefinition().getID());
				dtoRentAmountPLPCCustomerInput.setFinishingMethodID(packingNoteLine.getFinishingMethod().getID());
				dtoRentAmountPLPCCustomerInput.setDate(packingNote.getDeliveryDate());
				dtoRentAmountPLPCCustomerInput.setDistributionPointID(packingNote.getDistributionPoint().getID());
				dtoRentAmountPLPCCustomerInput.setOrigin(0);
				dtoRentAmountPLPCCustomerInput.setNoLoan(false);
				dtoRentAmountPLPCCustomerInput.setCheckSampleItem(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMaterialMaintenance(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMBYO(false);
				dtoRentAmountPLPCCustomerInput.setCalculateMaterialLoss(false);

				int currentRQA = pdRentalQuantityAdjustment.getRentAmountPerPLPCustomer(dtoRentAmountPLPCCustomerInput);
				// When the rent amount has dropped to zero or below while items are still due, the
				// line is zeroed and an error is reported instead of delivering.
				if(currentRQA <= 0 && (packingNoteLine.getDeliveredAmount() > 0 || packingNoteLine.getToBeDeliveredAmount() > 0)) {
					proxyPL.setErrorMessage(
							res.getString(
									"msgCircInvBecomesZero")
									+ " " + res.getString("msgProductCode") + " "
									+ packingNoteLine.getProduct().getCode()
									+ ", " + res.getString("msgSizeCode") + " "
									+ packingNoteLine.getSizeDefinition().getCode()
									+ ", " + res.getString(
											"msgFinMethod")
									+ " "
									+ packingNoteLine.getFinishingMethod().getCode() + "\n"
									+ res.getString("msgNoItemsDelivered"));
					packingNoteLine.setToBeDeliveredAmount(0);
					packingNoteLine.setDeliveredAmount(0);
					packingNoteLine.setStandardAmount(0);
					packingNoteLine.setVariationAmount(0);
				}
			}
		}

    /**
     * Orders delivery variations so that those with a reason code come before those without,
     * rent-quantity updates before others, and reason codes with inventory trigger 3 first, while
     * sample issues sink behind non-sample ones. The tests are not symmetric, so two entries can
     * each compare as -1 against the other, and sorts that check the comparator contract may
     * reject such input.
     */
    public static class MyNegativeRQADeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {

        @Override
        public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {

            // The first matching clause decides the result; the checks on dv1 run before the
            // mirrored checks on dv2, so when both carry trigger 3, dv1 is reported as smaller.
            if ((dv1.getReasonCode() != null && dv2.getReasonCode() == null)
                    || (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty())
                    || ((dv1.getReasonCode() != null) && dv1.getReasonCode().getInventoryTrigger() == 3)
                    || (((dv1.getReasonCode() != null) && (dv2.getReasonCode() != null))
                    && (dv2.getReasonCode().getInventoryTrigger() != 3) && (!dv1.getReasonCode().isSampleIssue()))) {
                return -1;
            } else if ((dv1.getReasonCode() == null && dv2.getReasonCode() != null)
                    || (!dv1.isUpdateRentQty() && dv2.isUpdateRentQty())
                    || (((dv2.getReasonCode() != null) && dv2.getReasonCode().getInventoryTrigger() == 3))
                    || (((dv1.getReasonCode() != null) && (dv2.getReasonCode() != null))
                    && (dv1.getReasonCode().isSampleIssue()) && (!dv2.getReasonCode().isSampleIssue()))) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * Only variations for the same product, size definition and finishing method are ordered
     * against each other; any other pair compares as equal, so a stable sort keeps differing items
     * in their input order.
     */
    public static class MyAmountDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {
        boolean forLLG = false;

        public MyAmountDeliveryVariationsComparator(boolean forLLG) {
            this.forLLG = forLLG;
        }

        @Override
        public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
            if (dv1.getProduct().equals(dv2.getProduct()) && dv1.getSizeDefinition().equals(dv2.getSizeDefinition())
                    && dv1.getFinishingMethod().equals(dv2.getFinishingMethod())) {
                // In the forLLG mode, two negative amounts are ordered by ascending processing
                // priority and the amount rules below are skipped. A positive dv1 that did not
                // come from origin 1 and has a reason code with a trigger other than 11 is put
                // after dv2.
                if (forLLG) {
                    if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
                        return Integer.compare(dv1.getProcessingPrio(), dv2.getProcessingPrio());
                    } else if (dv1.getAmount() > 0 && dv1.getOrigin() != 1 && (dv1.getReasonCode() != null)
                            && dv1.getReasonCode().getInventoryTrigger() != 11) {
                        return 1;
                    }
                }

                // For two negative amounts, rent-quantity updates come first, whatever the size of
                // the amounts.
                if (dv1.getAmount() < 0 && dv2.getAmount() < 0) {
                    if (dv1.isUpdateRentQty() && !dv2.isUpdateRentQty()) {
                        return -1;
                    }
                    if (!dv1.isUpdateRentQty() && dv2.isUpdateRentQty()) {
                        return 1;
                    }
                }

                // In all other cases larger amounts come first, for example 5 sorts before 2 and 2
                // before -3.
                return Integer.compare(dv2.getAmount(), dv1.getAmount());
            }
            return 0;
        }
    }

    /**
     * A key for one stop per ID and customer, built so that it can be used in hashed collections.
     */
    public static class UniqueRouteStop {
        private long ID;
        private long customerID;

        public UniqueRouteStop(long ID, long customerID) {
            this.ID = ID;
            this.customerID = customerID;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (!(obj instanceof UniqueRouteStop)) {
                return false;
            }

            UniqueRouteStop r = (UniqueRouteStop) obj;
            return (ID == r.ID && customerID == r.customerID);
        }

        @Override
        public int hashCode() {
            // The two numbers are joined as text before hashing, so ID 1 with customer 23 and ID
            // 12 with customer 3 both become "123" and share a hash code. equals still tells them
            // apart.
            return (("" + ID) + customerID).hashCode();
        }
    }

    /**
     * A positive customer reduce factor sets the pre-packing status. The reduce factor itself is
     * only set when the standard reduction is 0 or 1. Values 1 to 3 are copied as they are. Values
     * above 4 are capped at 4, except 6 with a standard reduction of 0. A factor of exactly 4
     * leaves the note's reduce factor unchanged.
     */
    private void computeStatusAndReduceFactorForPrePackingNotes(PackingNote pn, int customerLinenReduceFactor,
                                                                int standardDeliveryLinenReduction) {
        if (customerLinenReduceFactor > 0) {
            pn.setStatus(calculatePrePackingNoteStatus());
            if (standardDeliveryLinenReduction == 0 || standardDeliveryLinenReduction == 1) {
                if (customerLinenReduceFactor < 4) {
                    pn.setReduceFactor(customerLinenReduceFactor);
                } else if (customerLinenReduceFactor > 4
                        && !(customerLinenReduceFactor == 6 && standardDeliveryLinenReduction == 0)) {
                    pn.setReduceFactor(4);
                }
            }
        }
    }

    /**
     * Max cart quantities are only loaded when the load optimiser is active, the line is not from
     * an exchange cart, and the customer has auto load packing switched on.
     */
    private void setMaxCartQty(PackingNoteLine pnl, PackingNote pn, boolean fromExchangeCart)
            throws ServerArchipelException {
        if (!fromExchangeCart && hasLoadOptimiser) {
            // Load the department and the customer's auto load packing flag when not yet available
            if (pn.getDistributionPoint().getDepartment() == null) {
                pdDistributionPoint.loadInfo(pn.getDistributionPoint());
                pdDepartment.loadInfo(pn.getDistributionPoint().getDepartment());
                String autoLoadPacking = (String) HelperService.getObjectByCode("CUSTOMER", "AUTOLOADPACKING", 1,
                        new String[]{"CUSTOMER_ID"},
                        new Object[]{Long.valueOf(pn.getDistributionPoint().getDepartment().getCustomer().getID())});
                // Any stored value other than "Y", including null, switches auto load packing off.
                pn.getDistributionPoint().getDepartment().getCustomer().setAutoLoadPacking("Y".equals(autoLoadPacking));
            }
            if (pn.getDistributionPoint().getDepartment().getCustomer().isAutoLoadPacking()) {
                pdPackingNoteLine.loadInfoRelatedToMaxCartQty(pnl, pn, settingProductTransportArticles);
            }
        }
    }

    /**
     * Adds the amounts of pnl into every existing line that has the same product, size and
     * finishing method. If there is no such line, pnl itself is attached to the note as a new
     * insert. A null note is ignored.
     */
    public void addOrChangeExistingPNL(PackingNote pn, PackingNoteLine pnl) {
        boolean pnlFound = false;
        if (pn != null) {
            if (pn.getAllPackingNoteLines() != null) {
                for (PackingNoteLine packingNoteLine : pn.getAllPackingNoteLines()) {
                    if (packingNoteLine.getProduct().getID() == pnl.getProduct().getID()
                            && packingNoteLine.getSizeDefinition().getID() == pnl.getSizeDefinition().getID()
                            && packingNoteLine.getFinishingMethod().getID() == pnl.getFinishingMethod().getID()) {

                        // A line that is still pending insert keeps its 'I' flag, so it is
                        // inserted rather than updated.
                        if (packingNoteLine.getDbFlag() != 'I') {
                            packingNoteLine.setDbFlag('U');
                        }
                        packingNoteLine.setDeliveredAmount(packingNoteLine.getDeliveredAmount() + pnl.getDeliveredAmount());
                        packingNoteLine.setToBeDeliveredAmount(
                                packingNoteLine.getToBeDeliveredAmount() + pnl.getToBeDeliveredAmount());
                        // Actual delivery is raised by the to-be-delivered amount of pnl, not by
                        // its delivered amount.
                        packingNoteLine
                                .setActualDelivery(packingNoteLine.getActualDelivery() + pnl.getToBeDeliveredAmount());
                        packingNoteLine.setVariationAmount(packingNoteLine.getVariationAmount() + pnl.getVariationAmount());

                        pnlFound = true;
                    }
                }
            }

            if (!pnlFound) {
                pnl.setDbFlag('I');
                pnl.setPackingNote(pn);
                if (pn.getAllPackingNoteLines() == null) {
                    pn.setAllPackingNoteLines(new ArrayList<PackingNoteLine>());
                }
                pn.getAllPackingNoteLines().add(pnl);
            }
        }
    }

    /**
     * Removes every product-list entry that already has a matching line with a nonzero delivered
     * or auto-replacement quantity on any of the generated notes. Removal goes through the
     * iterator, so the list can be changed while it is being looped over.
     */
    public void deleteAlreadyProcessedPLPC(ArrayList<ProductListPerCustomer> plpcList, ArrayList<PackingNote> generatePackNotes) {
        Iterator<ProductListPerCustomer> plpcIt = plpcList.iterator();
        boolean isPLPCRemoved = false;

        while (plpcIt.hasNext()) {
            ProductListPerCustomer plpc = plpcIt.next();
            for (PackingNote pn : generatePackNotes) {
                if (pn.getAllPackingNoteLines() != null && !pn.getAllPackingNoteLines().isEmpty()) {
                    for (PackingNoteLine pnl : pn.getAllPackingNoteLines()) {
                        if (isPNLForPLPC(plpc, pnl) && (pnl.getDeliveredAmount() != 0 || pnl.getAutoReplacementQty() != 0)) {
                            plpcIt.remove();
                            isPLPCRemoved = true;
                            break;
                        }
                    }
                    // After a removal the loop moves on to the next entry, so each entry is
                    // removed at most once.
                    if (isPLPCRemoved) {
                        isPLPCRemoved = false;
                        break;
                    }
                }
            }
        }
    }

    private boolean isPNLForPLPC(ProductListPerCustomer plpc, PackingNoteLine pnl) {
        return pnl.getProduct().getID() == plpc.getProduct().getID()
                && pnl.getSizeDefinition().getID() == plpc.getSizeDefinition().getID()
                && pnl.getFinishingMethod().getID() == plpc.getFinishingMethod().getID();
    }

    public void setGeneratePrePackingNotes(boolean generatePrePackingNotes) {
        this.generatePrePackingNotes = generatePrePackingNotes;
    }

    /**
     * Groups the variations by reference. The TreeMap keeps the references in ascending order, and
     * within each group the input order is kept.
     */
    public Map<String, List<DeliveryVariations>> splitDeliveryVariationsByReference(
            ArrayList<DeliveryVariations> deliveryVariations) {
        Map<String, List<DeliveryVariations>> deliveryVariationsPerReference = new TreeMap<>();

        for (DeliveryVariations dv : deliveryVariations) {
            String dvReference = dv.getReference();
            // Variations without a reference are grouped under a key that sorts last
            if (dvReference == null || "".equals(dvReference)) {
                // A null or empty reference is replaced by this placeholder so that those
                // variations form a single group.
                dvReference = "ZZZZZZZZZZZZZZZ";
            }
            if (deliveryVariationsPerReference.containsKey(dvReference)) {
                deliveryVariationsPerReference.get(dvReference).add(dv);
            } else {
                deliveryVariationsPerReference.put(dvReference, new ArrayList<>(Arrays.asList(dv)));
            }
        }
        return deliveryVariationsPerReference;
    }

    /**
     * Generates notes for every active distribution point of the customer, for the next delivery
     * day after today. The number of containers is then stored on the first note that was
     * returned.
     */
    public void generatePackingNotesFromInscan(CallbackObject pl, long customerID, long noOfContainers,
                                               Date productionDate) throws ServerArchipelException {
        DeliverySchemeProcedures deliverySchemesProcedures = Main.getBean(DeliverySchemeProcedures.class);
        ArrayList<DistributionPoint> distributionPoints = pdDistributionPoint.getAllActiveDistrbutionPointsForSelection(
                customerID, -1, -1, -1, -1, -1, -1, -1, -1);
        Date currentDate = Date.valueOf(LocalDate.now());
        Date deliveryDate;
        try {
            deliveryDate = deliverySchemesProcedures.getNextDeliveryDate(
                    ABSDateUtils.getDatePlusDays(currentDate, 1), customerID, -1, 1, true, false);
        } catch (ServerArchipelException ex) {
            // If no scheduled delivery date can be found, the delivery date falls back to one week
            // from today.
            deliveryDate = ABSDateUtils.getDatePlusDays(currentDate, 7);
        }

        Time packDeadlineDate = Time.valueOf(LocalTime.now());
        int ssRestrictGeneratePN = -1;
        int generatePackingNotesForRouteInProgres = 0;
        String minPackingDepartmentCode = "";
        String maxPackingDepartmentCode = "ZZZZZZZZZZ";
        ArrayList<PackingNote> packingNotes = generatePackingNotes(pl, distributionPoints, deliveryDate, productionDate,
                packDeadlineDate, "InScan", 3, "", ssRestrictGeneratePN, generatePackingNotesForRouteInProgres, null,
                null, minPackingDepartmentCode, maxPackingDepartmentCode, false);
        if (packingNotes != null && !packingNotes.isEmpty()) {
            PackingNote packingNote = packingNotes.get(0);
            pdPackingNote.updateColumn("PACKINGNOTE", "NUMBEROFCOLLI", packingNote.getID(), noOfContainers);
        }
    }

    public ArrayList<String> getDvToBeUpdated() {
        return dvToBeUpdated;
    }

    public void setDvToBeUpdated(ArrayList<String> dvToBeUpdated) {
        this.dvToBeUpdated = dvToBeUpdated;
    }

    /**
     * A note that already has a positive ID is stored; a new note is created. In both cases its
     * delivery scans are then linked to the note's ID, and for a new note that ID is only known
     * after the create.
     */
    public void processDeliveryScansOnPackingNote(BatchJobContent bjc, Status cancelStatus, PackingNote pn,
                                                  List<DeliveryVariations> sCounts, List<CleanCountDelivery> cCounts, boolean hasOutScanNoDelivery,
                                                  boolean hasBatchJob) throws TransactionShouldNotBeCommittedException, ServerArchipelException {
        try {
            if (pn.getID() > 0) {
                deliveryService.genericStore(pn);
                pdDeliveryScan.updatePNDeliveryScans(pn.getDeliveryScans(), pn.getID(), false);
            } else {
                // A new note from a batch job without out-scan-no-delivery is cancelled when all
                // its lines deliver nothing and no container has a gross weight. The note is still
                // created, but with the cancel status.
                if (!hasOutScanNoDelivery && hasBatchJob) {
                    boolean emptyPackingNote = true;
                    List<PackingNoteLine> packingNoteLines = pn.getAllPackingNoteLines();
                    Iterator<PackingNoteLine> packingNoteLinesIterator = packingNoteLines.iterator();
                    while (packingNoteLinesIterator.hasNext()) {
                        PackingNoteLine packingNoteLine = packingNoteLinesIterator.next();
                        if (packingNoteLine.getDeliveredAmount() != 0) {
                            emptyPackingNote = false;
                        }
                    }

                    if (emptyPackingNote) {
                        List<PackingNoteContainer> packingNoteContainers = pn.getAllPNContainers();
                        if (null != packingNoteContainers && !packingNoteContainers.isEmpty()) {
                            Iterator<PackingNoteContainer> packingNoteContainerIterator = packingNoteContainers
                                    .iterator();
                            while (packingNoteContainerIterator.hasNext()) {
                                PackingNoteContainer packingNoteContainer = packingNoteContainerIterator.next();
                                if (null != packingNoteContainer && packingNoteContainer.getGrossWeight() != 0) {
                                    emptyPackingNote = false;
                                }
                            }
                        }

                        if (emptyPackingNote) {
                            pn.setStatus(cancelStatus);
                        }
                    }
                }
                deliveryService.genericCreate(pn);
                pdDeliveryScan.updatePNDeliveryScans(pn.getDeliveryScans(), pn.getID(), false);
            }
        } catch (ServerArchipelException ex) {
            // A storage failure is rethrown as a different exception type, which marks the
            // transaction as not to be committed.
            throw new TransactionShouldNotBeCommittedException(ex.getMessage(), ex);
        }
        // Soil and clean counts are only marked as processed when a batch job content is given.
        if (bjc != null) {
            for (DeliveryVariations dvSoilCount : sCounts) {
                dvSoilCount.setProcessed(true);
                dvSoilCount.setPackingNote(pn);
                pdDeliveryVariations.updateOtherDVAmountAndDeleteDVORStoreDV(dvSoilCount, true);
            }
            pdCleanCountDelivery.updateCleanCounts(cCounts);
        }
    }

    public void incrementProcessedPackingNotes(DTONumber2 result) {
        result.setNumber(result.getNumber() + 1);
    }

    public void outputMsg(ProxyCallbackProgressListenerWithLogger proxyPL, PackingNote packingNote, String previousStatus,
                          String newStatus) {
        outputMsg(proxyPL, packingNote, previousStatus, newStatus, false);
    }

    public void outputMsg(ProxyCallbackProgressListenerWithLogger proxyPL, PackingNote packingNote, String previousStatus,
                          String newStatus, boolean errorMsg) {
        // Builds one fixed-width row: the note number, the customer name cut to 25 characters, the
        // department, the distribution point, the delivery date and both statuses. Each field is
        // padded to its column width.
        String outputMsg = ABSStringUtils.rightPad(String.valueOf(packingNote.getNoteNumber()), 20, ' ')
                + ABSStringUtils.rightPad(packingNote.getCustomer().getName().length() > 25
                ? packingNote.getCustomer().getName().substring(0, 25)
                : packingNote.getCustomer().getName(), 25, ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDepartment().getNumber()), 10, ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDistributionPoint().getDistributionPointNumber()), 10,
                ' ')
                + ABSStringUtils.rightPad(String.valueOf(packingNote.getDeliveryDate()), 20, ' ')
                + ABSStringUtils.rightPad(previousStatus, 20, ' ') + ABSStringUtils.rightPad(newStatus, 20, ' ');
        if (errorMsg) {
            proxyPL.setErrorMessage(outputMsg);
        } else {
            proxyPL.setMessage(outputMsg);
        }
    }

    public void updateStatusOfRouteControlAfterProcessingNote(PackingNote pn) throws ServerArchipelException {
        // Notes with origin 3 do not update the route control. This is the origin used when notes
        // are generated from an inscan.
        if (pn.getOrigin() != 3) {
            pdRouteControl.updateStatusOfRouteControlAfterProcessingNote(pn);
        }
    }

    /**
     * Consignment notes are only generated when pnObj is a packing note marked for printing. The
     * communication method is loaded first, but only when the bag transfer module is active.
     */
    public void generateConsignmentNotes(ProxyCallbackProgressListenerWithLogger proxyPL, Object pnObj, PackingNote pnGenerate,
                                         List<ConsignmentNote> consNotesToBePrinted) throws ServerArchipelException {
        if (pnObj instanceof PackingNote && ((PackingNote) pnObj).isPrintConsignmentNote()) {
            if (systemSettingsAndModulesMgr.hasModule(ABSModules.BAGTRANSFER) && pnGenerate.getCustomer() != null
                    && pnGenerate.getCustomer().getCommunicationMethod() != null
                    && pnGenerate.getCustomer().getCommunicationMethod().getID() > 0) {
                pdCommunicationMethod.loadInfo(pnGenerate.getCustomer().getCommunicationMethod());
            }

            // Level 2 limits the notes to the department, and level 3 limits them to the delivery
            // point. Any other level passes -1 and null, which apply no such limit.
            long depNumber = pnGenerate.getCustomer().getConsignmentNoteLevel() == 2
                    ? pnGenerate.getDepartment().getNumber()
                    : -1;
            String delPoint = pnGenerate.getCustomer().getConsignmentNoteLevel() == 3
                    ? pnGenerate.getDeliveryPoint().getCode()
                    : null;
            List<ConsignmentNote> consNotes = deliveryService.generateConsignmentNoteForCustomer(proxyPL,
                    pnGenerate.getDeliveryDate(), pnGenerate.getCustomer(), null, null, depNumber, depNumber,
                    delPoint, delPoint, null, true, pnGenerate.getReferenceNumber(), null);
            if (!ABSCollectionsUtils.isEmpty(consNotes)) {
                consNotesToBePrinted.addAll(consNotes);
            }
        }
    }

    public void setFillDeliveredAmount(int fillDeliveredAmount) {
        this.fillDeliveredAmount = fillDeliveredAmount;
    }

    public void setSettingForcePickingFromStock(int settingForcePickingFromStock) {
        this.settingForcePickingFromStock = settingForcePickingFromStock;
    }

    public void setHasOrderBasedSortingModule(boolean hasOrderBasedSortingModule) {
        this.hasOrderBasedSortingModule = hasOrderBasedSortingModule;
    }

    public void setHasUniqueBundles(boolean hasUniqueBundles) {
        this.hasUniqueBundles = hasUniqueBundles;
    }

    public void setCalledFromDashBoard(boolean isCalledFromDashBoard) {
        this.isCalledFromDashBoard = isCalledFromDashBoard;
    }
	
	/**
	 * Processes a set of {@link PackingNote} references and generates {@link DeliveryNote}.
	 * 
	 * @param pl the callback, to log some information of the process
	 * @param oPackingNotes a list of packing notes to process into {@link DeliveryNote}
	 * @param plant the plant on which context the process is done
	 * @param correctOnSiteInventory
	 * @param dialogCode
	 * @param employeeID
	 * @param webServiceLogID 
	 * @return the consignment notes to be printed
	 * @throws ServerArchipelException
	 */
	public ArrayList<ConsignmentNote> processDeliveryNotes(CallbackObject pl, List<?> oPackingNotes, Plant plant, boolean correctOnSiteInventory, String dialogCode, long employeeID, long webServiceLogID) throws ServerArchipelException {
		ProxyCallbackProgressListenerWithLogger proxyPL = getProcessDeliveryNotesLogFile(pl, dialogCode, webServiceLogID);
		// refresh rc list
		ArrayList<Long> rcList= new ArrayList<Long>();
		ArrayList<ConsignmentNote> consNotesToBePrinted = new ArrayList<ConsignmentNote>();
		// refresh allowDeliveryBeforeCutoff
		int allowDeliveryBeforeCutOff = 0;
		try {
			// If reading the setting fails, the error is only logged and the value stays 0. With
			// 0, every cut-off date check in processPackingNote is skipped.
			allowDeliveryBeforeCutOff = systemSettingsAndModulesMgr.getIntSettingValue("ALLOWDELIVERYBEFORECUTOFF");
		}
		catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		
		try {
			proxyPL.startProcess();
			
			// set the determinate progressbar and how many objects can be counted by it
			proxyPL.setNoOfUnitsBar(oPackingNotes.size());
			
			// saving status for the caching
			Status statusPrinted = deliveryService.getStatus("PN", "30");
			// The printed status is loaded once here and reused for every note that gets set to
			// printed.
			pdStatus.loadInfo(statusPrinted);
			Status statusCancelled = deliveryService.getStatus("PN", "40"); 
			proxyPL.setMessage("\r\n");
			if (!oPackingNotes.isEmpty() && oPackingNotes.get(0) instanceof PackingNote
					&& ((PackingNote) oPackingNotes.get(0)).getRoute() != null) {
				proxyPL.setMessage(MessageFormat.format(res.getString("Process_Route_Control_Date"),
						((PackingNote) oPackingNotes.get(0)).getRoute().getRouteNumber(),
						ABSDateUtils.getDefaultDateFormat().format(((PackingNote) oPackingNotes.get(0)).getDeliveryDate())));
			}
			proxyPL.setMessage(MessageFormat.format(res.getString("msgPlantCode"), plant.getCode()));
			// The widths used here (20, 25, 10, 10, 20, 20, 20) define the columns that outputMsg
			// lines are expected to line up with.
			proxyPL.setMessage(ABSStringUtils.rightPad(res.getString("Note"), 20, ' ') 
					+ ABSStringUtils.rightPad(res.getString("Customer"), 25, ' ') 
					+ ABSStringUtils.rightPad(res.getString("Deptnr"), 10, ' ')
					+ ABSStringUtils.rightPad(res.getString("CPnr"), 10, ' ')
					+ ABSStringUtils.rightPad(res.getString("Delivery_date"), 20, ' ')
					+ ABSStringUtils.rightPad(res.getString("Old_Status"), 20, ' ')
					+ ABSStringUtils.rightPad(res.getString("New_Status"), 20, ' '));
			
			Iterator<?> itPackingNotes = oPackingNotes.iterator();			
			int processed = 0;
			int errors = 0;
			boolean doCommit = true;
			Object pnObj = null;
			
			// ExportDeliveryNotes
			ExportDeliveryNoteToCSV exporter = null;
			ArrayList notesToExport = null;
			boolean hasExportDelNoteInfo = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
			if (hasExportDelNoteInfo) {
				exporter = Main.getBean(ExportDeliveryNoteToCSV.class);
				exporter.initialize(null, proxyPL);
				notesToExport = new ArrayList();
				// A single placeholder slot is added so that each exported note can replace
				// element 0 with set(0, id). The exporter is then always handed a one-element
				// list.
				notesToExport.add(null);
			}
			
			// test if module LCTTRANSACTIONS is enabled, then instanciate the class that will generate the csv file
			ExportLCTTransactions exportLCTTrans = null;
			boolean hasLCTTransactions = systemSettingsAndModulesMgr.hasModule(ABSModules.LCTTRANSACTIONS);
			if (hasLCTTransactions) {
				exportLCTTrans = Main.getBean(ExportLCTTransactions.class);
			}
			
			boolean hasCleanroomBatches =  systemSettingsAndModulesMgr.hasModule(ABSModules.CLEANROOMBATCHES);
			int checkOpenCrbInProcessDN = systemSettingsAndModulesMgr.getIntSettingValue("CHECKOPENCRBINPROCESSDN");
			
			// preload translations
			String statusPN = res.getString("Packingnote1");
			// The status text is cut to 20 characters to fit the 20-wide column of the header
			// printed above.
			if(statusPN.length() > 20){
				statusPN = statusPN.substring(0, 20);
			}
			
			// process PN
			DTONumber2 result = new DTONumber2(doCommit ? 1L : -1L, processed, errors, "");
			while(itPackingNotes.hasNext()){
				pnObj = itPackingNotes.next();
				try {
					// The call goes through the proxy so that the @AbsTransactional settings of
					// processPackingNote take effect. A direct this-call would skip them, and
					// every note would no longer commit or roll back on its own.
					runThroughProxy(this).processPackingNote(pnObj, proxyPL, rcList, consNotesToBePrinted, exporter,
							notesToExport, statusCancelled, statusPrinted, statusPN, oPackingNotes, allowDeliveryBeforeCutOff,
							checkOpenCrbInProcessDN, plant, exportLCTTrans, hasCleanroomBatches, correctOnSiteInventory, result);
				} catch (TransactionShouldNotBeCommittedException e) {
					// Do nothing: the exception and its cause are already logged.
				} catch (ServerArchipelException ex){
					ExceptionHandlerServer.addToLogOnly("An exception has occurred while generating packing notes: " + ex.getMessage());
				}
			}				

			proxyPL.setMessage(result.getNumber() + " " + res.getString("notes_processed") + "," + result.getNumber2() + " " + res.getString("errors") + ".");
			// Update the route control status
			if(result.getID() > 0){
				runThroughProxy(this).updateStatusOfPackingNoteList(rcList);
				runThroughProxy(this).updateEmpWhenRequiredAtProcessDn(oPackingNotes,employeeID);
			} else {
				runThroughProxy(this).updateStatusOfPackingNoteList(rcList);
			}

			return consNotesToBePrinted;
		} catch (Exception e) {		
			proxyPL.setMessage(res.getString("msgFailed_to_process_deliverynotes") + " " + e.getMessage());
			ExceptionHandlerServer.handle(e);
		} finally {
			// Close progress bar
			proxyPL.endProcess(session);
		}

		return consNotesToBePrinted;
	}
	
	

	/**
	 * Updates the employees of the given packing notes where required when processing delivery notes.
	 * @param oPackingNotes
	 * @param employeeID
	 */
	@AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW)
	public void updateEmpWhenRequiredAtProcessDn (List<?> oPackingNotes, long employeeID)
			throws ServerArchipelException {
		
		deliveryService.updateEmpWhenRequiredAtProcessDn(oPackingNotes,employeeID);
	}
	
	

	/**
	 * Creates the progress listener with logger used while processing delivery notes.
	 * 
	 * @return the progress listener
	 * @throws ServerArchipelException 
	 */
	private ProxyCallbackProgressListenerWithLogger getProcessDeliveryNotesLogFile
		(CallbackObject pl, String dialogCode, long webServiceLogID) throws ServerArchipelException {
		
		// The log name depends on the calling dialog
		String logName = "ProcessDeliveryNotesFromRestService".equals(dialogCode) ?
				dialogCode : "ProcessDeliveryNotes";
		
		// Create a proxy
		ProxyCallbackProgressListenerWithLogger proxyPL;
		// A positive web service log ID makes the listener log against that entry. Otherwise it
		// logs under the dialog code.
		if (webServiceLogID > 0) {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, webServiceLogID,
					logName, session, false);
		}
		else {
			proxyPL = new ProxyCallbackProgressListenerWithLogger(pl, dialogCode, logName,
					session, true);
		}
		return proxyPL;
	}
	
	/**
	 * Updates the status of route controls involved in generating the given PN list. The update is committed.
	 * 
	 * @param rcList the list of IDs of route controls to update
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void updateStatusOfPackingNoteList(List<Long> rcList)
			throws ServerArchipelException {
		// An empty list skips the database call entirely.
		if (!rcList.isEmpty()) {
			pdRouteControl.updatePackingStatusAfterPNProcessing((ArrayList<Long>) rcList);
		}
	}
	
	
	/**
	 * Processes a packing note. A bunch of packing notes can be processed this way, but each requires a commit, so this method handles only one.
	 * This method does NOT update the route control status! The caller is responsible of updating it.
	 * 
	 * @param pnObj the packing note to process
	 * @param proxyPL the proxy progress listener
	 * @param rcList -->SIDE EFFECT! a list of route controls to update later
	 * @param consNotesToBePrinted -->SIDE EFFECT! a list of consignment notes to print
	 * @param exporter the delivery note exporter used by the main method
	 * @param notesToExport the IDs of the delivery notes to export used by the main method
	 * @param statusCancelled
	 * @param statusPrinted
	 * @param statusPN
	 * @param oPackingNotes
	 * @param allowDeliveryBeforeCutOff
	 * @param checkOpenCrbInProcessDN
	 * @param plant
	 * @param exportLCTTrans
	 * @param hasCleanroomBatches
	 * @param correctOnSiteInventory
	 * @param result the result of the process. WARNING! May be updated with -1
	 * @throws TransactionShouldNotBeCommittedException
	 *
	 */
	@AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
	public void processPackingNote(Object pnObj,
			ProxyCallbackProgressListenerWithLogger proxyPL,
			List<Long> rcList,
			List<ConsignmentNote> consNotesToBePrinted,
			ExportDeliveryNoteToCSV exporter,
			List<Long> notesToExport,
			Status statusCancelled,
			Status statusPrinted,
			String statusPN,
			List<?> oPackingNotes,
			int allowDeliveryBeforeCutOff,
			int checkOpenCrbInProcessDN,
			Plant plant,
			ExportLCTTransactions exportLCTTrans,
			boolean hasCleanroomBatches,
			boolean correctOnSiteInventory,
			DTONumber2 result
			) throws ServerArchipelException {
		
		boolean hasEXPORTDELNOTEINFO = false;
		boolean hasLCTTRANSACTIONS = false;
		PackingNote pn=null;
		String statusCode="";
		
		// Object caching is started for this note's transaction, so objects loaded while
		// processing this note are cached.
		Transaction.startCaching(CacheManager.OBJECTS);
		// initialize
		result.setID(1);
		
		// load PN
		try {		
			if(pnObj instanceof DTOPackingNote){
				pn = new PackingNote(((DTOPackingNote) pnObj).getID());
				pn.setOrigin(((DTOPackingNote)pnObj).getOrigin());
				statusCode = ((DTOPackingNote) pnObj).getStatusCode();
				pn.setTimestamp(((DTOPackingNote) pnObj).getTimestamp());
			} else if (pnObj instanceof PackingNoteVO){
				pn = new PackingNote(((PackingNoteVO) pnObj).getID());
				pn.setOrigin(((PackingNoteVO)pnObj).getOrigin());
				statusCode = ((PackingNoteVO) pnObj).getStatusCode();
				pn.setTimestamp(((PackingNoteVO) pnObj).getTimestamp());
			} else if (pnObj instanceof PackingNote){
				pn = (PackingNote)pnObj;
				statusCode = ((PackingNote) pnObj).getStatus().getCode();
				pn.setOrigin(((PackingNote) pnObj).getOrigin());
				pn.setTimestamp(((PackingNote)pnObj).getTimestamp());
				pn.setNoteNumber(((PackingNote)pnObj).getNoteNumber());
			}
		
			// the export modules only apply to notes that are not of origin 11 or 12
			if (pn.getOrigin() != 12 && pn.getOrigin() != 11) {
				hasEXPORTDELNOTEINFO = systemSettingsAndModulesMgr.hasModule(ABSModules.EXPORTDELNOTEINFO);
				hasLCTTRANSACTIONS = systemSettingsAndModulesMgr.hasModule(ABSModules.LCTTRANSACTIONS);
			}

			if (pn.isShouldRestoreDeliveryVariations()) {
				Main.getBean(DeliveryNoteCanceller.class).restoreDeliveryVariations(null, pn);
			}

			// cancelled
			if(statusCode.equals("40")){
				outputMsg(proxyPL, pn, statusPN, res.getString("msgCancelled"));
				proxyPL.incrementBar();
				pdPackingNote.updatePackingNoteStatus(pn.getID(), statusCancelled.getID());
				
				updateStatusOfRouteControlAfterProcessingNote(pn);
				generateConsignmentNotes(proxyPL, pnObj, pn, consNotesToBePrinted);
				incrementProcessedPackingNotes(result);
				return;
			}
			// printed
			if(statusCode.equals("30")){
				proxyPL.incrementBar();
				updateStatusOfRouteControlAfterProcessingNote(pn);
				incrementProcessedPackingNotes(result);				
				return;
			}
			// lock PN and workstation
			Workstation processingWorkstation = pdPackingNote.getInProcessAtWorkstation(pn.getID(), session.getWorkstation().getID());
			// The note is skipped when another workstation already has it in process. The same
			// workstation may process it again.
			if(processingWorkstation != null && session.getWorkstation().getID() != processingWorkstation.getID()){
				if(proxyPL != null){
					proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgPackingDeliveryNote") + " " + pn.getNoteNumber() + " " + res.getString("msgIsProcessedByWorkstation")
							+ " " + processingWorkstation.getCode() + " " + processingWorkstation.getDescription() + ". " + res.getString("msgProcessNotAllowed"));
					proxyPL.incrementBar();
				}
				return;
			}

			if (hasEXPORTDELNOTEINFO) {
				proxyPL.setMessage("packing note no = " + ABSStringUtils.rightPad(String.valueOf(pn.getNoteNumber()), 20, ' ') + ", timestamp of the packingnote = " + ABSStringUtils.rightPad(String.valueOf(pn.getTimestamp()),20,' '));
				proxyPL.setMessage(ABSStringUtils.rightPad(res.getString("Note"), 20, ' ') 
						+ ABSStringUtils.rightPad(res.getString("Customer"), 25, ' ') 
						+ ABSStringUtils.rightPad(res.getString("Deptnr"), 10, ' ')
						+ ABSStringUtils.rightPad(res.getString("CPnr"), 10, ' ')
						+ ABSStringUtils.rightPad(res.getString("Delivery_date"), 20, ' ')
						+ ABSStringUtils.rightPad(res.getString("Old_Status"), 20, ' ')
						+ ABSStringUtils.rightPad(res.getString("New_Status"), 20, ' '));
			}
		} catch (ServerArchipelException | ProcessCancelledException e){
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailLoadPN"));
		}

		String status = statusCode.equals("10") ? res.getString("Packingnote1") : res.getString("In_Progress");
		
		try {
			// Cutoff date check
			if(pnObj instanceof PackingNote){
				// The cut-off check only runs for full PackingNote objects and only when more than
				// one note was selected. A single note, or a DTO or VO input, is never checked
				// against the cut-off.
				if(oPackingNotes.size() > 1 && allowDeliveryBeforeCutOff > 0){ // when PN processed by multi select
					Date oldestCutoffDate = pdPackingNote.getOldestCutoffDate(pn.getID());
					// A delivery date on or before the oldest cut-off date counts as "before
					// cutoff": compareSQLDates <= 0. Mode 1 only logs it. Mode 2 rejects the note
					// unless the customer has direct inventory deliveries. Mode 3 rejects it only
					// when the customer lacks them. Customers with direct inventory deliveries in
					// modes 1 and 2 fall through with no message at all.
					if(allowDeliveryBeforeCutOff > 0 && oldestCutoffDate != null && ABSDateUtils.compareSQLDates(pn.getDeliveryDate(), oldestCutoffDate)<=0){ // if the delivery date is not after the oldest cutoff
						// Case When allowDeliveryBeforeCutOff == 1 then PN could be processed despite of being before cutoff date, but log should be added listing those PN
						if(allowDeliveryBeforeCutOff == 1 && !pn.getCustomer().isDirectInvDeliveries()){
							if(proxyPL != null){
								proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
							}
						}
						// Case When allowDeliveryBeforeCutOff == 2 then PN could be processed if it is not before any linked cutoff date.
						// If it is before any linked cut-off date Packing Note should not be processed  and log should be added listing those PN
						else if(allowDeliveryBeforeCutOff == 2 && !pn.getCustomer().isDirectInvDeliveries()){
							if(proxyPL != null){
								proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " 
										+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
								proxyPL.incrementBar();
							}
							return;
						}
						// Case When allowDeliveryBeforeCutOff == 3 then PN could be processed only if the customer has direct inventory deliveries, and a log is added
						else if(allowDeliveryBeforeCutOff == 3){
							// Packing Note should not be processed if the customer has no direct inventory deliveries; log should be added listing those PN
							if(!pn.getCustomer().isDirectInvDeliveries()){
								if(proxyPL != null){
									proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgCutOffDateErrorLog") + " " 
											+ ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateErrorLog2"));
									proxyPL.incrementBar();
								}
								return;
							}else{ // Packing Note is allowed to continue processing and log should be added listing those PN
								if(proxyPL != null){
									proxyPL.setMessage(res.getString("msgCutOffDateLog") + ABSStringUtils.getABSDateFormatted(Locale.getDefault(), oldestCutoffDate) + res.getString("msgCutOffDateLog2"));
								}
							}
						}
					}
				}
			}
			
			if(proxyPL != null && pnObj instanceof PackingNote){
				// The open cleanroom batch check also applies only to multi-select PackingNote
				// input with a progress listener. Setting 1 only warns. Setting 2 skips the note.
				// Any other positive value does nothing.
				if(oPackingNotes.size() > 1 && hasCleanroomBatches && checkOpenCrbInProcessDN > 0){ // when PN processed by multi select
					String openCRBforPN = pdCleanroomBatch.getOpenCRBforPN(pn.getID()); 
					// An empty string means no open batch was found for the note.
					if(!"".equals(openCRBforPN)){
						if(checkOpenCrbInProcessDN == 1){
							proxyPL.setMessage(res.getString("msgWarning") + " " + res.getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " + res.getString("msgOpenCleanroomBatch2"));
						}else if(checkOpenCrbInProcessDN == 2){
							proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("msgOpenCleanroomBatch1") + " " + openCRBforPN + " " + res.getString("msgOpenCleanroomBatch3")); 
							proxyPL.incrementBar();
							return;
						}
					}
				}
			}
			
			// Origin 16 notes are processed as customer delivery notes. A failure there is
			// swallowed and only marks the result with -1, which causes the rollback at the end of
			// this method.
			if(pn.getOrigin() == 16){
				// Process customer delivery note
				try {
					deliveryService.processCustomerDeliveryNote(pn, plant, false, true);
				} catch (Exception e) {
					result.setID(-1);
				}
			} else {
				boolean isOnSiteInventory =true;
				// Only origin 3 uses the caller's correctOnSiteInventory flag. All other origins
				// pass true.
				if(pn.getOrigin() == 3){
				    isOnSiteInventory=correctOnSiteInventory;  
				}
				pn = deliveryService.processDeliveryNote(proxyPL, pn, plant, (pn.getOrigin() == 3), isOnSiteInventory);
			}
			
			// add RC id to a list of RC that should be updated
			if (pn.getRouteControl() != null && pn.getRouteControl().getID() > 0 && !rcList.contains(pn.getRouteControl().getID()) ) {
				long RouteControlID = pn.getRouteControl().getID();
				rcList.add(RouteControlID);
				proxyPL.setRouteControlID(RouteControlID);
			}
			
			pn.setStatus(statusPrinted); // (Printed)
			proxyPL.addProcessedObject(pn.createVO());
			// saving status for the caching
			if(status.length() > 20){
				status = status.substring(0, 20);
			}
			outputMsg(proxyPL, pn, status, res.getString("Processed"));
			
			incrementProcessedPackingNotes(result);
			
			// generate consignment notes
			generateConsignmentNotes(proxyPL, pnObj, pn, consNotesToBePrinted);
			
			// only if the ExportDeliveryNotes module is enabled 
			if(hasEXPORTDELNOTEINFO && pn.getCustomer().isExportDelNoteInfo()){
				// This replaces the placeholder added by the caller. It relies on notesToExport
				// holding exactly one element.
				notesToExport.set(0, pn.getID());
				exporter.setPackingNoteIDs(notesToExport);
				exporter.startExport();				
			}
			
			// check if module LCTTRANSACTIONS is enabled, then generate the LCTTransactions csv file
			if (hasLCTTRANSACTIONS && pn.getCustomer().getSearchName().equalsIgnoreCase("KLM")) {
				exportLCTTrans.setPackingNoteIDToExport(pn.getID());
				exportLCTTrans.setProxyPL(proxyPL);
				exportLCTTrans.export();
			}
						
		} catch (Exception e) {
			// The exact class is compared, so a subclass of these exceptions falls through to the
			// generic message.
			if (e.getClass() == RecordChangedException.class) {
				proxyPL.setErrorMessage(res.getString("Error") + " " + res.getString("Packingnote_is_locked"));
			} else if (e.getClass() == IntegrityConstraintException.class) {
				String errOriginalMessage = ((IntegrityConstraintException)e).getOriginalMessage();
				// An integrity violation produces a message only for these two constraints. Any
				// other violation adds no error line here, although it is still logged below.
				if (errOriginalMessage != null && (errOriginalMessage.indexOf("RENTQTYADJ_PRODUCTLISTPERDISTR") != -1 || errOriginalMessage.indexOf("STDDELLINE_PRODUCTLISTPERDISTR") != -1)) {
					proxyPL.setErrorMessage(res.getString("Error") + "\n" + res.getString("msgPackingnote_ProductNotInCPL"));
				}
			} else {
				proxyPL.setErrorMessage(res.getString("Error") + " " + e.getMessage());
			}
			
			PackingNote pnMsg = null;
			// The note may lack the data needed for the message line, for example when it was
			// built from a DTO with only its ID. In that case the data is reloaded, and if that
			// also fails, the message line is omitted.
			if(pn.getDistributionPoint() != null && pn.getDistributionPoint().getDepartment() != null && pn.getCustomer() != null){
				pnMsg = pn;
			}else{
				try{
					pnMsg = pdPackingNote.loadInfoForErrorMessage(pn.getID());
				}catch(Exception ex){
					ExceptionHandlerServer.handleWithLogOnly(ex,"");
					pnMsg = null;
				}				
			}
			if(pnMsg != null){
				outputMsg(proxyPL,pnMsg,status,status, true);
			}
			incrementProcessedPackingNotes(result);
			ExceptionHandlerServer.handleWithLogOnly(e, res.getString("msgFailed_to_process_note"));
			// Throwing this makes the REQUIRES_NEW transaction of this one note roll back instead
			// of commit. The caller catches it without further handling, because the error has
			// already been written to the progress log above, so the loop moves on to the next
			// note.
			throw new TransactionShouldNotBeCommittedException();
		}
		proxyPL.incrementBar();
		if(result.getID() < 0){
			// This is reached when origin 16 processing failed and set the ID to -1 at the catch
			// below. The note's work is rolled back, but the progress bar has already been
			// advanced for it.
			throw new TransactionShouldNotBeCommittedException();
		}
	}

	/**
	 * Comparator ordering DeliveryVariations by their deliveryDate.
	 */
	public static class DeliveryDateDeliveryVariationsComparator implements Comparator<DeliveryVariations>, Serializable {
		private static final long serialVersionUID = 1L;
		
		@Override
		public int compare(DeliveryVariations dv1, DeliveryVariations dv2) {
			// Only variations with the same product, size definition and finishing method,
			// negative amounts, an origin other than 1 and a reason code with inventory trigger 3
			// on both sides are ordered by delivery date. Every other pair compares as equal. This
			// is not a consistent total order, so sorting results depend on the input order.
			if (dv1.getProduct().equals(dv2.getProduct())
					&& dv1.getSizeDefinition().equals(dv2.getSizeDefinition())
					&& dv1.getFinishingMethod().equals(dv2.getFinishingMethod())) {
				if (dv1.getAmount() < 0 && dv2.getAmount() < 0
						&& dv1.getOrigin() != 1
						&& dv2.getOrigin() != 1
						&& dv1.getReasonCode() != null
						&& dv1.getReasonCode().getInventoryTrigger() == 3
						&& dv2.getReasonCode() != null
						&& dv2.getReasonCode().getInventoryTrigger() == 3) {
					return ABSDateUtils.compareSQLDates(dv1.getDeliveryDate(), dv2.getDeliveryDate());
				} else {
					return 0;
				}
			} else {
				return 0;
			}
		}		
	}

}
