/*
 * Holds the scan logic shared by the garment scan procedures on the server. initialize must run
 * first: it sets the resource bundle used in its error messages and reads the plant's modules and
 * settings into boolean fields that later methods consult. Unique items and packing notes loaded
 * during a scan go into time-limited caches for lookup by ID or code, while flag options per
 * dialog and sorting colors are cached per instance. Around these sit routines for sorting
 * strings, routes, item flags, batch jobs, residual values, stock returns and history records,
 * many of them reading the session returned by getSession.
 */
package obvatia.bl.scan;

import obvatia.bl.ABSModules;
import obvatia.dal.scan.PDActiveStockDeliveryDetail;
import obvatia.dal.scan.PDActiveStockLocation;
import obvatia.dal.product.PDActivity;
import obvatia.dal.product.PDAlternativeSizeDefinition;
import obvatia.dal.scan.PDAutomaticFlag;
import obvatia.dal.scan.PDBundleSortBox;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.ors.PDCleanroomBatch;
import obvatia.dal.ors.PDCleanroomBatchContent;
import obvatia.dal.delivery.PDContainerScan;
import obvatia.dal.customer.PDCountry;
import obvatia.dal.customer.PDCustomerActivities;
import obvatia.dal.customer.PDCustomerDeliveryScheme;
import obvatia.dal.customer.PDCustomerExtraInfo;
import obvatia.dal.garment.PDCustomerGarmentDispenser;
import obvatia.dal.scan.PDCustomerRagReason;
import obvatia.dal.customer.PDCustomerReissuePrice;
import obvatia.dal.scan.PDDeliveryLoad;
import obvatia.dal.scan.PDDeliveryLoadDetail;
import obvatia.dal.customer.PDDeliveryScheme;
import obvatia.dal.garment.PDGarmentBatch;
import obvatia.dal.garment.PDGarmentBatchSort;
import obvatia.dal.garment.PDImage;
import obvatia.dal.plant.PDInternalBUActivities;
import obvatia.dal.billing.PDInvoiceHeader;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDLocker;
import obvatia.dal.garment.PDMobileDevice;
import obvatia.dal.product.PDModification;
import obvatia.dal.scan.PDNonUniqueItem;
import obvatia.dal.scan.PDOutOfCirculationHistory;
import obvatia.dal.scan.PDOutOfStockHistory;
import obvatia.dal.product.PDPackContents;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDPackingNoteLine;
import obvatia.dal.garment.PDPickList;
import obvatia.dal.garment.PDPickListLine;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.plant.PDPlantDepartment;
import obvatia.dal.customer.PDPlantDeptPerCustAct;
import obvatia.dal.customer.PDPlantDeptPerCustActDept;
import obvatia.dal.customer.PDProductConversionLine;
import obvatia.dal.customer.PDProductConversionSize;
import obvatia.dal.product.PDProductFinishingMethod;
import obvatia.dal.customer.PDProductListPerDistributionPoint;
import obvatia.dal.ors.PDProductORPack;
import obvatia.dal.product.PDProductSize;
import obvatia.dal.garment.PDPurchaseOrderLine;
import obvatia.dal.scan.PDRagReason;
import obvatia.dal.scan.PDRepairHistory;
import obvatia.dal.delivery.PDRouteStop;
import obvatia.dal.delivery.PDSortBatch;
import obvatia.dal.delivery.PDSortBatchContents;
import obvatia.dal.delivery.PDSortBatchDefinition;
import obvatia.dal.customer.PDStandardDelivery;
import obvatia.dal.customer.PDStandardDeliveryLine;
import obvatia.dal.garment.PDStay;
import obvatia.dal.garment.PDStockRoom;
import obvatia.dal.garment.PDStockRoomLocation;
import obvatia.dal.garment.PDStockTransferHeader;
import obvatia.dal.scan.PDTreatmentScan;
import obvatia.dal.delivery.PDTruck;
import obvatia.dal.scan.PDUniqueBundleItemLink;
import obvatia.dal.applicationaccess.PDUniqueIdConfiguration;
import obvatia.dal.scan.PDUniqueItemImage;
import obvatia.dal.scan.PDUniqueItemLoss;
import obvatia.dal.ors.PDUniqueORPack;
import obvatia.dal.delivery.PDUnrelatedLoan;
import obvatia.dal.garment.PDWearerEmploymentLink;
import obvatia.dal.garment.PDWearerTempAssignment;
import obvatia.bl.HelperService;
import obvatia.bl.Main;
import obvatia.bl.MethodObject;
import obvatia.bl.applicationaccess.PlantProcess;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.garment.FlagOptions;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.product.SortingColor;
import obvatia.bl.session.AppServerCache;
import obvatia.dal.customer.PDProductListPerCustomer;
import obvatia.dal.customer.PricesPDHelper;
import obvatia.dal.delivery.PDRoute;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDFlagOptions;
import obvatia.dal.product.PDSortingColor;
import obvatia.dal.scan.PDBatchJob;
import obvatia.dal.scan.PDCustomerProcessList;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSResourceBundle;
import obvatia.util.SelectionCriteria;
import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import obvatia.dal.garment.PDSound;
import obvatia.dal.scan.PDUniqueItem;
import java.util.Enumeration;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.WearerEmployment;
import obvatia.bl.product.WashingProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDStop;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDDeliveryPoint;
import obvatia.dal.plant.PDServiceTeam;
import obvatia.dal.product.PDFinishingMethod;
import obvatia.dal.product.PDSizeDefinition;
import obvatia.dal.product.PDWashingProcess;
import obvatia.dal.scan.PDActiveStockDelivery;
import obvatia.dal.scan.PDUniqueItemRoute;
import java.util.Iterator;
import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.customer.Department;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.customer.ProductListPerCustomer;
import obvatia.bl.delivery.Route;
import obvatia.bl.garment.EmblemTemplateLine;
import obvatia.bl.garment.GarmentSalesHistory;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.StockRoom;
import obvatia.bl.garment.WearerBudgetTransaction;
import obvatia.bl.garment.WearerFlag;
import obvatia.bl.garment.WorkOrderLine;
import obvatia.bl.product.EmblemProduct;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dal.billing.PDRouteControl;
import obvatia.dal.customer.PDCurrency;
import obvatia.dal.garment.PDFlag;
import obvatia.dal.garment.PDGarmentSalesHistory;
import obvatia.dal.garment.PDReasonCode;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.PDWearerBudgetTransaction;
import obvatia.dal.garment.PDWearerEmployment;
import obvatia.dal.garment.mua.PDLostItemsHistory;
import obvatia.dal.product.PDProduct;
import obvatia.dal.scan.PDEmblemHistory;
import obvatia.dal.scan.PDUniqueItemFlag;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSNumberUtils;
import obvatia.util.ABSStringUtils;
import obvatia.util.MyFlagComparator;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormatSymbols;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Collections;
import obvatia.bl.DescriptionObject;
import obvatia.bl.applicationaccess.ApplicationAccessService;
import obvatia.bl.customer.GenericPrice;
import obvatia.bl.delivery.Container;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.garment.StockRoomLocation;
import obvatia.bl.garment.WorkOrder;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.WebOrderLine;
import obvatia.dal.customer.PDProductConversion;
import obvatia.dal.customer.PDProductConversionCPL;
import obvatia.dal.customer.PDTemporaryDeliveryStop;
import obvatia.dal.delivery.PDContainer;
import obvatia.dal.delivery.PDDeliveryVariations;
import obvatia.dal.garment.PDWorkOrder;
import obvatia.util.ABSServerUtils;
import java.util.Comparator;
import obvatia.bl.contract.ContractService;
import obvatia.bl.customer.ResidualValueHistory;
import obvatia.bl.garment.GDTransaction;
import obvatia.bl.garment.WearerInventory;
import obvatia.bl.garment.WearerInventoryModification;
import obvatia.dal.customer.PDDepartment;
import obvatia.dal.customer.PDDistributionPoint;
import obvatia.dal.customer.PDResidualValueHistory;
import obvatia.dal.customer.PDResidualValueScheme;
import obvatia.dal.garment.PDGDTransaction;
import obvatia.dal.garment.PDGarmentDispenser;
import obvatia.dal.garment.PDQualityGrade;
import obvatia.dal.garment.PDWearerInventory;
import obvatia.dal.scan.PDRaggedItem;
import obvatia.dal.scan.PDUniqueBundle;
import obvatia.dal.scan.PDUniqueItemNonPool;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.NoDataFoundException;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.StockQuantity;
import obvatia.bl.garment.StockReservationPerGrade;
import obvatia.bl.garment.StockRoomService;
import obvatia.bl.garment.WorkOrderLineEmblem;
import obvatia.dal.garment.PDEmblemTemplate;
import obvatia.dal.garment.PDEmblemTemplateLine;
import obvatia.dal.garment.PDStockQuantity;
import obvatia.dal.garment.PDStockReservationPerGrade;
import obvatia.dal.garment.PDStockRoomServicingBU;
import obvatia.dal.garment.PDStockTransaction;
import obvatia.dal.garment.PDWorkOrderLine;
import obvatia.dal.garment.PDWorkOrderLineEmblem;
import obvatia.dal.garment.ReserveProductSizeGradeOnStock;
import obvatia.dal.product.PDSupplier;
import obvatia.dal.scan.PDUniqueItemEmblem;
import obvatia.util.ABSCollectionsUtils;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BillingService;
import obvatia.bl.billing.InvoiceLineProduct;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.WearerInventoryCredit;
import obvatia.dal.garment.PDWearerInventoryCredit;
import obvatia.dal.scan.PDScan;
import obvatia.bl.applicationaccess.OptimaHistory;
import obvatia.bl.customer.DeliverySchemeProcedures;
import obvatia.bl.plant.PlantDepartment;
import obvatia.dal.applicationaccess.PDOptimaHistory;
import obvatia.dal.scan.PDBatchJobContent;
import obvatia.dal.scan.PDCustomerProcessListDetail;
import obvatia.dal.scan.PDDeliveryScan;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.customer.ResValSchemeDefinition;
import obvatia.bl.customer.ResidualValueScheme;
import obvatia.dto.ResidualValueAmtPerc;
import java.util.Arrays;
import obvatia.bl.garment.ReceiveInStockHistory;
import obvatia.bl.garment.StockDefinitionPerItem;
import obvatia.bl.garment.StockTransaction;
import obvatia.bl.garment.StockValueFifo;
import obvatia.dal.customer.PDRentalQuantityAdjustment;
import obvatia.dal.delivery.PDOnSiteInventoryAdjustment;
import obvatia.dal.garment.PDReceiveInStockHistory;
import obvatia.dal.garment.PDStockDefinitionPerItem;
import obvatia.dal.scan.PDIssueHistory;
import obvatia.dal.scan.PDUniqueItemFixedInfo;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.Day;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.ors.PLPCTreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckScheme;
import obvatia.bl.ors.TreatmentCheckSchemeDetail;
import obvatia.bl.product.PlantProductSettings;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.dal.customer.PDDay;
import obvatia.dal.delivery.PDBagTag;
import obvatia.dal.ors.PDPLPCTreatmentCheckScheme;
import obvatia.dal.ors.PDTreatmentCheckScheme;
import obvatia.dal.ors.PDTreatmentCheckSchemeDetail;
import obvatia.dal.product.PDPlantProductSettings;
import obvatia.dal.scan.PDUniqueItemReturnRent;
import obvatia.dal.ors.PDCleanroomBatchCountContent;
import obvatia.dal.ors.PDCleanroomBatchCustomer;
import obvatia.dal.scan.PDDeliveryLoadDetailScan;
import obvatia.dal.product.PDFabricCharge;
import obvatia.dal.garment.PDGarmentBatchScan;
import obvatia.dal.garment.PDLocationType;
import obvatia.dal.garment.PDPickListLineLocation;
import obvatia.dal.garment.PDPickListStockTransaction;
import obvatia.dal.customer.PDResValSchemePerPLPCReasonCode;
import obvatia.dal.garment.PDStockTransferLine;
import obvatia.dal.ors.PDUniqueORPackRagContents;
import obvatia.dal.ors.PDUniqueORPackUniqueContents;
import obvatia.dal.webservice.PDWebServiceTransaction;
import obvatia.dal.product.PDProductGroup;
import obvatia.dal.scan.UniqueItemProcessor;
import obvatia.bl.garment.GarmentService;
import obvatia.bl.delivery.DeliveryService;
import obvatia.bl.customer.StandardDeliveryLine;

/**
 * Most data-access fields below get no value in this class. initializeDelegates calls
 * pdProductListPerCustomer, pdFlagOptions and systemSettingsAndModulesMgr, and pdBatchJob and
 * pdRoute when a plant process with a plant is set, so those must be assigned before initialize
 * runs. pdPrices is the one field that initializeDelegates replaces, through Main.getBean.
 */
public class GenericScanProcedures implements MethodObject {
    //Resources
    protected ABSResourceBundle res;

    //Services
    protected HelperService helperService;

    //Data Access
    protected PDProductListPerCustomer pdProductListPerCustomer;
    /**
     * Receives the plant ID in initializeDelegates when a plant process is set; also used for
     * route lookups by day, customer and date.
     */
    protected PDRoute pdRoute;
    /**
     * Status access: getScanStatuses loads the UI statuses through it, and the residual value
     * calculation loads missing status codes with it.
     */
    protected PDStatus pdStatus;
    /**
     * Source of the flag options per dialog, both in the bulk load and in the single-dialog
     * refresh.
     */
    protected PDFlagOptions pdFlagOptions;
    /**
     * Overwritten in initializeDelegates by the PricesPDHelper bean from Main.getBean;
     * getReplacementPriceForUI looks up prices through it.
     */
    protected PricesPDHelper pdPrices;
    /**
     * Receives the plant ID in initializeDelegates when a plant process is set; loads and stores
     * the session's current batch job.
     */
    protected PDBatchJob pdBatchJob;
    /**
     * Source of the sorting color list, read in color-number order.
     */
    protected PDSortingColor pdSortingColor;
    /**
     * Process lists per department; supplies the colors already in use and checks whether a color
     * already exists for a workstation.
     */
    protected PDCustomerProcessList pdCustomerProcessList;

    //Variables
    protected PlantProcess plantProcess;
    /**
     * Scan statuses of type UI, loaded once by getScanStatuses and then searched by code in
     * getStatus; an empty load is kept as an empty list, so it is not retried.
     */
    private ArrayList scanStatuses;
    /**
     * Flag options keyed by dialog code. getFlagsForMultipleDialogs fills eleven dialogs in one
     * query; refreshFlagList then replaces or adds single entries, so the map can also hold
     * dialogs outside that first set.
     */
    protected HashMap<String, ArrayList<FlagOptions>> flagOptionsPerDialog;
    protected String matStorageModuleValue, companyName;
    /**
     * Module switches read per plant in initializeDelegates; they keep their values until that
     * method runs again, even after setPlantProcess changes the plant.
     */
    protected boolean useMatStorage, useSortingSystem, useDVTSortingSystem, useBatchInscan, usePrintCrSticker, useMultiPlantSettings;
    protected boolean hasCustomerConversionProduct;
    protected boolean hasModuleNODELIVERYREASONS;
    protected boolean useBatchJob;
    protected boolean isOutscanPlantDeptCheck;
    protected boolean hasGarmentBatchSort,hasSortingSupport,hasUniqueBundlesMultiRead,checkForInternalProcessingBU,hasInternalCalc;
    protected boolean hasItemDispense;
    /**
     * Copy of the PREPANDEMBCHARGEON1STINV setting; createEmblemHistory acts on values 1 and 2
     * only, and setIsPrepAndEmbChargeOn1stInv can override it.
     */
    private int isPrepAndEmbChargeOn1stInv;
    /**
     * Colors in color-number order, loaded by synchronizeSortingColorsForBatchJob; null until that
     * method runs with useBatchJob set, and getFirstFreeSortingColor returns null while it is
     * null.
     */
    private List<SortingColor> sortingColors;
    /**
     * Colors already handed out or in use by stored process lists; getFirstFreeSortingColor adds
     * to it, releaseColor and removeUsedColor take colors back out.
     */
    private List<SortingColor> usedSortingColors;
    protected boolean hasTubSorting;
    /**
     * Database-wide unique garment ID switch, read in initializeDelegates and reset to false if
     * reading fails; when true, unique item lookups drop the current business unit check.
     */
    private boolean isOverAllUniqueGarmentID;

    /**
     * Unique items touched by this instance, mapped to the time of their last addUI; entries older
     * than one hour are dropped by the next addUI call.
     */
    protected Hashtable currentUniqueItems;
    /**
     * Packing notes mapped to the time of their last addPN; the same pruning rule as for unique
     * items applies, with a 30 minute limit.
     */
    protected Hashtable<PackingNote, java.util.Date> currentPackingNotes;

    protected boolean useWsp;

    /**
     * Date treated as the inscan date; initializeDelegates sets it to today, setInscanDate
     * overrides it, and buildFlagsList and calculateDeliveryDateForUniqueItem read it.
     */
    protected java.sql.Date m_inscanDate;
    protected java.sql.Date lotDeliveryDate;
    protected boolean isSetInscanDate = false;

    //Garment data
    protected GarmentBatch currentGarmentBatch;
    /**
     * Color of the department last handled; set by createBatchJobContentAndCpl and
     * getLastSortingColor, and taken from the first used color when unset.
     */
    private SortingColor lastSortingColor;
    /**
     * Default for the delayed-circulation choice in the five-argument putAssignedInCirculation.
     */
    protected boolean bDelayInCirc;

    protected Logger logger = LogManager.getLogger();
    /**
     * Created from Main.getBean the first time calculateDeliveryDateForUniqueItem needs it, and
     * initialized there with a null plant process.
     */
    private ScanProcedures scanProcedures;


    //Exceptions
    protected ScanException scanExceptionScannedContainingUIPackStatus;

