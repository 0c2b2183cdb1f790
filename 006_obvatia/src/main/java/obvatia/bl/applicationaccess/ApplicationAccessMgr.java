package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MUAResetCredentialsService;
import obvatia.bl.loadbalancer.ServerLoadBalancer;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.cache.CacheManager;
import obvatia.dal.AbsTransactional;
import obvatia.dal.PDSelectionCriteria;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.DatabaseLogging;
import obvatia.dal.applicationaccess.PDATableList;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobPart;
import obvatia.dal.applicationaccess.PDAbsLogStackTrace;
import obvatia.dal.applicationaccess.PDAccessRightsList;
import obvatia.dal.applicationaccess.PDAccessRightsViolation;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDApplicationServerMessage;
import obvatia.dal.applicationaccess.PDBIUserAccess;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDDwhSettings;
import obvatia.dal.applicationaccess.PDDwhSettingsPerTable;
import obvatia.dal.applicationaccess.PDDwhString;
import obvatia.dal.applicationaccess.PDGeneralUserInstructionPerCust;
import obvatia.dal.applicationaccess.PDGlobalModule;
import obvatia.dal.applicationaccess.PDGrid;
import obvatia.dal.applicationaccess.PDGridColumn;
import obvatia.dal.applicationaccess.PDGridView;
import obvatia.dal.applicationaccess.PDLabelPrintEngine;
import obvatia.dal.applicationaccess.PDLabelPrinter;
import obvatia.dal.applicationaccess.PDLastUsedGridView;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoAdjustment;
import obvatia.dal.applicationaccess.PDMenu;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDPeakUsers;
import obvatia.dal.applicationaccess.PDPlantProcess;
import obvatia.dal.applicationaccess.PDPrintQueue;
import obvatia.dal.applicationaccess.PDPrintQueueResidentialItem;
import obvatia.dal.applicationaccess.PDPrinter;
import obvatia.dal.applicationaccess.PDProcess;
import obvatia.dal.applicationaccess.PDPurgePlantConfig;
import obvatia.dal.applicationaccess.PDPurgeTable;
import obvatia.dal.applicationaccess.PDReportParam;
import obvatia.dal.applicationaccess.PDReportServerCluster;
import obvatia.dal.applicationaccess.PDRestResourceUser;
import obvatia.dal.applicationaccess.PDSorTexxDeviceConfig;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDUserAccessRightsList;
import obvatia.dal.applicationaccess.PDUserGroup;
import obvatia.dal.applicationaccess.PDUserGroupPerUserDefinedRpt;
import obvatia.dal.applicationaccess.PDUserGroupPerWorkflow;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.applicationaccess.PDUserInstructionType;
import obvatia.dal.applicationaccess.PDViewColumn;
import obvatia.dal.applicationaccess.PDViewFilter;
import obvatia.dal.applicationaccess.PDViewMiscFilter;
import obvatia.dal.applicationaccess.PDViewTableListDetails;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWebMenuDialogInvFrequency;
import obvatia.dal.applicationaccess.PDWebMenuGroup;
import obvatia.dal.applicationaccess.PDWebPortalEvent;
import obvatia.dal.applicationaccess.PDWebServiceProcess;
import obvatia.dal.applicationaccess.PDWebUserDialog;
import obvatia.dal.applicationaccess.PDWebUserGridSettings;
import obvatia.dal.applicationaccess.PDWebUserSearchSettings;
import obvatia.dal.applicationaccess.PDWorkflow;
import obvatia.dal.applicationaccess.PDWorkflowStep;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.applicationaccess.PDWorkstationPrinter;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.dal.customer.PDWEBUser;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.delivery.PDPackingNote;
import obvatia.dal.delivery.PDStatus;
import obvatia.dal.garment.PDLabelLayout;
import obvatia.dal.garment.PDSoundConfiguration;
import obvatia.dal.garment.PDStay;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.product.PDModificationGroup;
import obvatia.dal.uhf.PDUhfReaderModel;
import obvatia.dal.uhf.PDUhfRegion;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.exceptions.ServerArchipelException;
import obvatia.server.AppServerMgr;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.security.RefreshTokenService;
import obvatia.util.SelectionCriteria;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private static final String SPACE = " ";

    private static final String MSG_ERROR_OCCURED_WHILE_TRYING_TO_START_PROCESS = "msgError_occured_while_trying_to_start_process";

    /**
     * Public prefix for database health check report names.
     */
    public static final String DATABASE_HEALTH_CHECK_REPORT = "DatabaseHealthCheckReport_";

    private static final Logger logger = LogManager.getLogger();

    private PDMenu pdMenu;
    private PDMenuItem pdMenuItem;
    private PDDialogs pdDialogs;
    private PDSysUserProfile pdSysUserProfile;
    private PDStatus pdStatus;
    private PDStay pdStay;
    private PDUserGroup pdUserGroup;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDSorTexxDeviceConfig pdSorTexxDeviceConfig;
    private PDLabelPrintEngine pdEngine;
    private PDLabelPrinter pdLabelPrinter;
    private PDPrintQueue pdPrintQueue;
    private PDPrintQueueResidentialItem pdPrintQueueResidentialItem;
    private PDWorkstationPrinter pdWorkstationPrinter;
    private PDProcess pdProcess;
    private PDPlantProcess pdPlantProcess;
    private PDApplicationServer pdApplicationServer;
    private PDReportParam pdReportParam;
    private PDPrinter pdPrinter;
    private PDUserGroupPerUserDefinedRpt pdUserGroupPerUserDefinedRpt;
    private PDUhfReaderModel pdUhfReaderModel;
    private PDUhfRegion pdUhfRegion;
    private PDLabelLayout pdLabelLayout;
    private PDUserInstructionPerScreen pdUserInstructionPerScreen;
    private PDGeneralUserInstructionPerCust pdGeneralUserInstructionPerCust;
    private PDPlant pdPlant;
    private PDBusinessUnit pdBusinessUnit;
    private PDDwhSettings pdDwhSettings;
    private PDDwhSettingsPerTable pdDwhSettingsPerTable;
    private PDAbsLog pdAbsLog;
    private PDAbsLogStackTrace pdAbsLogStackTrace;
    private PDAbsLogProcessJob pdAbsLogProcessJob;
    private PDAbsLogProcessJobPart pdAbsLogProcessJobPart;
    private PDPurgeTable pdPurgeTable;
    private PDPurgePlantConfig pdPurgePlantConfig;
    private PDLanguage pdLanguage;
    private PDLicenseLanguage pdLicenseLanguage;
    private PDReportServerCluster pdReportServerCluster;
    private PDDwhString pdDwhString;
    private PDWorkstation pdWorkstation;
    private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    private PDWebUserDialog pdWebUserDialog;
    private PDWEBUser pdWebUser;
    private PDWebMenuGroup pdWebMenuGroup;
    private PDWebMenuDialog pdWebMenuDialog;
    private PDWebPortalEvent pdWebPortalEvent;
    private PDWebUserGridSettings pdWebUserGridSettings;
    private PDWebUserSearchSettings pdWebUserSearchSettings;
    private PDGrid pdGrid;
    private PDGridColumn pdGridColumn;
    private PDGridView pdGridView;
    private PDViewColumn pdViewColumn;
    private PDViewFilter pdViewFilter;
    private PDViewMiscFilter pdViewMiscFilter;
    private PDSelectionCriteria pdSelectionCriteria;
    private PDLastUsedGridView pdLastUsedGridView;
    private PDAppServerCluster pdAppServerCluster;
    private PDAccessRightsList pdAccessRightsList;
    private PDUserAccessRightsList pdUserAccessRightsList;
    private PDUserGroupPerWorkflow pdUserGroupPerWorkflow;
    private PDWorkflowStep pdWorkflowStep;
    private PDWorkflow pdWorkflow;
    private PDPeakUsers pdPeakUsers;
    private PDSysUserProfile pdSYSUser;
    private PDSoundConfiguration pdSoundConfiguration;
    private PDWorkstationPLCConfig pdWorkstationPLCConfig;
    private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
    private PDUserInstructionType pdUserInstructionType;
    private PDLicenseInfo pdLicenseInfo;
    private PDApplicationServerMessage pdApplicationServerMessage;
    private PDLicenseInfoAdjustment pdLicenseInfoAdjustment;
    private PDCustomer pdCustomer;
    private PDDatabaseScript pdDatabaseScript;
    private PDModificationGroup pdModificationGroup;
    private PDSystemSetting pdSystemSetting;
    private PDBIUserAccess pdBIUserAccess;
    private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private PDWebMenuDialogInvFrequency pdWebMenuDialogInvFrequency;
    private PDAccessRightsViolation pdAccessRightsViolation;
    private PDMUACustomerSettings pdMUACustomerSettings;
    private PDWearer pdWearer;
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private ServerLoadBalancer serverLoadBalancer;
    private AuthenticationMgr authenticationMgr;
    private AppServerConfig appServerConfig;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private AppServerMgr appServerMgr;
    private PDRestResourceUser pdRestResourceUser;
    private PDPackingNote pdPackingNote;
    private PDGlobalModule pdGlobalModule;
    private DatabaseLogging databaseLogging;
    private PDWebServiceProcess pdWebServiceProcess;
    private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
    private PDPeripheralAgent pdPeripheralAgent;
    private RefreshTokenService refreshTokenService;
    private MUAResetCredentialsService muaResetCredentialsService;
    private PDATableList pdTablelist;
    private PDViewTableListDetails pdTableDetails;

    @Override
    public List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
        return pdMenu.getMenusPerUserGroup(userGroupID, menus);
    }

    @Override
    public ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
        return pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
        return pdMenu.updateMenusPerUserGroup(userGroupID, menus);
    }

    @Override
    public List<Menu> getMenuTree(long plantID) throws ServerArchipelException {
        return pdMenu.getMenuTree(plantID);
    }

    @Override
    public List<Menu> getMenuCollectionPerSystemUser(long userGroupID, long plantID)
            throws ServerArchipelException {
        return pdMenu.getCollectionPerSystemUser(userGroupID, plantID);
    }

    @Override
    public List<Dialogs> getAllLicensedDialogs(SelectionCriteria sc) throws ServerArchipelException {
        return pdDialogs.getCollectionLicensed(sc);
    }

    @Override
    public List<Dialogs> getAllLicensedDialogsForPlant(SelectionCriteria sc, long plantID)
            throws ServerArchipelException {
        return pdDialogs.getCollectionLicensedForPlant(sc, plantID);
    }

    /**
     * Marks the given dialogs as inactive in one committed call. The list is passed on as given,
     * untyped.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException {
        pdDialogs.setDialogsToInactive(idList);
    }

    @Override
    public ArrayList getPlantsForUserGroup(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getPlantsForUserGroup(userGroupID);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public long addSystemUser(PersistentObject obj) throws ServerArchipelException {

        SysUserProfile user = (SysUserProfile) obj;

        long id = genericCreate(user);
        if (id != 0)
            appServerCache.updateSysUsersInfo(id, user);
        return id;
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void updateSystemUser(PersistentObject obj) throws ServerArchipelException {

        SysUserProfile user = (SysUserProfile) obj;

        genericUpdate(user);
        if (user != null)
            appServerCache.updateSysUsersInfo(user.getID(), user);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public void deleteSystemUser(long id) throws ServerArchipelException {
        genericDelete(id, SysUserProfile.class);
        if (id != 0)
            appServerCache.updateSysUsersInfo(id, null);
    }

    @Override
    public BIUserAccess findBIUser(String userName) throws ServerArchipelException {
        return pdBIUserAccess.findBIUser(userName);
    }

    @Override
    public SysUserProfile getABSSysUser() throws ServerArchipelException {
        return pdSysUserProfile.getABSSysUser();
    }

    @Override
    public ArrayList getUserGroupsForPlant(long plantID) throws ServerArchipelException {
        return pdUserGroup.getUserGroupsForPlant(plantID);
    }

    @Override
    public UserGroup getUserGroup(long userGroupID) throws ServerArchipelException {

        UserGroup ug = new UserGroup(userGroupID);
        pdUserGroup.load(ug);

        return ug;
    }

    @Override
    public boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException {
        return pdUserGroup.isUserGroupAllowInvoicedTill(systemUserID);
    }

    @Override
    public ArrayList getAvailablePurgeTablesForPlant(long plantID, boolean onlyCount)
            throws ServerArchipelException {
        return pdPurgeTable.getAvailableTablesForPlant(plantID, onlyCount);
    }

    @Override
    public ArrayList getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded)
            throws ServerArchipelException {
        return pdPurgePlantConfig.getAllPlantsForCopyPurgeConfiguration(plantIdToBeExcluded);
    }

    @AbsTransactional(doCommit = true)
    @Override
    public int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action)
            throws ServerArchipelException {
        int noOfRows = 0;
        // Action 3 first clears every purge configuration of the destination plant, so no
        // destination row exists afterwards and every source row is then created as new. This must
        // run before the loop's lookups for that to hold.
        if (action == 3)
            pdPurgePlantConfig.deleteAllConfigurationsForPlant(destinationPlantId);

        SelectionCriteria sc = new SelectionCriteria();
        sc.addCondition("purgePlantConfig.plant", 1, sourcePlantID, 9);
        List<PurgePlantConfig> sourceData = genericGetAll(sc, PurgePlantConfig.class);

        // It should never be null but just to be sure:
        if (sourceData == null) {
            sourceData = new ArrayList<>();
        }

        // Copy each source configuration into the destination plant:
        for (PurgePlantConfig sourcePpc : sourceData) {
            // Rows are matched by destination plant and purge table, so each purge table gets at
            // most one destination row per call. With action 3 this is always null after the
            // delete above.
            PurgePlantConfig destPpc = pdPurgePlantConfig.getUnique(destinationPlantId, sourcePpc.getPurgeTable().getID());
            if (destPpc != null) {
                // Already present in destination; overwrite only on action 2:
                if (action == 2) {
                    destPpc.setNumberOfWeeksToKeep(sourcePpc.getNumberOfWeeksToKeep());
                    genericUpdate(destPpc);
                    noOfRows++;
                }
            } else {
                // A new row takes the copied source values and is moved to the destination plant
                // before it is created. Creating the copy without setPlant would add a second row
                // to the source plant.
                destPpc = (PurgePlantConfig) sourcePpc.makeCopy();
                destPpc.setPlant(new Plant(destinationPlantId));
                genericCreate(destPpc);
                noOfRows++;
            }
        }
        // The count covers rows created plus rows overwritten. For example, with 5 source rows, 2
        // of them already in the destination and action 2, the result is 5; with action 1 it is 3.
        // An empty source plant returns 0.
        return noOfRows;
    }

    @Override
    public PersistentObject getAbsLogStackTrace(long absLogId) {
        AbsLogStackTrace absLogStackTrace = new AbsLogStackTrace();
        absLogStackTrace.setAbsLog(new AbsLog(absLogId));
        try {
            pdAbsLogStackTrace.loadInfo(absLogStackTrace, false);
        } catch (Exception e) {
        }
        return absLogStackTrace;
    }

    @Override
    public List getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.loadAll(userGroupID);
    }

    @Override
    public ArrayList<Long> getAllBusinessUnitIdsPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getAllBusinessUnitIdsForUserGroup(userGroupID);
    }

    /**
     * Stores the complete set of business units for the user group in one committed call.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateBusinessUnitPerUserGroup(long userGroupID, List allBUPerUserGroup)
            throws ServerArchipelException {
        pdBusinessUnitPerUserGroup.storeAll(userGroupID, allBUPerUserGroup);
    }

    /**
     * Removes a single business unit link from the user group, committed on return.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID)
            throws ServerArchipelException {
        pdBusinessUnitPerUserGroup.removeBusinessUnitPerUserGroup(userGroupID, businessUnitID);
    }

    @Override
    public ArrayList getDetailsBundleProducts(SelectionCriteria sc, long customerID, long productID, boolean distinct,
                                              String shortDesc) throws ServerArchipelException {
        return applicationAccessService.dynamicGetAllBundleProducts(sc, customerID, productID, distinct, shortDesc);
    }

    @Override
    public List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException {
        // A "useDTO" condition in the criteria acts only as a flag. It is removed before the query
        // so it is never used as a filter, and its presence switches the result to DTOs instead of
        // PrintQueue entities. Note that the caller's criteria object is changed by this call.
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co != null) {
            sc.removeCondition(co);
            return pdPrintQueue.getDTOCollection(sc);
        } else {
            // Object caching is turned on for this transaction only on the entity path. The DTO
            // path below queries without it.
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc, PrintQueue.class);
        }
    }
}
