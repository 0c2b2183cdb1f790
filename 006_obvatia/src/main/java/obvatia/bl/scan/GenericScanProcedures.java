package obvatia.bl.scan;

import obvatia.bl.ABSModules;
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

public class GenericScanProcedures implements MethodObject {
    //Resources
    protected ABSResourceBundle res;

    //Services
    protected HelperService helperService;

    //Data Access
    protected PDProductListPerCustomer pdProductListPerCustomer;
    protected PDRoute pdRoute;
    protected PDStatus pdStatus;
    protected PDFlagOptions pdFlagOptions;
    protected PricesPDHelper pdPrices;
    protected PDBatchJob pdBatchJob;
    protected PDSortingColor pdSortingColor;
    protected PDCustomerProcessList pdCustomerProcessList;

    //Variables
    protected PlantProcess plantProcess;
    private ArrayList scanStatuses;
    protected HashMap<String, ArrayList<FlagOptions>> flagOptionsPerDialog;
    protected String matStorageModuleValue, companyName;
    protected boolean useMatStorage, useSortingSystem, useDVTSortingSystem, useBatchInscan, usePrintCrSticker, useMultiPlantSettings;
    protected boolean hasCustomerConversionProduct;
    protected boolean hasModuleNODELIVERYREASONS;
    protected boolean useBatchJob;
    protected boolean isOutscanPlantDeptCheck;
    protected boolean hasGarmentBatchSort,hasSortingSupport,hasUniqueBundlesMultiRead,checkForInternalProcessingBU,hasInternalCalc;
    protected boolean hasItemDispense;
    private int isPrepAndEmbChargeOn1stInv;
    private List<SortingColor> sortingColors;
    private List<SortingColor> usedSortingColors;
    protected boolean hasTubSorting;
    private boolean isOverAllUniqueGarmentID;

    protected Hashtable currentUniqueItems;
    protected Hashtable<PackingNote, java.util.Date> currentPackingNotes;

    protected boolean useWsp;

    protected java.sql.Date m_inscanDate;
    protected java.sql.Date lotDeliveryDate;
    protected boolean isSetInscanDate = false;

    //Garment data
    protected GarmentBatch currentGarmentBatch;
    private SortingColor lastSortingColor;
    protected boolean bDelayInCirc;

    protected Logger logger = LogManager.getLogger();
    private ScanProcedures scanProcedures;


    //Exceptions
    protected ScanException scanExceptionScannedContainingUIPackStatus;

    private boolean hasUniqueItemServiceModule;

    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

    public void initialize(PlantProcess aPlantProcess) throws ServerArchipelException {
        this.plantProcess = aPlantProcess;
        currentUniqueItems = new Hashtable();
        currentPackingNotes = new Hashtable<>();
        setABSResourceBundleAndDayDesc(ABSResourceBundle.getBundle("ServerMessages_Res", getSession().getLocale()));
        scanExceptionScannedContainingUIPackStatus = new ScanException(res.getString("msgStatusOfPackOfUniqueItemIs"));

        initializeDelegates();
    }

    protected void synchronizeSortingColorsForBatchJob() throws ServerArchipelException {
        if (useBatchJob) {
            usedSortingColors = new ArrayList();
            SelectionCriteria sc = new SelectionCriteria();
            sc.addCondition("orderedByColorNumber", 1, null, 9);
            sortingColors = pdSortingColor.getCollection(sc);
            if (sortingColors == null) sortingColors = new ArrayList();

            if (!sortingColors.isEmpty())
                usedSortingColors.add(sortingColors.get(sortingColors.size() - 1));

            List<SortingColor> used = pdCustomerProcessList.getUsedSortingColors();
            if (used != null && !used.isEmpty())
                usedSortingColors.addAll(used);
        }
    }

    private ArrayList getScanStatuses() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("type", 1, "UI", 1);
        if (scanStatuses == null) {
            scanStatuses = pdStatus.getCollection(sc);
            if (scanStatuses == null) scanStatuses = new ArrayList();
        }

