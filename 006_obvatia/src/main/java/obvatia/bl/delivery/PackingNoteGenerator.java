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

}