    /**
     * Global UNIQUEITEMSERVICE module switch; makeOutOfCirculationHistory uses it to choose the
     * distribution point.
     */
    private boolean hasUniqueItemServiceModule;

    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    /**
     * Order matters here: the caches and the resource bundle must exist before
     * initializeDelegates, whose error paths build messages from res. Calling initialize again
     * replaces both caches with empty tables, so previously cached items and packing notes are no
     * longer found.
     */
    public void initialize(PlantProcess aPlantProcess) throws ServerArchipelException {
        this.plantProcess = aPlantProcess;
        currentUniqueItems = new Hashtable();
        currentPackingNotes = new Hashtable<>();
        // The bundle locale and the weekday names come from the current session, so a session must
        // be active when initialize is called.
        setABSResourceBundleAndDayDesc(ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale()));
        // Built once per initialize with its localized message and kept for scan code that reports
        // the status of a unique item's pack.
        scanExceptionScannedContainingUIPackStatus = new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));

        initializeDelegates();
    }

    /**
     * Rebuilds the used-color list from the database before color assignments, so it reflects the
     * process lists currently stored; without useBatchJob the lists are left as they were.
     */
    protected void synchronizeSortingColorsForBatchJob() throws ServerArchipelException {
        if (useBatchJob) {
            // A fresh list each time: colors reserved earlier through getFirstFreeSortingColor but
            // not stored in a process list are not carried over.
            usedSortingColors = new ArrayList();
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("orderedByColorNumber", 1, null, 9);
            // A null result becomes an empty list, so later indexOf and iteration calls need no
            // null check.
            sortingColors = pdSortingColor.getCollection(sc);
            if (sortingColors == null) sortingColors = new ArrayList();

            // The last color of the ordered list is marked used and so is not offered by
            // getFirstFreeSortingColor; as the first entry of usedSortingColors it is also what
            // getLastSortingColor falls back to. Example: with colors numbered 1 to 9, color 9 is
            // reserved and color 1 is the first candidate.
            if (!sortingColors.isEmpty())
                usedSortingColors.add(sortingColors.get(sortingColors.size() - 1));

            // Colors already assigned to stored process lists are added after the reserved one.
            List<SortingColor> used = pdCustomerProcessList.getUsedSortingColors();
            if (used != null && !used.isEmpty())
                usedSortingColors.addAll(used);
        }
    }

    /**
     * The selection is built on every call but used only on the first, while scanStatuses is still
     * null.
     */
    private ArrayList getScanStatuses() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);
        if (scanStatuses == null) {
            scanStatuses = pdStatus.getCollection(sc);
            if (scanStatuses == null) scanStatuses = new ArrayList();
        }

        return scanStatuses;
    }

    /**
     * Resets a set of module switches to false and then, when a plant can be found, reads them for
     * that plant. The plant is the plant process's plant when one is set, otherwise the plant of
     * the session's current business unit.
     */
    protected void initializeDelegates() throws ServerArchipelException {
        if (plantProcess != null)
            pdProductListPerCustomer.setPlantProcess(plantProcess);
        pdPrices = Main.getBean(PricesPDHelper.class);

        // Plant IDs are pushed into the batch job and route accessors only for a plant process
        // with a plant; session-based use leaves those accessors as they were.
        if (plantProcess != null && plantProcess.getPlant() != null) {
            pdBatchJob.setPlantID(plantProcess.getPlant().getID());
            pdRoute.setPlantID(plantProcess.getPlant().getID());
        }
        // Loads the flag cache before any settings; it returns at once when the cache is already
        // filled.
        getFlagsForMultipleDialogs();
        matStorageModuleValue = "";
        useMatStorage = false;
        useSortingSystem = false;
        useBatchJob = false;
        isOutscanPlantDeptCheck = false;
        String dvt = "";
        // With dvt empty this starts false; it is recomputed from the SORTINGSYSTEM module value
        // once a plant is known.
        useDVTSortingSystem = "DVT".equals(dvt);
        useBatchInscan = false;
        useWsp = false;
        useMultiPlantSettings = false;
        usePrintCrSticker = false;
        hasUniqueBundlesMultiRead = false;

        // Without a plant process or a plant of the current business unit no plant settings can be read
        if (plantProcess == null && (getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null)) {
            // Even without plant settings the inscan date is set, so buildFlagsList and delivery
            // date calculations have a date to work with.
            setInscanDate(java.sql.Date.valueOf(LocalDate.now()));
            return;
        }
        // Each lookup below repeats the same choice between the plant process's plant and the
        // session business unit's plant.
        matStorageModuleValue = systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MATSTORAGE);
        useMatStorage = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MATSTORAGE);
        useSortingSystem = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM);
        useMultiPlantSettings = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MULTIPLANTSETTINGS);
        // SORTINGSYSTEM is read twice: hasModuleForPlant gives the on/off switch and
        // getModuleValueForPlant its value, which must equal DVT to set useDVTSortingSystem.
        dvt = systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM);
        useDVTSortingSystem = "DVT".equals(dvt);
        useBatchInscan = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.BATCHINSCAN);
        // Company short name, compared later with the CustomerCode.JSG code in
        // calculateResidualValueActualWeeksInUse.
        companyName = databaseSettingsCache.getCompanyShortName();
        try {
            // A failure reading BATCHJOB is handled and leaves useBatchJob false, which also keeps
            // synchronizeSortingColorsForBatchJob from loading colors.
            useBatchJob = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                    getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.BATCHJOB);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        try {
        	// On failure the handler receives a localized message naming the setting, and the
        	// switch keeps its false value.
        	isOutscanPlantDeptCheck = systemSettingsAndModulesMgr.getBooleanSettingValue(plantProcess == null ?
               getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "OUTSCANPLANTDEPTCHECK");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " OUTSCANPLANTDEPTCHECK " + res.getString("systemsetting_"), false, true);
        }
        useWsp = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.WSP);
        try {
            // Sticker printing needs both the PRINTCRSTICKER module and the workstation's own
            // print setting; an exception in this block is handled and leaves the last assigned
            // value.
            if (getSession().getWorkstation() != null) {
                usePrintCrSticker = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                        getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.PRINTCRSTICKER);
            }
            usePrintCrSticker = usePrintCrSticker && getSession().getWorkstation().isPrintCrSticker();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        // Inscan date defaults to today on each run with a plant; setInscanDate can change it
        // afterwards.
        setInscanDate(java.sql.Date.valueOf(LocalDate.now()));
        // The module switches from here on are read without a surrounding try block.
        hasCustomerConversionProduct = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.PHASEINOUTPLPC);
        hasModuleNODELIVERYREASONS = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.NODELIVERYREASONS);
        hasGarmentBatchSort = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.GARMENTBATCHSORT);
        hasSortingSupport =  systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.SORTINGSUPPORT);
        hasUniqueBundlesMultiRead= systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.UNIQUEBUNDLESMULTIREAD);
        // Checked globally with hasModule rather than per plant.
        hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        checkForInternalProcessingBU = false;
        hasInternalCalc = false;
        isOverAllUniqueGarmentID = false;
        // checkForInternalProcessingBU needs both the database-wide unique ID and the INTERNALCALC
        // module; a failure resets all three switches to false and is only logged.
        try {
            isOverAllUniqueGarmentID = databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID();
            hasInternalCalc = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode()
                    : plantProcess.getPlant().getCode(),
                    ABSModules.INTERNALCALC);
            checkForInternalProcessingBU = isOverAllUniqueGarmentID && hasInternalCalc;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error getting module " + ABSModules.INTERNALCALC);
            hasInternalCalc = false;
            isOverAllUniqueGarmentID = false;
            checkForInternalProcessingBU = false;
        }
        hasItemDispense = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.ITEMDISPENSE);
        // Integer setting kept in isPrepAndEmbChargeOn1stInv, read without a try block.
        isPrepAndEmbChargeOn1stInv = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "PREPANDEMBCHARGEON1STINV");
        hasTubSorting = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.TUBSORTING);
        }

        /**
         * Returns the plant department used for optima history: with a plant process, the first
         * department of its plant; otherwise the workstation's department, or, when the
         * workstation has none, the first department of the session plant, or -1 when no business
         * unit or plant is known. Without plant process and without workstation the result stays
         * 0.
         */
        protected long getPlantDepartmentID() throws ServerArchipelException {
            long plantDepID = 0;
            if (plantProcess == null) {
                if (getSession().getWorkstation() != null) {
                    if (getSession().getWorkstation().getPlantDepartment() == null) {
                        if (getSession().getCurrentBusinessUnit() != null && getSession().getCurrentBusinessUnit().getPlant() != null) {
                            plantDepID = helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", getSession().getCurrentBusinessUnit().getPlant().getID());
                        }
                        else
                        plantDepID = -1;
                    }
                    else
                    plantDepID = getSession().getWorkstation().getPlantDepartment().getID();
                }
            }
            else {
                plantDepID = helperService.getFirstID("PLANTDEPARTMENT", "PLANTDEPARTMENT_ID", "PLANT_ID", plantProcess.getPlant().getID());
            }

            return plantDepID;
        }

        /**
         * Loads the flag options of the scan dialogs once and keeps them per dialog code.
         */
        protected void getFlagsForMultipleDialogs() throws ServerArchipelException {
            // Returning here keeps entries that refreshFlagList replaced from being overwritten by
            // the bulk load.
            if (flagOptionsPerDialog!= null && !flagOptionsPerDialog.isEmpty())
                return;

            // Eleven dialogs fetched in one query; dialogs not named here, such as RewashScan or
            // PickingScan, get an entry only when refreshFlagList loads them.
            ArrayList<String> dialogCodes = new ArrayList<>();
            dialogCodes.add("InScan");
            dialogCodes.add("OutScan");
            dialogCodes.add("RepairScan");
            dialogCodes.add("CheckPointScan");
            dialogCodes.add("ReturnToStock");
            dialogCodes.add("DepositStockScan");
            dialogCodes.add("SoilReceiving");
            dialogCodes.add("Presort");
            dialogCodes.add("SortDeviceScan");
            dialogCodes.add("OutscanDeliveryLot");
            dialogCodes.add("CleanroomBatchEnhancedPacking");

            HashMap<String, ArrayList<FlagOptions>> cachedFlagsForDialogs = pdFlagOptions.getFlagsForMultipleDialogs(dialogCodes);
            // Copies the entries into a new map; a dialog missing from the query result is stored
            // with a null value.
            flagOptionsPerDialog = new HashMap<>();
            flagOptionsPerDialog.put("InScan", cachedFlagsForDialogs.get("InScan"));
            flagOptionsPerDialog.put("OutScan", cachedFlagsForDialogs.get("OutScan"));
            flagOptionsPerDialog.put("RepairScan", cachedFlagsForDialogs.get("RepairScan"));
            flagOptionsPerDialog.put("CheckPointScan", cachedFlagsForDialogs.get("CheckPointScan"));
            flagOptionsPerDialog.put("ReturnToStock", cachedFlagsForDialogs.get("ReturnToStock"));
            flagOptionsPerDialog.put("DepositStockScan", cachedFlagsForDialogs.get("DepositStockScan"));
            flagOptionsPerDialog.put("SoilReceiving", cachedFlagsForDialogs.get("SoilReceiving"));
            flagOptionsPerDialog.put("Presort", cachedFlagsForDialogs.get("Presort"));
            flagOptionsPerDialog.put("SortDeviceScan", cachedFlagsForDialogs.get("SortDeviceScan"));
            flagOptionsPerDialog.put("OutscanDeliveryLot", cachedFlagsForDialogs.get("OutscanDeliveryLot"));
            flagOptionsPerDialog.put("CleanroomBatchEnhancedPacking", cachedFlagsForDialogs.get("CleanroomBatchEnhancedPacking"));
            
        }

        /**
         * Only the field changes; module switches and plant IDs set by initializeDelegates keep
         * the values of the previous plant until it runs again.
         */
        public void setPlantProcess(PlantProcess pp) {
            this.plantProcess = pp;
        }

        /**
         * Reads OUTSCANALLOWHOURINTERVAL for the plant process's plant or the session plant; when
         * reading fails the handler is called and, if it returns, 0 is the result.
         */
        public int getOutscanAllowHourInterval() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "OUTSCANALLOWHOURINTERVAL");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " OUTSCANALLOWHOURINTERVAL " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        /**
          * Gets the value of the UseTreatementCheck setting
          * @return the value of the UseTreatementCheck setting, 0 on error
          */
        public int getUseTreatmentCheck() throws ServerArchipelException {
            try {
                // Unlike many setting readers here, this one uses the session business unit's
                // plant even when a plant process is set.
                return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " USETREATMENTCHECK " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        /**
         * Boolean SCANBYROUTE setting, false after a handled failure; updateUniqueItem consults it
         * only when no plant process is set.
         */
        public boolean isScanByRoute() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getBooleanSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "SCANBYROUTE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " SCANBYROUTE " + res.getString("systemsetting_"), false, true);
            }
            return false;
        }

        /**
        * Reads the OUTSCANCONFIRMROUTECHANGE setting of the current business unit's plant
        * @return true if this setting is on
        */
        protected boolean isOutscanConfirmChangeRoute() throws ServerArchipelException {
            try {
                // Reads the session plant's setting, ignoring any plant process.
                return systemSettingsAndModulesMgr.getBooleanSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "OUTSCANCONFIRMROUTECHANGE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " OUTSCANCONFIRMROUTECHANGE " + res.getString("systemsetting_"), false, true);
            }
            return false;
        }

        /**
         * Integer INSCANALLOWHOURINTERVAL for the plant in use, 0 after a handled failure.
         */
        protected int getInscanAllowHourInterval() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "INSCANALLOWHOURINTERVAL");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " INSCANALLOWHOURINTERVAL " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        /**
         * Route controls may be created automatically only when ROUTECONTROLCREATION is 3 or 4;
         * any other value, or a failure, gives false, and createRouteControl then only looks up
         * existing controls.
         */
        protected boolean isCreateRouteControl() throws ServerArchipelException {
            try {
                int val = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ROUTECONTROLCREATION");
                return val == 3 || val == 4;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting2"), false, true);
            }
            return false;
        }

        /**
         * Takes the first character of COUNTWASHESAT; treatmentCheckNeeded compares it with 'I'
         * and 'O'. A missing value throws inside the try, so the blank character is returned and
         * matches neither.
         */
        public char getCountWashesAt() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getStringSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "COUNTWASHESAT").charAt(0);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " COUNTWASHESAT " + res.getString("systemsetting_"), false, true);
            }
            return ' ';
        }

        /**
         * Integer CHARGERESVALUEFORGRADE; makeOutOfCirculationHistory treats any non-zero value as
         * grade charges being defined.
         */
        protected int getChargeResValueForGrade() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "CHARGERESVALUEFORGRADE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " CHARGERESVALUEFORGRADE " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        /**
         * DELIVERYDETERMINATION chooses how delivery dates are found: with 0 the route-filling and
         * delivery scheme paths run, with other values the date determination at inscan and, for
         * 1, the clean route determination.
         */
        public int getDeliveryDetermination() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "DELIVERYDETERMINATION");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " DELIVERYDETERMINATION " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        /**
         * Integer RETURNDELIVERYSCAN for the plant in use, 0 after a handled failure.
         */
        public int getReturnDeliveryScan() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RETURNDELIVERYSCAN");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " RETURNDELIVERYSCAN " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

    /**
     * Unique item access used by the lookups, route and wash queries and item creation below.
     */
    protected PDUniqueItem pdUniqueItem;
    protected PDSound pdSound;


    /**
     * Synchronized, like the other cache methods, so concurrent calls on one instance don't
     * interleave. First drops notes whose stamp is over 30 minutes (1,800,000 ms) old, then stores
     * pn with the current time. Example: a note added 31 minutes ago disappears on this call, one
     * added 29 minutes ago stays.
     */
    public synchronized void addPN(PackingNote pn) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn1 = it.nextElement();
            java.util.Date date = currentPackingNotes.get(pn1);
            if (System.currentTimeMillis() - date.getTime() > 1000 * 60 * 30) {
                currentPackingNotes.remove(pn1);
            }
        }
        // Removing before put makes pn itself the stored key; Hashtable.put on an equal key would
        // keep the old key object and change only the stamp.
        currentPackingNotes.remove(pn);
        currentPackingNotes.put(pn, new java.util.Date());
    }

    /**
     * Drops the note by equality; a note not cached is ignored.
     */
    public synchronized void removePN(PackingNote pn) {
        currentPackingNotes.remove(pn);
    }

    /**
     * Linear search by ID; removes the first match and stops.
     */
    public synchronized void removePN(long id) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn = it.nextElement();
            if (pn.getID() == id) {
                currentPackingNotes.remove(pn);
                return;
            }
        }
    }

    /**
     * Returns the cached note with this ID, or null when it was never added, was removed or was
     * pruned.
     */
    public synchronized PackingNote getCurrentPackingNote(long id) {
        Enumeration<PackingNote> it = currentPackingNotes.keys();
        while (it.hasMoreElements()) {
            PackingNote pn = it.nextElement();
            if (pn.getID() == id) {
                return pn;
            }
        }
        return null;
    }

    /**
     * Same pruning and refresh rule as addPN but with a one hour (3,600,000 ms) limit, so an item
     * stays findable by getCurrentUniqueItem for an hour after its last lookup.
     */
    public synchronized void addUI(UniqueItem ui) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui1 = (UniqueItem) it.nextElement();
            java.util.Date date = (java.util.Date) currentUniqueItems.get(ui1);

            if (System.currentTimeMillis() - date.getTime() > 1000 * 60 * 60) {
                currentUniqueItems.remove(ui1);
            }
        }
        // Replaces an equal cached item with this instance, so later reads see the copy just
        // loaded.
        currentUniqueItems.remove(ui);
        currentUniqueItems.put(ui, new java.util.Date());
    }

    public synchronized void removeUI(UniqueItem ui) {
        currentUniqueItems.remove(ui);
    }

    /**
     * Removes the first cached item with this ID.
     */
    public synchronized void removeUI(long id) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getID() == id) {
                currentUniqueItems.remove(ui);
                return;
            }
        }
    }

    /**
     * Linear scan by ID; null when the item was not cached within the last hour.
     */
    public synchronized UniqueItem getCurrentUniqueItem(long id) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getID() == id) {
                return ui;
            }
        }
        return null;
    }

    /**
     * Two passes: every primary ID is checked before any secondary ID, so an item whose primary ID
     * matches wins over another whose secondary ID matches. The second pass calls equals on
     * IDCode, so items without a secondary ID are skipped, but IDCode itself must not be null.
     */
    public synchronized UniqueItem getCurrentUniqueItem(String IDCode) {
        Enumeration it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            if (ui.getPrimaryID().equals(IDCode)) {
                return ui;
            }
        }
        it = currentUniqueItems.keys();
        while (it.hasMoreElements()) {
            UniqueItem ui = (UniqueItem) it.nextElement();
            String secondId = ui.getSecondaryID();
            if (IDCode.equals(secondId)) {
                return ui;
            }
        }

        return null;
    }

    /**
     *
     * @param businessUnitID businessUnitID
     * @param idCode idCode
     * @param checkRag checkRag
     * @param checkForORBU checkForORBU
     * @return UniqueItem
     * @throws ServerArchipelException Exception
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String idCode, boolean checkRag, boolean checkForORBU) throws ServerArchipelException {
        // Defaults: unique items in stock allowed and the check limited to items in circulation.
        return getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, checkForORBU, true, true);
    }
    

    /**
     *
     * @param businessUnitID businessUnitID
     * @param IDCode IDCode
     * @param checkRag checkRag
     * @param checkForORBU checkForORBU
     * @param allowUniqueItemsInStock if we allow unique items in stock
     * @param checkOnlyForItemsInCirculation  if check is only for items in circulation
     * @return UniqueItem
     * @throws ServerArchipelException Exception
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORBU(long businessUnitID, String IDCode, boolean checkRag, boolean checkForORBU, boolean allowUniqueItemsInStock, boolean checkOnlyForItemsInCirculation) throws ServerArchipelException {
		// Needs a session business unit with a plant. The internal business unit ID is the
		// session's own when the plant checks for internal processing, otherwise -1.
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = hasCentralStockModule();
		
		// The current business unit check is dropped when garment IDs are unique across the
		// database or the CENTRALSTOCK module is on.
		boolean checkForCurrentBU = true;
		if (isOverAllUniqueGarmentID || hasCentralStock)
			checkForCurrentBU = false;
		
		// The positional values after checkForORBU are passed through unchanged; the found item is
		// cached with addUI before it is returned.
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, 
																	   isOverAllUniqueGarmentID, true, checkForORBU, 
																	   -1, false, null, 
																	   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, allowUniqueItemsInStock, checkOnlyForItemsInCirculation, false);
		addUI(ui);
		return ui;
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag)
            throws ServerArchipelException {
        // Chain of overloads ending in the six-argument form, with the overall-ID,
        // load-status-code and OR business unit switches all false.
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, false);
    }

    /**
     * The isOverAllUniqueGarmentID parameter hides the field of the same name; the caller decides
     * its value.
     */
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String idCode, boolean checkRag, boolean isOverAllUniqueGarmentID) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, idCode, checkRag, isOverAllUniqueGarmentID, false);
    }

    /**
     * Direct PDUniqueItem lookup with the caller's switches; the item is cached for later
     * getCurrentUniqueItem calls.
     */
    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException {
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU);
        addUI(ui);
        return ui;
    }

    public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean loadAlsoStatusCode, boolean checkForOrBU, int scanType) throws ServerArchipelException {
        // Same as the six-argument form plus the scan type, passed with -1 and null for the values
        // in between.
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, loadAlsoStatusCode, checkForOrBU, -1L, false, null, scanType);
        addUI(ui);
        return ui;
    }

    /**
     * Stock variant: reads the overall-ID switch from databaseSettingsCache instead of the field,
     * allows items in stock and does not limit the check to items in circulation.
     */
    public UniqueItem getUniqueItemByIDCodeFromStock(long businessUnitID, String idCode, boolean checkRag) throws ServerArchipelException {
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
    	
    	boolean checkForCurrentBU = (!databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID() && !hasCentralStock);
        UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, databaseSettingsCache.isDatabaseSettingsOverAllUniqueGarmentID(), false, false, 
        															   -1L, false, null, 
        															   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true, false, false);
        addUI(ui);
        return ui;
	}

    
    /**
     * OR pack variant: computes the internal business unit and current business unit checks as the
     * main lookup does and passes true for the stock, circulation and final switches.
     */
    public UniqueItem getUniqueItemByIDCodeCheckForORPack(long businessUnitID, String idCode, boolean checkRag, boolean loadAlsoStatusCode, boolean checkForOrBU) throws ServerArchipelException {
		String currentPlant = getSession().getCurrentBusinessUnit().getPlant().getCode();
		long internalBusinessUnitID = systemSettingsAndModulesMgr.checkForInternalProcessingBU(currentPlant) ? getSession().getCurrentBusinessUnit().getID() : -1;
		boolean hasCentralStock = hasCentralStockModule();
    	
		boolean checkForCurrentBU = true;
		if (isOverAllUniqueGarmentID || hasCentralStock)
			checkForCurrentBU = false;
		
		UniqueItem ui = pdUniqueItem.getUniqueItemByIDCodeCheckForORBU(businessUnitID, idCode, checkRag, false, loadAlsoStatusCode, checkForOrBU, 
																	   -1L, false, null, 
																	   internalBusinessUnitID, hasCentralStock, checkForCurrentBU, true, true, true);
		addUI(ui);
		return ui;
	}
    
    
    /**
     * Global CENTRALSTOCK module switch, read on each call.
     */
    private boolean hasCentralStockModule() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.CENTRALSTOCK);
	}


	public UniqueItem getUniqueItemByIDCode(long businessUnitID, String IDCode, boolean checkRag, boolean isOverAllUniqueGarmentID, boolean checkForOrBU) throws ServerArchipelException {
        return getUniqueItemByIDCode(businessUnitID, IDCode, checkRag, isOverAllUniqueGarmentID, false, checkForOrBU);
    }

    /**
     * Reloads the entry for this scan type from the database, then returns it from the cache.
     * Several scan types share a dialog: 2, 15, 16 and 17 read OutScan, 21 and 37 read Presort.
     * Listed types without flags return null, and an unknown type throws IllegalArgumentException,
     * which refreshFlagList already raises first.
     */
    public ArrayList getShowFlagsPerDialog(int scanType) throws ServerArchipelException {
        refreshFlagList(scanType); // refresh the flags

        // The cache already exists after refreshFlagList, so this call returns without a query.
        getFlagsForMultipleDialogs();
        switch (scanType) {
            case 1:
                return flagOptionsPerDialog.get("InScan");
            case 2:
            case 15:
            case 16:
            case 17:
                return flagOptionsPerDialog.get("OutScan");
            case 3:
                return flagOptionsPerDialog.get("RepairScan");
            case 4:
                return flagOptionsPerDialog.get("RewashScan");
            case 6:
                return flagOptionsPerDialog.get("CheckPointScan");
            case 7:
                return flagOptionsPerDialog.get("ReturnToStock");
            case 13:
                return flagOptionsPerDialog.get("ContainerInScan");
            case 14:
            	return flagOptionsPerDialog.get("CheckPointScan");
            case 18:
                return flagOptionsPerDialog.get("DepositStockScan");
            case 19:
                return flagOptionsPerDialog.get("SoilReceiving");
            case 20:
                return flagOptionsPerDialog.get("OutscanSort");
            case 21:
            case 37:
                return flagOptionsPerDialog.get("Presort");
            case 22:
                return flagOptionsPerDialog.get("OutScanSortBatch");
            // scan types that show no flags
            case 23:
            case 26:
            case 27:
            case 33:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 47:
    			return null;
            case 24:
                return flagOptionsPerDialog.get("PickingScan");
            case 25:
                return flagOptionsPerDialog.get("TreatmentScan");
            case 32:
                return flagOptionsPerDialog.get("AssemblePackScan");
            case 34:
            	return flagOptionsPerDialog.get("SortDeviceScan");
            case 53:
            	return flagOptionsPerDialog.get("FlagScan");
            case 54:
                return flagOptionsPerDialog.get("OutscanDeliveryLot");
            case 55:
                return flagOptionsPerDialog.get("TemporaryAssignPoolGarments");
            case 56:
                return flagOptionsPerDialog.get("OutscanUniqueCurtains");
            case 57:
                return flagOptionsPerDialog.get("CleanroomBatchEnhancedPacking");
            default:
                throw new IllegalArgumentException("Scan Type " + scanType + " not known !!!");
        }
    }

    /**
     * Queries only the dialog belonging to scanType and replaces its entry, so each
     * getShowFlagsPerDialog call costs one flag query for the types reloaded here and none for the
     * listed types without flags.
     */
    protected void refreshFlagList(int scanType) throws ServerArchipelException {
        getFlagsForMultipleDialogs();
        switch (scanType) {
            case 1:
                flagOptionsPerDialog.put("InScan", pdFlagOptions.getFlagsForDialog("InScan"));
                break;
            case 2:
            case 15:
            case 16:
            case 17:
                flagOptionsPerDialog.put("OutScan", pdFlagOptions.getFlagsForDialog("OutScan"));
                break;
            case 3:
                flagOptionsPerDialog.put("RepairScan", pdFlagOptions.getFlagsForDialog("RepairScan"));
                break;
            case 4:
                flagOptionsPerDialog.put("RewashScan", pdFlagOptions.getFlagsForDialog("RewashScan"));
                break;
            case 6:
                flagOptionsPerDialog.put("CheckPointScan", pdFlagOptions.getFlagsForDialog("CheckPointScan"));
                break;
            case 7:
                flagOptionsPerDialog.put("ReturnToStock", pdFlagOptions.getFlagsForDialog("ReturnToStock"));
                break;
            case 13:
                flagOptionsPerDialog.put("ContainerInScan", pdFlagOptions.getFlagsForDialog("ContainerInScan"));
                break;
            case 14:
            	flagOptionsPerDialog.put("StorageScan", pdFlagOptions.getFlagsForDialog("CheckPointScan"));
            	break;
            case 18:
                flagOptionsPerDialog.put("DepositStockScan", pdFlagOptions.getFlagsForDialog("DepositStockScan"));
                break;
            case 19:
                flagOptionsPerDialog.put("SoilReceiving", pdFlagOptions.getFlagsForDialog("SoilReceiving"));
                break;
            case 20:
                flagOptionsPerDialog.put("OutscanSort", pdFlagOptions.getFlagsForDialog("OutscanSort"));
                break;                
            case 21:
            case 37:
                flagOptionsPerDialog.put("Presort", pdFlagOptions.getFlagsForDialog("Presort"));
                break;
            case 22:
                flagOptionsPerDialog.put("OutScanSortBatch", pdFlagOptions.getFlagsForDialog("OutScanSortBatch"));
                break;
            // scan types without flags to refresh
            case 23:
            case 26:
            case 27:
            case 33:
            case 35:
            case 38:
            case 39:
            case 40:
            case 47:
                break;
            case 24:
                flagOptionsPerDialog.put("PickingScan", pdFlagOptions.getFlagsForDialog("PickingScan"));
                break;
            case 25:
                flagOptionsPerDialog.put("TreatmentScan", pdFlagOptions.getFlagsForDialog("TreatmentScan"));
                break;
            case 32:
                flagOptionsPerDialog.put("AssemblePackScan", pdFlagOptions.getFlagsForDialog("AssemblePackScan"));
                break;
            case 34:
                flagOptionsPerDialog.put("SortDeviceScan", pdFlagOptions.getFlagsForDialog("SortDeviceScan"));
                break;
            case 36:
                flagOptionsPerDialog.put("BagTagSortScan", pdFlagOptions.getFlagsForDialog("BagTagSortScan"));
                break;
            case 53:
                flagOptionsPerDialog.put("FlagScan", pdFlagOptions.getFlagsForDialog("FlagScan"));
                break;
            case 54:
                flagOptionsPerDialog.put("OutscanDeliveryLot", pdFlagOptions.getFlagsForDialog("OutscanDeliveryLot"));
                break;
            case 55:
                flagOptionsPerDialog.put("TemporaryAssignPoolGarments", pdFlagOptions.getFlagsForDialog("TemporaryAssignPoolGarments"));
                break;
            case 56:
                flagOptionsPerDialog.put("OutscanUniqueCurtains", pdFlagOptions.getFlagsForDialog("OutscanUniqueCurtains"));
                break;
            case 57:
                flagOptionsPerDialog.put("CleanroomBatchEnhancedPacking", pdFlagOptions.getFlagsForDialog("CleanroomBatchEnhancedPacking"));
                break;
            default:
                throw new IllegalArgumentException("Scan Type " + scanType + " not known !!!");
        }
    }

    /**
     * Not cached: each call queries the sounds of the dialog. The accepted scan types differ from
     * getShowFlagsPerDialog: 33 has sounds, 56 has none, and 27 and 47 are not listed, so they
     * throw IllegalArgumentException.
     */
    public ArrayList getFlagSoundsForDialog(int scantype) throws ServerArchipelException {

        switch (scantype) {
            case 1:
                return pdSound.getAllFlagSoundsForDialog("InScan");
            case 2:
            case 15:
            case 16:
            case 17:
                return pdSound.getAllFlagSoundsForDialog("OutScan");
            case 3:
                return pdSound.getAllFlagSoundsForDialog("RepairScan");
            case 4:
                return pdSound.getAllFlagSoundsForDialog("RewashScan");
            case 6:
                return pdSound.getAllFlagSoundsForDialog("CheckPointScan");
            case 7:
                return pdSound.getAllFlagSoundsForDialog("ReturnToStock");
            case 13:
                return pdSound.getAllFlagSoundsForDialog("ContainerInScan");
            case 14:
            	return pdSound.getAllFlagSoundsForDialog("CheckPointScan");
            case 18:
                return pdSound.getAllFlagSoundsForDialog("DepositStockScan");
            case 19:
                return pdSound.getAllFlagSoundsForDialog("SoilReceiving");
            case 20:
                return pdSound.getAllFlagSoundsForDialog("OutscanSort");
            case 21:
            case 37: 
                return pdSound.getAllFlagSoundsForDialog("Presort");
            case 22:
                return pdSound.getAllFlagSoundsForDialog("OutScanSortBatch");
            // scan types without flag sounds
            case 23:
            case 26:
            case 35:
            case 36:
            case 38:
            case 39:
            case 40:
            case 56:
                return null;
            case 24:
                return pdSound.getAllFlagSoundsForDialog("PickingScan");
            case 25:
                return pdSound.getAllFlagSoundsForDialog("TreatmentScan");
            case 32:
                return pdSound.getAllFlagSoundsForDialog("AssemblePackScan");
            case 34:
                return pdSound.getAllFlagSoundsForDialog("SortDeviceScan");
            case 33:
                return pdSound.getAllFlagSoundsForDialog("IssuebagContentsScan");
            case 53:
                return pdSound.getAllFlagSoundsForDialog("FlagScan");
            case 54:
                return pdSound.getAllFlagSoundsForDialog("OutscanDeliveryLot");
            case 55:
                return pdSound.getAllFlagSoundsForDialog("TemporaryAssignPoolGarments");
            case 57:
                return pdSound.getAllFlagSoundsForDialog("CleanroomBatchEnhancedPacking");
            default:
                throw new IllegalArgumentException("Scan Type " + scantype + " not known !!!");
        }
    }

    /**
     * Route records per unique item, read and written by the inscan and outgoing route routines.
     */
    protected PDUniqueItemRoute pdUniqueItemRoute;
    protected PDSizeDefinition pdSizeDefinition;
    protected PDWashingProcess pdWashingProcess;
    protected PDDeliveryPoint pdDeliveryPoint;
    protected PDCustomer pdCustomer;
    protected PDWorkstation pdWorkstation;
    protected PDServiceTeam pdServiceTeam;
    protected PDActiveStockDelivery pdActiveStockDelivery;
    protected PDFinishingMethod pdFinishingMethod;
    protected PDStop pdStop;
    /**
     * Outscan delivery set through setActiveStockOutscanDelivery; getMatLabel reads its customer
     * and packing note.
     */
    protected ActiveStockDelivery activeStockDelivery;

    /**
     * Fills the sorting text shown after a scan from the customer's outscan sort type; items
     * without a customer are left untouched. Sort types other than those listed leave sorting info
     * 1 and 2 as they were.
     */
    protected void setSortingInfo(UniqueItem ui, UniqueItemScanInfo uisi, long businessUnitID) throws ServerArchipelException {
        if (ui.getCustomer() == null) {
            return;
        }
        uisi.setSortingInfo(ui.getCustomer().getOutScanSort());
        uisi.setSecondaryID(ui.getSecondaryID());
        // Types 2, 3, 4 and 8 cast to UniqueItemNonPool and read the wearer employment, so they
        // expect non-pool items.
        switch (ui.getCustomer().getOutScanSort()) {
            case 1:
                uisi.setSortingInfo1(ui.getDepartment().getNumber() + "");
                uisi.setSortingInfo2(ui.getDepartment().getDescription());
                break;
            case 2:
            case 8:
                // Types 2 and 8 both show locker bank and locker and also record the locker ID;
                // without a locker both texts are blank and the locker ID is not set.
                if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getBank());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getLocker());
                    uisi.setLockerID(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getID());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 3:
                if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 4:
                // The delivery point comes from the employment, then from the garment dispenser,
                // then from the locker; the second and third are loaded first so their code and
                // description can be read.
                if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getDescription());
                } else if (((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser() != null) {
                    pdDeliveryPoint.loadInfo(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint());
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getDeliveryPoint().getDescription());
                } else if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                    pdDeliveryPoint.loadInfo(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint());
                    uisi.setSortingInfo1(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getCode());
                    uisi.setSortingInfo2(((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getDeliveryPoint().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 5:
                if (ui.getCustomer().getServiceTeam() != null) {
                    uisi.setSortingInfo1(ui.getCustomer().getServiceTeam().getCode());
                    uisi.setSortingInfo2(ui.getCustomer().getServiceTeam().getDescription());
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 6:
                // Description in the session language; blank when none exists for that language.
                if (ui.getFinishingMethod() != null) {
                    uisi.setSortingInfo1(ui.getFinishingMethod().getCode());
                    if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null) {
                        uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
                    } else {
                        uisi.setSortingInfo2("");
                    }
                } else {
                    uisi.setSortingInfo1("");
                    uisi.setSortingInfo2("");
                }
                break;
            case 7:
                // The size definition is loaded before its code is read.
                pdSizeDefinition.loadInfo(ui.getSizeDefinition());

                uisi.setSortingInfo1(ui.getSizeDefinition().getCode());
                if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null) {
                    uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                } else {
                    uisi.setSortingInfo2("");
                }
                break;
            case 9: //Sort address per customer - product size finish method

                // Sort address looked up for business unit, customer, product, size and finishing
                // method; only sorting info 1 is set.
                String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen(businessUnitID, ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                uisi.setSortingInfo1(sortAddress);

                break;
            case 10: //Washing process
                // When no washing process is found, nothing is set for type 10.
                WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(ui.getCustomer().getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID());
                if (wp != null) {
                    uisi.setSortingInfo1(wp.getCode());
                    uisi.setSortingInfo2(wp.getDescription(getSession().getCurrentLanguage()).getDescription());
                    uisi.setWashingProcessColor(wp.getColor());
                }
                break;
        } // switch
    }

    /**
     * Pool variant: the sort type comes from the outscan customer loaded by ID, not from the item,
     * and only types that don't need a wearer are handled. Nulls left by the switch are replaced
     * with blanks at the end.
     */
    protected void setOutscanPoolSortingInfo(UniqueItem ui, UniqueItemScanInfo uisi,
            long businessUnitID, long customerID, long distributionPointID) throws ServerArchipelException {
        Customer outscanCustomer = new Customer(customerID);
        pdCustomer.loadInfo(outscanCustomer);

        uisi.setSortingInfo(outscanCustomer.getOutScanSort());
        uisi.setSecondaryID(ui.getSecondaryID());
        switch (outscanCustomer.getOutScanSort()) {

            case 4:
                // The delivery point is derived from the distribution point being scanned for;
                // nothing is set when none is found.
                DeliveryPoint dp = pdDeliveryPoint.getDeliveryPointForDistribPoint(distributionPointID);
                if (dp != null) {
                    uisi.setSortingInfo1(dp.getCode());
                    uisi.setSortingInfo2(dp.getDescription());
                }
                break;

            case 5:
                if (outscanCustomer.getServiceTeam() != null) {
                    // The service team is loaded before its code and description are read.
                    pdServiceTeam.load(outscanCustomer.getServiceTeam());
                    uisi.setSortingInfo1(outscanCustomer.getServiceTeam().getCode());
                    uisi.setSortingInfo2(outscanCustomer.getServiceTeam().getDescription());
                }
                break;

            case 6:
                if (ui.getFinishingMethod() != null) {
                    uisi.setSortingInfo1(ui.getFinishingMethod().getCode());
                    if (ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()) != null) {
                        uisi.setSortingInfo2(ui.getFinishingMethod().getDescription(getSession().getCurrentLanguage()).getDescription());
                    }
                }
                break;

            case 7:
                pdSizeDefinition.loadInfo(ui.getSizeDefinition());

                uisi.setSortingInfo1(ui.getSizeDefinition().getCode());
                if (ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()) != null) {
                    uisi.setSortingInfo2(ui.getSizeDefinition().getDescription(getSession().getCurrentLanguage()).getDescription());
                }
                break;
            case 9: //Sort address per customer - product size finish method

                String sortAddress = pdProductListPerCustomer.getSortAddressPerCustProdSizeFmForOutscanScreen(businessUnitID, outscanCustomer.getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID(), ui.getFinishingMethod().getID());
                uisi.setSortingInfo1(sortAddress);

                break;
            case 10: //Washing process
                WashingProcess wp = pdWashingProcess.getWashingProcesForOutscan(outscanCustomer.getID(), ui.getProduct().getID(), ui.getSizeDefinition().getID());
                if (wp != null) {
                    uisi.setSortingInfo1(wp.getCode());
                    uisi.setSortingInfo2(wp.getDescription(getSession().getCurrentLanguage()).getDescription());
                    uisi.setWashingProcessColor(wp.getColor());
                }
                break;

        } // switch

        if (uisi.getSortingInfo1() == null) {
            uisi.setSortingInfo1("");
        }
        if (uisi.getSortingInfo2() == null) {
            uisi.setSortingInfo2("");
        }
    }

    /**
     * Builds one comma-separated line of quoted fields for a mat label: the first 15 entries of
     * the info list, the item's primary ID and the user name, ended by CRLF. Example: entries A to
     * O, ID X1 and user U give "A",...,"O","X1","U" followed by CRLF. An exception is logged and
     * the text built so far is returned.
     */
    protected String getMatLabel(UniqueItem ui) {
        String matLabel = "";
        try {
            long customerID = 0;
            if (ui.getCustomer() != null) {
                customerID = ui.getCustomer().getID();
            } else {
                // Without an item customer the customer comes from activeStockDelivery, which must
                // therefore have been set by setActiveStockOutscanDelivery; its packing note is
                // needed in both cases.
                customerID = activeStockDelivery.getCustomer().getID();
            }

            ArrayList info = pdActiveStockDelivery.getInfoForMatLabel(customerID, ui.getProduct().getID(), ui.getSizeDefinition().getID(), activeStockDelivery.getPackingNoteLine().getPackingNote().getID());
            // Fewer than 15 info entries means no label at all.
            if ((info == null) || (info.size() < 15)) {
                return "";
            }

            matLabel = matLabel + "\"" + info.get(0) + "\",";
            matLabel = matLabel + "\"" + info.get(1) + "\",";
            matLabel = matLabel + "\"" + info.get(2) + "\",";
            matLabel = matLabel + "\"" + info.get(3) + "\",";
            matLabel = matLabel + "\"" + info.get(4) + "\",";
            matLabel = matLabel + "\"" + info.get(5) + "\",";
            matLabel = matLabel + "\"" + info.get(6) + "\",";
            matLabel = matLabel + "\"" + info.get(7) + "\",";
            matLabel = matLabel + "\"" + info.get(8) + "\",";
            matLabel = matLabel + "\"" + info.get(9) + "\",";
            matLabel = matLabel + "\"" + info.get(10) + "\",";
            matLabel = matLabel + "\"" + info.get(11) + "\",";
            matLabel = matLabel + "\"" + info.get(12) + "\",";
            matLabel = matLabel + "\"" + info.get(13) + "\",";
            matLabel = matLabel + "\"" + info.get(14) + "\",";

            //PrimaryID
            matLabel = matLabel + "\"" + ui.getPrimaryID() + "\",";

            //User 
            matLabel = matLabel + "\"" + getSession().getSysUserProfile().getName() + "\"";

            matLabel = matLabel + "\r\n";
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "Error");
        }
        return matLabel;
    }

    /**
     * Produces the string sent to the sorting machine, only with the DIGISORT module and a
     * workstation attached to a sorting system. Exceptions are logged and leave uisi unchanged.
     */
    protected void calculateSortingSystemString(UniqueItem ui, UniqueItemScanInfo uisi) {
        boolean useDigisort = isUseDigisort();
        try {
            if (useDigisort) {
                if (pdWorkstation.isSortingSystemAtached(getSession().getWorkstation().getID())) {
                    List<UniqueItemFlag> flags = ui.getAllUniqueItemFlags();
                    String sortaddress = "";

                    // A sort address set on one of the item's flags takes precedence; the first
                    // flag with a non-blank address wins.
                    if (flags != null) {
                        for (Iterator it = flags.iterator(); it.hasNext();) {
                            Flag uif = (Flag) it.next();
                            if ((uif.getSortAddress() != null) && (!"".equals(uif.getSortAddress()))) {
                                sortaddress = uif.getSortAddress();
                                break;
                            }
                        }
                    }

                    if ("".equals(sortaddress)) {
                        // Without a flag address the customer's outscan sort type picks the
                        // source. Type 1 here reads the delivery point through the distribution
                        // point, unlike setSortingInfo.
                        switch (ui.getCustomer().getOutScanSort()) {
                            case 1:
                                sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDistributionPoint().getDeliveryPoint().getSortAddress();
                                break;
                            case 2:
                                //LOCKER
                                if (((UniqueItemNonPool) ui).getWearerEmployment().getLocker() != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getLocker().getSortAddress();
                                }
                                break;
                            case 3:
                                //GARMENT  DISPENSER
                                if ((((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser()) != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getGarmentDispenser().getSortAddress1();
                                }
                                break;
                            case 4:
                                //DELIVERYPOINT
                                if (((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint() != null) {
                                    sortaddress = ((UniqueItemNonPool) ui).getWearerEmployment().getDeliveryPoint().getSortAddress();
                                }
                                break;
                            case 5:
                                // SERVICE TEAM
                                if (ui.getCustomer().getServiceTeam() != null) {
                                    pdServiceTeam.load(ui.getCustomer().getServiceTeam());
                                    sortaddress = ui.getCustomer().getServiceTeam().getSortAddress();
                                }
                                break;
                            case 6:
                                // FINISH METHOD
                                if (ui.getFinishingMethod() != null) {
                                    pdFinishingMethod.load(ui.getFinishingMethod());
                                    sortaddress = ui.getFinishingMethod().getSortAddress();
                                }
                                break;
                            case 7:
                                // SIZE DEFINITION 
                                pdSizeDefinition.load(ui.getSizeDefinition());
                                sortaddress = ui.getSizeDefinition().getSortAddress();
                                break;
                        }  // switch
                    }

                    if (sortaddress == null) {
                        sortaddress = "";
                    }

                    // A blank address with a non-zero sort type falls back to OVERFLOWSORTADDRESS;
                    // sort type 0 sends nothing.
                    if ("".equals(sortaddress) && (ui.getCustomer().getOutScanSort() != 0)) {
                        sortaddress = getOverflowSortaddress();
                    }

                    if (!"".equals(sortaddress)) {
                        // One-character addresses are zero-padded and only the first two
                        // characters are sent. Example: workstation code W12 and address 7 give
                        // the octal escape 017 character, then 001, W, 07 and the 003 character.
                        if (sortaddress.length() < 2) {
                            sortaddress = "0" + sortaddress;
                        }
                        uisi.setSortingsystemString(String.valueOf('\017') + "001"
                                + getSession().getWorkstationCode().substring(0, 1) + sortaddress.substring(0, 2)
                                + "\003");
                    }
                } // sorting machine
            } // use digisort
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "");
        }
    }

    public void setIsInscanDate(boolean bIsSetInscanDate) {
        isSetInscanDate = bIsSetInscanDate;
    }

    protected void updateUniqueItemRouteInfoForInscan(UniqueItem uniqueItem, boolean scanByRoute) throws ServerArchipelException {
        // Pool items lose their planned outgoing route and date at inscan, so their planned
        // delivery date becomes null below.
        if (uniqueItem instanceof UniqueItemPool) {
            if (uniqueItem.getUniqueItemRoute() != null) {
                uniqueItem.getUniqueItemRoute().setPlannedOutRoute(null);
                uniqueItem.getUniqueItemRoute().setPlannedOutDate(null);
            }
        }
        if (uniqueItem.getUniqueItemRoute() != null) {
            uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
        }

        // By route: the route record takes the item's ID, a route control is found or created for
        // the planned route and date, and the stop and planned outgoing stop are updated before
        // the route record is stored. Nothing is stored when createRouteControl returns null.
        if (scanByRoute) {
            if (uniqueItem.getUniqueItemRoute() == null) {
                return;
            }
            uniqueItem.getUniqueItemRoute().setID(uniqueItem.getID());
            RouteControl rc = createRouteControl(uniqueItem.getUniqueItemRoute().getPlannedOutRoute(), uniqueItem.getUniqueItemRoute().getPlannedOutDate());
            if (rc != null) {
                // Stays -1 for pool items and for non-pool items whose employment leads to no
                // delivery point; otherwise employment, dispenser and locker are tried in that
                // order.
                long delPoint_ID = -1;
                if (uniqueItem instanceof UniqueItemNonPool uinp) {
                    WearerEmployment wearerEmployment = uinp.getWearerEmployment();
                    
                    DeliveryPoint delPoint = null;
                    if (wearerEmployment.getDeliveryPoint() != null) {
                        delPoint = wearerEmployment.getDeliveryPoint();
                    } else if (wearerEmployment.getGarmentDispenser() != null) {
                        delPoint = wearerEmployment.getGarmentDispenser().getDeliveryPoint();
                    } else if (wearerEmployment.getLocker() != null) {
                        delPoint = wearerEmployment.getLocker().getDeliveryPoint();
                    }
                    if (delPoint != null) {
                        delPoint_ID = delPoint.getID();
                    }
                }

                pdStop.updateStopForInscan(uniqueItem.getCustomer().getID(), rc.getID(), delPoint_ID);
                // The planned outgoing stop is looked up only when missing and a planned date
                // exists; its route control is copied when a stop is found.
                if ((uniqueItem.getUniqueItemRoute().getPlannedOutStop() == null) && uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
                    Stop plannedOutStop = null;
                    plannedOutStop = pdStop.getStopForCustomerForRoute(uniqueItem.getCustomer().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutRoute().getID(), uniqueItem.getUniqueItemRoute().getPlannedOutDate(), delPoint_ID);
                    uniqueItem.getUniqueItemRoute().setPlannedOutStop(plannedOutStop);
                    if (plannedOutStop != null) {
                        uniqueItem.getUniqueItemRoute().setPlannedOutRouteControl(plannedOutStop.getRouteControl());
                    }
                }
                pdUniqueItemRoute.createOrStoreInscan(uniqueItem.getUniqueItemRoute());
            }
        } else if (uniqueItem.getUniqueItemRoute() != null) {
            // Without scan by route the planned delivery date is copied again and nothing is
            // written to the database.
            uniqueItem.setPlannedDeliveryDate(uniqueItem.getUniqueItemRoute().getPlannedOutDate());
        }

    }

    /**
     * Searches the cached UI statuses by code. An empty status table throws
     * UnsupportedOperationException and an unknown code throws IllegalArgumentException, so
     * callers get a Status or an exception, never null.
     */
    public Status getStatus(String code) throws ServerArchipelException {
        if (getScanStatuses().isEmpty()) {
            throw new UnsupportedOperationException("No SCAN STATUS FOUND !!!");
        }
        for (Iterator<Status> it = scanStatuses.iterator(); it.hasNext();) {
            Status status = it.next();
            if (status.getCode().equals(code)) {
                return status;
            }
        }
        throw new IllegalArgumentException("No SCAN STATUS of code " + code + " FOUND !!!");
    }

    /**
     * Overload with no repair pointer and fromOutscan false.
     */
    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags) throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, false);
    }

    /**
     * Overload with fromOutscan false.
     */
    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, Flag flagRepairPointer)
            throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, flagRepairPointer, false);
    }

    /**
     * Overload without repair pointer.
     */
    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, boolean fromOutscan) throws ServerArchipelException {
        updateFlagsList(uniqueItem, scanFlags, allowedFlags, null, fromOutscan);
    }

    /**
     * Trims the item's flag list to what the dialog allows and applies the dialog's remove option.
     * A flag not in allowedFlags is removed from the list; a null allowedFlags is treated as
     * empty, so every flag is removed. Flags whose option needs no confirmation are added to
     * scanFlags as ScanFlag value objects.
     */
    protected void updateFlagsList(UniqueItem uniqueItem, List scanFlags, ArrayList allowedFlags, Flag flagRepairPointer, boolean fromOutscan) throws ServerArchipelException {
        if ((uniqueItem.getAllUniqueItemFlags() != null) && (!uniqueItem.getAllUniqueItemFlags().isEmpty())) {
            for (Iterator it = uniqueItem.getAllUniqueItemFlags().iterator(); it.hasNext();) {
                Flag flag = (Flag) it.next();

                // get information for this flag from the workflow
                if (allowedFlags == null) {
                    allowedFlags = new ArrayList<>();
                }
                int index = allowedFlags.indexOf(flag);
                if (index != -1) {
                    FlagOptions fo = (FlagOptions) allowedFlags.get(allowedFlags.indexOf(flag));
                    if (!fo.isConfirm()) {
                        // create ScanFlag object to be displayed to the user
                        if (scanFlags == null) {
                            scanFlags = new ArrayList<>();
                        }
                        ScanFlag sf = new ScanFlag(flag, null);
                        scanFlags.add(sf.createVO());
                    }
                    // if we need to remove the flag, remove it from the uniqueItem? and set db flag in UniqueItemFlag
                    // the last set of checks is for flag confirms
                    if (flag instanceof UniqueItemFlag) {
                        // Only UniqueItemFlag entries can be marked for deletion; allowed flags of
                        // other kinds are removed from the item's list by the else branch below.
                        UniqueItemFlag uiFlag = (UniqueItemFlag) flag;
                        // Automatic flags 20 and 1 are read from the cache; when one is missing,
                        // -2 or -3 is compared instead.
                        Flag autoFlag = appServerCache.getAutoFlag(20); //auto create new flag
                        Flag autoMaxWashFlag = appServerCache.getAutoFlag(1); //max wash flag
                        long specialReplFlagID = ((autoFlag != null) ? autoFlag.getID() : -2);
                        long autoMaxWashFlagID = ((autoMaxWashFlag != null) ? autoMaxWashFlag.getID() : -3);
                        // the auto create new flag is not removed on outscan
                        if (fo.isRemove() && (flag.getID() != specialReplFlagID || !fromOutscan)) {
                            // Unconfirmed options mark the flag 'D' at once; confirmed ones act
                            // only on the user's answer found in scanFlags by indexOf.
                            if (!fo.isConfirm()) {
                                uiFlag.setDbFlag('D');
                            } else {
                                // get response for the flag
                                if (scanFlags != null) {
                                    int sIndex = scanFlags.indexOf(flag);
                                    if (sIndex != -1) {
                                        // we found the response for the flag and can take some action
                                        ScanFlagVO sFlag = ScanFlagVO.extractVO(scanFlags.get(sIndex));

                                        // if response "Y" we remove the flag, except the max wash flag
                                        if ("Y".equals(sFlag.getFlagResponse())) {
                                            if (flag.getID() != autoMaxWashFlagID) {
                                                removeUniqueItemFlag(it, uiFlag, (uniqueItem.getID()));
                                            }
                                        }
                                    }
                                }
                            }
                            // The flag equal to flagRepairPointer is marked 'D' as well, whatever
                            // the confirmation answer.
                            if (flagRepairPointer != null) {
                                if (flag.equals(flagRepairPointer)) {
                                    uiFlag.setDbFlag('D');
                                }
                            }
                        }
                    } else {
                        it.remove();
                    }
                } else {
                    it.remove();
                }
            }
        }
    }
	protected PDUniqueItemFlag pdUniqueItemFlag;
	protected PDProduct pdProduct;
	protected PDWearerEmployment pdWearerEmployment;
	protected PDWearer pdWearer;
	protected PDFlag pdFlag;
	protected PDRouteControl pdRouteControl;
	protected PDEmblemHistory pdEmblemHistory;
	protected PDGarmentSalesHistory pdGarmentSalesHistory;
	protected PDReasonCode pdReasonCode;
	protected PDCurrency pdCurrency;
	protected PDWearerBudgetTransaction pdWearerBudgetTransaction;
	protected PDLostItemsHistory pdLostItemsHistory;

	/**
	 * Weekday names filled by setABSResourceBundleAndDayDesc.
	 */
	protected String[] dayDesc;

	/**
	 * Lost-and-found flags are closed in the lost items history for the wearer linked to the flag,
	 * the related flags are deleted, and the flag leaves the list through the iterator; other
	 * flags only get db flag 'D' and stay in the list.
	 */
	private void removeUniqueItemFlag(Iterator it, UniqueItemFlag uiFlag, long uniqueItemID) throws ServerArchipelException {
		// Clean up any lost & found history when the uniqueItemFlag is removed from the uniqueItem
		if (uiFlag.isForLostAndFound()) {			
			long wearerID = pdUniqueItemFlag.getWearerForUniqueItemFlag(uiFlag.getID(), uniqueItemID);
			pdLostItemsHistory.updateLostItemAsFound(uiFlag, wearerID);
			pdUniqueItemFlag.removeUniqueItemFlagsWhenLostItemIsFound(uiFlag, wearerID);
			it.remove();
		} else {
			uiFlag.setDbFlag('D');
		}
	}

	/**
	 * Build a list holding all valid flags.
	 */
	@SuppressWarnings("unchecked")
	protected void buildFlagsList(UniqueItem uniqueItem, ArrayList allowedFlags) throws ServerArchipelException {
		// Loads the item's own flags, adds the employment and wearer flags for non-pool items,
		// drops flags the dialog does not allow and sorts the rest in the dialog's order before
		// setting them on the item.
		ArrayList allFlags;

		// load the flags of the unique item
		allFlags = pdUniqueItemFlag.loadAll(uniqueItem.getID(), true);
		if (allFlags == null) {
			allFlags = new ArrayList();
		}

		// for non pool items also add the flags of the wearer employment and of the wearer
		if (uniqueItem instanceof UniqueItemNonPool) {
			UniqueItemNonPool uinp = (UniqueItemNonPool)uniqueItem;
			// An unset inscan date is replaced by today and kept in the field for later calls.
			if (m_inscanDate == null) {
				m_inscanDate = java.sql.Date.valueOf(LocalDate.now());
			}
			java.util.Date today = m_inscanDate;
			
			// items with status 10 don't get the employment and wearer flags
			if (uniqueItem.getStatus().getID() != getStatus("10").getID())
				{
				// A flag counts from its start date: it is added when the start date is on or
				// before the inscan date. The equals-based contains check keeps a flag from being
				// added twice.
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getFlag() != null &&
						ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getFlagStartDate(), today) <= 0) {
					WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getFlag(),uinp.getWearerEmployment().getFlagStartDate());
					pdFlag.loadInfo(wf);
					if (!allFlags.contains(wf)) {
						allFlags.add(wf);
					}
				}
				if (uinp.getWearerEmployment() != null && uinp.getWearerEmployment().getWearer().getFlag() != null &&
						ABSDateUtils.compareSQLDates(uinp.getWearerEmployment().getWearer().getFlagStartDate(), today) <= 0) {
					WearerFlag wf = new WearerFlag(uinp.getWearerEmployment().getWearer().getFlag(),uinp.getWearerEmployment().getWearer().getFlagStartDate());
					pdFlag.loadInfo(wf);
					if (!allFlags.contains(wf)) {
						allFlags.add(wf);
					}
				}
			}
		}
		/*
		 * Remove all flags that are no longer applicable wrt allowed flags
		 */
		Iterator it = allFlags.iterator();
		while (it.hasNext()) {
			Flag flag = (Flag)it.next();
			// Here a null allowedFlags keeps every flag, whereas updateFlagsList treats null as
			// empty.
			if (allowedFlags != null && !allowedFlags.contains(flag)) {
				/*
				 * The flag is no longer allowed => remove it
				 */
				it.remove();
			}
		}

		// sort the flags on index of arraylist allowedFlags
		if (allowedFlags == null) {
			allowedFlags = new ArrayList();
		}
		// MyFlagComparator receives allowedFlags for the ordering; with null allowed flags an
		// empty list is passed instead.
		Collections.sort(allFlags, new MyFlagComparator(allowedFlags));

		// then set it to the item
		// other flags are ignored
		uniqueItem.setAllUniqueItemFlags(allFlags);
	}

	/**
	 * Writes the item code with a localized message: type 0 gives the automatic flag decrease
	 * text, any other type the replacement text. A null log is ignored; the blank line goes only
	 * to the ASCII file.
	 */
	protected void writeWarningMessage(String IDCode, int type, ScheduledProcessLogFile log) {
		if (log != null) {
			try {
				String msg = "";
				if (type == 0) {
					msg = res.getString("msgGDAutomaticFlagDecreaseMaxInv"); ///type 0 => Automatic Flag Decrease - other types => Automatic Flag Replacement
				} else {
					msg = res.getString("msgGDAutomaticFlagReplacementWearerInv");
				}
				log.addMessageLine(IDCode + " " + msg);
				log.addMessageLineOnlyInASCIIfile("\r\n");
			} catch (ServerArchipelException e) {
				ExceptionHandlerServer.handleWithLogOnly(e, "");
			}
		}
	}

	/**
	 * Stream variant of the warning writer; each message is flushed at once and write errors are
	 * only logged.
	 */
	protected void writeWarningMessage(String IDCode, int type, OutputStreamWriter log) {
		if (log != null) {
			try {
				String msg = "";
				if (type == 0) {
					msg = res.getString("msgGDAutomaticFlagDecreaseMaxInv"); ///type 0 => Automatic Flag Decrease - other types => Automatic Flag Replacement
				} else {
					msg = res.getString("msgGDAutomaticFlagReplacementWearerInv");
				}
				log.write(IDCode + " " + msg);
				log.write("\r\n");
				log.flush();
			} catch (IOException ioe) {
				ExceptionHandlerServer.handleWithLogOnly(ioe, "");
			}
		}
	}

	/**
	 *
	 * @param type automatic flag type
	 * @return the automatic flag for the given <tt>type</tt>, or null when it can't be loaded
	 */
	public Flag getAutomaticFlag(int type) {
		Flag flag = null;
		try {
			flag = appServerCache.getAutoFlag(type);
		}catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return flag;
	}

	/**
	 * Finds the route control for a route and delivery date and, when none exists and
	 * isCreateRouteControl allows it, creates one. Returns null for a null route, a route ID of 0
	 * or less, a null date, or when creation is off and none exists.
	 */
	public RouteControl createRouteControl(Route route, Date deliveryDate) throws ServerArchipelException {
		RouteControl routeControl = null;
		if (route != null && route.getID() > 0 && deliveryDate != null) {
			routeControl = pdRouteControl.getRouteControlForRouteAndDate(route.getID(), deliveryDate);
		}
		if (route != null && route.getID() > 0 && deliveryDate != null &&
				routeControl == null && isCreateRouteControl()) {
			// The route is loaded first so plant, driver, packing day, deadline, loading dock and
			// truck can be copied; the new control starts with ID -1, statuses at 1, print marks
			// false and every total at 0 until pdRouteControl.create persists it.
			pdRoute.loadInfoForCreateRouteControl(route);
			routeControl = new RouteControl(-1);
			routeControl.setPlant(route.getPlant());
			routeControl.setDrivingDate(deliveryDate);
			routeControl.setRoute(route);
			routeControl.setOriginalDrivingDate(deliveryDate);
			routeControl.setPackingstatus(1);
			routeControl.setSettlementstatus(1);
			routeControl.setSoilcountstatus(1);
			routeControl.setInvoicesGenStatus(1);
			routeControl.setSoilTicketPrinted(false);
			routeControl.setRouteListPrinted(false);
			routeControl.setDriver(route.getDriver());
			routeControl.setPackingDay(route.getPackingDay());
			routeControl.setPackingDeadline(route.getPackingDeadLine());
			routeControl.setLoadingDock(route.getLoadingDock());
			routeControl.setStartTime(null);
			routeControl.setReturnDate(null);
			routeControl.setReturnTime(null);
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
			pdRouteControl.create(routeControl);
		}
		return routeControl;
	}

	/**
	 * Also fills dayDesc with weekday names in the session language; DateFormatSymbols.getWeekdays
	 * indexes them by Calendar.SUNDAY through Calendar.SATURDAY.
	 */
	public void setABSResourceBundleAndDayDesc(ABSResourceBundle res) {
		setABSResourceBundle(res);
		// fill day names:
		dayDesc = (new DateFormatSymbols(ABSStringUtils.getLocale(getSession().getCurrentLanguage().getCode()))).getWeekdays();
	}

	public void setABSResourceBundle(ABSResourceBundle res) {
		this.res = res;
	}


	/**
	 * Creates a wearer budget transaction entry for a reason code which triggers wearer budget
	 *
	 * @param uniqueitem - the unique item
	 * @param dto - only filled when uniqueitem is null
	 * @param finmethID - only filled when uniqueitem is null
	 * @throws ServerArchipelException
	 */
	protected void createWearerBudgetTransaction(UniqueItem uniqueitem, ReturnToStockNonUIPO dto, long finmethID)
			throws ServerArchipelException{

		// check whether the customer is wearer garments budget
		Customer cust = new Customer(uniqueitem != null ? uniqueitem.getCustomer().getID() : dto.getCustomerID());
		// Loaded to read the wearer garments budget switch; customers without it get no
		// transaction.
		pdCustomer.loadInfo(cust);

		if (!cust.isWearerGarmentsBudget()) {
			return;
		}

		// find the corresponding plpc
		java.sql.Date currentDate = java.sql.Date.valueOf(LocalDate.now());

		ProductListPerCustomer plpc = null;
		if (uniqueitem != null) {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, uniqueitem.getCustomer().getID(),
					uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod().getID());
		} else {
			plpc = pdProductListPerCustomer.getProductListPerCustomer(currentDate, dto.getCustomerID(),
					dto.getProductID(), dto.getSizeID(), finmethID);
		}

		// No product list entry for today means no budget value, so nothing is written.
		if (plpc == null) {
			return;
		}

		// The three values returned are used as the latest budget transaction ID, the actual
		// budget and the actual reserved amount.
		long[] wearerActBudget = pdWearerEmployment.getWearerActualBudget(
				uniqueitem != null ? ((UniqueItemNonPool)uniqueitem).getWearerEmployment().getID() : dto.getwEmplID(), currentDate, currentDate);

		WearerBudgetTransaction wbt = new WearerBudgetTransaction(wearerActBudget[0]);

		// If that transaction can't be loaded, ID -1 forces a new transaction below.
		try {
			pdWearerBudgetTransaction.loadInfo(wbt);
		} catch (Exception e) {
			wbt = new WearerBudgetTransaction(-1);
		}

		// reuse a transaction with origin 8 created today for the same product, otherwise create a new one
		if (wbt.getID() != -1 && (uniqueitem == null || wbt.getProduct() == null || wbt.getProduct().getID() == uniqueitem.getProduct().getID()) &&
				(uniqueitem != null || wbt.getProduct() == null || wbt.getProduct().getID() == dto.getProductID())
				&& wbt.getOrigin() == 8 && (
				ABSDateUtils.compareSQLDates(wbt.getTransactionDate(), currentDate) == 0)) {
			wbt.setBudgetAdjustment(wbt.getBudgetAdjustment() +
					(dto.getQuantity() * plpc.getWearerGarmentsBudgetValue()));
			wbt.setActualBudget(wbt.getActualBudget() + plpc.getWearerGarmentsBudgetValue());

			pdWearerBudgetTransaction.store(wbt);
		} else {
			// New transaction: the adjustment is quantity times the entry's budget value and the
			// actual budget is the previous actual plus that adjustment. Example: quantity 2,
			// value 15 and actual budget 100 give adjustment 30 and actual 130; the reserved
			// amount is copied.
			wbt = new WearerBudgetTransaction();
			wbt.setWearerEmployment(uniqueitem != null ? ((UniqueItemNonPool)uniqueitem).getWearerEmployment()
					: new WearerEmployment(dto.getwEmplID()));
			wbt.setTransactionDate(currentDate);
			wbt.setBudgetAdjustment(dto.getQuantity() * plpc.getWearerGarmentsBudgetValue());
			wbt.setActualBudget((int)(wearerActBudget[1]) + wbt.getBudgetAdjustment());
			wbt.setActualReserved((int)(wearerActBudget[2]));
			wbt.setOrigin((byte) 8);
			wbt.setProduct(uniqueitem != null ? uniqueitem.getProduct() : new Product(dto.getProductID()));

			pdWearerBudgetTransaction.create(wbt);
		}
	}

	/**
	 * Maps issue mode to a transaction type: direct issue without work order 21, with work order
	 * 20; otherwise without work order 23, with work order 22. Status code 30 adds 10, so a direct
	 * issue without work order of a status 30 item gives 31. The status code must not be null.
	 */
	public long getTransactionTypeID(boolean issueDirect, boolean withoutWO, String uniqueItemStatusCode) {

		long transactionTypeID;
		if (issueDirect) {
			if (withoutWO) {
				// Issue to Wearer without Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 21L;
				} else {
					transactionTypeID = 31L;
				}
			} else {
				// Issue to Wearer with Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 20L;
				} else {
					transactionTypeID = 30L;
				}
			}
		} else {
			if (withoutWO) {
				// Without Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 23L;
				} else {
					transactionTypeID = 33L;
				}
			} else {
				// With Work Order
				if (!uniqueItemStatusCode.equals("30")) {
					transactionTypeID = 22L;
				} else {
					transactionTypeID = 32L;
				}
			}
		}
		return transactionTypeID;
	}
	
	/**
	 * Writes one emblem history record for an issued emblem and returns it. Year, week and day use
	 * the ABS week numbering of the current moment.
	 */
	public EmblemHistory createEmblemHistory(UniqueItem uniqueItem, Customer customer, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, UniqueItemEmblem uie, Product product, IssueHistory issueHistory, int status,
			long quantity, StockRoom stockRoom, ReasonCode reasonCode) throws ServerArchipelException {
		EmblemHistory emblemHistory;

		java.sql.Date today = java.sql.Date.valueOf(LocalDate.now());
		Calendar calendar = ABSCalendar.getInstance();
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

		// The reason code is loaded because its charge-emblem switch decides the status below.
		pdReasonCode.loadInfo(reasonCode);

		// Populate emblem history
		emblemHistory = new EmblemHistory();
		emblemHistory.setIssueHistory(issueHistory);
		emblemHistory.setBusinessUnit(getSession().getCurrentBusinessUnit());
		
		if (uniqueItem != null) {
			emblemHistory.setUniqueItemID(uniqueItem.getID());
			emblemHistory.setPrimaryID(uniqueItem.getPrimaryID());
		}

		emblemHistory.setIssueDate(today);
		emblemHistory.setYear(year);
		emblemHistory.setWeek(week);
		emblemHistory.setDay(day);
		// Without an emblem product no emblem product is linked; a template line ID of -999
		// likewise leaves the template line empty.
		if (uie.getProduct() != null){
			emblemHistory.setEmblemProduct(new EmblemProduct(uie.getProduct().getID()));
		} else { // UIE product is null
			emblemHistory.setEmblemProduct(null);
		}
		emblemHistory.setSizeDefinition(uie.getSizeDefinition());
		emblemHistory.setEmblemType(uie.getEmblemType());
		emblemHistory.setEmblemTemplateLine(uie.getEmblemTemplateLineID() != -999 ? new EmblemTemplateLine(uie.getEmblemTemplateLineID()) : null);
		emblemHistory.setQuantity(quantity);

		emblemHistory.setCustomer(customer);
		emblemHistory.setDistributionPoint(distributionPoint);
		emblemHistory.setWearerEmployment(wearerEmployment);
		// Starts without invoice header (-999), charge or currency.
		emblemHistory.setInvoiceHeaderID(-999L);
		emblemHistory.setProduct(product);
		emblemHistory.setWorkstationCode(getSession().getWorkstationCode());
		emblemHistory.setReasonCode(reasonCode);
		emblemHistory.setEmblemCharge(0.0);
		emblemHistory.setCurrency(null);
		emblemHistory.setStockRoom(stockRoom);

    	boolean hasToDiscardChargeOnFirstWearerInvoice = false;
    	// With setting 1 or 2 and a wearer employment the first-invoice rule may waive the charge;
    	// setting 2 also has the first service date checked.
    	if ((this.isPrepAndEmbChargeOn1stInv == 1 || this.isPrepAndEmbChargeOn1stInv == 2) && wearerEmployment != null){    		
    	    boolean checkFirstServiceDate = (isPrepAndEmbChargeOn1stInv == 2);
    		hasToDiscardChargeOnFirstWearerInvoice = pdWearer.hasToDiscardPrepOrEmblemChargeOnFirstWearerInvoice(wearerEmployment.getID(), true, checkFirstServiceDate);
    	}

		// Status 1 when the reason code doesn't charge emblems or the charge is waived; otherwise
		// the caller's status is kept.
		if (!reasonCode.isChargeEmblem() || hasToDiscardChargeOnFirstWearerInvoice ) {
			emblemHistory.setStatus(1);
		} else {
			emblemHistory.setStatus(status);
		}
		// The invoicing business unit is looked up for the customer when the issue history has
		// one, otherwise with customer -1; both need a non-null product.
		if (issueHistory != null && issueHistory.getCustomer() != null) {
			emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(emblemHistory.getCustomer().getID(),
					emblemHistory.getProduct().getID(), true, false));
		} else {
			emblemHistory.setInvoicedBusinessUnit(pdProduct.getInvoiceBusinessUnit(-1, emblemHistory.getProduct().getID(), true, false));
		}

		pdEmblemHistory.create(emblemHistory);

		return emblemHistory;
	}

	/**
	 * Create a new entry in garment sales history.
	 * @throws ServerArchipelException
	 */
	public void createGarmentSalesHistory(UniqueItem uniqueItem, Customer customer, Department  department, DistributionPoint distributionPoint,
			WearerEmployment wearerEmployment, Product product, SizeDefinition size, QualityGrade qualityGrade,
			boolean customerRelated, int quantity, double residualValue, StockRoom stockRoom,
			WorkOrderLine wol, int status, ReasonCode reason) throws ServerArchipelException {
		// Dates come from now: the sales timestamp and the ABS year, week and day.
		Timestamp today = Timestamp.valueOf(LocalDateTime.now());
		Calendar calendar = ABSCalendar.getInstance();
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));

		GarmentSalesHistory history;
		history = new GarmentSalesHistory();
		history.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
		history.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), product.getID(), true, false));
		// Falls back to the session business unit when no invoicing business unit is found for
		// customer and product.
		if (history.getInvoiceBusinessUnit() == null) {
			history.setInvoiceBusinessUnit(history.getProcessBusinessUnit());
		}
		history.setCustomer(customer);
		history.setDepartment(department);
		history.setDistributionPoint(distributionPoint);
		history.setWearerEmployment(wearerEmployment);
		history.setProduct(product);
		history.setSizeDefinition(size);
		history.setQualityGrade(qualityGrade);
		history.setUniqueItem(uniqueItem);
		history.setSalesdate(today);
		history.setCustomerRelated(customerRelated);
		history.setStatus(status);
		history.setYear(year);
		history.setWeek(week);
		history.setDay(day);
		history.setQuantity(quantity);

		if (uniqueItem != null) {
			history.setPrimaryID(uniqueItem.getPrimaryID());
		}

		history.setResValPercentage(residualValue);
		history.setStockRoom(stockRoom);
		history.setWorkOrderLine(wol);

		// add price info from the work order line when the origin of the work order is 6
		if (wol != null && wol.getWorkOrder().getOrigin() == 6) {

			// get the currency from the customer
			if (customer.getCurrency() == null) {
				// The currency is loaded through a fresh copy of the customer when missing, and
				// loaded directly when present without code, so the invoice decimals below are
				// known.
				Customer c = new Customer(customer.getID());
				pdCustomer.loadInfo(c);
				pdCurrency.loadInfo(c.getCurrency());
				customer.setCurrency(c.getCurrency());
			}
			if (customer.getCurrency().getCode() == null) {
				pdCurrency.loadInfo(customer.getCurrency());
			}

			history.setSalesPrice(wol.getSalesPrice());
			history.setDiscountPercentage(wol.getDiscount());
			// Amount is quantity times price less the line discount, rounded to the currency's
			// invoice decimals. Example: 3 pieces at 20.00 with 10 percent discount give 54.00.
			history.setAmount(ABSNumberUtils.round(history.getQuantity() *
					wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0,
					customer.getCurrency().getInvoiceAmountDecimals()));
			history.setCurrency(customer.getCurrency());
			// The sales wearer is copied only with the TRADESALESWEARER module and a work order
			// marked for sales wearers.
			if (hasTradeSalesWearer() && wol.getWorkOrder() != null &&
					wol.getWorkOrder().isSalesWearers()) {
				history.setSalesWearer(wol.getSalesWearer());
			}
		}
		// The reason code is linked only when it has a positive ID.
		if (reason != null && reason.getID() > 0) {
			history.setReasonCode(reason);
		}
		pdGarmentSalesHistory.create(history);
	}
	protected ApplicationAccessService						applicationAccessService;
	protected PDDeliveryVariations							pdDeliveryVariations;
	protected PDContainer									pdContainer;
	protected PDWorkOrder									pdWorkOrder;
	protected PDProductConversionCPL						pdProductConversionCPL;
	protected PDProductConversion							pdProductConversion;
	protected PDTemporaryDeliveryStop						pdTemporaryDeliveryStop;
	
	/**
	 * Set by getContainerInfoForScan to the container last scanned.
	 */
	protected Container										currentContainer;
	/**
	 * The scanning process uses temporary Outscan-detail.
	 * Set this detail in the instance it the procedure transaction is BA and
	 * the mode is normal outscan.
	 */
	protected ActiveStockDeliveryDetail						activeStockDeliveryDetail;
	/**
	 * The scanning process uses temporary outscan-location.
	 * Set this location in the instance it the procedure transaction is BA and
	 * the mode is normal outscan.
	 */
	protected ActiveStockLocation							activeStockLocation;
	
	/** 
	 * Set the normalOutscanPerRoute flag so when you try to find a new delivery in the db, a new one will be created when needed;
	 * while scanning, it is set to false so finding a new delivery is not allowed;
	 */
	protected boolean										normalOutscanPerRoute;

	/** This locationID can be used in both-way, in the normal inscan is used as current and when activateproduct */
	protected StockRoomLocation								currentStockRoomLocation;
	
	/**
	 * Variant that takes its values from a packing note line: dates from the note's creation time,
	 * business units, department and distribution point from the note, grade, price and discount
	 * from the work order line. The customer's currency must already be loaded, since its invoice
	 * decimals are read without a load.
	 */
	public void createGarmentSalesHistoryForBPA(
			PackingNoteLine pnl,
			int quantity,
			StockRoom stockRoom,
			WorkOrderLine wol,
			ReasonCode reason) throws ServerArchipelException{
		PackingNote packingNote = pnl.getPackingNote();
		Customer customer = packingNote.getDeliveryPoint().getCustomer();
		Calendar calendar = ABSCalendar.getInstance();
		calendar.setTime(packingNote.getCreationTimestamp());
		int year = ABSDateUtils.getYearNumberOfWeek(calendar.getTime());
		int week = ABSDateUtils.getWeekNumber(calendar.getTime());
		int day = ABSDateUtils.fromJavaToABSDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK));
		GarmentSalesHistory history = new GarmentSalesHistory();
		history.setProcessBusinessUnit(packingNote.getProcessBU());
		history.setInvoiceBusinessUnit(packingNote.getInvoiceBU());
		history.setCustomer(customer);
		history.setDepartment(pnl.getPackingNote().getDepartment());
		history.setDistributionPoint(pnl.getPackingNote().getDistributionPoint());
		history.setProduct(pnl.getProduct());
		history.setSizeDefinition(pnl.getSizeDefinition());
		history.setQualityGrade(wol.getRequestedGrade());
		history.setSalesdate(packingNote.getCreationTimestamp());
		history.setSalesPrice(wol.getSalesPrice());
		history.setStatus(0);//Invoiceable status cannot be accepted at this stage, taken by packed, not confirmed status;
		history.setYear(year);
		history.setWeek(week);
		history.setDay(day);
		history.setQuantity(quantity);
		// Same amount rule as createGarmentSalesHistory: quantity times price less discount,
		// rounded to invoice decimals.
		history.setAmount(ABSNumberUtils.round(
				(history.getQuantity() * wol.getSalesPrice() * (100.0 - wol.getDiscount()) / 100.0),
				customer.getCurrency().getInvoiceAmountDecimals()));
		history.setStockRoom(stockRoom);
		history.setWorkOrderLine(wol);
		history.setReasonCode(reason);
		history.setPackingNoteLine(pnl);
		history.setDiscountPercentage(wol.getDiscount());
		history.setCurrency(customer.getCurrency());
		pdGarmentSalesHistory.create(history);
	}

	/**
	 * Looks up the replacement price of a {@link UniqueItem}.
	 * 
	 * @param ui
	 *            The {@link UniqueItem}
	 * @param referenceDate
	 *            The date on which the price is taken from the price list
	 * @return The price for a {@link UniqueItem}, 0 when none is found or on error.
	 * @throws ServerArchipelException
	 */
	public double getReplacementPriceForUI(UniqueItem ui, Date referenceDate) throws ServerArchipelException {
		double price = 0.0;
		try {
			// A transient product list entry with billing method 1 carries the item's customer,
			// product, size and finishing method to the price lookup; no finishing method is set
			// when the item has none.
			ProductListPerCustomer dummyPLPC = new ProductListPerCustomer();
			dummyPLPC.setBillingMethod(1);
			dummyPLPC.setCustomer(ui.getCustomer());
			dummyPLPC.setProduct(ui.getProduct());
			dummyPLPC.setSizeDefinition(ui.getSizeDefinition());
			if (ui.getFinishingMethod() != null)
				dummyPLPC.setFinishingMethod(ui.getFinishingMethod());
			// Looks up price type 3 valid on referenceDate; no price gives 0.
			GenericPrice price2 = pdPrices.findPrice(3, dummyPLPC, referenceDate, false);
			if (price2 == null) {
				return 0.0;
			}

			price = price2.getPrice();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return price;
	}
	
	/**
	 * Global DIGISORT module switch, read on each call.
	 */
	protected boolean isUseDigisort() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.DIGISORT);
	}
	
	/**
	 * Global TRADESALESWEARER module switch, read on each call.
	 */
	protected boolean hasTradeSalesWearer() {
		return systemSettingsAndModulesMgr.hasModule(ABSModules.TRADESALESWEARER);
	}


	
	/**
	 * IMAGEVIEWER is read per plant, using the plant process's plant when one is set.
	 */
	protected boolean isUseImageViewer() {
        String plantCode =  plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(); 
		return systemSettingsAndModulesMgr.hasModuleForPlant(plantCode, ABSModules.IMAGEVIEWER);
	}

	/**
	 * Checks if this workorder is a replacement work order by finding it's reason code and
	 * checking if activationreplacement and startrentfrom are 3:orderplacement
	 * @throws ServerArchipelException 
	 */
	protected boolean isReplacementWorkOrder(long workOrderID) throws ServerArchipelException {
		// All of these must hold: a work order with a reason code whose inventory trigger is 6,
		// and both the activate replacement flag and the start rent setting at 3; a missing order
		// or reason code gives false.
		WorkOrder wo = pdWorkOrder.getMinimumInfoForReplacement(workOrderID);
		return wo != null && wo.getReasonCode() != null &&
				wo.getReasonCode().getInventoryTrigger() == 6 &&
				wo.getActivateReplacementFlag() == 3 &&
				wo.getStartRentFrom() == 3;
	}

	/**
	 * Get the info from the systemsettings: OVERFLOWSORTADDRESS
	 * @throws ServerArchipelException
	 */
	protected String getOverflowSortaddress() throws ServerArchipelException {
		// Starts at 01, which is what remains when reading the setting fails and the handler
		// returns.
		String stringValue = "01";
		try {
			stringValue = systemSettingsAndModulesMgr.getStringSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
					"OVERFLOWSORTADDRESS");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " OVERFLOWSORTADDRESS " + res.getString("systemsetting_"), false, true);
		}
		return stringValue;
	}

	protected Container getContainer(String idCode) throws ServerArchipelException, ScanException {

		// A missing container and an inactive one both end the scan with a ScanException carrying
		// a localized message.
		Container container = (Container) (pdContainer.getContainer(idCode));
		if (container == null)
			throw new ScanException(res.getString("msgContainerNotExist"));
		if (!isContainerActive(container))
			throw new ScanException(res.getString("msgContainerActive"));
		return container;
	}

	/**
	 * Active from dateActive inclusive up to dateInactive exclusive. Example: active from day 1
	 * and inactive from day 5 means days 1 to 4 pass and day 5 fails.
	 */
	private static boolean isContainerActive(Container container) {
		return ABSDateUtils.compareSQLDates(container.getDateActive(), Date.valueOf(LocalDate.now())) <= 0
				&& ABSDateUtils.compareSQLDates(container.getDateInactive(), Date.valueOf(LocalDate.now())) > 0;
	}

	/**
	 * Validates the container, remembers it in currentContainer and copies its data into a
	 * ContainerScanInfo. ScanException passes through to the caller; other exceptions go to the
	 * handler and, if it returns, null is the result.
	 */
	protected ContainerScanInfo getContainerInfoForScan(String idCode) throws ServerArchipelException, ScanException {
		try {
			Container container = getContainer(idCode);

			currentContainer = container;
			ContainerScanInfo uisi = new ContainerScanInfo();

			if(container.getBusinessUnit() != null){
				uisi.setBusinessUnitCode(container.getBusinessUnit().getCode());
				uisi.setBusinessUnitDescr(container.getBusinessUnit().getDescription());
				uisi.setBuID(container.getBusinessUnit().getID());
			}
			
			// Customer, department and distribution point data are filled only for containers
			// assigned to a distribution point.
			if (container.getDistributionPoint() != null) {
				uisi.setCustomerNumber(container.getDistributionPoint().getDepartment().getCustomer().getNumber());
				uisi.setCustomerName(container.getDistributionPoint().getDepartment().getCustomer().getName());
				uisi.setDepartmentNumber(container.getDistributionPoint().getDepartment().getNumber()); 
				uisi.setDepartmentDescription(container.getDistributionPoint().getDepartment().getDescription()); 
				uisi.setConsPointNumber(container.getDistributionPoint().getDistributionPointNumber());
				uisi.setConsPointDescription(container.getDistributionPoint().getDescription()); 
				uisi.setDipID(container.getDistributionPoint().getID());
				uisi.setCustomerID(container.getDistributionPoint().getDepartment().getCustomer().getID());
			}

			uisi.setContainerTypeCode(container.getContainerType().getCode());
			// Descriptions missing in the session language become blank strings.
			DescriptionObject dObj = container.getContainerType().getDescription(getSession().getCurrentLanguage());
			uisi.setContainerTypeDescr(dObj == null ? "" : dObj.getDescription());
			uisi.setStayNr(container.getStay().getStayNr());
			dObj = container.getStay().getDescription(getSession().getCurrentLanguage());
			uisi.setStayDescription(dObj == null ? "" : dObj.getDescription());
			uisi.setStayChangeDate(container.getStayChangeDate());
			uisi.setTareWeight(container.getTareWeight());

			// Marks the scan info with Disinfect when the container type requires disinfection
			// before delivery.
			if (container.getContainerType().isDisinfectBeforeDelivery()) {
				uisi.setDisinfect("Disinfect");
			}
			
			// Owner IDs are -1 when no owner is set; the owner name is then null and its number
			// -1.
			uisi.setOwnerBU_ID(container.getOwnerBusinessUnit() != null ? container.getOwnerBusinessUnit().getID() : -1L);
			uisi.setOwnerCustomer_ID(container.getOwnerCustomer() != null ? container.getOwnerCustomer().getID() : -1L);
			uisi.setLastOutscanDate(container.getLastOutScanDate());
			uisi.setLastInscanDate(container.getLastInScanDate());
			
			uisi.setUsedByOtherBU(container.isUsedByOtherBU());
			
			uisi.setStayID(container.getStay().getID());
			
			uisi.setContainerIDCode(idCode);
			uisi.setContainerID(container.getID());
			uisi.setContainerTypeID(container.getContainerType().getID());
			
			uisi.setOwnerCustomerName(container.getOwnerCustomer() == null ? null : container.getOwnerCustomer().getName());
			uisi.setOwnerCustomerNumber(container.getOwnerCustomer() == null ? -1L : container.getOwnerCustomer().getNumber());
			
			uisi.setPackingStatus(container.getPackingStatus());
			
			return uisi;
		} catch (ScanException se) {
			throw se;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return null;
	}

	/**
	 * Boolean MATINSCANREQUIRED for the session plant; false after a handled failure.
	 */
	protected boolean isMatInscanRequired() throws ServerArchipelException {
		boolean matInScanRequired = false;
		try {
			matInScanRequired = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
					"MATINSCANREQUIRED");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " MATINSCANREQUIRED " + res.getString("systemsetting_"), false, true);
		}
		return matInScanRequired;
	}
		
	/**
	 * The normal Outscan process uses temporary Outscan items. If several
	 * threads start outscan at the same time. This items are needed. 
	 */
	public void setActiveStockOutscanDelivery(ActiveStockDelivery asd, ActiveStockLocation asl, ActiveStockDeliveryDetail asdd) {
		activeStockDelivery = asd;
		activeStockLocation = asl;
		activeStockDeliveryDetail = asdd;
	}

	/**
	 * Switch read by delivery lookups as described for normalOutscanPerRoute.
	 */
	public void setNormalModeOutscanPerRoute(boolean normalOutscan) {
		normalOutscanPerRoute = normalOutscan;
	}
	
	/**
	 * Copies the planned outgoing date and route into the last outgoing fields of the cached item;
	 * nothing is stored, and nothing happens when the item is not cached or has no route.
	 */
	public void setOutgoingRouteAsPlannedOutRoute(long uiID) {
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		if (currentUniqueItem != null && currentUniqueItem.getUniqueItemRoute() != null) {
			currentUniqueItem.getUniqueItemRoute().setLastOutDate(currentUniqueItem.getUniqueItemRoute().getPlannedOutDate());
			currentUniqueItem.getUniqueItemRoute().setLastOutRoute(currentUniqueItem.getUniqueItemRoute().getPlannedOutRoute());
		}
	}

	/**
	 * Pool items without a related customer use the product's maximum. Otherwise the product list
	 * entry, given or looked up for today when the item has a customer, wins when its value is
	 * above 0. Example: entry 0 and product 80 give 80; entry 60 gives 60.
	 */
	protected int getMaxWashes(UniqueItem uniqueItem, ProductListPerCustomer plpc) throws ServerArchipelException {
		if (uniqueItem.getPoolItem() == 1 && uniqueItem.getRelatedCustomer() == null)
			return uniqueItem.getProduct().getMaxWashes();
		else {
			if (plpc == null && uniqueItem.getCustomer() != null )
				plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
			if (plpc == null)
				return uniqueItem.getProduct().getMaxWashes();
			else
				return plpc.getMaxWashes() > 0 ? plpc.getMaxWashes() : uniqueItem.getProduct().getMaxWashes();
		}
	}

	/**
	 * Same rule for repairs: the product list entry for today wins when above 0, else the
	 * product's maximum.
	 */
	public int getMaxRepairs(UniqueItem uniqueItem) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		if (uniqueItem.getCustomer() != null )
			plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if (plpc == null)
			return uniqueItem.getProduct().getMaximumNumberOfRepairs();
		else
			return plpc.getMaxNumberOfRepairs() > 0 ? plpc.getMaxNumberOfRepairs() : uniqueItem.getProduct().getMaximumNumberOfRepairs();
	}

	public StockRoomLocation getCurrentStockRoomLocation() {
		return currentStockRoomLocation;
	}


	/**
	 * Transaction required to be able to refresh flag of the <code>UniqueItem</code>.
	 * @throws ServerArchipelException
	 */
	public List<UniqueItemFlag> getAndRefreshUniqueItemFlagsPerDialogWithinTrans(long uiID, int scanType) throws ServerArchipelException {
		// The item must still be in the unique item cache, so it has to have been looked up within
		// the last hour. Flags for the dialog are refreshed and the item's list rebuilt before it
		// is returned.
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		buildFlagsList(currentUniqueItem, getShowFlagsPerDialog(scanType));
		return currentUniqueItem.getAllUniqueItemFlags();
	}

	/**
	 * Orders a mixed list of non-pool unique items and non-unique items by customer number, then
	 * wearer number. Ties put unique items first, then order unique items by primary ID and
	 * non-unique items by product code and size code. Elements of other types fail the
	 * NonUniqueItem cast.
	 */
	protected static class MyRagItemsComparator implements Comparator {

		MyRagItemsComparator() {

		}

		@Override
		public int compare(Object o1, Object o2) {
			long customerNumber1 = 0;
			long customerNumber2 = 0;

			long wearerNumber1 = 0;
			long wearerNumber2 = 0;

			if (o1 instanceof UniqueItemNonPool) {
				customerNumber1 = ((UniqueItemNonPool) o1).getCustomer().getNumber();
				wearerNumber1 = ((UniqueItemNonPool) o1).getWearerEmployment().getWearer().getWearerNumber();
			} else {
				customerNumber1 = ((NonUniqueItem) o1).getWearerInventory().getWearerEmployment().getWearer().getCustomer().getNumber();
				wearerNumber1 = ((NonUniqueItem) o1).getWearerInventory().getWearerEmployment().getWearer().getWearerNumber();
			}
			if (o2 instanceof UniqueItemNonPool) {
				customerNumber2 = ((UniqueItemNonPool) o2).getCustomer().getNumber();
				wearerNumber2 = ((UniqueItemNonPool) o2).getWearerEmployment().getWearer().getWearerNumber();
			} else {
				customerNumber2 = ((NonUniqueItem) o2).getWearerInventory().getWearerEmployment().getWearer().getCustomer().getNumber();
				wearerNumber2 = ((NonUniqueItem) o2).getWearerInventory().getWearerEmployment().getWearer().getWearerNumber();
			}

			if (customerNumber1 != customerNumber2) {
				return Long.compare(customerNumber1, customerNumber2);
			} else if (wearerNumber1 != wearerNumber2) {
				return Long.compare(wearerNumber1, wearerNumber2);
			} else {
				if (o1 instanceof UniqueItemNonPool && o2 instanceof NonUniqueItem) {
					return -1;
				} else if (o1 instanceof NonUniqueItem && o2 instanceof UniqueItemNonPool) {
					return 1;
				} else if (o1 instanceof UniqueItemNonPool && o2 instanceof UniqueItemNonPool) {
					return ((UniqueItemNonPool) o1).getPrimaryID().compareTo(((UniqueItemNonPool) o2).getPrimaryID());
				} else {
					Product product1 = ((NonUniqueItem) o1).getWearerInventory().getProduct();
					Product product2 = ((NonUniqueItem) o2).getWearerInventory().getProduct();
					// Products are compared with equals; size codes decide only when the products
					// are equal.
					if (!product1.equals(product2)) {
						return product1.getCode().compareTo(product2.getCode());
					} else {
						SizeDefinition sizeDef1 = ((NonUniqueItem) o1).getWearerInventory().getSizeDefinition();
						SizeDefinition sizeDef2 = ((NonUniqueItem) o2).getWearerInventory().getSizeDefinition();
						return sizeDef1.getCode().compareTo(sizeDef2.getCode());
					}
				}
			}
		}
	}

	/**
	 * Records a delayed even exchange: only for pool items with a product list entry whose delayed
	 * even exchange is above 0 and a known initial distribution point. One piece is scheduled for
	 * the delivery date found.
	 */
	public void createDeliveryVariation(UniqueItem uniqueItem, ProductListPerCustomer plpc, DistributionPoint initialdip, boolean isORPack, WebOrderLine wol) 
			throws ServerArchipelException {
		if (plpc != null && plpc.getDelayedEvenExchange() > 0 && uniqueItem instanceof UniqueItemPool && initialdip != null) {
			UniqueItemPool uip = (UniqueItemPool)uniqueItem;
			Date deliveryDate = calculateDeliveryDateForUniqueItem(uniqueItem, plpc, uip);
			// No date could be found, so today is used and the missing determination is logged
			// with a frame from the current thread's stack.
			if(deliveryDate==null) {
				deliveryDate = ABSServerUtils.getDateClear(Date.valueOf(LocalDate.now())); //do it today at least
				applicationAccessService.logNoPackdeterminedelivery(getSession(), "NOPACKDETERMDELIVERYCREATEDV", Thread.currentThread().getStackTrace()[3], uniqueItem);
			}
			
			// An OR pack whose product list entry is inactive today is recorded only when a
			// phase-out conversion product exists.
			if(isORPack && ABSDateUtils.compareSQLDates(plpc.getDateInactive(), Date.valueOf(LocalDate.now())) <= 0) {
				long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(plpc.getProduct().getID(), plpc.getSizeDefinition().getID(), plpc.getFinishingMethod().getID(), 
						initialdip.getID(), deliveryDate);
				
				if(phaseOutProdID<0) {
					return;
				}
			}
			
			DeliveryVariations delVars = new DeliveryVariations(-1L);
			// OR packs take product, size and finishing method from the product list entry, other
			// items from the item itself.
			if(isORPack) {
				delVars.setDistributionPoint(initialdip);
				delVars.setProduct(plpc.getProduct());
				delVars.setSizeDefinition(plpc.getSizeDefinition());
				delVars.setFinishingMethod(plpc.getFinishingMethod());
			}
			else {
				delVars.setDistributionPoint(initialdip);
				delVars.setProduct(uip.getProduct());
				delVars.setSizeDefinition(uip.getSizeDefinition());
				delVars.setFinishingMethod(uip.getFinishingMethod());
			}
			
			// ADDORSTOEXISTINGPN lets OR pack variations join an existing packing note.
			boolean ssAddORSToExistingPN = systemSettingsAndModulesMgr.getBooleanSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "ADDORSTOEXISTINGPN");
			if(isORPack && ssAddORSToExistingPN) {
				delVars.setAddToExistingPN(true);
			}
			
			delVars.setDeliveryDate(deliveryDate);
			delVars.setAmount(1);
			delVars.setFixedAmount(false);
			// With ALWAYSCONSIDERDELSTOPCPL at 2 and a temporary delivery stop for this product
			// and distribution point on the date, the variation is stored as already processed.
			int ssAlwaysConsiderDelStopCPL = systemSettingsAndModulesMgr.getIntSettingValue("ALWAYSCONSIDERDELSTOPCPL");
			if(ssAlwaysConsiderDelStopCPL == 2 && pdTemporaryDeliveryStop.hasTemporaryDeliveryStop(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), 
					delVars.getFinishingMethod().getID(), delVars.getDistributionPoint().getID(), delVars.getDeliveryDate())) {
				delVars.setProcessed(true);
			}
			else {
				delVars.setProcessed(false);
			}
			
			// Origin 6 marks a variation coming from a web order line, 1 otherwise.
			delVars.setOrigin(wol == null ? 1 : 6);
			delVars.setSoilCountSubType(7);
			delVars.setUpdateRentQty(false);
			delVars.setWebOrderLine(wol);
			
			// A phase-out conversion replaces product, size and finishing method when the
			// destination lookup returns exactly three IDs, taken in that order.
			long phaseOutProdID = pdProductConversionCPL.getPhaseOutConversionProduct(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), delVars.getFinishingMethod().getID(),
					delVars.getDistributionPoint().getID(), delVars.getDeliveryDate());
			if(phaseOutProdID > 0) {
				List<Long> prodSizeFM = pdProductConversion.getPhaseOutDestinationProdSizeFM(delVars.getProduct().getID(), delVars.getSizeDefinition().getID(), 
						delVars.getFinishingMethod().getID(), phaseOutProdID);
				if(prodSizeFM.size() == 3) {
					delVars.setProduct(new Product(prodSizeFM.get(0)));
					delVars.setSizeDefinition(new SizeDefinition(prodSizeFM.get(1)));
					delVars.setFinishingMethod(new FinishingMethod(prodSizeFM.get(2)));
				}
			}
			
			pdDeliveryVariations.createOrStoreDV(delVars, true);
		}

	}

	/**
	 * Returns the planned outgoing date already on the route, or asks ScanProcedures to determine
	 * it from the inscan date and product list entry. An exception is logged and today is
	 * returned. The result can be null when determination leaves no planned date, which
	 * createDeliveryVariation replaces with today.
	 */
	private Date calculateDeliveryDateForUniqueItem( UniqueItem uniqueItem, ProductListPerCustomer plpc, UniqueItemPool uip) {
		// A planned out date already on the route takes precedence
		if ( uniqueItem.getUniqueItemRoute() != null) {
			if ( uniqueItem.getUniqueItemRoute().getPlannedOutDate() != null) {
				return uniqueItem.getUniqueItemRoute().getPlannedOutDate();
			}
		}
		Date nextVisitDate = Date.valueOf(LocalDate.now());
		try {
			Date uniqueItemInscanDate = m_inscanDate;
			// The current distribution point, or else the last one, is loaded with its department.
			if ( ((UniqueItemPool) uniqueItem).getDistributionPoint() != null) {
				DistributionPoint dip = new DistributionPoint(uip.getDistributionPoint().getID());
				if ( dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					pdDepartment.load(dip.getDepartment());
				}
			} else if (((UniqueItemPool) uniqueItem).getLastDistributionPoint() != null) {
				DistributionPoint dip = new DistributionPoint(((UniqueItemPool) uniqueItem).getLastDistributionPoint().getID());
				if ( dip != null) {
					pdDistributionPoint.loadInfo(dip);
					pdDistributionPoint.loadDepartmentInfo(dip);
					pdDepartment.load(dip.getDepartment());
				}
			}

			// Determine the out delivery date through the scan procedures
			if ( scanProcedures == null ) {
				scanProcedures = Main.getBean(ScanProcedures.class);
				scanProcedures.initialize(null);
			}
			pdUniqueItem.load(uip);
			// DELIVERYDETERMINATION 0 fills the route, other values determine the date at inscan;
			// both set the planned outgoing date read below.
			if ( getDeliveryDetermination() == 0) {
				scanProcedures.determineAndFillRoute(uip, false, uniqueItemInscanDate, plpc, false);
			} else {
				scanProcedures.determineDeliveryDateInscan(uip, uniqueItemInscanDate, plpc, true);
			}
			nextVisitDate = uip.getUniqueItemRoute().getPlannedOutDate();
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("lastVisitDate2 not use the next del date, for reason : " + ex.getMessage());
		}
		return nextVisitDate;
	}

	/**
	 * Gives the bundle in progress its ID code and maximum and stores it; currentUniqueBundle is
	 * then cleared, so a second call does nothing until setCurrentUniqueBundle runs again.
	 */
	public void createBundle(String bundleID,int maxInventory) throws ServerArchipelException{
		if(currentUniqueBundle!=null){
			currentUniqueBundle.setPrimaryID(bundleID);
			currentUniqueBundle.setMaxQuantity(maxInventory);
			pdUniqueBundle.storeInfo(currentUniqueBundle);
			currentUniqueBundle=null;
		}
	}

	public void setCurrentUniqueBundle(UniqueBundle ub) {
		this.currentUniqueBundle = ub;
	}

	/**
	 * Update the stock location in which the items should be deposited for one unique item.
	 * @param uiID The unique item to update the deposit stock location for
	 * @param depositStockScanLocation The deposit stock location to update
	 * @throws ServerArchipelException
	 */
	public void updateUniqueItemDepositStockLocation(long uiID, String depositStockScanLocation) throws ServerArchipelException{
		// Works on the cached item, which must be non-pool, and stores the new location at once.
		UniqueItem currentUniqueItem = getCurrentUniqueItem(uiID);
		((UniqueItemNonPool)currentUniqueItem).setDepositStockLocation(depositStockScanLocation);
		pdUniqueItemNonPool.storeInfo((UniqueItemNonPool)currentUniqueItem);
	}

	/**
	 * Stores a new maximum for the bundle in progress; unlike createBundle it keeps the bundle
	 * current, and a bundle must be set.
	 */
	public void updateMaxQuantityUniqueBundle(int maxQuantity) throws ServerArchipelException{
		currentUniqueBundle.setMaxQuantity(maxQuantity);
		pdUniqueBundle.storeInfo(currentUniqueBundle);
	}

	/**
	 * Boolean REISSUERAGGEDITEM for the plant in use; false when reading fails.
	 */
	protected boolean isReissueRaggedItem() throws ServerArchipelException{
		try{
			boolean reissueRaggedItem = systemSettingsAndModulesMgr.getBooleanSettingValue(
					(plantProcess==null?getSession().getCurrentBusinessUnit().getPlant():plantProcess.getPlant()),
					"REISSUERAGGEDITEM");
			return reissueRaggedItem;
		}catch(Exception e){
			ExceptionHandlerServer.handle(e,res.getString("Scanning"),res.getString("Error_getting1")+" REISSUERAGGEDITEM "+res.getString("systemsetting_"),false,true);
			return false;
		}
	}

	/**
	 * Get replacement price for related customer (price list) for ragged item
	 * @param rag RaggedItem
	 * @return the actual replacement price, or 0 when no price list entry is found
	 * @throws ServerArchipelException
	 */
	public double determineReplacementPriceForRaggedItem(RaggedItem rag) throws ServerArchipelException {
		ProductListPerCustomer plpc = null;
		WearerEmployment we= null;
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date today = new Date(timestamp.getTime());
		// The wearer employment is taken from the current link, otherwise from the last link; with
		// neither the employment stays empty.
		if(rag.getWearerEmploymentLink()!=null){
			we=new WearerEmployment(rag.getWearerEmploymentLink().getID());
		}else if(rag.getLastWearerEmpLink()!=null){
			we=new WearerEmployment(rag.getLastWearerEmpLink().getID());
		}

		// A transient item carrying the ragged item's product, size, finishing method and historic
		// replacement prices is enough for the product list lookup and the price calculation.
		UniqueItemNonPool ui = new UniqueItemNonPool();
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		ui.setWearerEmployment(we);

		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		ui.setUniqueItemFixedInfo(uif);
		plpc =pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today,  ui, -1, false, true);
		double replacementPrice =0;
		if(plpc!=null){
			// The residual value scheme is loaded because the replacement price calculation reads
			// it.
			if(plpc.getResidualValueScheme()!=null){
				pdResidualValueScheme.loadInfo(plpc.getResidualValueScheme());
			}
			// A failed calculation is handled and leaves the price at 0.
			try {
				replacementPrice = contractService.calculateActualReplacementPrice(plpc, ui.getUniqueItemFixedInfo());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
		return replacementPrice;
	}
	
	/**
	 * Turns currentRaggedItem back into a unique item with the same ID: builds item and fixed
	 * info, fills the pool or non-pool specifics, creates the item with its secondary ID and
	 * deletes the ragged item. currentRaggedItem must be set before the call.
	 */
	public void createUniqueItemFromRag() throws ServerArchipelException {
		Timestamp timestamp = Timestamp.valueOf(LocalDateTime.now());
		Date today = new Date(timestamp.getTime());

		boolean hasResidualValueHistory=systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);
		// When COGRULEREISSUEDRAGGEDITEM can't be read the rule stays 0 and the failure is only
		// logged.
		int cogRuleReissuedRaggedItem = 0;
		try {
			cogRuleReissuedRaggedItem= systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "COGRULEREISSUEDRAGGEDITEM");
		} catch (Exception ex) {
			ExceptionHandlerServer.addToLogOnly("System setting COGRULEREISSUEDRAGGEDITEM not found !");
		}

		RaggedItem rag = currentRaggedItem;

		// A ragged item without wearer employment link can't be reissued.
		if(rag.getWearerEmploymentLink()==null) {
			throw new ServerArchipelException(res.getString("msgNoWearerEmployment"),res.getString("msgNoWearerEmployment"));
		}


		UniqueItem ui = null;
		ui=createUniqueItemFromRagged(timestamp, today, rag);

		UniqueItemFixedInfo uif = createUniqueItemFixedInfoFromRagged(today, rag);
		ui.setUniqueItemFixedInfo(uif);

		WearerEmployment we = null;
		// Pool item value 2 takes the non-pool path with wearer inventory; other values reissue as
		// a pool item at the ragged item's distribution point.
		if(rag.getPoolItem()==2) {

			ui.setPoolItem(2);
			setValuesForUniqueItemNonPoolFromRagged(today, hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, uif);
		} else {

			ui.setPoolItem(1);
			((UniqueItemPool)ui).setDistributionPoint(rag.getDistributionPoint());

			// For pool items the wearer employment is validated and gives the customer for
			// residual values, with replacement price 0.
			we=getWearerEmploymentForRagged(today, rag);
			if(ui.getFinishingMethod()==null) {
				ui.setFinishingMethod(new FinishingMethod(pdRaggedItem.getFinishingMethodForRagged(rag.getID())));
			}
			setResidualValueOnUniqueItemCreatedFromRagged(hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, we.getWearer().getCustomer(),0);
		}

		// Insert uniqueItem
		ui.setReissue(true);
		// The new item gets the ragged item's ID; the ragged item row is removed after the item
		// and its secondary ID are written.
		ui.setID(rag.getID());
		pdUniqueItem.create(ui);
		if(rag.getSecondaryID() != null && !"".equals(rag.getSecondaryID())){
			pdUniqueItem.addSecondaryID(ui.getID(),rag.getSecondaryID(), rag.getPrimaryID());
		}
		pdRaggedItem.remove(rag.getID());
		// Marks that this scan reissued an item.
		reissue=true;

	}

	/**
	 * Validates customer and wearer inventory and fills the non-pool fields. Errors use localized
	 * messages: inactive customer, no wearer inventory for employment, product and size, or a
	 * wearer inventory inactive on or before today.
	 */
	public void setValuesForUniqueItemNonPoolFromRagged(Date today, boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem,
			RaggedItem rag, UniqueItem ui, UniqueItemFixedInfo uif) throws ServerArchipelException{

		Customer customer=null;
		WearerEmployment we=getWearerEmploymentForRagged(today, rag);
		pdCustomer.loadInfo(we.getWearer().getCustomer());
		customer=we.getWearer().getCustomer();
        // The customer must be active and its inactive date strictly after today.
        if(customer.isActive()&&ABSDateUtils.compareSQLDates(customer.getDateInactive(), today)>0){
            WearerInventory wi;
            long wearerInventoryID=0;
            try {
				wearerInventoryID = HelperService.getIDByCode("WEARERINVENTORY","WEARERINVENTORY_ID", "WEAREREMPLOYMENT_ID", we.getID(), "PRODUCT_ID", rag.getProductLink().getID(), "SIZEDEFINITION_ID", rag.getSizeDefinitionLink().getID());
            } catch (ExhaustedResultSetException e) {
                ServerArchipelException ex=new ServerArchipelException(res.getString("msgNoWearerInventory"),res.getString("msgNoWearerInventory"));
                throw ex;
            }
            wi = new WearerInventory(wearerInventoryID);
            pdWearerInventory.loadInfo(wi);
            ui.setFinishingMethod(wi.getFinishingMethod());

            if(ABSDateUtils.compareSQLDates(wi.getDateInActive(), today)<=0){
                ServerArchipelException ex=new ServerArchipelException(res.getString("msgWearerInventoryInactive"),res.getString("msgWearerInventoryInactive"));
                throw ex;
            }

            ((UniqueItemNonPool)ui).setWearerEmployment(we);
            ProductListPerCustomer plpc =null;
            plpc=pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(today,  ui, -1, false, true);
            double replacementPrice = 0;
            // createUniqueItemFromRagged sets the previous status to code 40, so for items built
            // there the replacement price is computed whenever a product list entry exists.
            long ragStatusID = appServerCache.getStatusID("UI","40",getSession().getLocale());
            boolean reissueRag = ui.getPrevStatus()!=null && ui.getPrevStatus().getID()==ragStatusID;
            if(reissueRag && plpc!=null) {
                try {
                    replacementPrice = contractService.calculateActualReplacementPrice(plpc,ui.getUniqueItemFixedInfo());
                } catch (Exception ee) {
                    ExceptionHandlerServer.handle(ee);
                }
            }

            ((UniqueItemNonPool)ui).setGarmentSequenceNumber(scanService.getNextSequenceWI(wearerInventoryID));
            ((UniqueItemNonPool)ui).setWearerEmployment(we);
            ((UniqueItemNonPool)ui).setFreeExtraGarment(false);

            ((UniqueItemNonPool)ui).setWearerInventory(wi);
            // Copies the wearer inventory's modifications onto the item.
            setModifficationForRagged(ui, wearerInventoryID);
            // CIRCINVENTORY is raised by one from the loaded value with a direct column update.
            pdWearerInventory.updateColumn("WEARERINVENTORY","CIRCINVENTORY",wearerInventoryID,(wi.getCircInventory()+1),Types.NUMERIC);

            // A garment dispenser transaction is written only when the employment has a dispenser.
            if(we.getGarmentDispenser()!=null){
                createGDTransactionForRagged(ui, uif, we, wi);
            }

            // Residual values and ownership follow the COGRULEREISSUEDRAGGEDITEM rule with the
            // replacement price found above.
            setResidualValueOnUniqueItemCreatedFromRagged(hasResidualValueHistory, cogRuleReissuedRaggedItem, rag, ui, customer, replacementPrice);

        }else{
            ServerArchipelException ex=new ServerArchipelException(res.getString("msgCustomerNoActive"),res.getString("msgCustomerNoActive"));
            throw ex;
        }
	}

	/**
	 * Loads dispenser, product, size and quality grade so the transaction from
	 * makeGDTransactionForIssue carries their data, then copies wearer and item details and
	 * creates it with GD status code 10.
	 */
	public void createGDTransactionForRagged(UniqueItem ui, UniqueItemFixedInfo uif, WearerEmployment we, WearerInventory wi) throws ServerArchipelException {
		pdGarmentDispenser.loadInfo(we.getGarmentDispenser());
		pdProduct.loadInfo(ui.getProduct());
		pdSizeDefinition.loadInfo(ui.getSizeDefinition());
		if(uif.getQualityGrade()!=null){
			pdQualityGrade.loadInfo(uif.getQualityGrade());
		}
		long gdTransactionStatusID=appServerCache.getStatusID("GD","10",getSession().getLocale());
		GDTransaction gdTransaction=((UniqueItemNonPool)ui).makeGDTransactionForIssue(gdTransactionStatusID);
		gdTransaction.setPersonalizedItem(wi.isPersonalizedGarment());
		gdTransaction.setDummyForPool(we.getWearer().isDummyForPool());
		gdTransaction.setSecondaryID(ui.getSecondaryID());
		gdTransaction.setCustomerOwned(ui.isCustomerOwned());
		gdTransaction.setAdminNr(we.getWearer().getCustomerEmployeeNumber());
		pdGDTransaction.create(gdTransaction);
	}

	/**
	 * Each wearer inventory modification becomes a unique item modification with the same ID and
	 * sequence, flagged 'I'; with none, the item's modification list is left unchanged.
	 */
	public void setModifficationForRagged(UniqueItem ui, long wearerInventoryID) throws ServerArchipelException {
		ArrayList modifications=pdWearerInventory.loadAllModifications(wearerInventoryID);
		if(modifications!=null&&!modifications.isEmpty()){
			Iterator it = modifications.iterator();
			ArrayList allModif=new ArrayList();
			while(it.hasNext()){
				WearerInventoryModification wim = (WearerInventoryModification)it.next();
				UniqueItemModification uim=new UniqueItemModification(wim.getID());
				uim.setSequenceNumber(wim.getSequenceNumber());
				uim.setDbFlag('I');
				allModif.add(uim);
			}
			ui.setAllUniqueItemModifications(allModif);
		}
	}

	/**
	 * Loads and validates the ragged item's wearer employment; a missing employment and a wearer
	 * inactive on or before today both raise a localized error. Example: a wearer inactive from
	 * today is rejected.
	 */
	public WearerEmployment getWearerEmploymentForRagged(Date today, RaggedItem rag) throws ServerArchipelException {
		WearerEmployment we=new WearerEmployment(rag.getWearerEmploymentLink().getID());
		try {
			pdWearerEmployment.loadInfo(we);
		} catch (NoDataFoundException e) {
			ServerArchipelException ex=new ServerArchipelException(res.getString("msgNoWearerEmployment"),res.getString("msgNoWearerEmployment"));
			throw ex;
		}
		pdWearer.loadInfo(we.getWearer());
		if(ABSDateUtils.compareSQLDates(we.getWearer().getDateInactive(), today)<=0 ){
			ServerArchipelException ex=new ServerArchipelException(res.getString("msgWearerNoActive"),res.getString("msgWearerNoActive"));
			throw ex;
		}
		return we;
	}

	public void setResidualValueOnUniqueItemCreatedFromRagged(boolean hasResidualValueHistory, int cogRuleReissuedRaggedItem,
			RaggedItem rag, UniqueItem ui, Customer customer, double replacementPrice) throws ServerArchipelException{
		/* cogRuleReissuedRaggedItem = 1:
				resValueCharged = 0: the item becomes customer owned by the given customer; residual values are taken
					from the residual value history entry when one exists, otherwise from the ragged item
					together with the given replacement price.
				resValueCharged = 1: the item becomes customer owned by the related customer of the ragged item,
					or by the given customer when the ragged item has none.
		   cogRuleReissuedRaggedItem = 0:
				ownership is copied from the ragged item; residual values are taken from the residual value
				history entry when one exists, otherwise from the ragged item together with the given replacement price.
		 */
		ResidualValueHistory rvh = null;
		// With the RESIDUALVALUEHISTORY module the first history entry for the ragged item's ID is
		// used when one exists.
		if (hasResidualValueHistory) {
			SelectionCriteria sc = new SelectionCriteria();
			sc.addCondition("UNIQUEITEM_LINK_ID", 1, rag.getID(), 9);
			ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
			if (list!=null && !list.isEmpty()) {
				rvh = list.get(0);
			}
		}
		// Rule values other than 0 and 1, and charged values other than 0 and 1 under rule 1,
		// change nothing on the item.
		if (cogRuleReissuedRaggedItem == 1) {
			if (rag.getResValueCharged() == 0) {
                ui.setCustomerOwned(true);
                ui.setRelatedCustomer(customer);
				if (!hasResidualValueHistory) {// no rvh --> use values that were stored on the ragged item
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				} else if (rvh != null) {
					ui.setResidualValue((long) rvh.getResidualValuePercentage());
					ui.setReplacementPrice(rvh.getReplacementPrice());
					// Amount is percentage times replacement price over 100. Example: 40 percent
					// of 50.00 gives 20.00.
					ui.setResidualValueAmount(rvh.getResidualValuePercentage()*rvh.getReplacementPrice()/100.0);
				} else { // no history entry found --> use the values that were saved on the ragged item
					ui.setResidualValue((long) rag.getResidualValuePercentage());
					ui.setReplacementPrice(replacementPrice);
					ui.setResidualValueAmount(rag.getResidualValue());
				}
			} else if (rag.getResValueCharged() == 1) {
				if (rag.getRelatedCustomerLink() != null) {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(rag.getRelatedCustomer());
				} else {
					ui.setCustomerOwned(true);
					ui.setRelatedCustomer(customer);
				}
			}
		} else if (cogRuleReissuedRaggedItem == 0) {
			ui.setCustomerOwned(rag.isCustomerOwned());
			ui.setRelatedCustomer(rag.getRelatedCustomer());
			// A customer-owned ragged item without related customer is assigned the given
			// customer.
			if (rag.isCustomerOwned() && rag.getRelatedCustomer() == null) ui.setRelatedCustomer(customer);
			if (!hasResidualValueHistory) {// no rvh --> use values that were stored on the ragged item
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			} else if (rvh != null) {
				ui.setResidualValue((long) rvh.getResidualValuePercentage());
				ui.setReplacementPrice(rvh.getReplacementPrice());
				ui.setResidualValueAmount(rvh.getResidualValuePercentage()*rvh.getReplacementPrice()/100.0);
			} else { // no history entry found --> use the values that were saved on the ragged item
				ui.setResidualValue((long) rag.getResidualValuePercentage());
				ui.setReplacementPrice(replacementPrice);
				ui.setResidualValueAmount(rag.getResidualValue());
			}
		}
	}
	protected ContractService contractService;
	/**
	 * Supplies sequence numbers per wearer inventory and product list lookups.
	 */
	protected ScanService scanService;
	protected PDUniqueItemNonPool pdUniqueItemNonPool;
	protected PDQualityGrade pdQualityGrade;
	protected PDDistributionPoint pdDistributionPoint;
	protected PDDepartment pdDepartment;
	protected PDGarmentDispenser pdGarmentDispenser;
	protected PDWearerInventory pdWearerInventory;
	protected PDRaggedItem pdRaggedItem;
	protected PDResidualValueScheme pdResidualValueScheme;
	protected PDGDTransaction pdGDTransaction;
	protected PDUniqueBundle pdUniqueBundle;
	protected PDResidualValueHistory pdResidualValueHistory;
	/**
	 * Bundle being built by the current scan; createBundle clears it after storing.
	 */
	protected UniqueBundle currentUniqueBundle;
	/**
	 * Ragged item that createUniqueItemFromRag reissues.
	 */
	protected RaggedItem currentRaggedItem ;

	/**
	 * Set by createUniqueItemFromRag once a ragged item was reissued.
	 */
	protected boolean reissue;

	/**
	 * Creates stock definitions, reservations, quantities, stock transactions and FIFO values for
	 * the stock routines below.
	 */
	protected StockRoomService stockRoomService;
	protected PDStockReservationPerGrade pdStockReservationPerGrade;
	protected PDSupplier pdSupplier;
	protected PDStockRoomServicingBU pdStockRoomServicingBU;
	protected PDUniqueItemEmblem pdUniqueItemEmblem;
	protected PDWorkOrderLineEmblem pdWorkOrderLineEmblem;
	protected PDWorkOrderLine pdWorkOrderLine;
	protected PDStockQuantity pdStockQuantity;
	protected PDStockTransaction pdStockTransaction;
	protected PDEmblemTemplate pdEmblemTemplate;
	protected PDEmblemTemplateLine pdEmblemTemplateLine;

	/**
	 * Builds an unsaved item from a ragged item: UniqueItemNonPool for pool item value 2,
	 * UniqueItemPool with ID -1 otherwise. Status code 20 with previous code 40, stays from the
	 * cached stay table and each date stamp from ragTS; wash, repair and rewash counters carry
	 * over.
	 */
	public UniqueItem createUniqueItemFromRagged(Timestamp ragTS, Date currentDate, RaggedItem rag) throws ServerArchipelException {
		UniqueItem ui;
		if( rag.getPoolItem() != 2)
			ui = new UniqueItemPool(-1L);
		else 
			ui = new UniqueItemNonPool();
		ui.setBusinessUnit(rag.getBusinessUnit());
		ui.setPrimaryID(rag.getPrimaryID());
		ui.setIdCodeSequenceNumber(1);
		ui.setStatus(new Status(appServerCache.getStatusID("UI", "20", getSession().getLocale())));
		ui.setPrevStatus(new Status(appServerCache.getStatusID("UI", "40", getSession().getLocale())));
		ui.setStatusChangeDate(ragTS);
		ui.setStay(new Stay(appServerCache.getStayID(1, 30, getSession().getLocale())));
		ui.setPrevStay(new Stay(appServerCache.getStayID(1, 20, getSession().getLocale())));
		ui.setStayChangeDate(ragTS);
		ui.setPlannedDeliveryDate(null);
		ui.setLastInScanDate(ragTS);
		ui.setLastScanDate(ragTS);
		ui.setItemInfoUpdateDate(currentDate);
		ui.setProduct(new Product(rag.getProductLink().getID()));
		ui.setSizeDefinition(new SizeDefinition(rag.getSizeDefinitionLink().getID()));
		ui.setFinishingMethod(rag.getFinishingMethod());
		// Pool item is set to 2 here whatever the class; createUniqueItemFromRag sets the final
		// value afterwards.
		ui.setPoolItem(2);			
		ui.setWashesTotal(rag.getWashesTotal());
		ui.setRepairsTotal(rag.getRepairsTotal());
		ui.setRewashTotal(rag.getRewashTotal());			
		ui.setLastWearerEmpLink(rag.getLastWearerEmpLink());				
		return ui;
	}
	
	public UniqueItemFixedInfo createUniqueItemFixedInfoFromRagged(Date today, RaggedItem rag) throws ServerArchipelException {
		UniqueItemFixedInfo uif = new UniqueItemFixedInfo();
		uif.setPurchaseDate(rag.getPurchaseDate());
		uif.setLastOnStockDate(rag.getLastOnStockDate());
		uif.setFirstIssueDate(rag.getFirstIssueDate());
		uif.setLastIssueDate(rag.getLastIssueDate());
		uif.setNumberOfIssues(rag.getNumberOfIssues());
		uif.setEndDateFullRent(today);
		uif.setQualityGrade(rag.getQualityGrade());
		// Days in circulation before the last issue: the ragged item's total minus the days from
		// last issue to the rag time, floored at 0. Example: 200 days with a 30-day span give 170.
		uif.setDaysInCircPrevIssue(rag.getDaysInCirculation() -
				ABSDateUtils.getDaysBetween(rag.getLastIssueDate(), new Date(rag.getRagTimestamp().getTime())));
		if( uif.getDaysInCircPrevIssue() < 0 ) uif.setDaysInCircPrevIssue(0);
		uif.setDaysInStockPrevious(rag.getDaysInStock());

		// The supplier is loaded before it is attached to the fixed info.
		pdSupplier.loadInfo(rag.getSupplier());
		uif.setSupplier(rag.getSupplier());

		uif.setPurchasePrice(rag.getPurchasePrice());
		uif.setCurrency(rag.getCurrency());
		uif.setReasonCode(rag.getReasonCode());
		uif.setPurchaseOrderLine(rag.getPurchaseOrderLine());	
		uif.setSupplierDelNoteNumber(rag.getSupplierDelNoteNumber());

		uif.setHistReplacementPriceFirstUse(rag.getHistReplacementPriceFirstUse());
		uif.setHistReplacementPriceLastUse(rag.getHistReplacementPriceLastUse());
		return uif;
	}
	
	/**
	 * Integer ALLOWREPAIRSCAN for the plant in use, 0 when reading fails.
	 */
	protected int getAllowRepairScan() throws ServerArchipelException {
		try {
			return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ALLOWREPAIRSCAN");
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
					res.getString("Error_getting1") + " ALLOWREPAIRSCAN " + res.getString("systemsetting_"), false, true);
		}
		return 0;
	}
	
	/**
	 * Overload for callers outside the sales item issue.
	 */
	public void updateUIEmblems(List uniqueItemEmblems, UniqueItem uniqueItem,
			Product wearerReqProduct, IssueHistory issueHistory,
			Customer customer, DistributionPoint distPoint,
			WearerEmployment empLastWearer, ReasonCode reasonCode,
			int emblemHistoryStatus, int qtyIssued, long woLineID) throws ServerArchipelException {
		
		updateUIEmblems(uniqueItemEmblems, uniqueItem, wearerReqProduct, issueHistory, customer,
						distPoint, empLastWearer, reasonCode, emblemHistoryStatus, qtyIssued, woLineID, false) ;
	}
	
	/**
	 * Status 1 for free items or customers that don't charge pre-charges, 0 otherwise; a null
	 * customer counts as charging.
	 */
	public int computeEmblemHistoryStatus(boolean freeOfChargeItem, Customer customer) {
		return (freeOfChargeItem || (customer != null && !customer.isChargePreCharge())) ? 1 : 0;
	}
	
	
	/** 
	 * For all the emblems: update, create or delete as they're updated according to the final state in the app. 
	 * Also, create emblem history if required. 
	 *  
	 * @param wearerReqProduct Because Uniqueitem is null sometimes it must be given here if still needed
	 * @param fromIssueSalesItem If true means that the updateUIEmblems is called from IssueSalesItems process.
	 */
	public void updateUIEmblems(List uniqueItemEmblems, UniqueItem uniqueItem,
			Product wearerReqProduct, IssueHistory issueHistory,
			Customer customer, DistributionPoint distPoint,
			WearerEmployment empLastWearer, ReasonCode reasonCode,
			int emblemHistoryStatus, int qtyIssued, long woLineID, boolean fromIssueSalesItem) throws ServerArchipelException {
		// update, create or delete as they're updated according to the final state in the app. 
		

		if(uniqueItemEmblems == null) return;
		
		// Document type for the stock transactions: 22 with a work order line, 23 without, and 50
		// for sales item issues tied to a work order line.
		long stockTransactionID = 22;
		boolean workOrder = (woLineID > 0);
		if(!workOrder) {
			stockTransactionID = 23;
		}
		if(fromIssueSalesItem && woLineID > 0) {
		    stockTransactionID = 50L;
		}

		// Reservation helper for the plant, used to release work order line emblem reservations
		// below.
		ReserveProductSizeGradeOnStock reservePSGOnStock = Main.getBean(ReserveProductSizeGradeOnStock.class);
		reservePSGOnStock.initialize(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant());
		
		// Becomes false once an emblem has fewer pieces than requested, counting those attached
		// before; the missing-emblem flag is removed only if it stays true.
		boolean allDone = true;
		Iterator it = uniqueItemEmblems.iterator();
		while(it.hasNext()) {
			UniqueItemEmblem uie = (UniqueItemEmblem)it.next();
			EmblemHistory embHistory = null;

			if(uniqueItem != null) {
				uie.setUniqueItemLink(new UniqueItemLink(uniqueItem.getID()));
				if(uie.getEmblemTemplateLine() != null) {
					pdEmblemTemplateLine.loadInfo(uie.getEmblemTemplateLine());
					if(uie.getEmblemTemplateLine().getPlacement() != null) {
						uie.setPlacement(uie.getEmblemTemplateLine().getPlacement());
					}
				}
			}
			// Example: requested 3 with quantity 1 and 1 attached before leaves the emblem
			// incomplete.
			if(uie.getRequestedQty() > uie.getQuantity() + uie.getAttachedBeforeQty()){
				allDone = false;
			}
			long qty = uie.getQuantity();

			//-------------------------------------------------------------------------------------------------------
			// Sort of overriding the quantity to what it 'should be'
			if (uniqueItem instanceof UniqueItemNonPool) {
				// For non-pool items the quantity is capped at the quantity per garment of the
				// matching template line (same ID and emblem type); -1 means no match and no cap.
				// Example: quantity 3 with a line of 2 gives 2.
				int qtyDefault = -1;
				List<? extends EmblemTemplateLine> listEmblemTemplateLines = null;
				if (((UniqueItemNonPool)uniqueItem).getWearerInventory() != null
					&& ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
					listEmblemTemplateLines = ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();
				}
				// The template lines are loaded from the database when the wearer inventory's
				// template holds none yet.
				if (ABSCollectionsUtils.isEmpty(listEmblemTemplateLines) && ((UniqueItemNonPool)uniqueItem).getWearerInventory() != null) {
					pdEmblemTemplate.loadInfo(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate());
					pdEmblemTemplate.loadDetails(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate());
					if(((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate() != null) {
						listEmblemTemplateLines = ((UniqueItemNonPool)uniqueItem).getWearerInventory().getEmblemTemplate().getAllEmblems();	
					}
				}
				if (listEmblemTemplateLines != null) {
					for(EmblemTemplateLine e : listEmblemTemplateLines){
						if ( e.getID() == uie.getEmblemTemplateLineID() && e.getEmblemType() == uie.getEmblemType()){
							qtyDefault = e.getQtyPerGarment();
							break;
						}
					} 
				}
				if ( qty > qtyDefault && qtyDefault > -1){
					qty = qtyDefault;
				}
			}
			//-------------------------------------------------------------------------------------------------------
			

			// Create per UniqueItemEmblem one unique item emblem for each qty
			if(uie.getProduct() == null){
				// Emblems without a product: a new record is created with the capped quantity; an
				// existing one gets attached-before plus that quantity and is deleted when the sum
				// is 0.
				for(int i =0; i < qty; i++){
					if(uie.getID() == -1L){
						uie.setQuantity(qty);// Because it may be changed in the iteration
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.create(uie);
					}else{
						pdUniqueItemEmblem.loadInfo(uie);
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						uie.setQuantity(uie.getAttachedBeforeQty() + qty);
						if(uie.getQuantity() == 0){
							pdUniqueItemEmblem.remove(uie.getID());
						}else{
							pdUniqueItemEmblem.storeInfo(uie);
						}
					}
				}
			}else{
				// Emblems with a product are stored one piece per record: the ID is reset after
				// each create so the next pass creates another. Example: quantity 3 gives three
				// records of 1.
				for(int i = 0; i < qty; i++){
					uie.setQuantity(1);
					if(uie.getID() == -1L){
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.create(uie);
						uie.setID(-1L); // Needed for next iteration.
					}else{
						initializerEmbroideryLettering(uie, uie.getEmblemTemplateLine());
						pdUniqueItemEmblem.storeInfo(uie);
					}
				}
			}
			// Restores the capped quantity used for stock and history below.
			uie.setQuantity(qty); //revert back as we had changed it
			
			// Without return stock room or location the emblem is not taken from stock.
			if(uie.getReturnStockRoom() == null && uie.getStockRoomLocation() == null) uie.setFromStock(false);
				
			// Passive-stock emblems taken from stock are booked out of stock rooms in order until
			// the quantity is covered: the return stock room if given, else the rooms servicing
			// the business unit for emblems. A quality grade with priority 1 must exist.
			if(uie.getProduct() != null && uie.getProduct().isRecordPassiveStock() && uie.isFromStock()) {
				ArrayList stockRooms = new ArrayList();
				if(uie.getReturnStockRoom() != null) {
					stockRooms.add(uie.getReturnStockRoom());
				} else {
					stockRooms = pdStockRoomServicingBU.loadAllForEmblems(getSession().getCurrentBusinessUnit().getID());
				}

				SelectionCriteria sc = new SelectionCriteria();
				sc.addCondition("priority", 1, 1L, 9);
				ArrayList qualityGrades = pdQualityGrade.getCollection(sc);

				long qualityGradeID = -1;

				if (qualityGrades == null || qualityGrades.isEmpty()) {
					throw new ServerArchipelException("No quality grade with priority 1 !!!");
				}
				
				qualityGradeID = ((QualityGrade)(qualityGrades.get(0))).getID();
				
				if(stockRooms == null || stockRooms.isEmpty()) {
					String msg = res.getString("msgIssueNoEmblems") + " " + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
					throw new ServerArchipelException(msg);
				}
				// Example: 5 needed, the first room holds 3 and the second 4: the first gives 3
				// and drops to 0, the second gives 2 and keeps 2; each step writes emblem history
				// and a negative stock transaction. Running out of rooms with pieces left throws
				// msgIssueNoEmblems.
				long rest = uie.getQuantity();
				Iterator itSR = stockRooms.iterator();
				while(rest > 0) {
					if(itSR.hasNext()) {
						StockRoom stockRoom = (StockRoom)itSR.next();
						StockReservationPerGrade srg = (StockReservationPerGrade) pdStockReservationPerGrade.getStockReservationPerGrade(stockRoom.getID(), uie.getProduct().getID(), uie.getSizeDefinition().getID(), false, -1, qualityGradeID);
						long qtyNonUnique = srg.getQtyNonUnique();
						StockQuantity sq = new StockQuantity();
						sq.setStockReservationPerGrade(srg);
						// With a stock room location the location's own non-unique quantity is the
						// amount available.
						if(uie.getStockRoomLocation() != null) {
							sq.setStockRoomLocation(uie.getStockRoomLocation());
							pdStockQuantity.loadInfo(sq);
							qtyNonUnique = sq.getQtyNonUnique();
						}					
						long stockTransactionId = -1;
						
						if(rest > qtyNonUnique) {
							embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
									empLastWearer, uie, wearerReqProduct,
									(fromIssueSalesItem ? null : issueHistory), 
									emblemHistoryStatus, qtyNonUnique, stockRoom, reasonCode);	
							rest -= qtyNonUnique;
							StockRoomLocation srl = uie.getStockRoomLocation();
							if (srl != null) {
								pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), srg.getID());
								pdStockQuantity.updateQtyNONUniqueSQ(srg.getID(), 0, srl.getID(), false);
							}
							stockTransactionId = stockRoomService.createOrStoreStockTransaction(
																srg.getID(), // sReservationPerGradeID
																reasonCode.getID(), // reasonCodeID
																-1 * qtyNonUnique, // quantity
																false, // manualOrTransfereCall
																stockTransactionID);// documentNumberID
							if(workOrder) {
								stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionId, woLineID, -1 * qtyNonUnique );
							}
						} else {
							embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
									empLastWearer, uie, wearerReqProduct,
									(fromIssueSalesItem ? null : issueHistory),
									emblemHistoryStatus, rest, stockRoom, reasonCode);
							StockRoomLocation srl = uie.getStockRoomLocation();
							if (srl != null) {
								pdStockQuantity.getOrCreateStockQuantityPerLocation(srl.getID(), srg.getID());
								pdStockQuantity.updateQtyNONUniqueSQ(srg.getID(), (int)(qtyNonUnique - rest), srl.getID(), false);
							}
							long time1 = System.currentTimeMillis();
			                stockTransactionId = stockRoomService.createOrStoreStockTransaction(
			                		srg.getID(), reasonCode.getID(),
			                		-rest,
									false,
									stockTransactionID,
									false,
									new java.sql.Date(time1),
									new Timestamp(time1),
									srl != null ? srl.getID() : -1,
									-1,
									-1,
									"");


							if(workOrder) {
								stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionId , woLineID, -1 * rest);
							}
							rest = 0;
						}
						// The transaction is re-typed: 100122 with the parent work order number
						// for work orders, else the document type with -999.
						pdStockTransaction.updateStockTransaction(stockTransactionId,
											workOrder? ABSNumberUtils.toLong(100122L,-1):stockTransactionID,
											srg.getID(),
											workOrder? pdWorkOrderLine.getParentWONumber(woLineID): -999,3);						
					} else {
						if(rest > 0) {
							String msg = res.getString("msgIssueNoEmblems") + " "  + uie.getProduct().getCode() + " " + res.getString("msgIssueInStock");
							throw new ServerArchipelException(msg);
						}						
					}
				}
			} else {
				// Emblems not taken from stock get one history record for the whole quantity
				// without stock room.
				embHistory = createEmblemHistory(uniqueItem, customer, distPoint,
						empLastWearer, uie, wearerReqProduct, (fromIssueSalesItem ? null : issueHistory),
						emblemHistoryStatus, uie.getQuantity(), null, reasonCode);
			}

			// A work order line emblem gets its issued count raised by this quantity;
			// passive-stock products also release their reservation.
			if(uie.getWOEmblemLineID() != -999) {
				WorkOrderLineEmblem wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
				pdWorkOrderLineEmblem.loadInfo(wole);

				int qtyToIssueEmbl = wole.getQtyRequested() - wole.getQtyIssued();
				// reset reservation (for work order line emblem) for this act.
				if(uie.getProduct() != null && uie.getProduct().isRecordPassiveStock()){
					reservePSGOnStock.decreaseWorkOrderLineEmblemReservation(uie.getWOEmblemLineID(), qtyToIssueEmbl, qtyIssued);
				}
				wole.setQtyIssued(wole.getQtyIssued() + (int)uie.getQuantity());
				pdWorkOrderLineEmblem.storeInfo(wole);
			}
			
			// May add a garment sales history for the emblem, depending on EMBLEMSONSALESNOTE.
			createGarmentSalesHistoryForIssuedEmblem(uniqueItem, issueHistory, customer, reasonCode, uie, embHistory, woLineID);
			
			// all requested emblems attached: drop the missing-emblem flag after the last emblem
			if(allDone && uniqueItem != null && !it.hasNext()) {
				Flag missingEmblemFlag = null;
				try {
					 // A failed cache read is handled and leaves the item's flag in place.
					 missingEmblemFlag = appServerCache.getAutoFlag(11);
				} catch(Exception e) {
					ExceptionHandlerServer.handle(e);
				}
				if(missingEmblemFlag != null) {
		    		UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uniqueItem.getID(), missingEmblemFlag.getID());
		    		if(uif != null) {
		    			pdUniqueItemFlag.removeUniqueItemFlag(uniqueItem.getID(), uif.getID());
		    		}
				}
			}
		}
	}
    protected BillingService billingService;

    //Persistence administrators
    protected PDScan pdScan;
    protected PDWearerInventoryCredit pdWearerInventoryCredit;

    //set in setScanMode()
    protected int scanMode;
    /**
     * Batch number from setScanMode, returned by getCurrentBatchNumber.
     */
    protected String batchNumber;

    /**
     * Writes a garment sales history for an issued emblem, only with EMBLEMSONSALESNOTE at 1 and
     * an issue history, then links it to the emblem history and stores that.
     */
    public void createGarmentSalesHistoryForIssuedEmblem(UniqueItem uniqueItem, IssueHistory issueHistory, Customer customer,
            ReasonCode reasonCode, UniqueItemEmblem uie, EmblemHistory embHistory, long workOrderLineID) throws ServerArchipelException {

        if (systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(),
                "EMBLEMSONSALESNOTE") == 1) {
            if (issueHistory != null) {
                double woLineDiscount = getWoLineDiscount(workOrderLineID);
                WorkOrderLineEmblem wole = null;
                if (uie.getWOEmblemLineID() != -999) {
                    wole = new WorkOrderLineEmblem(uie.getWOEmblemLineID());
                    pdWorkOrderLineEmblem.loadInfo(wole);
                }

                Date today = Date.valueOf(LocalDate.now());
                int origin = getWOOriginForWorkOrderLine(wole);
                if (shouldCreateGarmentSalesHistoryForIssuedEmblem(issueHistory, customer, reasonCode, uie, wole, origin)) {
                    GarmentSalesHistory gsh = new GarmentSalesHistory();
                    gsh.setProcessBusinessUnit(getSession().getCurrentBusinessUnit());
                    gsh.setInvoiceBusinessUnit(pdProduct.getInvoiceBusinessUnit(customer.getID(), issueHistory.getProduct().getID()));
                    gsh.setCustomer(issueHistory.getCustomer());
                    // Department and distribution point come from the issue's distribution point,
                    // or from the wearer employment's when issued to a wearer.
                    if (issueHistory.getDistributionPoint() != null) { //issued to a distribution point
                        gsh.setDepartment(issueHistory.getDistributionPoint().getDepartment());
                        gsh.setDistributionPoint(issueHistory.getDistributionPoint());
                    } else {    //issued to a wearer
                        gsh.setDepartment(issueHistory.getWearerEmployment().getDistributionPoint().getDepartment());
                        gsh.setDistributionPoint(issueHistory.getWearerEmployment().getDistributionPoint());
                    }
                    gsh.setWearerEmployment(issueHistory.getWearerEmployment());
                    gsh.setProduct(getProductForGarmentSalesHistoryEmblem(wole, uie.getEmblemTemplateLine()));
                    //size is mandatory in garment sales history -> first from emblem issue line, second from template line
                    if (wole != null && wole.getSizeDefinition() != null) {
                        gsh.setSizeDefinition(wole.getSizeDefinition());
                    } else {
                        gsh.setSizeDefinition(uie.getEmblemTemplateLine().getSizeDefinition());
                    }
                    // The grade is the high-priority quality grade returned by pdQualityGrade.
                    gsh.setQualityGrade(pdQualityGrade.getQualityGradeForHighPriority(true, false));
                    gsh.setUniqueItem(uniqueItem);
                    gsh.setSalesdate(Timestamp.valueOf(LocalDateTime.now()));

                    //------------------------------------------------
                    // origin 6 (automatic sales): the sales price comes
                    // from the work order line emblem
                    if (wole != null && origin == 6) {
                        // Origin 6 also sets status 1; other origins get price 0 and the issue
                        // status when the reason charges emblems, else 1.
                        gsh.setSalesPrice(wole.getSalesPrice());
                        gsh.setStatus(1);
                    } else {
                        gsh.setSalesPrice(0.0);
                        gsh.setStatus(reasonCode.isChargeEmblem() ? issueHistory.getIssueStatus() : 1);
                    }

                    gsh.setYear(ABSDateUtils.getYearNumber(today));
                    gsh.setWeek(ABSDateUtils.getWeekNumber(today));
                    gsh.setDay(ABSDateUtils.getABSDayOfWeek(today));
                    gsh.setCurrency(customer.getCurrency());
                    gsh.setQuantity((int) uie.getQuantity());
                    if (uniqueItem != null) {
                        gsh.setPrimaryID(uniqueItem.getPrimaryID());
                    }

                    // Amount only for a positive price: the net price is rounded to currency
                    // decimals first, then multiplied by the quantity and rounded to invoice
                    // decimals. Example: 12.50 with 20 percent discount nets 10.00; 3 pieces give
                    // 30.00.
                    if (wole != null && gsh.getSalesPrice() > 0) {
                        double netSalesPrice = ABSNumberUtils.round(wole.getSalesPrice()
                                * ((100.0 - woLineDiscount) / 100.0), customer.getCurrency().getDecimals());
                        gsh.setAmount(ABSNumberUtils.round(uie.getQuantity() * netSalesPrice, customer.getCurrency().getInvoiceAmountDecimals()));
                    }
                    gsh.setStockRoom(uie.getReturnStockRoom());
                    gsh.setReasonCode(reasonCode);
                    // Discount is recorded only for emblems with a work order origin above 0.
                    if (origin > 0) {
                        gsh.setDiscountPercentage(woLineDiscount);
                    }
                    gsh.setWorkOrderLineEmblem(wole);
                    if (hasTradeSalesWearer()) {
                        if (wole != null && wole.getWorkOrderLine() != null) {
                            pdWorkOrderLine.loadInfo(wole.getWorkOrderLine());
                            gsh.setSalesWearer(wole.getWorkOrderLine().getSalesWearer());
                        }
                    }
                    pdGarmentSalesHistory.create(gsh);

                    embHistory.setGarmentSalesHistory(gsh);
                    pdEmblemHistory.store(embHistory);
                }
            }
        }
    }

    private int getWOOriginForWorkOrderLine(WorkOrderLineEmblem wole) throws ServerArchipelException {
        // Origin of the parent work order, or 0 without line emblem or work order line.
        return wole != null && wole.getWorkOrderLine() != null
                ? pdWorkOrderLine.getParentOrigin(wole.getWorkOrderLine().getID()) : 0;
    }

    private Product getProductForGarmentSalesHistoryEmblem(WorkOrderLineEmblem wole, EmblemTemplateLine emblTempLine) throws ServerArchipelException {
        // Product chosen from the line emblem, then the template line, then the work order line's
        // own product; null when there is no line emblem and the template line has no product.
        if (wole != null && wole.getProduct() != null) {
            return wole.getProduct();
        } else if (emblTempLine != null && emblTempLine.getProduct() != null) {
            return emblTempLine.getProduct();
        } else if (wole != null) {
            long productID = HelperService.getIDByCode("WORKORDERLINE", "WORKORDERLINE_ID", "PRODUCT_LINK_ID", wole.getWorkOrderLine().getID());
            return new Product(productID);
        } else {
            return null;
        }
    }

    private boolean shouldCreateGarmentSalesHistoryForIssuedEmblem(IssueHistory issueHistory, Customer customer, ReasonCode reasonCode,
            UniqueItemEmblem uie, WorkOrderLineEmblem wole, int origin) throws ServerArchipelException {
        // Needs product and size from the line emblem, or a template line, and then origin 6,
        // inventory trigger 9 or automatic sales for the issued product on today's product list;
        // the database check runs only when the others fail.
        return ((wole != null && wole.getProduct() != null && wole.getSizeDefinition() != null) || uie.getEmblemTemplateLine() != null) && //we need a product and size for garment sales history.
                (origin == 6  //Automatic sales
                || reasonCode.getInventoryTrigger() == 9
                || pdProductListPerCustomer.isAutomaticSales(customer.getID(),
                        issueHistory.getProduct().getID(), issueHistory.getSizeDefinition().getID(), Date.valueOf(LocalDate.now())));
    }

    /**
     * Reads DISCOUNTPERCENTAGE of the work order line; 0 without line ID or when the value doesn't
     * parse.
     */
    private double getWoLineDiscount(long workOrderLineID) throws ServerArchipelException {
        double woLineDiscount = 0.0;
        if (workOrderLineID > 0) {
            try {
                //take the percentage from the order.
                woLineDiscount = Double.parseDouble(HelperService.getObjectByCode("WORKORDERLINE", "DISCOUNTPERCENTAGE", 1,
                        new String[]{"WORKORDERLINE_ID"}, new Long[]{workOrderLineID}).toString());
            } catch (NumberFormatException ex) {
                woLineDiscount = 0.0;
            }
        }
        return woLineDiscount;
    }

    /**
     * Copies the lettering switch and three lines from the template line only when it has
     * lettering; otherwise the emblem keeps its values.
     */
    public void initializerEmbroideryLettering(UniqueItemEmblem uie, EmblemTemplateLine etl) {
        if (uie != null && etl != null) {
            if (etl.isEmbroideryLettering()) {
                uie.setEmbroideryLettering(etl.isEmbroideryLettering());
                uie.setEmbroideryLetteringLine1(etl.getEmbroideryLetteringLine1());
                uie.setEmbroideryLetteringLine2(etl.getEmbroideryLetteringLine2());
                uie.setEmbroideryLetteringLine3(etl.getEmbroideryLetteringLine3());
            }
        }
    }

    /**
     * true when no issue history ID above 0 is found for the employment or the lookup throws.
     */
    protected boolean isFirstIssuePerEmployment(long wearerEmploymentID) throws ServerArchipelException {
        try {
            long issueID = HelperService.getIDByCode("ISSUEHISTORY", "WEAREREMPLOYMENT_LINK_ID",
                    "ISSUEHISTORY_ID", wearerEmploymentID);
            return issueID <= 0; // no issue history found for this employment
        } catch (ServerArchipelException ex) {
            return true;
        }
    }

    /**
     * Float INSCANMAXBATCHWEIGHT widened to double; 0.0 when reading fails.
     */
    protected double getInscanMaxBatchWeight() throws ServerArchipelException {
        try {
            return systemSettingsAndModulesMgr.
                    getFloatSettingValue(plantProcess == null
                            ? getSession().getCurrentBusinessUnit().getPlant()
                            : plantProcess.getPlant(), "INSCANMAXBATCHWEIGHT"
                    ).floatValue();
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " INSCANMAXBATCHWEIGHT " + res.getString("systemsetting_"), false, true);
            return 0.0;
        }
    }

    //----------------------------------------------------------------------
    // setScanMode - tells the scan procedure in which scanmode it operates
    //----------------------------------------------------------------------
    public void setScanMode(int scanMode, String batchNumber, PersistentObject po) {
        // Only a GarmentBatch replaces currentGarmentBatch; other objects leave the previous batch
        // in place.
        this.scanMode = scanMode;
        this.batchNumber = batchNumber;
        if (po instanceof GarmentBatch) {
            currentGarmentBatch = (GarmentBatch) po;
        }
    }

    public GarmentBatch getCurrentGarmentBatch() {
        return currentGarmentBatch;
    }

    //-------------------------
    // getSortStringForUI
    //--------------------------
    public String getSortStringForUI(UniqueItemNonPool uinp) throws ScanException {
        //----------------------------------
        // customer sorting
        // 0: none
        // 1: on department
        // 2: on delivery point
        // 3: on locker
        // 4: on wearer
        // 5: on product+size
        // 6: on product
        // 7: on size
        //-----------------------------------
        switch (uinp.getCustomer().getGarmentBatchSorting()) {
            // The cases produce: 1 department number, 2 delivery point code, 3 delivery point code
            // with bank and locker, 4 wearer number, 5 product and size, 6 product code, 7 size
            // code; 0 and other values give null.
            case 0:
                return null; // no sorting
            case 1: //Department

                // Numbers are left-padded to 24 characters, so the keys line up at a fixed width
                // and compare like the numbers.
                return ABSStringUtils.LeftPad(Long.toString(uinp.getWearerEmployment().getDistributionPoint().
                        getDepartment().
                        getNumber()), 24);
            case 2:
                if (uinp.getWearerEmployment().getDeliveryPoint() != null) {
                    try {
                        pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getDeliveryPoint());
                    } catch (ServerArchipelException ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    }
                }
                // Delivery point loading errors are only logged; a missing delivery point gives a
                // blank key.
                return uinp.getWearerEmployment().getDeliveryPoint() != null ? uinp.getWearerEmployment().getDeliveryPoint().getCode() : "";
            case 3:
                if (uinp.getWearerEmployment().getLocker() == null) {
                    // Locker sorting needs a locker; without one the scan stops with a
                    // ScanException.
                    throw new ScanException(res.getString("errorScanCannotBeProcessed_SortingCriteriaNotValid"));
                }

                if (uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null) {
                    try {
                        pdDeliveryPoint.loadInfo(uinp.getWearerEmployment().getLocker().getDeliveryPoint());

                    } catch (Exception e) {
                        ExceptionHandlerServer.handleWithLogOnly(e, "");
                    }
                }
                // Three fields right-padded to 6 with spaces. Example: delivery point DP1, bank B2
                // and locker 17 give DP1 plus 3 spaces, B2 plus 4 and 17 plus 4.
                return ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getDeliveryPoint() != null ? uinp.getWearerEmployment().getLocker().getDeliveryPoint().getCode() : "", 6, ' ')
                        + ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getBank(), 6, ' ')
                        + ABSStringUtils.RightPad(uinp.getWearerEmployment().getLocker().getLocker(), 6, ' ');

            case 4:
                return ABSStringUtils.LeftPad(Long.toString(uinp.getWearerEmployment().getWearer().getWearerNumber()), 24);
            case 5:
                // Product and size codes each right-padded to 12.
                return ABSStringUtils.RightPad(uinp.getProduct().getCode(), 12, ' ') + ABSStringUtils.RightPad(uinp.getSizeDefinition().getCode(), 12, ' ');
            case 6:
                return uinp.getProduct().getCode();
            case 7:
                return uinp.getSizeDefinition().getCode();
            default:
                return null; // no sorting
        }
    }

    private String getSortStringFromDB(long custID, long uiID, long rsID) throws ServerArchipelException {
        // Sort string read from the database for customer, item and route stop, with the
        // SORTINGSUPPORT switch passed along.
        return pdScan.getSortStringFromDB(custID, uiID, rsID, hasSortingSupport);
    }

    public String determineSortString(Customer customer, UniqueItem uniqueItem, RouteStop rs) throws ServerArchipelException {
        return getSortStringFromDB(customer.getID(), uniqueItem.getID(), rs.getID());
    }

    /**
     * Appends CRLF and flushes, so each line reaches the log at once.
     */
    protected void writeToLog(OutputStreamWriter log, String text) throws IOException {
        log.write(text + "\r\n");
        log.flush();
    }

    /**
     * Integer WEEKSLOSSGRACEPERIOD for the plant in use, 0 when reading fails.
     */
    public int getWeeksLossGracePeriod() throws ServerArchipelException {
        try {
            return systemSettingsAndModulesMgr.
                    getIntSettingValue(plantProcess == null
                            ? getSession().getCurrentBusinessUnit().getPlant()
                            : plantProcess.getPlant(), "WEEKSLOSSGRACEPERIOD"
                    );
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " WEEKSLOSSGRACEPERIOD " + res.getString("systemsetting_"), false, true);
            return 0;
        }
    }

    /**
     * Returns true if the loss charge inventory type is based on maximum number
     * of uniqueItems per wearer inventory record
     *
     * @return true if the LOSSCHARGEINVENTORYTYPE setting is 2
     */
    public boolean isLossChargeInventoryTypeBasedOnMax() throws ServerArchipelException {
        int ssLOSSCHARGEINVENTORYTYPE = 0;

        try {
            ssLOSSCHARGEINVENTORYTYPE = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null
                    ? getSession().getCurrentBusinessUnit().getPlant()
                    : plantProcess.getPlant(), "LOSSCHARGEINVENTORYTYPE");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"),
                    res.getString("Error_getting1") + " LOSSCHARGEINVENTORYTYPE " + res.getString("systemsetting_"), false, true);
        }
        // Compared with WearerInventory.LOSS_CHARGE_IS_BASED_ON_MAX_INV; a failed read leaves 0.
        return ssLOSSCHARGEINVENTORYTYPE == WearerInventory.LOSS_CHARGE_IS_BASED_ON_MAX_INV;
    }

    /**
     * Create or update wearer inventory credit
     *
     * @param ui UniqueItem
     * @param wi WearerInventory
     * @param freeExtraItem True if extra can be given for free, false otherwise
     * @param qty Quantity
     * @param freeItems Number of free items
     * @return ID of the wearer inventory credit
     */
    protected long createUpdateWearerInventoryCredit(UniqueItem ui, WearerInventory wi, boolean freeExtraItem, int qty, int freeItems) throws
            ServerArchipelException {
        // When loss charges follow the maximum inventory no item is counted free.
        if (isLossChargeInventoryTypeBasedOnMax()) {
            freeItems = 0;
        }

        double amount = 0.0;
        InvoiceLineProduct invLine = new InvoiceLineProduct(0);

        // Free extra items skip the invoice line search, so they get amount 0 and a credit without
        // line.
        if (!freeExtraItem) {
            double invAmount = 0.0;
            //--------------------
            // if the unique item exists then check if the invoiceline belongs with it
            // If not fallback to the wearerinventory.lossCharge
            //--------------------
            if (ui != null && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine() != null
                    && ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine().getID() != 0) {
                // The item's own loss charge line is preferred and reloaded from billing; a failed
                // load resets the ID to 0 so the wearer inventory's line is tried next.
                invLine = ui.getUniqueItemFixedInfo().getLossChargeInvoiceLine();
                //--------------------------------------------------
                // load the invoiceline from the database
                //---------------------------------------------------
                if (invLine.getID() > 0) {
                    try {
                        invLine = (InvoiceLineProduct) billingService.getInvoiceLine(invLine.getID());
                    } catch (Exception ex) {
                        ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                        invLine.setID(0);
                    }
                }
            }

            //--------------------------------------------------
            // if uniqueItem.lossCharge does not exist then fallback
            // to the wearerinventory.lossCharge
            //--------------------------------------------------
            if (invLine.getID() == 0 && wi.getLossChargeInvoiceLine() != null
                    && wi.getLossChargeInvoiceLine().getID() != 0) {
                invLine = wi.getLossChargeInvoiceLine();

                //--------------------
                // load the invoiceline from the database
                //---------------------
                try {
                    invLine = (InvoiceLineProduct) billingService.getInvoiceLine(invLine.getID());
                } catch (Exception ex) {
                    ExceptionHandlerServer.handleWithLogOnly(ex, ex.getMessage());
                    invLine.setID(0);
                }
            }
            // In maximum mode no credit amount is given when the wearer inventory already has more
            // items returned than billed on this line.
            boolean existsWearerInventoryCredit = isLossChargeInventoryTypeBasedOnMax()
                    ? pdWearerInventoryCredit.isNoOfReturnedItemsHigherThanNoOfBilledItemsPerWI(wi.getID(), invLine.getID(), invLine.getBilledQty())
                    : false;

            if (invLine.getID() > 0 && !existsWearerInventoryCredit) {
                if (invLine.getAdjustmentReason() != null) {
                    invAmount = invLine.getAdjustmentAmount();
                } else {
                    invAmount = invLine.getAmount();
                }

                // Example: price 30, quantity 2, 1 free item and price factor 1 give 30.
                amount = invLine.getPrice() * (qty - freeItems) / invLine.getPriceFactor();
            } // else there is no credit available
        }

        //Do not create a wearerinventorycredit for an invoiceline without amount
        if (invLine.getID() > 0 && invLine.getAmount() == 0.0) {
            return 0L;
        }

        WearerInventoryCredit wic = null;

        if (invLine.getID() > 0) {
            // Today's credit for the same wearer inventory and line is extended by quantity and
            // amount; otherwise a new one dated today is created.
            wic = pdWearerInventoryCredit.getWearerInventoryCredit(wi.getID(), Date.valueOf(LocalDate.now()), invLine.getID());
        }

        if (wic != null) {
            wic.setQuantity(wic.getQuantity() + qty);
            wic.setAmount(wic.getAmount() + amount);
            pdWearerInventoryCredit.store(wic);
        } else {
            wic = new WearerInventoryCredit();
            wic.setWearerInventoryID(wi.getID());
            wic.setQuantity(qty);
            wic.setAmount(amount);
            wic.setReturnDate(Date.valueOf(LocalDate.now()));
            wic.setInvoiceHeader(null);
            if (invLine.getID() > 0) {
                wic.setLossChargeInvoiceLine(invLine);
            } else {
                wic.setLossChargeInvoiceLine(null);
            }
            pdWearerInventoryCredit.create(wic);
        }

        return wic.getID();
    }

    //----------------------------
    // getFirstFreeSortingColor -
    //---------------------------
    protected SortingColor getFirstFreeSortingColor(PersistentObject po, boolean bCreateOrStore) {
        if (sortingColors == null) {
            return null;
        }

        SortingColor sc;
        Iterator it = sortingColors.iterator();
        while (it.hasNext()) {
            sc = (SortingColor) it.next();
            if (!usedSortingColors.contains(sc)) {
                usedSortingColors.add(sc);
                //skip colors that already exist for this workstation
                try {
                    ((CustomerProcessList) po).setSortingcolor(sc);
                    // The process list carries the candidate color for the existence check;
                    // exceptions are swallowed and the loop moves on.
                    if (pdCustomerProcessList.existsColorPerWorkstation(po, bCreateOrStore)) {
                        continue;
                    }
                    return sc;
                } catch (Exception e) {

                }
            }
        }
        return null;
    }

    //----------------------
    // getLastSortingColor -
    //----------------------
    public SortingColor getLastSortingColor(Department dep) {
        try {
            synchronizeSortingColorsForBatchJob();
            CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(dep.getID());
            if (cpl != null) {
                lastSortingColor = cpl.getSortingcolor();

                if (lastSortingColor != null) {
                    int index = sortingColors.indexOf(cpl.getSortingcolor());
                    if (index >= 0) {
                        lastSortingColor = sortingColors.get(index);
                    } else {
                        lastSortingColor = null;
                    }

                }
            }

            if (lastSortingColor == null && this.usedSortingColors != null && !this.usedSortingColors.isEmpty()) {
                this.lastSortingColor = this.usedSortingColors.get(0);
            }

            return lastSortingColor;
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly(ex, "Error initializing scan procedures !");
            return null;
        }
    }

    //----------------------
    // getLastSortingColor -
    //----------------------
    public SortingColor getLastSortingColor() {
        //-----------------------
        // if no lastSortingColor
        // then the first used color is taken
        //-----------------------
        if (this.lastSortingColor == null && this.usedSortingColors != null && !this.usedSortingColors.isEmpty()) {
            this.lastSortingColor = this.usedSortingColors.get(0);
        }
        return this.lastSortingColor;
    }

    //------------------
    // releaseColor
    //-------------------
    public void releaseColor(SortingColor color) {
        if (color != null) {
            usedSortingColors.remove(color);
        }
    }

    //----------------------------
    // removeUsedColor
    //---------------------------
    public void removeUsedColor(SortingColor color) {
        // Same as releaseColor but does nothing before the used list exists.
        if (color != null && usedSortingColors != null) {
            usedSortingColors.remove(color);
        }
    }

    /**
     * Overload without item, delivery scan or date update.
     */
    public void createBatchJobContentAndCpl(Department dep, Date date) throws ServerArchipelException {
        createBatchJobContentAndCpl(dep, date, null, false, -1, null);
    }
	protected PDDeliveryScan pdDeliveryScan;
	protected PDBatchJobContent pdBatchJobContent;
	protected PDCustomerProcessListDetail pdCustomerProcessListDetail;
	protected PDOptimaHistory pdOptimaHistory;

	/**
	 * Creates the <code>BatchJobContent</code> and the <code>CustomerProcessList</code>.
	 *
	 * @param dep The department of the customer to process.
	 * @param date The planned deliverydate.
	 */
	public void createBatchJobContentAndCpl(Department dep, Date date, UniqueItem uniqueItem, boolean updatePlannedDeliveryDate, int scanType,
											DeliveryScan deliveryScan) throws ServerArchipelException
	{
		// Fresh color lists, so a color chosen for a new process list reflects what is stored.
		synchronizeSortingColorsForBatchJob();

		if (getSession().getCurrentBatchJob() != null)
		{
			pdBatchJob.loadInfo(getSession().getCurrentBatchJob());
			// A batch job with status 3 accepts no new content.
			if (getSession().getCurrentBatchJob().getStatus() == 3)
			{
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"), res.getString("msgErrBatchClosed2"));
			}
		}

		BatchJobContent bjc = null;
		boolean reactivate = false;

		Department department = dep;

		// A department without batch job content ID (0) gets new content with status 2; its ID is
		// written back to the department so later scans reuse it.
		if (department.getBatchJobContentID() == 0)
		{
			bjc = new BatchJobContent();
			bjc.setBatchJob(getSession().getCurrentBatchJob());
			bjc.setDepartment(department);
			bjc.setBulk(false);
			bjc.setPlannedDeliveryDate(date);
			bjc.setStatus(2);
			bjc.setID(pdBatchJobContent.create(bjc));
			department.setBatchJobContentID(bjc.getID());
		}
		else
		{
			bjc = new BatchJobContent(department.getBatchJobContentID());

			pdBatchJobContent.loadInfo(bjc);

			if (updatePlannedDeliveryDate)
			{
				bjc.setPlannedDeliveryDate(date);
			}

			// Content with status 3 or 4 is reactivated, which also gives its process list a new
			// color; a status other than 2 is set to 2 and stored.
			if (bjc.getStatus() == 3 || bjc.getStatus() == 4)
			{
				reactivate = true;
			}

			if (bjc.getStatus() != 2)
			{
				bjc.setStatus(2);
				pdBatchJobContent.store(bjc);
			}
		}

		// The item is updated only when one is given.
		if (uniqueItem != null)
		{
			updateUniqueItem(uniqueItem, scanType, deliveryScan, bjc);
		}

		CustomerProcessList cpl = createOrStoreCustomerProcessList(bjc, dep.getID(), reactivate);
		// lastSortingColor becomes the matching instance from sortingColors, or null.
		final int index = sortingColors.indexOf(cpl.getSortingcolor());
		if (index >= 0)
		{
			lastSortingColor = sortingColors.get(index);
		}
		else
		{
			lastSortingColor = null;
		}

		setBatchJobInProgress();
	}

	/**
	 * Writes the content's planned delivery date to the item, adjusts routes for scan type 22 and
	 * for scan by route, and stores the item. Errors go to the handler.
	 */
	private void updateUniqueItem(UniqueItem uniqueItem, int scanType, DeliveryScan deliveryScan, BatchJobContent bjc)
			throws ServerArchipelException
	{
		try
		{
			uniqueItem.setPlannedDeliveryDate(bjc.getPlannedDeliveryDate());

			// Scan type 22 on non-pool items: the last outgoing date and route follow the planned
			// date's day of week and the wearer's customer, and the delivery scan gets a matching
			// route control before it is stored.
			if (scanType == 22 && uniqueItem instanceof UniqueItemNonPool)
			{
				Date plannedDate = bjc.getPlannedDeliveryDate();
				int driveDay = ABSDateUtils.getABSDayOfWeek(plannedDate);

				if (uniqueItem.getUniqueItemRoute() != null)
				{
					uniqueItem.getUniqueItemRoute().setLastOutDate(plannedDate);
				}

				if (((UniqueItemNonPool) uniqueItem).getWearerEmployment() != null &&
						((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer() != null &&
						((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer() != null)
				{
					long custId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getWearer().getCustomer().getID();

					Route route = pdRoute.getRouteIDForOutscanSortBatch(driveDay, custId, plannedDate);
					if (route != null && uniqueItem.getUniqueItemRoute() != null)
					{
						uniqueItem.getUniqueItemRoute().setLastOutRoute(route);
					}

					long plantID = uniqueItem.getBusinessUnit().getPlant() != null ? uniqueItem.getBusinessUnit().getPlant().getID() : -1;

					RouteControl routeControl = pdRouteControl.getRouteControlForOutscanSortBatch(plannedDate, custId, plantID);
					if (routeControl != null && deliveryScan != null)
					{
						deliveryScan.setRouteControl(routeControl);
					}

					pdDeliveryScan.store(deliveryScan);
				}
			}

			// Scan by route is considered only without a plant process.
			boolean scanByRoute = plantProcess == null ? isScanByRoute() : false;

			if (scanByRoute && uniqueItem.getUniqueItemRoute() != null)
			{
				Route route = pdRoute.getRouteByCustomerAndDeliveryDate(uniqueItem.getCustomer().getID(), uniqueItem.getPlannedDeliveryDate());
				// Planned outgoing route and date are set only when the route record has no ID or
				// is not yet stored.
				if (uniqueItem.getUniqueItemRoute().getID() <= 0 || !pdUniqueItemRoute.existsUniqueItemRouteForUI(uniqueItem.getUniqueItemRoute().getID()))
				{
					uniqueItem.getUniqueItemRoute().setPlannedOutRoute(route);
					uniqueItem.getUniqueItemRoute().setPlannedOutDate(uniqueItem.getPlannedDeliveryDate());

					pdUniqueItemRoute.store(uniqueItem.getUniqueItemRoute());
				}
			}

			pdUniqueItem.storeInfo(uniqueItem);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
	}

	/**
	 * Outscan pool variant: same checks and color handling as createBatchJobContentAndCpl, with
	 * the batch job content supplied by the caller.
	 */
	public void createBatchJobContentAndCplFromOutscanPool(BatchJobContent batchJobContent, long departmentID, Date plannedDeliveryDate)
			throws ServerArchipelException
	{
		synchronizeSortingColorsForBatchJob();

		if (getSession().getCurrentBatchJob() != null)
		{
			pdBatchJob.loadInfo(getSession().getCurrentBatchJob());

			if (getSession().getCurrentBatchJob().getStatus() == 3)
			{
				throw new ServerArchipelException(res.getString("msgErrBatchClosed1"), res.getString("msgErrBatchClosed2"));
			}
		}

		boolean reactivate = createOrStoreBatchJobContentFromOutscanPool(batchJobContent, departmentID, plannedDeliveryDate);

		CustomerProcessList cpl = createOrStoreCustomerProcessList(batchJobContent, departmentID, reactivate);
		final int index = sortingColors.indexOf(cpl.getSortingcolor());
		if (index >= 0)
		{
			lastSortingColor = sortingColors.get(index);
		}
		else
		{
			lastSortingColor = null;
		}

		setBatchJobInProgress();
	}

	/**
	 * Moves the session's batch job from status 1 to 2; other statuses are left alone and store
	 * errors are only logged.
	 */
	private void setBatchJobInProgress()
	{
		if (getSession().getCurrentBatchJob() != null && getSession().getCurrentBatchJob().getStatus() == 1)
		{
			try
			{
				getSession().getCurrentBatchJob().setStatus(2);
				pdBatchJob.store(getSession().getCurrentBatchJob());
			}
			catch (Exception e)
			{
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
			}
		}
	}

	/**
	 * Finds the department's process list or creates it on the session workstation with the first
	 * free color, and makes sure a detail links it to the batch job content. Existing lists get a
	 * new color when reactivated or colorless.
	 */
	private CustomerProcessList createOrStoreCustomerProcessList(BatchJobContent batchJobContent, long departmentID, boolean reactivate)
			throws ServerArchipelException
	{
		CustomerProcessList cpl = pdCustomerProcessList.getCustomerProcessList(departmentID);
		if (cpl == null)
		{
			cpl = new CustomerProcessList();
			cpl.setWorkstation(getSession().getWorkstation());
			synchronizeSortingColorsForBatchJob();
			cpl.setSortingcolor(getFirstFreeSortingColor(cpl, true));
			cpl.setID(pdCustomerProcessList.create(cpl));

			CustomerProcessListDetail cpld = new CustomerProcessListDetail();
			cpld.setCustomerProcessList(cpl);
			cpld.setBatchJobContent(batchJobContent);
			pdCustomerProcessListDetail.create(cpld);
		}
		else
		{
			CustomerProcessListDetail cpld = pdCustomerProcessListDetail.getCustomerProcessListDetail(
					cpl.getID(),
					batchJobContent.getID());
			if (cpld == null)
			{
				cpld = new CustomerProcessListDetail();
				cpld.setCustomerProcessList(cpl);
				cpld.setBatchJobContent(batchJobContent);
				pdCustomerProcessListDetail.create(cpld);
			}
			if (reactivate || cpl.getSortingcolor() == null)
			{
				synchronizeSortingColorsForBatchJob();
				cpl.setSortingcolor(getFirstFreeSortingColor(cpl, false));
				pdCustomerProcessList.store(cpl);
			}
		}
		return cpl;
	}

	private boolean createOrStoreBatchJobContentFromOutscanPool(BatchJobContent batchJobContent, long departmentID, Date plannedDeliveryDate)
			throws ServerArchipelException
	{
		boolean reactivate = false;

		// ID -1 marks new content, created with status 2 for the department and date; existing
		// content is set back to status 2, and status 3 or 4 reports reactivation.
		if (batchJobContent.getID() == -1)    // New BatchJobContent
		{
			batchJobContent.setBatchJob(getSession().getCurrentBatchJob());
			batchJobContent.setDepartment(new Department(departmentID));
			batchJobContent.setBulk(false);
			batchJobContent.setPlannedDeliveryDate(plannedDeliveryDate);
			batchJobContent.setStatus(2);
			batchJobContent.setID(pdBatchJobContent.create(batchJobContent));
		}
		else
		{
			if (batchJobContent.getStatus() == 3 || batchJobContent.getStatus() == 4)
			{
				reactivate = true;
			}

			if (batchJobContent.getStatus() != 2)
			{
				batchJobContent.setStatus(2);
				pdBatchJobContent.store(batchJobContent);
			}
		}

		return reactivate;
	}

	/**
	 * Overload with no plant department given.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean increase) throws ServerArchipelException
	{
		createOptimaHistory(product, quantity, increase, null);
	}

	/**
	 * Adds or subtracts quantity divided by the product's optima factor, rounded to 3 decimals, on
	 * today's optima record for the plant department and workstation. Example: 10 pieces with
	 * factor 4 give 2.5; a factor of 0 gives 0.
	 */
	public void createOptimaHistory(Product product, double quantity, boolean increase, PlantDepartment plantDepartment)
			throws ServerArchipelException
	{
		double optimaFigure = 0;
		if (product.getOptimaFactor() != 0)
		{
			optimaFigure = ABSNumberUtils.round(quantity / product.getOptimaFactor(), 3);
		}

		OptimaHistory oh = new OptimaHistory();
		// Without batch job and without workstation the figure is not recorded.
		if (getSession().getCurrentBatchJob() == null && getSession().getWorkstation() == null)
		{
			return;
		}
		
		if (plantDepartment != null)
		{
			oh.setPlantDepartment(plantDepartment);
		}
		else
		{
			// Plant department from the batch job, then the session's current department ID, then
			// the workstation; finally getPlantDepartmentID, whose -1 ends the call.
			if (getSession().getCurrentBatchJob() != null)
			{
				oh.setPlantDepartment(getSession().getCurrentBatchJob().getPlantDepartment());
			}
			else if (getSession().getCurrentPlantDepartmentID() > 0)
			{
				oh.setPlantDepartment(new PlantDepartment(getSession().getCurrentPlantDepartmentID()));
			}
			else if (getSession().getWorkstation() != null)
			{
				oh.setPlantDepartment(getSession().getWorkstation().getPlantDepartment());
			}
			if (oh.getPlantDepartment() == null)
			{
				long savPlantDepID = getPlantDepartmentID();
				if (savPlantDepID <= -1)
				{
					return;
				}
				oh.setPlantDepartment(new PlantDepartment(savPlantDepID));
			}
		}
		oh.setWorkstation(getSession().getWorkstation());
		// A workstation is required; without one nothing is written.
		if (oh.getWorkstation() == null)
		{
			return;
		}
		
		oh.setDeliveryDate(Date.valueOf(LocalDate.now()));
		try
		{
			// An existing record is adjusted up or down; when none exists, only an increase
			// creates one.
			pdOptimaHistory.loadInfo(oh, false);
			if (increase)
			{
				oh.setQuantity(oh.getQuantity() + optimaFigure);
			}
			else
			{
				oh.setQuantity(oh.getQuantity() - optimaFigure);
			}
			pdOptimaHistory.store(oh);
		}
		catch (NoDataFoundException e)
		{
			if (increase)
			{
				if (oh.getPlantDepartment() == null)
				{
					return;
				}
				oh.setQuantity(optimaFigure);
				pdOptimaHistory.create(oh);
			}
		}
	}

	/**
	 * Reloads the item's route record and then sets the last outgoing route and date by
	 * DELIVERYDETERMINATION: 0 uses the first visit date from the delivery schemes, 1 on non-pool
	 * items the clean route determination. Other cases keep only the reloaded route.
	 */
	public void calculateOutgoingRoute(UniqueItem uniqueItem) throws ServerArchipelException
	{
		setUniqueItemRoute(uniqueItem);
		int deliveryDetermination = getDeliveryDetermination();
		if (deliveryDetermination == 0)
		{
			DTORouteVisitDate nextRouteVisitDate = getNextRouteVisitDate(uniqueItem);

			if (uniqueItem.getUniqueItemRoute() == null)
			{
				uniqueItem.setUniqueItemRoute(new UniqueItemRoute(0L));
			}

			// No visit found leaves the route empty and dates the delivery today.
			uniqueItem.getUniqueItemRoute().setLastOutRoute(nextRouteVisitDate != null ? nextRouteVisitDate.getRoute() : null);
			uniqueItem.getUniqueItemRoute().setLastOutDate(nextRouteVisitDate != null ? nextRouteVisitDate.getVisitDate() : Date.valueOf(LocalDate.now()));
		}
		else if (deliveryDetermination == 1
				&& uniqueItem instanceof UniqueItemNonPool)
		{
			// Clean determination for today with plant, customer, employment delivery point,
			// department, type of merchandise, product list entry and distribution point; getPLPC
			// throws when no entry exists.
			long plantID = uniqueItem.getBusinessUnit().getPlant().getID();
			long customerId = uniqueItem.getCustomer().getID();
			long delpointId = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint().getID();
			long departmentId = uniqueItem.getDepartment().getID();
			int typeOfMerch = uniqueItem.getProduct().getTypeOfMerchandise();
			ProductListPerCustomer plpc = getPLPC(uniqueItem);
			long plpcId = plpc.getID();
			long distributionpointId = uniqueItem.getDistributionPointID();
			String addToLog = "N";
			UniqueItemRoute uniqueitemroute = pdUniqueItemRoute.determineDeliveryDateRouteClean(plantID, customerId, delpointId, departmentId, typeOfMerch,
					Date.valueOf(LocalDate.now()), plpcId, distributionpointId, addToLog, true);
			long uirID = getUniqueItemRouteId(uniqueItem);
			// When a route record exists, its planned and last-in values are carried over to the
			// determined route, and the record keeps the item's ID.
			if (uirID > 0)
			{
				UniqueItemRoute uir2 = new UniqueItemRoute(uirID);
				pdUniqueItemRoute.load(uir2);
				uniqueitemroute.setPlannedRS(uir2.getPlannedRS());
				uniqueitemroute.setPlannedRouteControl(uir2.getPlannedRouteControl());
				uniqueitemroute.setPlannedOutRoute(uir2.getPlannedOutRoute());
				uniqueitemroute.setPlannedOutRouteControl(uir2.getPlannedOutRouteControl());
				uniqueitemroute.setPlannedOutStop(uir2.getPlannedOutStop());
				uniqueitemroute.setPlannedOutDate(uir2.getPlannedOutDate());
				uniqueitemroute.setLastInDate(uir2.getLastInDate());
				uniqueitemroute.setLastInStop(uir2.getLastInStop());
				uniqueitemroute.setLastInRoute(uir2.getLastInRoute());
			}
			uniqueItem.setUniqueItemRoute(uniqueitemroute);
			uniqueItem.getUniqueItemRoute().setID(uirID > 0 ? uniqueItem.getID() : uniqueItem.getUniqueItemRoute().getID());
			uniqueItem.getUniqueItemRoute().setLastOutDate(uniqueitemroute.getLastOutDate());
			uniqueItem.getUniqueItemRoute().setLastOutRoute(uniqueitemroute.getLastOutRoute());
			uniqueItem.getUniqueItemRoute().setLastOutStop(uniqueitemroute.getLastOutStop());

			if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				try
				{
					// ROUTENUMBER is read through the generic ID lookup for the route's ID.
					long lastOutRouteNumber = HelperService.getIDByCode("ROUTE", "ROUTE_ID", "ROUTENUMBER", uniqueItem.getUniqueItemRoute().getLastOutRoute().getID());
					uniqueItem.getUniqueItemRoute().getLastOutRoute().setRouteNumber((int) lastOutRouteNumber);
				}
				catch (ServerArchipelException e)
				{
					// the route number stays unset when it cannot be looked up
				}
			}

			fillStopNumberAndAllRouteStopsForLastOutRout(uniqueItem, uniqueitemroute);
		}
	}

	/**
	 * Fills stop numbers: with a last outgoing stop its number comes from STOP and the route gets
	 * that single stop; otherwise a planned outgoing route stop with positive ID supplies the
	 * number and the single stop.
	 */
	private static void fillStopNumberAndAllRouteStopsForLastOutRout(UniqueItem uniqueItem, UniqueItemRoute uniqueitemroute) throws ServerArchipelException
	{
		if (uniqueItem.getUniqueItemRoute().getLastOutStop() != null)
		{
			long lastOutStop = HelperService.getIDByCode("STOP", "STOP_ID", "STOPNUMBER", uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
			uniqueItem.getUniqueItemRoute().getLastOutStop().setStopNumber((int) lastOutStop);

			if (uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(fillRouteStopList(uniqueItem));
			}
		}
		else
		{
			if (uniqueitemroute.getPlannedOutRS() != null &&
					uniqueitemroute.getPlannedOutRS().getID() > 0 &&
					uniqueItem.getUniqueItemRoute().getLastOutRoute() != null)
			{
				long stopNr = HelperService.getIDByCode("ROUTESTOP", "ROUTESTOP_ID", "STOPNUMBER", uniqueitemroute.getPlannedOutRS().getID());
				uniqueitemroute.getPlannedOutRS().setStopNumber((int) stopNr);
				List<RouteStop> rs = new ArrayList<>();
				rs.add(uniqueitemroute.getPlannedOutRS());
				uniqueItem.getUniqueItemRoute().getLastOutRoute().setAllRouteStops(rs);
			}
		}
	}

	/**
	 * Builds a one-entry stop list from the last outgoing route and stop.
	 */
	private static List<RouteStop> fillRouteStopList(UniqueItem uniqueItem)
	{
		RouteStop routeStop = new RouteStop();
		List<RouteStop> rsList = new ArrayList<>();
		routeStop.setRoute(uniqueItem.getUniqueItemRoute().getLastOutRoute());
		routeStop.setStopID(uniqueItem.getUniqueItemRoute().getLastOutStop().getID());
		routeStop.setStopNumber(uniqueItem.getUniqueItemRoute().getLastOutStop().getStopNumber());
		rsList.add(routeStop);
		return rsList;
	}

	// This should probably be put in the PDUniqueItemRoute.
	private static long getUniqueItemRouteId(UniqueItem uniqueItem)
	{
		// Returns the UNIQUEITEM_ID of the item's route record, which is the item's ID when a
		// record exists, or 0 when the lookup fails.
		try
		{
			final Object o = HelperService.getIDByCode("UNIQUEITEMROUTE", "UNIQUEITEM_ID", "UNIQUEITEM_ID", uniqueItem.getID());
			return (long) o;
		}
		catch (Exception e)
		{
			return 0;
		}
	}

	/**
	 * Tries today's product list entry, then the lookup with a null date; none throws
	 * msgNoPLPCReturnToStock.
	 */
	private ProductListPerCustomer getPLPC(UniqueItem uniqueItem) throws ServerArchipelException
	{
		ProductListPerCustomer plpc = null;
		plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(Date.valueOf(LocalDate.now()), uniqueItem, -1, false, true);
		if (plpc == null)
		{
			plpc = pdProductListPerCustomer.getProductListPerCustomerForUniqueItem(null, uniqueItem, -1, false, true);
		}
		if (plpc == null)
		{
			throw new ServerArchipelException(res.getString("msgNoPLPCReturnToStock"));
		}
		return plpc;
	}

	/**
	 * First visit date from the delivery scheme procedures for the customer, plant and employment
	 * delivery point (-1 when none); the item must be non-pool. Errors go to the handler and give
	 * null.
	 */
	private DTORouteVisitDate getNextRouteVisitDate(UniqueItem uniqueItem) throws ServerArchipelException
	{
		DeliveryPoint delPoint = ((UniqueItemNonPool) uniqueItem).getWearerEmployment().getDeliveryPoint();

		try
		{
			return Main.getBean(DeliverySchemeProcedures.class)
					.getFirstVisitDateForCustomer(
							uniqueItem.getCustomer().getID(),
							plantProcess == null ? uniqueItem.getBusinessUnit().getPlant().getID() : plantProcess.getPlant().getID(),
							delPoint == null ? -1 : delPoint.getID(),
							-1,
							2,
							false);
		}
		catch (Exception e)
		{
			ExceptionHandlerServer.handle(e);
		}
		return null;
	}

	/**
	 * Loads the UniqueItemRoute of the unique item, keeping an already set planned outgoing route.
	 *
	 * @param uniqueItem The UniqueItem whose UniqueItemRoute is loaded; it is set to null
	 * when none can be loaded
	 */
	private void setUniqueItemRoute(UniqueItem uniqueItem)
	{
		Route plannedOutRoute = null;

		if (uniqueItem.getUniqueItemRoute() != null && uniqueItem.getUniqueItemRoute().getPlannedOutRoute() != null)
		{
			plannedOutRoute = uniqueItem.getUniqueItemRoute().getPlannedOutRoute();
		}

		UniqueItemRoute uir = new UniqueItemRoute(uniqueItem.getID());

		try
		{
			pdUniqueItemRoute.loadInfo(uir, false);

			if (plannedOutRoute != null)
			{
				uir.setPlannedOutRoute(plannedOutRoute);
			}
			uniqueItem.setUniqueItemRoute(uir);
		}
		catch (Exception e)
		{
			uniqueItem.setUniqueItemRoute(null);
		}
	}

	public void setInscanDate(Date inscanDate)
	{
		m_inscanDate = inscanDate;
	}

    /**
     * Creates an out of circulation history record for the given unique item.
     *
     * @param uniqueitem UniqueItem
     * @return OutOfCirculationHistory
     */
    public OutOfCirculationHistory makeOutOfCirculationHistory(UniqueItem uniqueitem,
                                                                RagReason ragReason,
                                                                ResidualValueAmtPerc enteredPercentage,
                                                                double calculatedPercentage,
                                                                int normLifeTime,
                                                                GenericPrice price,
                                                                SizeDefinition prevSize,
                                                                boolean forRagBatch,
                                                                boolean pool,
                                                                double ragResidualValue,
                                                                ProductListPerCustomer plpc,
                                                                QualityGrade prevQuality) throws ServerArchipelException {

        return makeOutOfCirculationHistory(uniqueitem, ragReason, enteredPercentage, calculatedPercentage, normLifeTime, price, prevSize, forRagBatch, pool,ragResidualValue, plpc, prevQuality, null);
    }

    public OutOfCirculationHistory makeOutOfCirculationHistory(UniqueItem uniqueitem,
            RagReason ragReason,
            ResidualValueAmtPerc enteredPercentage,
            double calculatedPercentage,
            int normLifeTime,
            GenericPrice price,
            SizeDefinition prevSize,
            boolean forRagBatch,
            boolean pool,
            double ragResidualValue,
            ProductListPerCustomer plpc,
            QualityGrade prevQuality, String workstationCode) throws ServerArchipelException {

        int settingOutOfCircHistOpn = 0;
        try {
            settingOutOfCircHistOpn = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "OUTOFCIRCHISTORYTOPN");
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, res.getString("Error_setting") + "OUTOFCIRCHISTORYTOPN");
            settingOutOfCircHistOpn = 0;
        }
        //Look up the product list entry when none was given, to get the replacement price
        double replacementPrice = 0d;
        ProductListPerCustomer plpc1 = null;
        if (plpc == null && uniqueitem.getCustomer() != null)
            plpc1 = scanService.getProductListPerCustomer(uniqueitem.getCustomer().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getFinishingMethod() != null ? uniqueitem.getFinishingMethod().getID() : -1L, ABSDateUtils.fromDateToLong(Date.valueOf(LocalDate.now())));
        if (plpc1 != null)
            replacementPrice = contractService.calculateActualReplacementPrice(plpc1, uniqueitem.getUniqueItemFixedInfo());
        else if (plpc != null)
            replacementPrice = contractService.calculateActualReplacementPrice(plpc, uniqueitem.getUniqueItemFixedInfo());
        try {
            OutOfCirculationHistory history;
            if(plantProcess == null)
                history = uniqueitem.makeOutOfCirculationHistory(getSession().toUserSession(), ragReason, workstationCode);
            else {
                history = uniqueitem.makeOutOfCirculationHistory(null, ragReason, workstationCode);
                history.setProcessBusinessUnit(uniqueitem.getBusinessUnit());
                String importGDWorkstation = pdWorkstation.getFirstWorkstationCode(plantProcess.getPlant().getID());
                history.setWorkstationCode(importGDWorkstation);
            }
            if (!pool)
                history.setCustomer(uniqueitem.getCustomer());
            else if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                history.setCustomer(((UniqueItemPool) uniqueitem).getDistributionPoint().getDepartment().getCustomer());
            else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
                history.setCustomer(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDepartmentLink().getCustomerLink().getCustomer());
            else
                history.setCustomer(uniqueitem.getRelatedCustomer());
            if (history.getCustomer() != null) {
                history.getCustomer().setScansOnDeliveryNote(pdCustomer.getScansOnDeliveryNoteForCustomer(history.getCustomer().getID()));
                if (!history.getCustomer().isReturnedToStockItems() && settingOutOfCircHistOpn != 1)
                    history.setPackingNoteID(-1L);
                else
                    history.setPackingNoteID(-999L);
            } else
                history.setPackingNoteID(-1L);
            if (uniqueitem.getLeaseWeeks() != null)
                history.setStatus(OutOfCirculationHistory.STATUS_LEASE_RESVALUE_CHARGED);
            else if (
                    //If the reason does not entail a residual value charge
                    //Then make status CALCULATED
                    (
                            (history.getReasonCode() != null &&
                                    !history.getReasonCode().isChargeResidualValue() &&
                                    history.getRagReason() != null &&
                                    !history.getRagReason().isChargeResidualValue()
                            ) ||
                                    //If the garment was customer owned
                                    //Then make also status calculated
                                    uniqueitem.isCustomerOwned()
                                    ||
                                    //If there are charges defined for grades
                                    //And the charge only applies to new garments from stock
                                    //And the resvalue grade was not new
                                    //Then just set to calculated
                                    (getChargeResValueForGrade() != 0 &&
                                            plpc != null &&
                                            plpc.isChargeResValueNewOnly() &&
                                            prevQuality != null &&
                                            !prevQuality.isNewGarment()
                                    )
                            ))
                history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);
            else history.setStatus(OutOfCirculationHistory.STATUS_CHARGE);

            if(plantProcess != null)
                history.setStatus(OutOfCirculationHistory.STATUS_FREE_OF_CHARGE);

            if (uniqueitem.getPoolItem() == 2) {
                history.setWearerEmployment(((UniqueItemNonPool) uniqueitem).getWearerEmployment());
                history.setDistributionPoint(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getDistributionPoint());
            }
            if (pool) {
                history.setWearerEmployment(null);
                if (((UniqueItemPool) uniqueitem).getDistributionPoint() != null)
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getDistributionPoint());
                else if (((UniqueItemPool) uniqueitem).getLastDistributionPointLink() != null)
                    history.setDistributionPoint(((UniqueItemPool) uniqueitem).getLastDistributionPointLink().getDistributionPoint());
                else if (uniqueitem.getRelatedCustomer() != null)
                    history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
            }

            if(hasUniqueItemServiceModule && uniqueitem.getProduct().getUniqueItemService() != null && uniqueitem.getRelatedCustomer() != null){
                history.setDistributionPoint(new DistributionPoint(pdCustomer.getLastDistibutionOfLastDepartment(uniqueitem.getRelatedCustomer().getID())));
            }
            history.setNormLifeTime(normLifeTime);
            //Default to normal charge type
            history.setChargeType(OutOfCirculationHistory.CHARGETYPE_RESVALUE);
            if (!forRagBatch) {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(enteredPercentage.getEnteredPercentage());
                    //now with respect to the percentage we calculate the amount
                    //to bill this can differ from the entered percentage if the
                    //entered percentage was a manual amount and not a percentage
                    //now amountvalue / resvalue = percentage
                    history.setToBeChargePercentage(enteredPercentage.getPercentage(replacementPrice));

                    if (price != null && uniqueitem.getCustomer() != null) {

                        boolean hasResidualValueHistory = systemSettingsAndModulesMgr.hasModule(ABSModules.RESIDUALVALUEHISTORY);

                        if (enteredPercentage.isCustomAmount()) {
                            //If we added a custom amount we need to keep this as percentage, amount, and currency to calculate
                            //the residual value afterwards
                            //(beware, this can have its drawbacks in theory if you change the price or the currency of the customer afterwards)
                            history.setResidualValue(price.getPrice());
                            history.setAmount(enteredPercentage.getAmount());
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        }
                        else {
                            if (!hasResidualValueHistory) {
                                history.setResidualValue(price.getPrice());
                                history.setAmount(enteredPercentage.getRoundedAmount(history.getResidualValue(), uniqueitem.getCustomer().getCurrency().getDecimals()));
                                history.setCurrency(uniqueitem.getCustomer().getCurrency());
                            } else {
                                history.setResidualValue(replacementPrice);
                                history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                            }
                            history.setAmount(enteredPercentage.getRoundedAmount(history.getResidualValue(), uniqueitem.getCustomer().getCurrency().getDecimals()));
                            history.setCurrency(uniqueitem.getCustomer().getCurrency());
                        }
                    }
                } else {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(uniqueitem.getResidualValue());
                    history.setToBeChargePercentage(enteredPercentage.getPercentage(replacementPrice));
                    history.setResidualValue(uniqueitem.getResidualValueAmount());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setAmount(uniqueitem.getResidualValueAmount());
                }
            } else {
                if (uniqueitem.getLeaseWeeks() == null) {
                    history.setTheoreticalPercentage(calculatedPercentage);
                    history.setEnteredPercentage(0d);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    if (uniqueitem.getCustomer() != null)
                        history.setCurrency(pdCustomer.getCustomerCurrency(uniqueitem.getCustomer().getID()));
                } else {
                    history.setNormLifeTime(0);
                    history.setTheoreticalPercentage(uniqueitem.getResidualValue());
                    history.setEnteredPercentage(0d);
                    history.setToBeChargePercentage(history.getTheoreticalPercentage());
                    history.setCurrency(uniqueitem.getUniqueItemFixedInfo().getCurrency());
                    history.setChargeType(OutOfCirculationHistory.CHARGETYPE_LEASE_RAGGED);
                }
            }
            history.setSizeDefinition(prevSize);
            if (forRagBatch) {
                history.setQualityGrade(null);
                history.setResidualValue(ragResidualValue);
                history.setAmount(ragResidualValue);
            }
            return history;
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        return null;
    }

    /**
     * Based on the values/percentage list for the residual value scheme calculate
     * the correct residual value for the garment.
     */
    public ArrayList calculateResidualValue(ProductListPerCustomer plpc, UniqueItem uniqueitem, double replacementPrice) throws ServerArchipelException {
        if (plpc.getResidualValueScheme() != null && uniqueitem.getUniqueItemFixedInfo() != null) {
            pdResidualValueScheme.load(plpc.getResidualValueScheme());
            int age = 0;
            ArrayList result = new ArrayList();
            double residualValueAmount = 0d;
            double residualValuePercentage = 0d;
            //First: calculate the wear in weeks:
            //Given is the number of days already in circulation (-> since delivery or previous charge when relevant)
            //Given is the current time (todays' date)
            //-> If > then divide by 7 and round up
            int ageInWeeks = (int)Math.ceil((uniqueitem.getUniqueItemFixedInfo().getDaysInCircPrevIssue() + ABSDateUtils.getDaysBetween(uniqueitem.getUniqueItemFixedInfo().getLastIssueDate(), Date.valueOf(LocalDate.now()))) / 7d);

            //Get age based on calculation basis: 1 = weeks, 2 = washes, 3 = actual weeks in use
            if (plpc.getResidualValueScheme().getCalculationBasis() == 1) {
                age = ageInWeeks;
            } else if (plpc.getResidualValueScheme().getCalculationBasis() == 2) {
                age = uniqueitem.getWashesTotal();
            } else if (plpc.getResidualValueScheme().getCalculationBasis() == 3) {
                return calculateResidualValueActualWeeksInUse(plpc.getResidualValueScheme(), uniqueitem, replacementPrice, null, true);
            }

            //now based on this age we get the percentage
            //Get at age 0 (before first wash) 100 percentage
            if (age == 0)
                residualValuePercentage = 100d;
            else {
                ResValSchemeDefinition def = plpc.getResidualValueScheme().getProperDefinition(age);
                if (def != null)
                    residualValuePercentage = def.getCalculatedValue(age);
                else
                    residualValuePercentage = 0d;
            }
            residualValueAmount = (replacementPrice * residualValuePercentage) / 100.0d;
            if (uniqueitem.getUniqueItemFixedInfo().getCurrency() != null)
                residualValueAmount = ABSNumberUtils.round(residualValueAmount, uniqueitem.getUniqueItemFixedInfo().getCurrency().getDecimals());
            result.add(residualValueAmount);
            result.add(residualValuePercentage);
            return result;
        }
        return null;
    }

    /**
     * Calculate the residual value for a given reference date
     * This function internally calls the calculateResidualValueActualWeeksInUse
     * function to calculate the correct value for the reference date
     * @param rvs ResidualValueScheme
     * @param ui UniqueItem
     * @param replacementPrice double
     * @param loadResidualValueHistory boolean
     * @param referenceDate Date
     * @return ArrayList
     * @throws ServerArchipelException
     */
    public ArrayList<Double> calculateResidualValueForDate(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, boolean loadResidualValueHistory, Date referenceDate) throws ServerArchipelException {
        return calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, null, loadResidualValueHistory, false, referenceDate);
    }

    /**
     * Calculate the residual value using the ACTUAL WEEKS IN USE method
     *  using a list of values/percentages
     */
    public ArrayList<Double> calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs, UniqueItem ui, double replacementPrice, ResidualValueHistory rvh, boolean loadResidualValueHistory) throws ServerArchipelException {
        return calculateResidualValueActualWeeksInUse(rvs, ui, replacementPrice, rvh, loadResidualValueHistory, false, null);
    }

    /**
     * Based on the values/percentage list for the residual value scheme calculate
     * the correct residual value for the garment.
     *
     */
    public ArrayList<Double> calculateResidualValueActualWeeksInUse(ResidualValueScheme rvs,
                                                                    UniqueItem ui,
                                                                    double replacementPrice,
                                                                    ResidualValueHistory rvh,
                                                                    boolean loadResidualValueHistory,
                                                                    boolean isInStock,
                                                                    Date referenceDate) throws ServerArchipelException {
        if (rvs == null)
            return null;
        //Only the actual weeks in use basis (3) is calculated here
        if (rvs.getCalculationBasis() != 3)
            return new ArrayList(Arrays.asList(0d, 0d));
        //Without a reference date the current date is used
        if (referenceDate == null) {
            referenceDate = Date.valueOf(LocalDate.now());
        }
        pdResidualValueScheme.loadInfo(rvs);
        ArrayList<Double> result = new ArrayList<Double>();
        double residualValueAmount = 0d;
        double residualValuePercentage = 0d;
        //Calculate wear per week
        double weeklyDepreciationAmount = rvs.getCalculationWeeks() != 0 ?  replacementPrice / rvs.getCalculationWeeks() : 0;

        if (CustomerCode.JSG.getCode().equalsIgnoreCase(companyName)) {
            //First: calculate the wear in weeks:
            //Given is the number of days already in circulation (-> since delivery or previous charge when relevant)
            //Given is the reference date
            //-> If > then divide by 7 and round up
            int weeksInCirc = (int)Math.max(0L, ABSNumberUtils.roundUp(ABSDateUtils.getDaysBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), referenceDate )/ 7d) + ABSNumberUtils.roundUp(ui.getUniqueItemFixedInfo().getDaysInCircPrevIssue() / 7D));
            //now based on this age we get the percentage
            //Get at age 0 (before first wash) 100 percentage
            if (weeksInCirc == 0)
                residualValuePercentage = 100d;
            else {
                ResValSchemeDefinition def = rvs.getProperDefinition(weeksInCirc);
                if (def != null)
                    residualValuePercentage = def.getCalculatedValue(weeksInCirc);
                else
                    residualValuePercentage = 0d;
            }
            residualValueAmount = (replacementPrice * residualValuePercentage) / 100.0d;
            if (ui.getUniqueItemFixedInfo().getCurrency() != null)
                residualValueAmount = ABSNumberUtils.round(residualValueAmount, ui.getUniqueItemFixedInfo().getCurrency().getDecimals());
            result.add(residualValueAmount);
            result.add(residualValuePercentage);
            return result;
        }

        //If we don't want to load the residual value history from DB, we use the history
        //that is given as input parameter
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("UNIQUEITEM_LINK_ID", 1, ui.getID(), 9);
        if (loadResidualValueHistory) {
            ArrayList<ResidualValueHistory> list = pdResidualValueHistory.getCollection(sc);
            if (list != null && !list.isEmpty())
                rvh = list.get(0);
        }
        //make sure we have the status code
        if (ui.getStatus() != null && ui.getStatus().getCode() == null)
            pdStatus.loadInfo(ui.getStatus());
        if (rvh != null) {
            residualValueAmount = rvh.getResidualValueAmount();
            residualValuePercentage = rvh.getResidualValuePercentage();
            //If the calculation is at least a week old and the item is in stock
            //Depreciate with time in stock!
            //Calc weeks between calcdate and the reference date
            if (ABSDateUtils.compareSQLDates(ABSDateUtils.fromTimestampToDate(rvh.getCalculationDate()), ABSDateUtils.getDatePlusDays(referenceDate, -7)) <= 0 &&
                    (("20").equals(ui.getStatus().getCode()) || isInStock)) {
                int calcWeeks = (int)Math.ceil((double)ABSDateUtils.getNoDaysInBetween(referenceDate, ABSDateUtils.fromTimestampToDate(rvh.getCalculationDate())) / 7);
                residualValueAmount = Math.max(0, rvh.getResidualValueAmount() - weeklyDepreciationAmount * calcWeeks);
                residualValuePercentage = replacementPrice != 0 ?  (residualValueAmount / replacementPrice) * 100 : 0;
            }
        }
        //If there is no old residual value history but UniqueItem is in warehouse, then
        //residual value gets lower with every week until first stock action is triggered
        else {
            if (("20").equals(ui.getStatus().getCode()) || isInStock) {
                int weeksInCirculation = (int) Math.ceil((double) ABSDateUtils.getNoDaysInBetween(ui.getUniqueItemFixedInfo().getLastIssueDate(), referenceDate) / 7);
                double depreciation = weeklyDepreciationAmount * weeksInCirculation;
                residualValueAmount = Math.max(0, ui.getResidualValueAmount() - depreciation);
            } else {
                residualValueAmount = Math.max(0, ui.getResidualValueAmount());
            }
            residualValuePercentage = replacementPrice != 0 ?  (residualValueAmount / replacementPrice) * 100 : 0;
        }
        result.add(residualValueAmount);
        result.add(residualValuePercentage);
        return result;
    }

    /**
     * Updates the stock quantity for a return to stock without a wolID (-1)
     */
    public long updateStockQuantityForReturnToStock(UniqueItem uniqueitem, long transactionTypeID) throws ServerArchipelException {
        return updateStockQuantityForReturnToStock(uniqueitem, transactionTypeID, -1L);
    }
	protected PDUniqueItemFixedInfo pdUniqueItemFixedInfo;
	protected PDIssueHistory pdIssueHistory;
	protected PDStockDefinitionPerItem pdStockDefinitionPerItem;
	protected PDOnSiteInventoryAdjustment pdOnSiteInventoryAdjustment;
	protected PDRentalQuantityAdjustment pdRentalQuantityAdjustment;
	protected PDReceiveInStockHistory pdReceiveInStockHistory;

	public long updateStockQuantityForReturnToStock(final UniqueItem uniqueitem, final long transactionTypeID, final long wolID) throws ServerArchipelException {

		long stockTransactionID = -1;
		final long time = System.currentTimeMillis();
		final boolean withModifications = !uniqueitem.isStockWithStandardSize();

		final long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getStockRoom().getID(), uniqueitem.getProduct().getID(), uniqueitem.getSizeDefinition().getID(), uniqueitem.getRelatedCustomer() == null ? -1 : uniqueitem.getRelatedCustomer().getID(), uniqueitem.isCustomerOwned(), true);

		final long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, uniqueitem.getUniqueItemFixedInfo().getQualityGrade() != null ? uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getID() : pdQualityGrade.getDefaultQualityGradeID(), true);

		stockRoomService.createOrStoreStockQuantity(stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 1, !withModifications);

		stockTransactionID = stockRoomService.createOrStoreStockTransaction(stockReservationPerGradeID, uniqueitem.getUniqueItemFixedInfo().getReasonCode().getID(), 1L, true, transactionTypeID, false, new Date(time), new Timestamp(time), -1L, uniqueitem.getUniqueItemFixedInfo().getStockRoomLocation().getID(), 0, 0L, null, 0, 0.0, uniqueitem.getID(), -1L, "");
		if (wolID > 0l) stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, wolID, 1L);

		// Update stocktransaction type if needed
		if (transactionTypeID == 15L) {
			int origin = pdWorkOrderLine.getParentOrigin(wolID);
			if (origin == 11) {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(wolID), 11);
			} else {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
			}
		} else if (transactionTypeID == 53L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(wolID), 7);
		} else if (transactionTypeID == 13L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
		} else if (transactionTypeID == 16L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionTypeID, stockReservationPerGradeID);
		}
		// FIFO-Valuation:
		if (!uniqueitem.isCustomerOwned()) {
			if (uniqueitem.getUniqueItemFixedInfo().getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation()) {
				// Only for the FIFO stock valuation method
				if (uniqueitem.getUniqueItemFixedInfo().getQualityGrade().getStockValuationMethod() == 1) {
					final StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
					pdStockDefinitionPerItem.loadInfo(sdi);
					if (sdi.getDefaultSupplier().getCurrency() == null) pdSupplier.loadInfo(sdi.getDefaultSupplier());
					final StockValueFifo svf = new StockValueFifo();
					svf.setStockReservationPerGrade(new StockReservationPerGrade(stockReservationPerGradeID));
					svf.setTransactionDate(Date.valueOf(LocalDate.now()));
					svf.setTransactionType(1);
					svf.setOrigin(3);
					svf.setPieceValue(stockRoomService.convertToPlantCurrency(uniqueitem.getUniqueItemFixedInfo().getPurchasePrice(), sdi.getDefaultSupplier().getCurrency()));
					svf.setQuantity(1l);
					svf.setQtyActualStock(1l);
					stockRoomService.createOrStoreStockValueFifo(svf);
				}
			}
		}

		return stockTransactionID;
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long transactionType, final long returnedCustomerId, final String remark, final long productListPerDistributionPointID) throws ServerArchipelException {
		updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionType, null, returnedCustomerId, remark, productListPerDistributionPointID);
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long transactionType, final long returnedCustomerId, final String remark) throws ServerArchipelException {
		updateStockQuantityForReturnToStockNonUnique(dto, -1L, transactionType, null, returnedCustomerId, remark, -1L);
	}

	public void updateStockQuantityForReturnToStockNonUnique(final ReturnToStockNonUIPO dto, final long workOrderLineID, final long transactionType, final Boolean stockTransactionDelayed, final long returnedCustomerId, final String remark, final long plpdId) throws ServerArchipelException {
		final long time = System.currentTimeMillis();
		long customerId = -1;
		if (dto.isCustomerRelated()) {
			final Customer cust = pdCustomer.getCustomerRelatedInfo(dto.getCustomerID());
			customerId = cust.getID();
		}
		final long stockDefinitionPerItemID = stockRoomService.createOrGetStockDefinitionPerItem(dto.getStockroomID(), dto.getProductID(), dto.getSizeID(), dto.isCustomerRelated() ? customerId : -1, false, true);
		final long stockReservationPerGradeID = stockRoomService.createOrGetStockReservationPerGrade(stockDefinitionPerItemID, dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1, true);
		final StockReservationPerGrade srg = new StockReservationPerGrade(stockReservationPerGradeID);
		pdStockReservationPerGrade.loadInfo(srg);
		
		// Only register a to stockroom location if exactly one location is returned to
		long toStockRoomLocation = -1;
		StockRoomLocation stockRoomLoc = dto.getStockroomLocations() != null && !dto.getStockroomLocations().isEmpty() ? dto.getStockroomLocations().get(0) : null;
		if (dto.getStockroomLocations() != null && dto.getStockroomLocations().size() == 1) toStockRoomLocation = stockRoomLoc.getID();

		long stockTransactionID = -1;
		stockTransactionID = stockRoomService.createOrStoreStockTransaction(srg.getID(), dto.getReasonCode().getID(), dto.getQuantity(), false, transactionType, false, new Date(time), new Timestamp(time), -1L, toStockRoomLocation, returnedCustomerId, remark);

		// Update stocktransaction type if needed
		if (transactionType == 15L || transactionType == 18L) {
			int origin = pdWorkOrderLine.getParentOrigin(workOrderLineID);
			if (origin == 11) {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(workOrderLineID), 11);
			} else {
				pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID);
			}
		} else if (transactionType == 53L) {
			pdStockTransaction.updateStockTransaction(stockTransactionID, transactionType, stockReservationPerGradeID, pdWorkOrderLine.getParentWONumber(workOrderLineID), 7);
		}
		// Update the stock transaction Delayed status, only when one is given
		if (stockTransactionDelayed != null) {
			StockTransaction stockTransaction = new StockTransaction(stockTransactionID);
			pdStockTransaction.loadInfo(stockTransaction);
			stockTransaction.setDelayed(stockTransactionDelayed);
			pdStockTransaction.storeInfo(stockTransaction);
		}
		// Only create workorder stocktransaction if we have relation to a workorderline ID
		if (workOrderLineID > -1) stockRoomService.createOrStoreWorkOrderStockTransaction(stockTransactionID, workOrderLineID, dto.getQuantity());

		if (dto.getStockroomLocations() != null) {
			for (final StockRoomLocation srl : dto.getStockroomLocations()) {
				long stockQuantityID = -1;
				stockQuantityID = stockRoomService.createOrStoreStockQuantity(srg.getID(), srl.getID(), 0, true);

				// Allocate in quantity:
				final StockQuantity stockQuantity = new StockQuantity(stockQuantityID);
				stockQuantity.setStockReservationPerGrade(srg);
				stockQuantity.setStockRoomLocation(srl);
				pdStockQuantity.loadInfo(stockQuantity);
				stockQuantity.setQtyNonUnique(stockQuantity.getQtyNonUnique() + dto.getQuantity());
				pdStockQuantity.store(stockQuantity);
			}
		}
		pdQualityGrade.loadInfo(srg.getQualityGrade());
		
		if (returnedCustomerId <= 0) createFifoTransaction(dto.getQuantity(), stockDefinitionPerItemID, srg);

		if (returnedCustomerId > 0) {
			createReceiveInStockHistory(dto, srg, stockRoomLoc, transactionType);
		}

		if (dto.getReasonCode().getInventoryTrigger() == 1 && plpdId > 0l) {

			// Adjust RentalQty using RQAdjustment; the correction is capped by the current balance and the total balance
			int mCorrectionQty = dto.getQuantity();
			int mCurrentBalance = pdRentalQuantityAdjustment.getBalancePerPLPDip(plpdId, true);
			if (mCorrectionQty > mCurrentBalance) mCorrectionQty = mCurrentBalance;
			int mTotalBalance = pdRentalQuantityAdjustment.getBalancePerPLPDip(plpdId);
			if (mCorrectionQty > mTotalBalance) mCorrectionQty = mTotalBalance;
			if (mCorrectionQty > 0) {
				pdRentalQuantityAdjustment.createRQARecordPerDistributionPoints(plpdId, mCorrectionQty, dto.getReasonCode(), dto.getQualityGrade() != null ? dto.getQualityGrade().getID() : -1);
			}

			// Adjust delivery point inventory using OnSiteAdjustment, capped by today's and the total on-site quantity
			mCorrectionQty = dto.getQuantity();
			Integer mCurBalance = pdOnSiteInventoryAdjustment.getTotalOSIQuantity(plpdId, Date.valueOf(LocalDate.now()));
			mCurrentBalance = mCurBalance == null ? 0 : mCurBalance.intValue();
			if (mCorrectionQty > mCurrentBalance) mCorrectionQty = mCurrentBalance;
			Integer mTotBalance = pdOnSiteInventoryAdjustment.getTotalOSIQuantity(plpdId);
			mTotalBalance = mTotBalance == null ? 0 : mTotBalance.intValue();
			if (mCorrectionQty > mTotalBalance) mCorrectionQty = mTotalBalance;
			if (mCorrectionQty > 0) {
				pdOnSiteInventoryAdjustment.createOnSiteInvAdj(plpdId, mCorrectionQty, dto.getReasonCode());
			}
		}
	}

	// Create ReceiveInStockHistory
	public void createReceiveInStockHistory(final ReturnToStockNonUIPO dto, final StockReservationPerGrade srg, final StockRoomLocation stockRoomLoc, final long transactionType) throws ServerArchipelException {

		final ReceiveInStockHistory receiveInStockHistory = new ReceiveInStockHistory(getSession().getCurrentBusinessUnit(), new StockRoom(dto.getStockroomID()), dto.getReasonCode(), null, new Product(dto.getProductID()), new SizeDefinition(dto.getSizeID()), srg.getQualityGrade(), false, 0, 0, dto.getQuantity(), -1L);
		receiveInStockHistory.setWorkstationCode(getSession().getWorkstationCode());
		receiveInStockHistory.setLotNumber(null);
		receiveInStockHistory.setSupplierDelNoteNumber(null);
		receiveInStockHistory.setTransactionType(new TransactionType(transactionType));
		receiveInStockHistory.setStockReservationPerGrade(srg);
		receiveInStockHistory.setStockRoomLocation(stockRoomLoc);
		if (stockRoomLoc != null) {
			receiveInStockHistory.setRowCode(stockRoomLoc.getRowCode());
			receiveInStockHistory.setLocationCode(stockRoomLoc.getLocationCode());
			receiveInStockHistory.setAreaCode(stockRoomLoc.getAreaCode());
		}
		pdReceiveInStockHistory.create(receiveInStockHistory);
	}

	public void createFifoTransaction(final int items, final long stockDefinitionPerItemID, final StockReservationPerGrade srg) throws ServerArchipelException {
		// FIFO-Valuation:
		if (srg.getQualityGrade().isNewGarment() && stockRoomService.hasModuleFifoValuation()) {
			// Only for the FIFO stock valuation method
			if (srg.getQualityGrade().getStockValuationMethod() == 1) {
				final StockDefinitionPerItem sdi = new StockDefinitionPerItem(stockDefinitionPerItemID);
				pdStockDefinitionPerItem.loadInfo(sdi);
				if (sdi.getDefaultSupplier().getCurrency() == null) pdSupplier.loadInfo(sdi.getDefaultSupplier());
				final StockValueFifo svf = new StockValueFifo();
				svf.setStockReservationPerGrade(srg);
				svf.setTransactionDate(Date.valueOf(LocalDate.now()));
				svf.setTransactionType(1);
				svf.setOrigin(3);
				svf.setPieceValue(stockRoomService.convertToPlantCurrency(stockRoomService.getPieceValue(sdi), sdi.getDefaultSupplier().getCurrency()));
				svf.setQuantity(items);
				svf.setQtyActualStock(items);
				stockRoomService.createOrStoreStockValueFifo(svf);
			}
		}
	}

	public void putAssignedInCirculation(final UniqueItem uniqueItem, final Date date, final Timestamp timestamp, final long transactionTypeID, final Date inscanDate) throws ServerArchipelException {
		putAssignedInCirculation(uniqueItem, date, timestamp, transactionTypeID, inscanDate, this.bDelayInCirc);
	}

	public void putAssignedInCirculation(final UniqueItem uniqueItem, final Date date, final Timestamp timestamp, final long transactionTypeID, final Date inscanDate, final boolean bDelayInCirc) throws ServerArchipelException {
		final Scan scan = uniqueItem.makeScan(getSession().toUserSession(), transactionTypeID);
		scan.setScanTimestamp(new Timestamp(timestamp.getTime()));

		// Year, week and day number are taken from the scan timestamp
		Date importedDate = new java.sql.Date(timestamp.getTime());
		scan.setYear(ABSDateUtils.getYearNumberOfWeek(importedDate));
		scan.setWeek(ABSDateUtils.getWeekNumber(importedDate));
		scan.setDayNo(ABSDateUtils.getABSDayOfWeek(importedDate));
		
		// Business unit is always the item's original business unit
		scan.setBusinessUnit(uniqueItem.getBusinessUnit());
		// Status
		scan.setStatus(bDelayInCirc ? getStatus("30") : getStatus("20"));
		scan.setIssueDate(date);
		scan.setDaysLate(0);
		scan.setReasonCode(uniqueItem.getUniqueItemFixedInfo().getReasonCode());
		scan.setQualityGrade(uniqueItem.getUniqueItemFixedInfo().getQualityGrade());

		pdScan.create(scan);
		if (uniqueItem.getUniqueItemFixedInfo().getFirstIssueDate() == null) uniqueItem.getUniqueItemFixedInfo().setFirstIssueDate(inscanDate);
		uniqueItem.getUniqueItemFixedInfo().setLastIssueDate(inscanDate);
		// Increase numberofIssues
		if (!bDelayInCirc) uniqueItem.getUniqueItemFixedInfo().setNumberOfIssues(uniqueItem.getUniqueItemFixedInfo().getNumberOfIssues() + 1);

		if (uniqueItem.getStartRentFrom() != 4 && uniqueItem.getStartRentFrom() != 5) {
			uniqueItem.getUniqueItemFixedInfo().setEndDateFullRent(pdProductListPerCustomer.getEndDateFullRent(uniqueItem.getCustomer().getID(), uniqueItem.getProduct().getID(), uniqueItem.getSizeDefinition().getID(), uniqueItem.getFinishingMethod().getID(), uniqueItem.getUniqueItemFixedInfo().getDaysInCircPrevIssue()));
		}

		if (uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate() != null) uniqueItem.getUniqueItemFixedInfo().setDaysInStockPrevious(uniqueItem.getUniqueItemFixedInfo().getDaysInStockPrevious() + ABSDateUtils.getDaysBetween(date, uniqueItem.getUniqueItemFixedInfo().getLastOnStockDate()));

		pdUniqueItemFixedInfo.storeInfo(uniqueItem.getUniqueItemFixedInfo());
		pdUniqueItem.createWebServiceTransaction(uniqueItem, "U", scan.getID());

		if (!bDelayInCirc) pdIssueHistory.updateInCirculationDate(uniqueItem.getID(), date);
	}

	public int treatmentCheckNeeded(final UniqueItemScanInfo uisi) throws ServerArchipelException {
		return treatmentCheckNeeded(-1, uisi);
	}
  protected PDTreatmentCheckScheme pdTreatmentCheckScheme;
  protected PDTreatmentCheckSchemeDetail pdTreatmentCheckSchemeDetail;
  protected PDPlantProductSettings pdPlantProductSettings;
  protected PDPLPCTreatmentCheckScheme pdPLPCTreatmentCheckScheme;
  protected PDBagTag pdBagTag;
  protected PDDay pdDay;
  protected PDUniqueItemReturnRent pdUniqueItemReturnRent;
	protected PDActiveStockDeliveryDetail pdActiveStockDeliveryDetail;
	protected PDActiveStockLocation pdActiveStockLocation;
	protected PDActivity pdActivity;
	protected PDAlternativeSizeDefinition pdAlternativeSizeDefinition;
	protected PDAutomaticFlag pdAutomaticFlag;
	protected PDBundleSortBox pdBundleSortBox;
	protected PDBusinessUnit pdBusinessUnit;
	protected PDCleanroomBatch pdCleanroomBatch;
	protected PDCleanroomBatchContent pdCleanroomBatchContent;
	protected PDContainerScan pdContainerScan;
	protected PDCountry pdCountry;
	protected PDCustomerActivities pdCustomerActivities;
	protected PDCustomerDeliveryScheme pdCustomerDeliveryScheme;
	protected PDCustomerExtraInfo pdCustomerExtraInfo;
	protected PDCustomerGarmentDispenser pdCustomerGarmentDispenser;
	protected PDCustomerRagReason pdCustomerRagReason;
	protected PDCustomerReissuePrice pdCustomerReissuePrice;
	protected PDDeliveryLoad pdDeliveryLoad;
	protected PDDeliveryLoadDetail pdDeliveryLoadDetail;
	protected PDDeliveryScheme pdDeliveryScheme;
	protected PDGarmentBatch pdGarmentBatch;
	protected PDGarmentBatchSort pdGarmentBatchSort;
	protected PDImage pdImage;
	protected PDInternalBUActivities pdInternalBUActivities;
	protected PDInvoiceHeader pdInvoiceHeader;
	protected PDLabelLayout pdLabelLayout;
	protected PDLocker pdLocker;
	protected PDMobileDevice pdMobileDevice;
	protected PDModification pdModification;
	protected PDNonUniqueItem pdNonUniqueItem;
	protected PDOutOfCirculationHistory pdOutOfCirculationHistory;
	protected PDOutOfStockHistory pdOutOfStockHistory;
	protected PDPackContents pdPackContents;
	protected PDPackingNote pdPackingNote;
	protected PDPackingNoteLine pdPackingNoteLine;
	protected PDPickList pdPickList;
	protected PDPickListLine pdPickListLine;
	protected PDPlant pdPlant;
	protected PDPlantDepartment pdPlantDepartment;
	protected PDPlantDeptPerCustAct pdPlantDeptPerCustAct;
	protected PDPlantDeptPerCustActDept pdPlantDeptPerCustActDept;
	protected PDProductConversionLine pdProductConversionLine;
	protected PDProductConversionSize pdProductConversionSize;
	protected PDProductFinishingMethod pdProductFinishingMethod;
	protected PDProductListPerDistributionPoint pdProductListPerDistributionPoint;
	protected PDProductORPack pdProductORPack;
	protected PDProductSize pdProductSize;
	protected PDPurchaseOrderLine pdPurchaseOrderLine;
	protected PDRagReason pdRagReason;
	protected PDRepairHistory pdRepairHistory;
	protected PDRouteStop pdRouteStop;
	protected PDSortBatch pdSortBatch;
	protected PDSortBatchContents pdSortBatchContents;
	protected PDSortBatchDefinition pdSortBatchDefinition;
	protected PDStandardDelivery pdStandardDelivery;
	protected PDStandardDeliveryLine pdStandardDeliveryLine;
	protected PDStay pdStay;
	protected PDStockRoom pdStockRoom;
	protected PDStockRoomLocation pdStockRoomLocation;
	protected PDStockTransferHeader pdStockTransferHeader;
	protected PDTreatmentScan pdTreatmentScan;
	protected PDTruck pdTruck;
	protected PDUniqueBundleItemLink pdUniqueBundleItemLink;
	protected PDUniqueIdConfiguration pdUniqueIdConfiguration;
	protected PDUniqueItemImage pdUniqueItemImage;
	protected PDUniqueItemLoss pdUniqueItemLoss;
	protected PDUniqueORPack pdUniqueORPack;
	protected PDUnrelatedLoan pdUnrelatedLoan;
	protected PDWearerEmploymentLink pdWearerEmploymentLink;
	protected PDWearerTempAssignment pdWearerTempAssignment;
	protected PDCleanroomBatchCountContent pdCleanroomBatchCountContent;
	protected PDCleanroomBatchCustomer pdCleanroomBatchCust;
	protected PDDeliveryLoadDetailScan pdDeliveryLoadDetailScan;
	protected PDFabricCharge pdFabricCharge;
	protected PDGarmentBatchScan pdGarmentBatchScan;
	protected PDLocationType pdLocationType;
	protected PDPickListLineLocation pdPickListLineLocation;
	protected PDPickListStockTransaction pdPickListStockTransaction;
	protected PDProductListPerCustomer pdPlpc;
	protected PDResValSchemePerPLPCReasonCode pdResValSchemePerPLPCReasonCode;
	protected PDStockTransferLine pdStockTransferLine;
	protected PDUniqueORPackRagContents pdUniqueORPackRagContents;
	protected PDUniqueORPackUniqueContents pdUniqueORPackUniqueContents;
	protected PDWebServiceTransaction pdWebServiceTransaction;
	protected PDProductGroup pdProductGroup;
	protected UniqueItemProcessor uniqueItemProcessor;
	protected GarmentService garmentService;
	protected DeliveryService deliveryService;
	protected ReturnToStockService returnToStockService;

	// State of the scan in progress
	protected UniqueBundle uniqueBundle;
	protected RouteStop outgoingRouteStop;
	protected StandardDeliveryLine currentSdl;
	protected ArrayList allStandardDeliveries;
	protected StockRoomLocation stockRoomLocation;
	protected boolean increaseWashes;
	protected Timestamp lastOutscanDate;
	protected Date plannedDeliveryDate;

  public int treatmentCheckNeeded(int dialogType, UniqueItemScanInfo uisi) throws ServerArchipelException
  {
    TreatmentCheckScheme tcs = null;
    PlantProductSettings pps = null;
    ProductListPerCustomer plpc = null;
    boolean isValidForNumberOfWashes = false;

    if (!uisi.isPoolItem())
    {
      plpc = (ProductListPerCustomer) pdProductListPerCustomer.getPLPCForNonPoolItem(uisi.getId(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID());
    }
    else
    {
      if (uisi.getRelatedCustomerID() > 0)
      {
        plpc = pdProductListPerCustomer.getProductListPerCustomer(Date.valueOf(LocalDate.now()), uisi.getRelatedCustomerID(), uisi.getProductID(), uisi.getSizeID(), uisi.getFinishingMethodID(), -1,
            false, true, false, false);
      }
    }
    if (plpc != null)
    {
      tcs = plpc.getTreatmentCheckScheme();
    }
    if (tcs == null)
    {
      pps = pdPlantProductSettings.getUnique(uisi.getPlantID(), uisi.getProductID());
      if (pps != null)
      {
        tcs = pps.getTreatmentCheckScheme();
      }
    }
    if (tcs == null)
    {
      tcs = pdProduct.getTreatmentCheckScheme(uisi.getProductID());
    }

    if (tcs != null && tcs.getID() != 0)
    {
      try
      {
        pdTreatmentCheckScheme.load(tcs);
      }
      catch (Exception ex)
      {
        if (ex instanceof NoDataFoundException)
        {
          // No treatment check scheme defined
          return 0;
        }
        ExceptionHandlerServer.handle(ex);
      }
      char countWashesAt = this.getCountWashesAt();
      int actualNumberOfWashes = pdUniqueItem.getActualNumberOfWashes(uisi.getId());
      int numberOfWashes = actualNumberOfWashes + 1;
      // Dialog type 11 with washes counted at inscan, and dialog type 1 with washes counted
      // at outscan, use the actual number of washes
      if (dialogType == 11 && countWashesAt == 'I')
      {
        numberOfWashes = actualNumberOfWashes;
      }
      if (dialogType == 1 && countWashesAt == 'O')
      {
        numberOfWashes = actualNumberOfWashes;
      }
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("tcsd.treatmentcheckscheme_id", 1, Long.valueOf(tcs.getID()), 9);
      ArrayList tcsdList = pdTreatmentCheckSchemeDetail.getCollection(sc);
      if (tcsdList.isEmpty())
      {
        //There are no detail records in the treatment check scheme connected to the treatment check scheme
        return 0;
      }
      //Determine when to add flag
      boolean addFlag = true;
      // If the dialogType is -1, then no check on countWashesAt to determine when to add the flag
      if (dialogType != -1)
      {
        addFlag = false;
        long treatmentStayID = appServerCache.getStayID(1, 38, getSession().getLocale());
        if (countWashesAt == 'O')
        {
          if (dialogType == 2 && uisi.getStayID() != treatmentStayID
              || dialogType == 22 
              || dialogType == 57
              || dialogType == 11 && uisi.getStayID() != treatmentStayID)
          {
            addFlag = true;
          }
        }
        //If countWashesAt is I the flag is added for dialog type 1, or for dialog type 2 when the previous stay is the outscan stay
        if (countWashesAt == 'I')
        {
          if (dialogType == 1)
          {
            addFlag = true;
          }
          if (dialogType == 2)
          {
            long outscanStayID = appServerCache.getStayID(1, 20, getSession().getLocale());
            if (uisi.getPrevStayID() == outscanStayID)
            {
              addFlag = true;
            }
          }
        }
      }
      boolean haveOneWithProhibitDelivery = false;
      Date sysDate = Date.valueOf(LocalDate.now());
      for(Iterator it = tcsdList.iterator(); it.hasNext();)
      {
        TreatmentCheckSchemeDetail current = (TreatmentCheckSchemeDetail) it.next();
        if(current.isValidForNumberOfWashes(numberOfWashes))
        {
          isValidForNumberOfWashes = true;
          boolean processDetail = true;
          if(current.getCheckPercentage() < 100 && plpc != null)
          {
            PLPCTreatmentCheckScheme plpctcs = new PLPCTreatmentCheckScheme(current.getID());
            plpctcs.setProductListPerCustomer(plpc);
            long ID = pdPLPCTreatmentCheckScheme.getUnique(plpctcs);
            //Match found for plCustomer and detail
            if (ID > 0)
            {
              // add previous factor to total factor
              plpctcs.setFactor(plpctcs.getFactor() + (current.getCheckPercentage() / (double) 100));
              if ((plpctcs.getFactor() < 1))
              {
                processDetail = false; // Unique item is skipped, because factor is under 1
              }
              else
              {
                // reset factor
                plpctcs.setFactor(plpctcs.getFactor() - 1);
              }
              // Update with added factor
              pdPLPCTreatmentCheckScheme.store(plpctcs);
            }
            else
            {
              PLPCTreatmentCheckScheme p = new PLPCTreatmentCheckScheme(current.getID());
              p.setProductListPerCustomer(new ProductListPerCustomer(plpc.getID()));          
              p.setFactor(current.getCheckPercentage() / (double) 100);
              if (p.getFactor() < 1)
              {
                processDetail = false; // Unique item is skipped, because factor is under 1
              }
              else
              {
                // reset factor
                p.setFactor(p.getFactor() - 1);
              }                      
              pdPLPCTreatmentCheckScheme.create(p);
            }  
          }
          if (processDetail && addFlag)
          {
            UniqueItemFlag uif = pdUniqueItemFlag.getUniqueItemFlag(uisi.getId(), current.getFlag().getID());
            if (uif != null && ABSDateUtils.compareSQLDates(uif.getStartDate(), sysDate) <= 0)
            {
              // Unique item flag already exists
              continue;
            }
            uif = new UniqueItemFlag(current.getFlag().getID());
            uif.setUniqueItemID(uisi.getId());
            uif.setStartDate(Date.valueOf(LocalDate.now()));
            uif.setFreeText(null);
            uif.setTreatmentType(current.getTreatmentType());
            pdUniqueItemFlag.create(uif);
            if(!haveOneWithProhibitDelivery)
            {
              Flag flag = new Flag(current.getFlag().getID());
              pdFlag.load(flag);
              if(flag.isProhibitDelivery())
              {
                haveOneWithProhibitDelivery = true;
              }
            }
          }
        }
      }
      if(!isValidForNumberOfWashes)
      {
        return 0;
      }
      if(haveOneWithProhibitDelivery)
      {
        return 2;
      }
      return 1;
    }
    // No treatment check scheme defined
    return 0;
  }

  public long createIssueHistory(IssueHistory issueHistory) throws ServerArchipelException
  {
    return pdIssueHistory.create(issueHistory);
  }

  public int getInscanBundle() throws ServerArchipelException
  {
    try
    {
      return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "INSCANBUNDLE");
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " INSCANBUNDLE " + res.getString("systemsetting_"), false, true);
    }
    return 1;
  }

  public BagTagScanInfo getBagTagInfoForScan(String IDCode, Date pickUpDate, Route pickUpRoute) throws ServerArchipelException, ScanException
  {
    try
    {
      BagTagScanInfo uisi = pdBagTag.getBagTagScanInfo(IDCode);
      if (uisi == null)
      {
        throw new ScanException(res.getString("msgBagTagNotExist"));
      }
      if (uisi.getStayNr() == 50 || uisi.getStayNr() == 70)
      {
        return null;
      }
      DistributionPoint dip = new DistributionPoint(uisi.getDipID());
      pdDistributionPoint.load(dip);
      uisi.setPriority(pdCustomer.getCustomerSortingPriority(uisi.getCustomerID()));
      ArrayList stops = pdRoute.getRoutesInfoForBagTag(uisi.getCustomerID(), pickUpDate, pickUpRoute, dip.getDeliveryPoint().getID());
      if (stops != null && !stops.isEmpty())
      {
        Stop picukUpStop = (Stop) stops.get(0);
        Stop returnStop = (Stop) stops.get(1);
        uisi.setPickUpDate(pickUpDate);
        if (picukUpStop != null)
        {
          uisi.setPickUpStopID(picukUpStop.getID());
          uisi.setPikUpRouteID(picukUpStop.getRouteControl().getRoute().getID());
        }
        if (returnStop != null)
        {
          uisi.setBagTagStopID(returnStop.getID());
          uisi.setBagTagRouteControlID(returnStop.getRouteControl().getID());
          uisi.setRouteId(returnStop.getRouteControl().getRoute().getID());
          pdRoute.load(returnStop.getRouteControl().getRoute());
          uisi.setRouteNumber(returnStop.getRouteControl().getRoute().getRouteNumber());
          uisi.setRouteDesc(returnStop.getRouteControl().getRoute().getDescription());
          uisi.setRouteColor(returnStop.getRouteControl().getRoute().getColor());
          uisi.setRouteTextColor(returnStop.getRouteControl().getRoute().getTextColor());
          uisi.setRoutePackingDeadLine(returnStop.getRouteControl().getRoute().getPackingDeadLine());
          Day dayRouteControl = new Day(ABSDateUtils.getABSDayOfWeek(returnStop.getRouteControl().getDrivingDate()));
          pdDay.loadInfo(dayRouteControl);
          uisi.setDay(dayRouteControl.getDescription(getSession().getCurrentLanguage()).getDescription());
          uisi.setBagTagPlannedDeliveryDate(returnStop.getRouteControl().getDrivingDate());
        }
      }
      return uisi;
    }
    catch (ScanException se)
    {
      throw se;
    }
    catch (Exception ex)
    {
      ExceptionHandlerServer.handle(ex);
    }
    return null;
  }

  public void processReceiveScanBagTag(BagTagScanInfo bagTagScanInfo) throws ServerArchipelException
  {
    DistributionPoint dip = null;
    if (bagTagScanInfo.getBagTagRouteControlID() <= 0 && bagTagScanInfo.getRouteId() > 0)
    {
      Route bagTagRoute = new Route(bagTagScanInfo.getRouteId());
      // Create the route control when the bag tag has none yet
      RouteControl rc = this.createRouteControl(bagTagRoute, bagTagScanInfo.getBagTagPlannedDeliveryDate());
      if (rc != null)
      {
        bagTagScanInfo.setBagTagRouteControlID(rc.getID());
        dip = new DistributionPoint(bagTagScanInfo.getDipID());
        pdDistributionPoint.load(dip);
        Stop stop = pdStop.getStopForCustomerForRoute(bagTagScanInfo.getCustomerID(), bagTagScanInfo.getRouteId(), bagTagScanInfo.getBagTagPlannedDeliveryDate(), dip.getDeliveryPoint().getID());
        if (stop != null)
        {
          bagTagScanInfo.setBagTagStopID(stop.getID());
        }
      }
    }
    if (bagTagScanInfo.getBagTagRouteControlID() > 0 && bagTagScanInfo.getBagTagStopID() <= 0)
    {
      Stop returnStop = new Stop();
      returnStop.setRouteControl(new RouteControl(bagTagScanInfo.getBagTagRouteControlID()));
      returnStop.setCustomer(new Customer(bagTagScanInfo.getCustomerID()));
      returnStop.setStatus(0);
      returnStop.setStopNumber(0);
      if (dip != null)
      {
        returnStop.setDeliveryPoint(dip.getDeliveryPoint());
      }
      bagTagScanInfo.setBagTagStopID(pdStop.create(returnStop));
    }
    // Process the receive scan for the bagtag
    pdBagTag.processReceiveScanBagTag(bagTagScanInfo);
  }

  protected void createUniqueItemReturnRent(UniqueItem uniqueitem, Date currentDate,
      boolean minRent, Customer cust) throws ServerArchipelException
  {
    int noOfWeeks = 0, noOfWeeksInCirc = 0, noOfWeeksLeft = 0, noOfWeeksMinRent = 0, noOfWeeksLeftMinRent = 0;
    Date startDateReturnRent = currentDate, endDateReturnRent = null;
    int minReturnRentPriority = systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "MINRENTRETURNRENTPRIORITY");

    if (cust != null)
    {
      if (!minRent)
      {
        noOfWeeks = cust.getReturnRentWeeks();
        // if customer allows to charge min rent and minrent is greater than zero and 
        // last issue date is not null
        // then calculate noOfWeeks left after taking minrent into consideration
        if (cust.getAllowChargeMinRent() == 1 && cust.getMinRentWeeks() > 0 
            && uniqueitem.getUniqueItemFixedInfo() != null 
            && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null)
        {
          noOfWeeksMinRent = cust.getMinRentWeeks();
          noOfWeeksInCirc = ABSDateUtils.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
          noOfWeeksLeftMinRent = noOfWeeksMinRent - noOfWeeksInCirc;
          // check whether the return rent start date falls within the remaining minrent period
          Date endDateMinRent = ABSDateUtils.getDatePlusDays(currentDate, (noOfWeeksLeftMinRent - 1) * 7);
          if (ABSDateUtils.compareSQLDates(startDateReturnRent, endDateMinRent) <= 0)
          {
            // Setting value 1: return rent after minrent, minus the remaining minrent weeks
            // Setting value 3: return rent starts after the end of minrent
            // Any other value: no change
            switch (minReturnRentPriority)
            {
              case 3:
                // all return rent weeks start after minrent, without substracting weeks
                startDateReturnRent = ABSDateUtils.getDatePlusDays(endDateMinRent, 7);
                endDateReturnRent = ABSDateUtils.getDatePlusDays(startDateReturnRent, (noOfWeeks - 1) * 7);
                break;
              case 1:
                // returnrent created after minrent and substract minrent weeks
                noOfWeeksLeft = noOfWeeks - noOfWeeksLeftMinRent;
                if (noOfWeeksLeft > 0)
                {
                  noOfWeeks = noOfWeeksLeft;
                  // return rent week start date is the minrent end date
                  startDateReturnRent = endDateMinRent;
                  endDateReturnRent = ABSDateUtils.getDatePlusDays(startDateReturnRent, (noOfWeeksLeft * 7));
                }
                noOfWeeks = noOfWeeksLeft;
                break;
              default:
                break;
            }
          }
        }
      }
      else
      {
        // create min rent weeks
        noOfWeeks = cust.getMinRentWeeks();
        // based on minrentweeks and last Issue date database = calculate how many weeks left
        if (uniqueitem.getUniqueItemFixedInfo() != null && uniqueitem.getUniqueItemFixedInfo().getLastIssueDate() != null)
        {
          noOfWeeksInCirc = ABSDateUtils.getNoDaysInBetween(currentDate, uniqueitem.getUniqueItemFixedInfo().getLastIssueDate()) / 7;
          noOfWeeksLeft = noOfWeeks - noOfWeeksInCirc;
          noOfWeeks = noOfWeeksLeft;
        }
      }
    }

    if (endDateReturnRent == null)
    {
      // return rent week start date should be the current date and end date should be cal as follow
      // -1 is because endDateReturnRent is consider also the full day of noOfWeeks*7 days
      endDateReturnRent = ABSDateUtils.getDatePlusDays(currentDate, (noOfWeeks - 1) * 7);
    }
    for (int w = 0; w < noOfWeeks; w++)
    {
      // create unique item return rent
      UniqueItemReturnRent uniqueItemReturnRent = new UniqueItemReturnRent();
      uniqueItemReturnRent.setUniqueItemLink(new UniqueItemLink(uniqueitem.getID()));
      uniqueItemReturnRent.setReturnRentType(minRent ? 2 : 1);
      uniqueItemReturnRent.setCustomerLink(new CustomerLink(uniqueitem.getCustomer().getID()));
      uniqueItemReturnRent.setWearerEmploymentLink(new WearerEmploymentLink(((UniqueItemNonPool) uniqueitem).getWearerEmployment().getID()));
      uniqueItemReturnRent.setProduct(uniqueitem.getSubstituteProduct() == null ? uniqueitem.getProduct() : uniqueitem.getSubstituteProduct());
      uniqueItemReturnRent.setSizeDefinition(uniqueitem.getSubstituteSizeDefinition() == null ? uniqueitem.getSizeDefinition() : uniqueitem.getSubstituteSizeDefinition());
      uniqueItemReturnRent.setFinishingMethod(uniqueitem.getFinishingMethod());
      uniqueItemReturnRent.setOutofcircDate(currentDate);
      uniqueItemReturnRent.setEndDateReturnRent(endDateReturnRent);
      uniqueItemReturnRent.setRentYear(ABSDateUtils.getYearNumber(ABSDateUtils.getDatePlusDays(startDateReturnRent, w * 7)));
      uniqueItemReturnRent.setRentWeek(ABSDateUtils.getWeekNumber(ABSDateUtils.getDatePlusDays(startDateReturnRent, w * 7)));
      try
      {
        pdUniqueItemReturnRent.create(uniqueItemReturnRent);
      }
      catch (Exception e)
      {
        ExceptionHandlerServer.addToLog("The uniqueItemReturnRent already exists because the item is returned in the same week to the same customer!");
      }
    }
  }

  protected Session getSession()
  {
    return ServerSessionMgr.getCurrentSession();
  }

  /**
   * @param lotDeliveryDate The lotDeliveryDate to set.
   */
  public void setLotDeliveryDate(java.sql.Date lotDeliveryDate)
  {
    this.lotDeliveryDate = lotDeliveryDate;
  }
  
  public String getCurrentBatchNumber()
  {
    return batchNumber;
  }
  
  public void setIsPrepAndEmbChargeOn1stInv(int isPrepAndEmbChargeOn1stInv)
  {
    this.isPrepAndEmbChargeOn1stInv = isPrepAndEmbChargeOn1stInv;
  }

}