        return scanStatuses;
    }

    protected void initializeDelegates() throws ServerArchipelException {
        if (plantProcess != null)
            pdProductListPerCustomer.setPlantProcess(plantProcess);
        pdPrices = Main.getBean(PricesPDHelper.class);

        if (plantProcess != null && plantProcess.getPlant() != null) {
            pdBatchJob.setPlantID(plantProcess.getPlant().getID());
            pdRoute.setPlantID(plantProcess.getPlant().getID());
        }
        getFlagsForMultipleDialogs();
        matStorageModuleValue = "";
        useMatStorage = false;
        useSortingSystem = false;
        useBatchJob = false;
        isOutscanPlantDeptCheck = false;
        String dvt = "";
        useDVTSortingSystem = "DVT".equals(dvt);
        useBatchInscan = false;
        useWsp = false;
        useMultiPlantSettings = false;
        usePrintCrSticker = false;
        hasUniqueBundlesMultiRead = false;

        // Without a plant process or a plant of the current business unit no plant settings can be read
        if (plantProcess == null && (getSession().getCurrentBusinessUnit() == null || getSession().getCurrentBusinessUnit().getPlant() == null)) {
            setInscanDate(java.sql.Date.valueOf(LocalDate.now()));
            return;
        }
        matStorageModuleValue = systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MATSTORAGE);
        useMatStorage = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MATSTORAGE);
        useSortingSystem = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM);
        useMultiPlantSettings = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.MULTIPLANTSETTINGS);
        dvt = systemSettingsAndModulesMgr.getModuleValueForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.SORTINGSYSTEM);
        useDVTSortingSystem = "DVT".equals(dvt);
        useBatchInscan = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.BATCHINSCAN);
        companyName = databaseSettingsCache.getCompanyShortName();
        try {
            useBatchJob = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                    getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.BATCHJOB);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        try {
        	isOutscanPlantDeptCheck = systemSettingsAndModulesMgr.getBooleanSettingValue(plantProcess == null ?
               getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "OUTSCANPLANTDEPTCHECK");
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " OUTSCANPLANTDEPTCHECK " + res.getString("systemsetting_"), false, true);
        }
        useWsp = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.WSP);
        try {
            if (getSession().getWorkstation() != null) {
                usePrintCrSticker = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                        getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.PRINTCRSTICKER);
            }
            usePrintCrSticker = usePrintCrSticker && getSession().getWorkstation().isPrintCrSticker();
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
        setInscanDate(java.sql.Date.valueOf(LocalDate.now()));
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
        hasUniqueItemServiceModule = systemSettingsAndModulesMgr.hasModule(ABSModules.UNIQUEITEMSERVICE);
        checkForInternalProcessingBU = false;
        hasInternalCalc = false;
        isOverAllUniqueGarmentID = false;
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
        isPrepAndEmbChargeOn1stInv = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "PREPANDEMBCHARGEON1STINV");
        hasTubSorting = systemSettingsAndModulesMgr.hasModuleForPlant(plantProcess == null ?
                getSession().getCurrentBusinessUnit().getPlant().getCode() : plantProcess.getPlant().getCode(), ABSModules.TUBSORTING);
        }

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
            if (flagOptionsPerDialog!= null && !flagOptionsPerDialog.isEmpty())
                return;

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

        public void setPlantProcess(PlantProcess pp) {
            this.plantProcess = pp;
        }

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
                return systemSettingsAndModulesMgr.getIntSettingValue(getSession().getCurrentBusinessUnit().getPlant(), "USETREATMENTCHECK");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " USETREATMENTCHECK " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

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
                return systemSettingsAndModulesMgr.getBooleanSettingValue(
                        getSession().getCurrentBusinessUnit().getPlant(), "OUTSCANCONFIRMROUTECHANGE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " OUTSCANCONFIRMROUTECHANGE " + res.getString("systemsetting_"), false, true);
            }
            return false;
        }

        protected int getInscanAllowHourInterval() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "INSCANALLOWHOURINTERVAL");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " INSCANALLOWHOURINTERVAL " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        protected boolean isCreateRouteControl() throws ServerArchipelException {
            try {
                int val = systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "ROUTECONTROLCREATION");
                return val == 3 || val == 4;
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting2"), false, true);
            }
            return false;
        }

        public char getCountWashesAt() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getStringSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "COUNTWASHESAT").charAt(0);
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " COUNTWASHESAT " + res.getString("systemsetting_"), false, true);
            }
            return ' ';
        }

        protected int getChargeResValueForGrade() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "CHARGERESVALUEFORGRADE");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " CHARGERESVALUEFORGRADE " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        public int getDeliveryDetermination() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "DELIVERYDETERMINATION");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " DELIVERYDETERMINATION " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

        public int getReturnDeliveryScan() throws ServerArchipelException {
            try {
                return systemSettingsAndModulesMgr.getIntSettingValue(plantProcess == null ? getSession().getCurrentBusinessUnit().getPlant() : plantProcess.getPlant(), "RETURNDELIVERYSCAN");
            } catch (Exception ex) {
                ExceptionHandlerServer.handle(ex, res.getString("Scanning"), res.getString("Error_getting1") + " RETURNDELIVERYSCAN " + res.getString("systemsetting_"), false, true);
            }
            return 0;
        }

}
