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
import obvatia.bl.Main;
import obvatia.bl.garment.LabelLayout;
import obvatia.bl.loadbalancer.IServerLoadBalancer;
import obvatia.bl.loadbalancer.LoadBalancerMgr;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.uhf.UhfReaderConfiguration;
import obvatia.bl.uhf.UhfReaderModel;
import obvatia.bl.uhf.UhfRegion;
import obvatia.dal.AbsPropagation;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.loadbalancer.IApplicationServer;
import obvatia.loadbalancer.ILoadBalancerSlave;
import obvatia.loadbalancer.IMasterAppServer;
import obvatia.loadbalancer.LoadBalancerSlave;
import obvatia.util.ABSDateUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.Iterator;
import obvatia.bl.billing.InvoiceAppendixDefinition;
import obvatia.bl.customer.Customer;
import obvatia.callback.CallbackObject;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.NoDataFoundException;
import obvatia.newprintingengine.PrintingEngineManager;
import obvatia.util.ABSFileUtils;
import obvatia.util.ABSFolders;
import obvatia.util.FileEncodingWriter;
import obvatia.util.HelperTools;
import obvatia.util.ProcessCancelledException;
import obvatia.util.ProxyCallbackProgressListener;
import java.io.File;
import java.io.FilenameFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import obvatia.bl.DescriptionObject;
import obvatia.bl.customer.Language;
import obvatia.bl.customer.WEBUser;
import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.dto.customer.DTOWebUserPerDialog;
import obvatia.util.ABSNumberUtils;
import obvatia.util.SelectionCondition;
import java.util.Set;
import obvatia.bl.HelperService;
import obvatia.bl.ServerConfig;
import obvatia.bl.VersionDto;
import obvatia.bl.product.ModificationGroup;
import obvatia.bl.scan.AutomaticFlag;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.dto.DTOCode;
import obvatia.exceptions.ChangePasswordException;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import obvatia.util.InternalImage;
import obvatia.util.LicenseUtils;
import java.io.BufferedWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import obvatia.bl.customer.CustomerCode;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.garment.Flag;
import obvatia.bl.garment.SoundConfiguration;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.Session;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.license.LicInfo;
import obvatia.util.ABSCripto;
import obvatia.util.ABSStringUtils;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Random;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.WsEndpoint;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.AngularAppCode;
import obvatia.proxy.MobileAppCode;
import java.text.MessageFormat;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.util.ABSCalendar;
import java.util.Comparator;
import java.util.stream.Collectors;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.diagnostics.ApplicationServerDiagnosticsConfiguration;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;
import java.util.function.Function;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {
    private static final String SPACE = " ";

    private static final String MSG_ERROR_OCCURED_WHILE_TRYING_TO_START_PROCESS = "msgError_occured_while_trying_to_start_process";

    /**
     * Public file-name prefix for the database health check report. debugDatabase passes the same
     * text as a literal when it writes the report file.
     */
    public static final String DATABASE_HEALTH_CHECK_REPORT = "DatabaseHealthCheckReport_";

    /**
     * Log4j logger, used for session logout and reconnect messages and for the start and end of
     * the status and stay cache builds.
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Data-access objects and server singletons that the methods below delegate to. None of them
     * is assigned anywhere in this class, so they must be set on the bean before any method runs.
     */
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
    /**
     * A second field of the same type as pdSysUserProfile. The login, credential and failed-login
     * counter methods go through this field, while most user group, plant and settings lookups use
     * pdSysUserProfile.
     */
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
    /**
     * Shared server cache. The add, update and delete system user methods keep its per-user
     * entries in step with the database, and it also holds the dialog code map, the statuses and
     * stays maps, and the auto flags.
     */
    private AppServerCache appServerCache;
    /**
     * Supplies this server's cluster ID and its load balancer. It is told about plant-process
     * inserts, updates, deletes and kills through refreshServerProcess with the flag 'I', 'U' or
     * 'D'.
     */
    private ServerLoadBalancer serverLoadBalancer;
    /**
     * Holds an in-memory invalid-login counter per system user, which invalidLogin uses to decide
     * on lockout and updateLastLoginInfo clears. It also creates the sessions for web/mobile and
     * REST logins.
     */
    private AuthenticationMgr authenticationMgr;
    private AppServerConfig appServerConfig;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private AppServerMgr appServerMgr;
    private PDRestResourceUser pdRestResourceUser;
    private PDPackingNote pdPackingNote;
    private PDGlobalModule pdGlobalModule;
    /**
     * Receives the database logging settings each time they are read or updated. If reading fails,
     * it receives null.
     */
    private DatabaseLogging databaseLogging;
    private PDWebServiceProcess pdWebServiceProcess;
    private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
    private PDPeripheralAgent pdPeripheralAgent;
    private RefreshTokenService refreshTokenService;
    private MUAResetCredentialsService muaResetCredentialsService;
    private PDATableList pdTablelist;
    private PDViewTableListDetails pdTableDetails;

    /**
     * Read-only counterpart of updateAllMenusPerUserGroup. The caller's menu list and the user
     * group ID go to pdMenu, and pdMenu's result is returned unchanged.
     */
    @Override
    public List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
        return pdMenu.getMenusPerUserGroup(userGroupID, menus);
    }

    /**
     * Menu tree of one user group, limited to one plant.
     */
    @Override
    public ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
        return pdMenu.getMenuTreeForUserGroup(userGroupID, plantID);
    }

    /**
     * Stores the menu settings of a user group and returns whatever list pdMenu hands back after
     * storing.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
        return pdMenu.updateMenusPerUserGroup(userGroupID, menus);
    }

    /**
     * Menu tree of a plant, without filtering by user group.
     */
    @Override
    public List<Menu> getMenuTree(long plantID) throws ServerArchipelException {
        return pdMenu.getMenuTree(plantID);
    }

    /**
     * The first argument is passed to pdMenu as a user group ID, even though the method name
     * speaks of a system user.
     */
    @Override
    public List<Menu> getMenuCollectionPerSystemUser(long userGroupID, long plantID)
            throws ServerArchipelException {
        return pdMenu.getCollectionPerSystemUser(userGroupID, plantID);
    }

    /**
     * Licensed dialogs that match the criteria. The variant below also limits the result to one
     * plant.
     */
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
     * Sets every dialog whose ID is in the untyped list to inactive in one call.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void setDialogsToInactive(ArrayList idList) throws ServerArchipelException {
        pdDialogs.setDialogsToInactive(idList);
    }

    /**
     * Plants that a user group can reach, read through the system user profile store.
     */
    @Override
    public ArrayList getPlantsForUserGroup(long userGroupID) throws ServerArchipelException {
        return pdSysUserProfile.getPlantsForUserGroup(userGroupID);
    }

    /**
     * Creates a system user and, only when genericCreate returns a non-zero ID, writes the profile
     * under that ID into appServerCache, so the cached user list matches the new row. An object
     * that is not a SysUserProfile fails on the cast with ClassCastException.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public long addSystemUser(PersistentObject obj) throws ServerArchipelException {

        SysUserProfile user = (SysUserProfile) obj;

        long id = genericCreate(user);
        if (id != 0)
            appServerCache.updateSysUsersInfo(id, user);
        return id;
    }

    /**
     * Updates the system user row and then replaces its appServerCache entry, using the ID the
     * user object carries.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateSystemUser(PersistentObject obj) throws ServerArchipelException {

        SysUserProfile user = (SysUserProfile) obj;

        genericUpdate(user);
        if (user != null)
            appServerCache.updateSysUsersInfo(user.getID(), user);
    }

    /**
     * Deletes the system user row and then clears its cache entry by storing null under the ID. An
     * ID of 0 skips the cache step.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteSystemUser(long id) throws ServerArchipelException {
        genericDelete(id, SysUserProfile.class);
        if (id != 0)
            appServerCache.updateSysUsersInfo(id, null);
    }

    /**
     * Looks up the BI access record by user name.
     */
    @Override
    public BIUserAccess findBIUser(String userName) throws ServerArchipelException {
        return pdBIUserAccess.findBIUser(userName);
    }

    @Override
    public SysUserProfile getABSSysUser() throws ServerArchipelException {
        return pdSysUserProfile.getABSSysUser();
    }

    /**
     * User groups defined for a plant.
     */
    @Override
    public ArrayList getUserGroupsForPlant(long plantID) throws ServerArchipelException {
        return pdUserGroup.getUserGroupsForPlant(plantID);
    }

    /**
     * Builds a UserGroup that holds only the ID, lets pdUserGroup fill it in place, and returns
     * that same object. getPrintQueue, getProcess and several other getters below follow the same
     * pattern.
     */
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

    /**
     * onlyCount is passed unchanged to pdPurgeTable, which decides what it returns in that case.
     */
    @Override
    public ArrayList getAvailablePurgeTablesForPlant(long plantID, boolean onlyCount)
            throws ServerArchipelException {
        return pdPurgeTable.getAvailableTablesForPlant(plantID, onlyCount);
    }

    /**
     * Plants offered as targets for copying a purge configuration. The given plant is left out of
     * the list.
     */
    @Override
    public ArrayList getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded)
            throws ServerArchipelException {
        return pdPurgePlantConfig.getAllPlantsForCopyPurgeConfiguration(plantIdToBeExcluded);
    }

    /**
     * Copies each purge configuration of the source plant to the destination plant and returns how
     * many rows were created or updated. Action 3 first deletes all of the destination's
     * configurations, so every source row is then created. Action 2 also overwrites the
     * weeks-to-keep of rows that already exist for the same purge table. Any other action only
     * adds rows for purge tables the destination lacks. Example: the source has tables A and B and
     * the destination has A. Action 1 returns 1 (B created), while actions 2 and 3 both return 2.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action)
            throws ServerArchipelException {
        int noOfRows = 0;
        if (action == 3)
            pdPurgePlantConfig.deleteAllConfigurationsForPlant(destinationPlantId);

        SelectionCriteria sc = new SelectionCriteria();
        // Selects every configuration row of the source plant.
        sc.addCondition("purgePlantConfig.plant", 1, sourcePlantID, 9);
        List<PurgePlantConfig> sourceData = genericGetAll(sc, PurgePlantConfig.class);

        // It should never be null but just to be sure:
        if (sourceData == null) {
            sourceData = new ArrayList<>();
        }

        // Copy each source configuration into the destination plant:
        for (PurgePlantConfig sourcePpc : sourceData) {
            // Finds the destination's row for the same purge table. A null result means the
            // destination has no row for it yet.
            PurgePlantConfig destPpc = pdPurgePlantConfig.getUnique(destinationPlantId, sourcePpc.getPurgeTable().getID());
            if (destPpc != null) {
                // Already present in destination; overwrite only on action 2:
                if (action == 2) {
                    // Only the weeks-to-keep value is taken from the source; the rest of the
                    // existing destination row stays as it is.
                    destPpc.setNumberOfWeeksToKeep(sourcePpc.getNumberOfWeeksToKeep());
                    genericUpdate(destPpc);
                    noOfRows++;
                }
            } else {
                // New destination row: a copy of the source configuration, pointed at the
                // destination plant before it is created.
                destPpc = (PurgePlantConfig) sourcePpc.makeCopy();
                destPpc.setPlant(new Plant(destinationPlantId));
                genericCreate(destPpc);
                noOfRows++;
            }
        }
        return noOfRows;
    }

    /**
     * Returns a stack-trace object keyed by the given AbsLog ID. If loading throws, the exception
     * is dropped and the object comes back holding only that key, so callers always receive an
     * object rather than an exception.
     */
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

    /**
     * Business unit links of a user group as the store returns them. The variant below returns
     * only the business unit IDs.
     */
    @Override
    public List getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.loadAll(userGroupID);
    }

    @Override
    public ArrayList<Long> getAllBusinessUnitIdsPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getAllBusinessUnitIdsForUserGroup(userGroupID);
    }

    /**
     * Stores the given business unit links for the user group through
     * pdBusinessUnitPerUserGroup.storeAll.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void updateBusinessUnitPerUserGroup(long userGroupID, List allBUPerUserGroup)
            throws ServerArchipelException {
        pdBusinessUnitPerUserGroup.storeAll(userGroupID, allBUPerUserGroup);
    }

    /**
     * Removes the single link between the user group and the business unit.
     */
    @AbsTransactional(doCommit = true)
    @Override
    public void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID)
            throws ServerArchipelException {
        pdBusinessUnitPerUserGroup.removeBusinessUnitPerUserGroup(userGroupID, businessUnitID);
    }

    /**
     * Bundle product details from the inherited applicationAccessService. The distinct flag and
     * shortDesc are passed on unchanged.
     */
    @Override
    public ArrayList getDetailsBundleProducts(SelectionCriteria sc, long customerID, long productID, boolean distinct,
                                              String shortDesc) throws ServerArchipelException {
        return applicationAccessService.dynamicGetAllBundleProducts(sc, customerID, productID, distinct, shortDesc);
    }

    /**
     * A pseudo-condition named useDTO selects the DTO query. That condition is removed from the
     * caller's SelectionCriteria first, which changes the caller's object in place, and the rest
     * of the criteria goes to pdPrintQueue. Without useDTO, object caching is started and full
     * PrintQueue objects are loaded through genericGetAll.
     */
    @Override
    public List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException {
        SelectionCriteria.ConditionObject co = sc.getConditionForField("useDTO");
        if (co != null) {
            sc.removeCondition(co);
            return pdPrintQueue.getDTOCollection(sc);
        } else {
            Transaction.startCaching(CacheManager.OBJECTS);
            return genericGetAll(sc, PrintQueue.class);
        }
    }
    

	  
    
    /**
     * Builds a PrintQueue with the ID and has pdPrintQueue fill it in place.
     */
    public PersistentObject getPrintQueue(long id) throws ServerArchipelException
    {
        PrintQueue pq = new PrintQueue(id);
        pdPrintQueue.load(pq);
        return pq;
    }
    
    /**
     * Same useDTO switch as getAllPrintQueue, applied to residential print queue items.
     */
    public List getAllPrintQueueResidentialItem(SelectionCriteria sc) throws ServerArchipelException
    {
        SelectionCriteria.ConditionObject co=sc.getConditionForField("useDTO");
        if (co!=null)
        {
            sc.removeCondition(co);
            return pdPrintQueueResidentialItem.getDTOCollection(sc);
        }
        Transaction.startCaching(CacheManager.OBJECTS);
        return genericGetAll(sc,PrintQueueResidentialItem.class);
    }
    /**
     * Builds a residential print queue item with the ID and has the store fill it in place.
     */
    public PersistentObject getPrintQueueResidentialItem(long id) throws ServerArchipelException
    {
        PrintQueueResidentialItem pq = new PrintQueueResidentialItem(id);
        pdPrintQueueResidentialItem.load(pq);
        return pq;
    }
    
    /**
     * Deletes a residential print queue item by ID through the generic delete.
     */
    @AbsTransactional(doCommit = true)    
    public void deletePrintQueueResidentialItem(long id)  throws ServerArchipelException
    {
        genericDelete(id,PrintQueueResidentialItem.class);
    }
    
    /**
     * Scans every printer row of the workstation and returns the first one whose label printer ID
     * matches. Rows with no label printer are skipped rather than compared. Example: workstation 5
     * has rows for label printers 2 and 7. Asking for 7 returns the stored row, and asking for 3
     * returns the new key object for workstation 5 and label printer 3, which has no stored ID.
     */
    public PersistentObject getWorkstationPrinter(long workstationId,long labelPrinterId) throws ServerArchipelException
    {
        // The workstation's printer row for that label printer; the key object alone when there is none.
        WorkstationPrinter wp = new WorkstationPrinter();
        wp.setWorkstation(new Workstation(workstationId));
        wp.setLabelPrinter(new LabelPrinter(labelPrinterId));
        for (WorkstationPrinter found : pdWorkstationPrinter.loadAll(workstationId)) {
            if (found.getLabelPrinter() != null && found.getLabelPrinter().getID() == labelPrinterId) {
                return found;
            }
        }
        return wp;
    }
    
    /**
     * Removes the link between a workstation and one label printer.
     */
    @AbsTransactional(doCommit = true)
    public void deleteWorkstationPrinter(long workstationId,long labelPrinterId)  throws ServerArchipelException
    {
        pdWorkstationPrinter.removeWorkstationPrinter(workstationId, labelPrinterId);
    }
    
    /**
     * Stores the four client menu options of a workstation in one call.
     * autoOpenLastUsedDialogUponStart is an int and is passed through as it is.
     */
    @AbsTransactional(doCommit = true)
    public void updateWorkstationMenuSettings(long workstationId, boolean startAbssoluteMaximized,
        int autoOpenLastUsedDialogUponStart, boolean confirmClosingAbssolute,
        boolean autoCloseReportSelection)  throws ServerArchipelException
    {
        pdWorkstation.updateWorkstationMenuSettings(workstationId, startAbssoluteMaximized,
            autoOpenLastUsedDialogUponStart, confirmClosingAbssolute, autoCloseReportSelection);
    }

    /**
     * Stores the complete printer list of a workstation through pdWorkstationPrinter.storeAll.
     */
    @AbsTransactional(doCommit = true)
    public void updateWorkstationPrinters(long workstationID, ArrayList workstationPrinters)  throws ServerArchipelException
    {
        pdWorkstationPrinter.storeAll(workstationID, workstationPrinters);
    }
    
    /**
     * Converts the issue date from a long to a java.sql.Date because the service takes a Date. All
     * other arguments pass through unchanged, and the single created record is returned.
     */
    @AbsTransactional(doCommit = true)
    public PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID,
            long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException
    {
        Date issueDate = ABSDateUtils.fromLongToDate(lissueDate);
        return applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID,
            labelLayoutID, quantity, issueDate, garmentSequenceNumber, invoiceBU, freeOfCharge);
    }
    
    /**
     * Creates one print queue record per object and returns them in input order. A null list
     * returns an immutable empty list, while an empty list returns a new, modifiable empty
     * ArrayList.
     */
    @AbsTransactional(doCommit = true)
	public List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID , long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException {
		
		int labelTypePrintQueue=0;
		
		if (pos==null)
		{
			return Collections.emptyList();
		}
		
		List<PrintQueue> strBuffsAndPos=new ArrayList<>();
		
		for (Iterator<? extends PersistentObject> it = pos.iterator(); it.hasNext();) 
		{
			PersistentObject po=it.next();
			 // The print queue label type is worked out for each object from the object and
			 // labelTypeCodeOrName, so objects of different kinds in one list can get different
			 // label types.
			 labelTypePrintQueue = PrintQueue.getLabelTypePrintQueue(po, labelTypeCodeOrName);
			 strBuffsAndPos.add(applicationAccessService.createPrinterQueueRecord(po, labelTypePrintQueue, labelPrinterID, labelLayoutID,quantity,freeofCharge));
		}
		return strBuffsAndPos;
	}
    
    /**
     * Creates a one-label test job with label type 5 for the given printer and layout, stamped
     * with the session's workstation code and current business unit and given status 1. Depending
     * on the printer, it then either builds the print text or prints the label on the server. The
     * printer is loaded in full first because its GeneratePrintFile flag chooses the path once the
     * record exists.
     */
    @AbsTransactional(doCommit = true)
    public PrintQueue createPrinterQueueTestRecord(long labelPrinterID, long labelLayoutID) throws ServerArchipelException 
    {
        PrintQueue printQueue=new PrintQueue();
        LabelPrinter labelPrinter = new LabelPrinter(labelPrinterID);
        pdLabelPrinter.load(labelPrinter);
        printQueue.fillDefaultValues();
        printQueue.setLabelPrinter(labelPrinter);
        printQueue.setCreationDate(Timestamp.valueOf(LocalDateTime.now()));
        printQueue.setLabelLayout(new LabelLayout(labelLayoutID));
        printQueue.setLabelType(5);
        printQueue.setProcessed(false);
        printQueue.setInvoiceNumber(0L);
        printQueue.setQuantity(1);
        printQueue.setStationNumber(getSession().getWorkstationCode());
        printQueue.setBusinessUnit(getSession().getCurrentBusinessUnit());
        printQueue.setStatus(1);
 
        // label types 6, 7, 9 and 10 use print queue type 3, all others type 1
        if (printQueue.getLabelType()==6 || printQueue.getLabelType()==7
                || printQueue.getLabelType()==10 ||printQueue.getLabelType()==9 )
        {
            printQueue.setPrintQueueType(3);
        }
        else
        {
            printQueue.setPrintQueueType(1);
        }
        
        // The generated ID is written back so the print steps below work with a stored record.
        printQueue.setID(genericCreate(printQueue));
        
        // When GeneratePrintFile is 1, the label text is built and attached to the returned queue
        // object for the caller to print. Any other value has LabelPrintersManager print the label
        // on the server right away.
        if (labelPrinter.getGeneratePrintFile() == 1)
        {
            StringBuilder sb = applicationAccessService.getLineToPrintLabel(printQueue);
            printQueue.setStringBuilderToPrint(sb);
        }
        else
        {
            Main.getBean(LabelPrintersManager.class).printLabelOnServer(printQueue, labelPrinter, true);
        }
        
        return printQueue;
    }
    
    
    /**
     * Builds a LabelPrintEngine with the ID and has pdEngine fill it in place.
     */
    public PersistentObject getLabelPrinteEngine(long id) throws ServerArchipelException
    {
        LabelPrintEngine eng = new LabelPrintEngine(id);
        pdEngine.load(eng);
        return eng;
    }
	/**
	 * Builds a LabelPrinter with the ID and has pdLabelPrinter fill it in place.
	 */
	public PersistentObject getLabelPrinter(long id) throws ServerArchipelException
    {
 		 LabelPrinter lp= new LabelPrinter(id);
         pdLabelPrinter.load(lp);
         return lp;
  
    }

	/**
	 * True when at least one label printer matches the criteria.
	 */
	public boolean isAnyLabelPrinterDefined(SelectionCriteria sc)throws ServerArchipelException 
	{
		return pdLabelPrinter.isAnyLabelPrinterDefined(sc);
	}

	/**
	 * The type is passed unchanged to the application server query.
	 */
	public ArrayList<ApplicationServer> getAllAvailableApplicationServersForCluster(int type)  		throws ServerArchipelException
	{
		return pdApplicationServer.getAllAvailableApplicationServersForCluster(type);
	}
   
 	/**
 	 * Builds a Process with the ID and has pdProcess fill it in place.
 	 */
 	public PersistentObject getProcess(long processID) throws ServerArchipelException {
		Process process = new Process(processID);
		pdProcess.load(process);
		return process;
	}
  
        
	/**
	 * Creates the plant process and then updates the cluster content status from it. The load
	 * balancer is told about the insert ('I') in the finally block, so it is notified even when
	 * the create or the status update throws. In that case the exception propagates, so any value
	 * actually returned is the created ID and never the initial -1.
	 */
	@AbsTransactional(doCommit = true)
    public long addPlantProcess(PlantProcess obj) throws ServerArchipelException {
			long id = -1;
			try {
				id = genericCreate(obj);
				applicationAccessService.updateAppServerClusterContentStatus(obj);
			}finally {
				serverLoadBalancer.refreshServerProcess(obj, 'I');
			}
			return id;
    }
        
	/**
	 * Refuses to change a process whose stored status is 1 by throwing a translated message.
	 * Otherwise it updates the process, reloads it from the database and refreshes the cluster
	 * content status from the reloaded copy. The 'U' refresh of the load balancer runs in the
	 * finally block, so it also fires after a refusal.
	 */
	@AbsTransactional(doCommit = true)
    public void updatePlantProcess(PersistentObject obj) throws ServerArchipelException {
    	
    	
    	PlantProcess plantprocess = (PlantProcess) obj;
       
            	try {
    			PlantProcess plantProcess;
    			
    			// status 1: the process is in progress
    			if (pdPlantProcess.getPlantProcessStatus(plantprocess.getID())==1) {
    				throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_change_progress_process"), ""); 			
    			}
    			else {
    				
    				// Saves the caller's changes before the reload below reads them back.
    				genericUpdate(plantprocess);
    				
	        		 /*
	                  * Reload the updated plant process and refresh
	                  * the cluster content status with it
	                  */    				
	    			plantProcess = new PlantProcess(plantprocess.getID());
	    			pdPlantProcess.load(plantProcess);
	        		applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
	        	
					
    			}
    			
            	}finally {
                	serverLoadBalancer.refreshServerProcess(plantprocess, 'U');
            	}			
       
    }
    
    /**
     * Uses the same in-progress guard as updatePlantProcess. The process is loaded before it is
     * deleted because the cluster content status update needs its data, which is gone once
     * genericDelete has run. The 'D' refresh in the finally block fires even when the guard
     * throws, and then it carries an object that holds only the ID.
     */
    @AbsTransactional(doCommit = true)
    public void deletePlantProcess(long plantProcessID) throws ServerArchipelException {
    	
    	PlantProcess plantProcess = new PlantProcess(plantProcessID);
		try {
			
			if (pdPlantProcess.getPlantProcessStatus(plantProcessID)==1) {
				
				throw new ServerArchipelException(getResourceBundle().getString("msgYou_are_not_allowed_to_delete_progress_process"), ""); 
			}
			else {
				
				// Loads the process while its row still exists.
				pdPlantProcess.load(plantProcess);
				applicationAccessService.updateAppServerClusterContentStatus(plantProcess);
				genericDelete(plantProcessID,PlantProcess.class);
			}
		} finally {
			serverLoadBalancer.refreshServerProcess(plantProcess, 'D');
		}

    }
    

	/**
	 * Host name of this application server in upper case, as appServerConfig holds it.
	 */
	public String getApplicationServerHostName() {
		return appServerConfig.getHostNameUpperCase();
	}
	/**
	 * Port number of this application server, as appServerConfig holds it.
	 */
	public int getApplicationServerPortNumber() {
		return appServerConfig.getPortNumber();
	}
	
	/**
	 * Looks up a region by the argument's name. When there is none and createIfNotExists is set,
	 * it creates one with max power 0.0 and the argument's fixed-frequency flag, then reloads it
	 * by its new ID so the returned object carries the stored values. When createIfNotExists is
	 * not set, a missing region is returned as null.
	 */
	@AbsTransactional(doCommit = true)
	public UhfRegion getUniqueUhfRegionByName(UhfRegion regionArgument, boolean createIfNotExists) throws ServerArchipelException {
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(regionArgument.getName());
		if(createIfNotExists && region==null) {
			region = new UhfRegion(-1);
			region.setName(regionArgument.getName());
			region.setMaxPower(0.0);
			region.setDisableFixedFreqMode(regionArgument.isDisableFixedFreqMode());
			long id = genericCreate(region);
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	/**
	 * Variant that takes its values from a reader configuration. A configuration without a region
	 * returns null. A region that has to be created takes the configuration's max power and has
	 * fixed-frequency mode not disabled. Example: a configuration with region R and max power
	 * 30.0, and no stored R, creates R with 30.0 and returns it reloaded.
	 */
	@AbsTransactional(doCommit = true)
	public UhfRegion createUhfRegionIfNotExists(UhfReaderConfiguration actualConfig) throws ServerArchipelException{
		if(actualConfig.getUhfRegion() == null) {
			return null;
		}
		
		UhfRegion region = pdUhfRegion.getUniqueUhfRegionByName(actualConfig.getUhfRegion().getName());
		if(region == null) {
			region = new UhfRegion(-1);
			region.setName(actualConfig.getUhfRegion().getName());
			region.setMaxPower(actualConfig.getMaxPower());
			region.setDisableFixedFreqMode(Boolean.FALSE);
			long id = genericCreate(region);
			region = new UhfRegion(id);
			pdUhfRegion.loadInfo(region);
		}
		return region;
	}
	
	/**
	 * Chooses between the committing lookup and the read-only lookup, and calls the chosen one
	 * through the proxy so that only the path that may create a model runs with doCommit.
	 */
	public UhfReaderModel getUniqueUhfReaderModel(long brandNumber, long modelNumber, boolean createIfNotExists) throws ServerArchipelException {
		if(createIfNotExists) {
			return runThroughProxy(this).getUniqueUhfReaderModelAndCreateIfNotExists(brandNumber, modelNumber);
		}else {
			return runThroughProxy(this).getUniqueUhfReaderModelWithoutCreating(brandNumber, modelNumber);
		}
	}
	
	/**
	 * Lookup that may create the reader model, passing true as the create flag to the store.
	 */
	@AbsTransactional(doCommit = true)
	public UhfReaderModel getUniqueUhfReaderModelAndCreateIfNotExists(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, true);
	}
	
	/**
	 * Lookup that never asks the store to create a model: the create flag is false.
	 */
	public UhfReaderModel getUniqueUhfReaderModelWithoutCreating(long brandNumber, long modelNumber) throws ServerArchipelException {
		return pdUhfReaderModel.getUniqueUhfReaderModel(brandNumber, modelNumber, false);
	}

	/**
	 * Optionally saves the plant process, reloads it from the database, and then starts it. Both
	 * database steps go through the proxy so that each runs with its own annotation.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcess(PersistentObject obj, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException
	{
		
		// updatePlantProcessBeforeRunning commits, so the changed schedule is saved before the
		// reload below reads the process back.
		if(updateScheduledTime)runThroughProxy(this).updatePlantProcessBeforeRunning((PlantProcess) obj);
		
		  /*
	     * Reload the plant process through the proxy so that it is
	     * freshly loaded from the database before it is started
	     */
		runThroughProxy(this).loadPlantProcessBeforeRunning((PlantProcess) obj);
		startNowProcessFromClient((PlantProcess) obj, reference, comment, sysUserID, updateScheduledTime);
	}
	
	/**
	 * Saves the plant process in a committed call of its own before it is started.
	 */
	@AbsTransactional(doCommit = true)
	public void updatePlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException{
		genericUpdate(obj);
	}
	
	/**
	 * Fills the caller's plant process in place from the database.
	 */
	public void loadPlantProcessBeforeRunning(PlantProcess obj) throws ServerArchipelException{
		pdPlantProcess.load(obj);
	}
	
	/**
	 * Starts the process on the master server of the cluster that owns the process. A sysUserID of
	 * -1 or lower keeps the user already set on the process. For a process in another cluster,
	 * LoadBalancerMgr finds that cluster's master and the start request goes through a bridge
	 * reference. In this server's own cluster, a master starts the process itself and a slave
	 * forwards the request to its cluster master.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void startNowProcessFromClient(PlantProcess pp, String reference, String comment, long sysUserID, boolean updateScheduledTime) throws ServerArchipelException {
		boolean plantProcessInAnotherApplicationServerCluster = false;

		if(sysUserID > -1) {
			pp.setSystemUserID(sysUserID);
		}
		// The process counts as foreign when its cluster ID differs from this server's cluster ID.
		if (pp.getAppServerCluster().getID()!=serverLoadBalancer.getAppServerClusterID()) 
			plantProcessInAnotherApplicationServerCluster=true;
				
		ILoadBalancerSlave loadBalancer=serverLoadBalancer.getLoadBalancer();
		
		if (plantProcessInAnotherApplicationServerCluster) {
			
			// start the process on the master of the plant process's own cluster
			IApplicationServer masterPlantProcessApplicationServer = Main.getBean(LoadBalancerMgr.class).getMasterInCluster(pp.getAppServerCluster().getID(), null);
			
			// No master found for the owning cluster: a translated error that names the cluster
			// code is thrown.
			if (masterPlantProcessApplicationServer==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / " + "could not find master in cluster "+pp.getAppServerCluster().getCode()+"!", "");
			}
			
			IServerLoadBalancer masterPlantProcessApplicationServerReference = Main.getBean(LoadBalancerSlave.class).getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(masterPlantProcessApplicationServer);
			// The master exists but no remote reference could be obtained: a similar error is
			// thrown, again naming the cluster code.
			if (masterPlantProcessApplicationServerReference==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / " + "could not establish connection to master in cluster "+pp.getAppServerCluster().getCode()+"!", "");
			}
			masterPlantProcessApplicationServerReference.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp,true);
		}
		else {
			
			// The local branch needs a load balancer instance; without one it fails before
			// anything is sent.
			if  (loadBalancer==null) {
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / "+"loadBalancer instance is null", "");
			}
		
			// With updateScheduledTime set, the load balancer is told about the changed schedule
			// ('U') before the start request goes out.
			if(updateScheduledTime) {
				serverLoadBalancer.refreshServerProcess(pp, 'U');
			}
			
			try {
				// A master can start the process itself. A slave looks up the master of its
				// cluster and calls it remotely.
				if (loadBalancer instanceof IMasterAppServer) {
					loadBalancer.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp, true);
				}
				else {
					IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
					// A slave whose cluster has no master throws here. The catch below wraps that
					// exception again under the same translated message.
					if (applicationServer==null) {
						throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process")+" / "+"applicationServer instance is null!", "");
					}
					IServerLoadBalancer applicationServerReference = loadBalancer.getRemoteApplicationServerInstanceUsingBridgeAndAnonymousInvoker(applicationServer);
					applicationServerReference.startProcess(Timestamp.valueOf(LocalDateTime.now()),pp, true);
				}
			}
			catch (Exception e) {
				// Any failure in the local branch is logged first and then rethrown wrapped, with
				// the original exception as the cause.
				ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
				throw new ServerArchipelException(getResourceBundle().getString("msgError_occured_while_trying_to_start_process"), e.getMessage(), e);
			}
			
		}
		
	}

	/**
	 * Chooses an action by table name. A name containing ERP_ and _LOG but not ERP_O runs the ERP
	 * procedure and returns its result. A name containing ERP_O and _LOG is reprocessed and
	 * returns true. Any other name does nothing and returns false. Examples: ERP_X_LOG runs the
	 * procedure, ERP_O_LOG is reprocessed, and ERP_X returns false.
	 */
	@AbsTransactional(doCommit = true)
	public boolean callErpProcedure(String erpTableName, long transferID) throws  ServerArchipelException 
	{
		if ((erpTableName.indexOf("ERP_") > -1) && (erpTableName.indexOf("ERP_O") == -1) && (erpTableName.indexOf("_LOG") > -1)) 
		{
			return pdAbsLog.callErpProcedure(erpTableName, transferID);
		}
		else if ((erpTableName.indexOf("ERP_O") > -1) && (erpTableName.indexOf("_LOG") > -1)) 
		{
			pdAbsLog.reprocess_ERP_O_tables(erpTableName, transferID);
			return true;
		}
		
		return false;
	}

	/**
	 * Any name containing EDI_I runs the EDI procedure, with or without _LOG. A name containing
	 * EDI_O and _LOG is reprocessed through the same reprocess call that the ERP_O tables use, and
	 * returns true. Any other name returns false.
	 */
	@AbsTransactional(doCommit = true)
	public boolean callEdiProcedure(String ediTableName, long transferID) throws  ServerArchipelException 
	{
		if ((ediTableName.indexOf("EDI_I") > -1)) 
		{
			return pdAbsLog.callEdiProcedure(ediTableName, transferID);
		}
		else if ((ediTableName.indexOf("EDI_O") > -1) && (ediTableName.indexOf("_LOG") > -1)) 
		{
			pdAbsLog.reprocess_ERP_O_tables(ediTableName, transferID);
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns a two-bit code for the user group: 1 when failed processes exist, 2 when processes
	 * are scheduled in the past, 3 for both and 0 for neither. Example: 4 failed and none in the
	 * past gives 1.
	 */
	public int queryScheduledProcessesStatus(long userGroupID) throws ServerArchipelException {
		
		int query=0;
		
		if (pdPlantProcess.getCountFailedProcesses(userGroupID)!=0)
			query++;
		if (pdPlantProcess.getCountScheduledInThePastProcesses(userGroupID)!=0)
			query+=2;
		
		return query;
		
	}
	
	/**
	 * Creates the report parameters through the ReportParamCreator bean and returns the long that
	 * it produces.
	 */
	public long createReportParams(List<ReportParam> reportParams) throws ServerArchipelException  {
		
		return Main.getBean(ReportParamCreator.class).createReportParams(reportParams);
	
	}
	
	/**
	 * The ID is passed to the printer store together with the criteria.
	 */
	public ArrayList getPrinterAndPrinterPerWorkstation(SelectionCriteria sc, long id) throws ServerArchipelException {
		return pdPrinter.getPrintersAndPrinterPerWorkstation(sc,id);
	}

	/**
	 * Writes a one-line test file into the current plant's print-jobs folder under a temporary
	 * name, renames it so it ends in .TXT, and sends it to the printer through
	 * PrintingEngineManager using the PRINTBATCHPATH setting. The result is false when the file
	 * name is already taken, and false after ExceptionHandlerServer.handle when any step throws.
	 */
	public boolean printTestFile(String printer) throws ServerArchipelException {
		try {
			String printTestFileName = "PRINTERTEST";

			// create temporary file
			String fileName = ABSFileUtils.getReportFileNameTemp(printTestFileName,getSession().getWorkstation().getCode());
			String line = getResourceBundle().getString("msgFileAscii") + 
				"\r\n";

			String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
			HelperTools.makeFolder(folder);
			File file = new File(folder, fileName);
			// createNewFile returns false when a file of that name already exists. The test then
			// reports failure instead of writing into the existing file.
			if (!file.createNewFile())
				return false;
			// The writer is closed in the finally block, so the file handle is released even when
			// writing throws.
			FileWriter writter = new FileEncodingWriter(file);
			try {
				writter.write(line);
				writter.flush();
			} finally {
				writter.close();
			}

			// rename file
			fileName = fileName.replace(".~~~", ".TXT");
			// Replacing the .~~~ temporary extension with .TXT is what makes the file count as a
			// print job, since getAllPrintJob lists only names ending in .txt.
			File fdest = new File(folder, fileName);
			boolean renamed = file.renameTo(fdest);
			if (!renamed)
				throw new ServerArchipelException("File" + file.getName() + " cannot be renamed!");
			file = null;
			String printBatchPath = null;

			// A missing or unreadable PRINTBATCHPATH setting is only logged, and printing goes on
			// with a null batch path.
			try {
				printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
				printBatchPath = null;
			}

			// The translated not-found message is passed in for the engine to use when the printer
			// cannot be found.
			return PrintingEngineManager.printAsciiFile2(
				ExceptionHandlerBase.getErrorLog(),
				printBatchPath,
				printTestFileName,
				fileName,
				getSession().getCurrentBusinessUnit().getPlant().getCode(),
				printer,
				getResourceBundle().getString("msgnot_found_1"));
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		}
		return false;
	}

	/**
	 * Lists the files ending in .txt, in any letter case, in the current plant's print-jobs folder
	 * and turns each name into a PrintJob. Names from which PrintJob cannot read a job type, a
	 * timestamp and an owner code are skipped. A folder that does not exist or cannot be listed
	 * gives an empty list.
	 */
	public ArrayList getAllPrintJob(SelectionCriteria selectioncriteria) throws ServerArchipelException {
		ArrayList al = new ArrayList();

		String folder = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
		File files = new File(folder);
		File[] filesToPrint = files.listFiles(new FilenameFilter() {

			// Lower-casing the name lets both .TXT and .txt match. If the check itself throws, the
			// file is accepted.
			public boolean accept(File dir, String name) {
				try {
					name = name.toLowerCase();
					if (name.endsWith(".txt"))
						return true;
					return false;
				} catch (Exception e) {
					ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
					return true;
				}
			}

		});
		if (filesToPrint == null)
			return al; //return empty list.

		// Workstations
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("plant", 1, Long.valueOf(getSession().getCurrentBusinessUnit().getPlant().getID()), 9);
		// Object caching is started before the plant's workstations are loaded, because they are
		// matched against every job file below.
		Transaction.startCaching(CacheManager.OBJECTS);
		List<Workstation> workstations = genericGetAll(sc, Workstation.class);

		for (int i = 0; i < filesToPrint.length; i++) {
			String fileName = filesToPrint[i].getName();
			PrintJob pj = new PrintJob(fileName);
			String jobtype = pj.getJobtype();
			Timestamp timestamp = pj.getTimestamp();
			String workstationCode = pj.getOwnerCode();
			if (jobtype == null || timestamp == null || workstationCode == null)
				continue;
			pj.setOwner(workstationCode);
			// Linear search for each file. The owner first holds the raw workstation code, and the
			// first workstation whose code matches replaces it with that workstation's
			// description.
			for (int w = 0; w < workstations.size(); w++) {
				Workstation ws = workstations.get(w);
				if (workstationCode.equals(ws.getCode())) {
					pj.setOwner(ws.getDescription());
					break;
				}
			}
			al.add(pj);
		}
		return al;
	}

	/**
	 * Deletes one print job file from the current plant's folder. The path is the folder string
	 * joined directly with the file name, so the folder string must end with a separator.
	 * isInsideFolder then rejects names such as ../x that resolve outside the folder, and the
	 * method returns false without deleting. Any exception is logged and also gives false.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public boolean deletePrintJob(String fileName) throws ServerArchipelException {
		String folderPath = ABSFolders.getInstance().getPrintJobsFolder(getSession().getCurrentBusinessUnit().getPlant().getCode());
		try {
			File file = new File(folderPath + fileName);
			if (!isInsideFolder(new File(folderPath), file))
				return false;
			return file.delete();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex,
				getResourceBundle().getString("msgCannotDelete") + " " + folderPath + fileName + "!");
			return false;
		}
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved before the
	 * comparison. A separator is appended to the base path so that a sibling with a longer name
	 * does not match: folder /a/jobs does not contain /a/jobsX/f. The folder does not count as
	 * being inside itself.
	 */
	static boolean isInsideFolder(File folder, File file) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	/**
	 * Sends each named file of the plant's print-jobs folder to the printer and reports progress
	 * through the callback: a start, a count message, then one message and one bar step per file.
	 * endProcess runs in the finally block, so it also runs after the early return for a null or
	 * empty list. A cancellation ends quietly, and any other error is logged and shown as the
	 * progress error message.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void printJobs(CallbackObject pl, ArrayList printJobList, String printer) throws ServerArchipelException {
		ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(pl);
		try {
			proxyPL.startProcess();
			String printBatchPath = null;

			try {
				printBatchPath = systemSettingsAndModulesMgr.getStringSettingValue("PRINTBATCHPATH");
			} catch (Exception ex) {
				ExceptionHandlerServer.handleWithLogOnly(ex, "Error getting system setting PRINTBATCHPATH");
				printBatchPath = null;
			}
			String plantCode = getSession().getCurrentBusinessUnit().getPlant().getCode();
			String folder = ABSFolders.getInstance().getPrintJobsFolder(plantCode);
			// The setting and the folder are read before this check, so an empty list still starts
			// and ends the progress display.
			if (printJobList == null || printJobList.isEmpty())
				return;
			proxyPL.setMessage(getResourceBundle().getString("msgSending1") + " " + printJobList.size() + " " + getResourceBundle().getString("msgSending2") + ".");
			for (Iterator it = printJobList.iterator(); it.hasNext();) {
				String fileName = (String) it.next();

				// PrintJob reads the job type that the print engine needs from the file name.
				PrintJob pj = new PrintJob(fileName);
				boolean success = PrintingEngineManager.printAsciiFile2(
					ExceptionHandlerBase.getErrorLog(),
					printBatchPath,
					pj.getJobtype(),
					fileName,
					plantCode,
					printer,
					getResourceBundle().getString("msgnot_found_1"));
				if (success)
					proxyPL.setMessage(getResourceBundle().getString("msgFilePrinted1") + " " + folder + fileName + " " + getResourceBundle().getString("msgFilePrinted2") + ".");
				else
					proxyPL.setMessage(getResourceBundle().getString("msgFileError") + " " + folder + fileName + "!");
				// The progress bar moves one step per file, whether or not printing succeeded.
				proxyPL.incrementBar();
			}
		} catch (ProcessCancelledException e) {
            // do nothing
        } catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			proxyPL.setErrorMessage(ex.getMessage());
		} finally {
			proxyPL.endProcess(getSession());
		}
	}

	/**
	 * Creates the user-defined report held by the appendix definition and returns the report's ID,
	 * not the definition's. When the report is marked for use as an invoice appendix, the
	 * definition is also created as a new row with appendix type -1.
	 */
	@AbsTransactional(doCommit = true)
	public long addUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
		InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
		long id = genericCreate(iad.getUserDefinedReport());
		if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
			iad.setID(-1); //reset the ID so that a new definition is created
			iad.setInvoiceAppendixType(-1);
			genericCreate(iad);

		}
		return id;
	}

	/**
	 * Updates the report. If it is used as an appendix, the definition is updated when it has a
	 * positive ID and created otherwise. Clearing the appendix flag leaves any existing definition
	 * row as it is.
	 */
	@AbsTransactional(doCommit = true)
	public void updateUserDefinedReport(PersistentObject obj) throws ServerArchipelException {
		InvoiceAppendixDefinition iad = (InvoiceAppendixDefinition) obj;
		genericUpdate(iad.getUserDefinedReport());
		if (iad.getUserDefinedReport().isUseAsInvoiceAppendix()) {
			if (iad.getID() > 0)
				genericUpdate(iad);
			else
				genericCreate(iad);
		}
	}

	/**
	 * User group links of one user-defined report.
	 */
	public List getAllUserGroupPerUserDefinedReport(long userDefinedReportID) throws ServerArchipelException {
		return pdUserGroupPerUserDefinedRpt.loadAll(userDefinedReportID);
	}

	/**
	 * Stores the full list of user group links for the report through storeAll.
	 */
	@AbsTransactional(doCommit = true)
	public void updateUserGroupPerUserDefinedReport(long userDefinedReportID, List allUserGroupPerUserDefinedReport) throws ServerArchipelException {
		pdUserGroupPerUserDefinedRpt.storeAll(userDefinedReportID, allUserGroupPerUserDefinedReport);
	}

	/**
	 * Removes the link between one user group and the report.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteUserGroupPerUserDefinedReport(long userDefinedReportID, long userGroupID) throws ServerArchipelException {
		pdUserGroupPerUserDefinedRpt.removeUserGroupPerUserDefinedRpt(userDefinedReportID, userGroupID);
	}

	/**
	 * Dialogs that have predefined reports.
	 */
	public ArrayList<Dialogs> getAllDialogsPredefinedReport() throws ServerArchipelException {
		return pdDialogs.getAllDialogsPredefinedReport();
	}

	/**
	 * Predefined reports of one dialog.
	 */
	public ArrayList getAllPredefinedReportForDialog(long dialogID) throws ServerArchipelException {
		return pdDialogs.getAllPredefinedReportForDialog(dialogID);
	}

	/**
	 * Gets the default configured label layout for the plant and label print engine of the given label printer.
	 *
	 * @param labelprinter the label printer
	 * @return the default configured label layout
	 * @throws ServerArchipelException
	 */
	public LabelLayout getDefaultConfiguredLabelLayout(LabelPrinter labelprinter)
		throws ServerArchipelException {
		// The printer must carry both its plant and its label print engine; if either is null,
		// this throws NullPointerException.
		return pdLabelLayout.getDefaultConfiguredLabelLayout(labelprinter.getPlant().getID(), labelprinter.getLabelPrintEngine().getID());
	}

	/**
	 * Licensed dialogs of the session's current plant that have DEFINEUSERINSTRUCTIONS set to 1.
	 */
	public List<Dialogs> getAllPredefinedScreens() throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("DEFINEUSERINSTRUCTIONS", 1, Integer.valueOf(1), 9);
		return pdDialogs.getCollectionLicensedForPlant(sc, getSession().getCurrentBusinessUnit().getPlant().getID());
	}

	/**
	 * Removes the link between one general user instruction and a customer.
	 */
	@AbsTransactional(doCommit = true)
	public void deleteGeneralUserInstructionPerCust(long generalUserInstructionID, long customerID) throws ServerArchipelException {
		pdGeneralUserInstructionPerCust.removeGeneralUserInstructionPerCust(generalUserInstructionID, customerID);
	}

	/**
	 * A null customer is sent as ID -1, and checkIfExists is false.
	 */
	public HashMap getInstructionsPerScreen(Customer customer, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.getInstructionsPerScreen(customer != null ? customer.getID() : -1, dialogName, false);
	}

	/**
	 * Variant that takes the customer ID directly and passes checkIfExists through.
	 */
	public HashMap getInstructionsPerScreen(long customerId, String dialogName, boolean checkIfExists) throws ServerArchipelException {
		return pdUserInstructionPerScreen.getInstructionsPerScreen(customerId, dialogName, checkIfExists);
	}

	/**
	 * Asks the store whether the customer has user instructions for the dialog.
	 */
	public boolean hasUserInstructionsDefinedForDialog(long customerId, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.hasUserInstructionsDefinedForDialog(customerId, dialogName);

	}

	public boolean hasUserInstructionsPerScreen(String dialogName) throws ServerArchipelException {
		SelectionCriteria sc = new SelectionCriteria();
		sc.addCondition("code", 1, dialogName, 9);
		sc.addCondition("justFirstRecord", 1, null, 9); //the first record is enough to know whether instructions are defined
		// Object caching is started before the query. Any returned row means instructions exist
		// for that dialog code.
		Transaction.startCaching(CacheManager.OBJECTS);
		return !genericGetAll(sc, UserInstructionPerScreen.class).isEmpty();
	}

	/**
	 * Whether the customer's instructions for the dialog are shown automatically.
	 */
	public boolean isAutomaticUserDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.isAutomaticUserDisplay(customer, dialogName);
	}

	public boolean isAutomaticGeneralDisplay(Customer customer, String dialogName) throws ServerArchipelException {
		return pdUserInstructionPerScreen.isAutomaticGeneralDisplay(customer, dialogName);
	}

	/**
	 * Creates one residential print queue item through the service and returns it.
	 */
	@AbsTransactional(doCommit = true)
	public PrintQueueResidentialItem createResidentialPrinterQueueRecord(
			PersistentObject po,
			long labelPrinterID,
			long labelLayoutID,
			long clientDeliveryNoteID,
			int quantity,
			boolean isReprint,
			boolean userSaysToInvoice) throws ServerArchipelException {
		return applicationAccessService.createResidentialPrinterQueueRecord(
			po,
			labelPrinterID,
			labelLayoutID,
			clientDeliveryNoteID,
			quantity,
			isReprint,
			userSaysToInvoice);
	}

	/**
	 * Runs LabelPrintersManager's follow-up for a label printed directly, with the printed-OK flag
	 * passed on.
	 */
	@AbsTransactional(doCommit = true)
	public void actionsAfterPrintLabelDirectly(IPrintQueue printQueue, boolean printedOK) throws ServerArchipelException {
		Main.getBean(LabelPrintersManager.class).actionsAfterPrintLabelDirectly(printQueue, printedOK);
	}

	/**
	 * Gets the character set used for labels.
	 * @return character set number
	 */
	public int getChSetForLabels() throws ServerArchipelException {
		// Reads the character set for labels from system settings.
		try {
			// the Spark specific setting takes precedence, the general export setting is the fallback
			int chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSETSPARK");
			if (chset == 0)
				chset = systemSettingsAndModulesMgr.getIntSettingValue("EXPORTCHARSET");
			return chset;
		} catch (Exception ex) {
			// A failure to read either setting is only logged and returns 0, the same value as
			// when neither setting is set.
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
			return 0;
		}
	}

	/**
	 * Label print engines that match the criteria; hasSpark is passed through.
	 */
	public ArrayList getLabelPrinterEngines(SelectionCriteria sc, boolean hasSpark) throws ServerArchipelException {
		return pdEngine.getLabelPrinterEngines(sc, hasSpark);
	}

	/**
	 * Map from system user ID to a string for every user of the group.
	 */
	public Map<Long, String> getAllSysUsersFromUserGroup(long userGroupID) throws ServerArchipelException {
		return pdSysUserProfile.getAllSysUsersFromUserGroup(userGroupID);
	}

	/**
	 * Flags every listed system user to change password at the next login.
	 */
	@AbsTransactional(doCommit = true)
	public void updateUsersForChangePasswordNextLogin(List<Long> sysUserIDs) throws ServerArchipelException {
		pdSysUserProfile.updateUsersForChangePasswordNextLogin(sysUserIDs);
	}

	/**
	 * Checks the dialog against the user group of the session's system user.
	 */
	public boolean isDialogDefinedForUserGroup(String dialogCode) throws ServerArchipelException {
		return pdMenu.isDialogDefinedForUserGroup(getSession().getSysUserProfile().getUserGroup().getID(), dialogCode);
	}

	/**
	 * -1 is passed as the second argument to the service check.
	 */
	public boolean isDialogAccessibleForUserGroup(String dialogCode) throws ServerArchipelException {
		return applicationAccessService.isDialogAccessibleForUserGroup(dialogCode, -1);
	}

	/**
	 * Read-only check of the switchboard consumption point dialog for a customer, passed through
	 * to the service.
	 */
	public boolean isSwitchBoardConsPointDlgReadOnly(long customerID, boolean filteredByBusinessUnit) throws ServerArchipelException {
		return applicationAccessService.isSwitchBoardConsPointDlgReadOnly(customerID, filteredByBusinessUnit);
	}

	/**
	 * Number of Spark label printer engines in the plant.
	 */
	public int countSparkPrinterEngines(long plantID) throws ServerArchipelException {
		return pdEngine.countSparkPrinterEngines(plantID);
	}

	/**
	 * Data warehouse settings per table for the given ID.
	 */
	public List getAllDwh_SettingsPerTable(long id) throws ServerArchipelException {
		return pdDwhSettingsPerTable.loadAll(id);
	}

	/**
	 * A null or empty list returns without touching the store. Otherwise all changed rows go to
	 * storeAll with -1 as the first argument.
	 */
	@AbsTransactional(doCommit = true)
	public void updateAllDwh_SettingsPerTable(ArrayList changedDwhSettingsPerTable) throws ServerArchipelException {
		if (changedDwhSettingsPerTable == null || changedDwhSettingsPerTable.isEmpty())
			return;
		pdDwhSettingsPerTable.storeAll(-1, changedDwhSettingsPerTable);
	}

	/**
	 * Update-or-create: it tries an update and creates the settings row when the update throws
	 * NoDataFoundException.
	 */
	@AbsTransactional(doCommit = true)
	public void updateDwh_Settings(DwhSettings obj) throws ServerArchipelException {
		try {
			genericUpdate(obj);
		} catch (NoDataFoundException e) {
			genericCreate(obj);
		}
	}

	/**
	 * Registers an import process for the business unit against the current session through
	 * serverSessionMgr.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void registerImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		serverSessionMgr.registerImportProcessForBusinessUnit(getSession(), businessUnitID);
	}

	/**
	 * Clears the session's locked import business unit by setting it to -1.
	 */
	@AbsTransactional(propagation = AbsPropagation.SUPPORTS)
	public void unregisterImportProcessForBusinessUnit(long businessUnitID) throws ServerArchipelException {
		getSession().setLockedImportBusinessUnitID(-1);
	}

	/**
	 * A null criteria, or one without the OnlySecurityDialogs and FLEXFIELDS pseudo-fields, uses
	 * pdDialogs' combo-box query. When either field is present, the generic Dialogs load runs with
	 * the criteria as given.
	 */
	public List<Dialogs> getDialogsForComboBox(SelectionCriteria sc) throws ServerArchipelException {
		if (sc == null || (sc.getConditionForField("OnlySecurityDialogs") == null && sc.getConditionForField("FLEXFIELDS") == null))
			return pdDialogs.getDialogsForComboBox(sc);
		return genericGetAll(sc, Dialogs.class);
	}

	/**
	 * Web dialogs for a combo box, filtered by the given type.
	 */
	public ArrayList<Dialogs> getWebDialogsForComboBox(int type) throws ServerArchipelException {
		return pdDialogs.getWebDialogsForComboBox(type);

	}

	public ArrayList getAllWebDialogsForComboBox() throws ServerArchipelException {
		return pdDialogs.getAllWebDialogsForComboBox();
	}

	/**
	 * Processes to show in the process log from the given date onward.
	 */
	public ArrayList getProcessesForProcessLog(Timestamp fromDate) throws ServerArchipelException {
		return pdProcess.getProcessesForProcessLog(fromDate);
	}

	/**
	 * Loads a process job part with all of its lines, selected by the part's ID, and loads its
	 * parent job in place when the part has one.
	 */
	public PersistentObject getAbsLogProcessJobPart(long id) throws ServerArchipelException {
		AbsLogProcessJobPart absLogProcessJobPart = new AbsLogProcessJobPart(id);
		pdAbsLogProcessJobPart.load(absLogProcessJobPart);
		SelectionCriteria selectionCriteria = new SelectionCriteria();
		selectionCriteria.addCondition("ABSLOGPROCESSJOBPART", 1, Long.valueOf(id), 9);
		absLogProcessJobPart.setAllAbsLogProcessJobLines(pdAbsLogProcessJobLine.getCollection(selectionCriteria));
		if (absLogProcessJobPart.getAbsLogProcessJob() != null)
			pdAbsLogProcessJob.load(absLogProcessJobPart.getAbsLogProcessJob());
		return absLogProcessJobPart;
	}

    /**
     * The argument goes straight to the plant-process store, which returns the log ID.
     */
    public long getAbsProcessLogForPlantProcess(long plantID) throws ServerArchipelException {
        return pdPlantProcess.getAbsProcessLogForPlantProcess(plantID);
    }
    /**
     * Sub-process names for the log within the given time span.
     */
    public List getSubProcessNameForLog(long subProcessId, AbsLogProcessJobPart.SubProcessLogName subProcessLogName,
                                        Timestamp fromDate, Timestamp toDate) throws ServerArchipelException {
        return pdAbsLogProcessJobPart.getSubProcessNameForLog(subProcessId, subProcessLogName, fromDate, toDate);
    }
    /**
     * Writes the process log through the ViewProcessLog bean and returns the file that bean
     * produces.
     */
    public File writeAbsLogProcessJob(CallbackObject pl, long abslogProcessJobId, long absLogProcessJobPartId)
            throws ServerArchipelException {
        ViewProcessLog viewProcessLog = Main.getBean(ViewProcessLog.class);
        return viewProcessLog.viewProcessLog(pl, abslogProcessJobId, absLogProcessJobPartId);
    }
    /**
     * Asks the store whether the report server cluster can be disconnected, given whether it is
     * the default one.
     */
    public boolean canBeReportServerClusterDisconnected(long repServerClusterID, boolean isDefault)
            throws ServerArchipelException {
        return pdReportServerCluster.canBeDisconected(repServerClusterID, isDefault);
    }
    /**
     * Count of default report server clusters.
     */
    public long countRSCDefault() throws ServerArchipelException {
        return pdReportServerCluster.countRSCDefault();
    }
    /**
     * Updates each dialog in list order. A null list does nothing.
     */
    @AbsTransactional(doCommit = true)
    public void storeDialogs(List<Dialogs> objList) throws ServerArchipelException {
        if (objList == null) return;
        Iterator<Dialogs> itList = objList.iterator();
        while (itList.hasNext()) {
            Dialogs obj = itList.next();
            genericUpdate(obj);
        }
    }
    /**
     * Loads the dialog, clears its report server cluster and saves it. Loading first means every
     * other field written back by the update holds its stored value.
     */
    @AbsTransactional(doCommit = true)
    public void removeRSCOnDialogs(long id) throws ServerArchipelException {
        Dialogs dlg = new Dialogs(id);
        pdDialogs.load(dlg);
        dlg.setReportServerCluster(null);
        genericUpdate(dlg);
    }

    /**
     * NLS values for the given database parameter.
     */
    public ArrayList getNlsValue(String nlsParameter) throws ServerArchipelException {
        return pdDwhSettings.getNlsValue(nlsParameter);
    }

    /**
     * Current date format from the data warehouse store for the given format argument.
     */
    public String getDateCurrentFormat(String dateFormat) throws ServerArchipelException {
        return pdDwhSettings.getDateCurrentFormat(dateFormat);
    }
    /**
     * Log message statistics, limited by noOfMessages.
     */
    public List getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages) throws ServerArchipelException {
        return pdAbsLog.getAbsLogMessagesStatistics(sc, noOfMessages);
    }
    /**
     * A null or empty list does nothing. Otherwise the changed translations are stored together.
     */
    @AbsTransactional(doCommit = true)
    public void updateAllDwh_StringDesc(ArrayList changedDataTranslations) throws ServerArchipelException {
        if (changedDataTranslations != null && !changedDataTranslations.isEmpty()) {
            pdDwhString.storeAllStringDesc(changedDataTranslations);
        }
    }
    /**
     * Runs one database script for a plant by wrapping it in an unsaved plant process with ID -1
     * and handing that to ProcessDatabaseScript. It then writes an execution record when the
     * script asks for execution history. Any failure is passed to ExceptionHandlerServer.handle
     * with false only after that record has been written.
     */
    @AbsTransactional(doCommit = true)
    public void executeDatabaseScriptScript(CallbackObject pl, DatabaseScript databaseScript,
                                            long plantID, int scriptType) throws ServerArchipelException {
        PlantProcess plantProcess = new PlantProcess(-1L);
        plantProcess.setPlant(new Plant(plantID));
        plantProcess.setScheduledScript(databaseScript);
        DatabaseScriptExecution databaseScriptExecution = new DatabaseScriptExecution();
        // A failure of the script run is kept as result 1 for the execution record and thrown to
        // the caller once the history is written, so the script's work is rolled back.
        Exception failure = null;
        try {
            Main.getBean(ProcessDatabaseScript.class).run(pl, plantProcess, scriptType);
        } catch (Exception e) {
            databaseScriptExecution.setResult(1);
            failure = e;
        }
        if (plantProcess.getScheduledScript() != null && plantProcess.getScheduledScript().isExecutionHistory()) {
            // When execution history is enabled, one execution record is created per call whether
            // the run failed or not; on success its result keeps the value a new
            // DatabaseScriptExecution starts with. The record of a failed run is rolled back with
            // the transaction when the failure is thrown below.
            databaseScriptExecution.setDatabaseScript(plantProcess.getScheduledScript());
            databaseScriptExecution.setReference(databaseScript.getReference());
            databaseScriptExecution.setComment(databaseScript.getComment());
            databaseScriptExecution.setScript(databaseScript.getScript());
            genericCreate(databaseScriptExecution);
        }
        if (failure != null) {
            ExceptionHandlerServer.handle(failure, false);
        }
    }
    /**
     * Finds the master server of this cluster (this server when it is the master), sets that
     * master's cluster content to actual status 4, and returns the cluster's server processes.
     * Without a load balancer, or with a master ID of 0 or less, it returns an empty list and
     * writes nothing. A slave with no master throws the translated restart error, which the catch
     * wraps once more under the same message.
     */
    @AbsTransactional(doCommit = true)
    public ArrayList<PlantProcess> restartProcesses() throws ServerArchipelException {
        long masterAppServerId = -1;
        ILoadBalancerSlave loadBalancer = serverLoadBalancer.getLoadBalancer();
        if (loadBalancer != null) {
            try {
                // A master uses its own server ID, while a slave asks the load balancer for its
                // cluster master.
                if (loadBalancer instanceof IMasterAppServer) {
                    masterAppServerId = loadBalancer.getActualApplicationServerId();
                } else {
                    IApplicationServer applicationServer = loadBalancer.getMasterInMyCluster();
                    if (applicationServer == null) {
                        throw new ServerArchipelException(
                                getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "");
                    }
                    masterAppServerId = applicationServer.getID();
                }
            } catch (Exception e) {
                throw new ServerArchipelException(
                        getResourceBundle().getString("msgError_occured_while_trying_to_restart_processes"), "", e);
            }
        }
        if (masterAppServerId <= 0) {
            return new ArrayList<PlantProcess>();
        }
        AppServerCluster appServerCluster = new AppServerCluster(serverLoadBalancer.getAppServerClusterID());
        // The cluster content object is keyed by the master server ID and linked to this server's
        // cluster before it is updated.
        AppServerClusterContent appServerClusterContent = new AppServerClusterContent(masterAppServerId);
        appServerClusterContent.setAppServerCluster(appServerCluster);
        appServerClusterContent.setActualStatus(4);
        genericUpdate(appServerClusterContent);
        return applicationAccessService.getAllServerProcesses(serverLoadBalancer.getAppServerClusterID());
    }
    /**
     * Appendix definition that belongs to a report ID.
     */
    public InvoiceAppendixDefinition getInvoiceAppendixDefinitionByReport(long rptID)
            throws ServerArchipelException {
        return pdInvoiceAppendixDefinition.getInvoiceAppendixDefinitionByReport(rptID);
    }
    /**
     * Number of business units linked to a user group.
     */
    public int getNrOfBUPerUserGroup(long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getNrOfBUPerUserGroup(userGroupID);
    }
    /**
     * Licensed web dialogs for the web user.
     */
    public ArrayList getAllLicensedWebDialogs(WEBUser webUser) throws ServerArchipelException {
        return pdWebUserDialog.getAllLicensedWebDialogs(webUser);
    }
    /**
     * Creates a web menu group and then each of its menu dialogs. Every dialog is linked to the
     * new group, its descriptions get db flag 'I' (the flag storeGridAndRelatedData sets on rows
     * it creates), and the dialog is created. A dialog whose ActionAutoAddToWebUsers is above 1 is
     * added to web users at once, to all web users when the value is 3. Example: values 1, 2 and 3
     * give no add, an add with allWebUsers false, and an add with true.
     */
    @AbsTransactional(doCommit = true)
    public long addWebMenuGroup(WebMenuGroup webMenuGroup) throws ServerArchipelException {
        long id = genericCreate(webMenuGroup);
        // The ID is set on the group before the dialogs are linked, so each dialog refers to the
        // created row.
        webMenuGroup.setID(id);
        if (webMenuGroup.getAllMenuDialogs() != null) {
            Iterator it = null;
            Iterator it2 = null;
            DescriptionObject descrObject = null;
            WebMenuDialog wmd = null;
            for (it = webMenuGroup.getAllMenuDialogs().iterator(); it.hasNext(); ) {
                wmd = (WebMenuDialog) it.next();
                wmd.setWebMenuGroup(webMenuGroup);
                for (it2 = wmd.getAllDescriptions().iterator(); it2.hasNext(); ) {
                    descrObject = (DescriptionObject) it2.next();
                    descrObject.setDbFlag('I');
                }
                wmd.setID(genericCreate(wmd));
                // Only the group ID, the dialog ID and whether the value is 3 are passed on.
                if (wmd.getActionAutoAddToWebUsers() > 1) {
                    pdWebUserDialog.addDialogToWebUsers(id, wmd.getID(), wmd.getActionAutoAddToWebUsers() == 3);
                }
            }
        }
        return id;
    }
    /**
     * Removes one web menu dialog from one web user.
     */
    @AbsTransactional(doCommit = true)
    public void deleteWebUserDialog(long webUserID, long webMenuDialogID) throws ServerArchipelException {
        pdWebUserDialog.deleteWebUserDialog(webUserID, webMenuDialogID);
    }
    /**
     * Stores the given web user dialog.
     */
    @AbsTransactional(doCommit = true)
    public void updateWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        pdWebUserDialog.updateWebUserDialog(wud);
    }
    /**
     * Returns whatever the store loads for the given dialog object.
     */
    public WebUserDialog loadWebUserDialog(WebUserDialog wud) throws ServerArchipelException {
        return pdWebUserDialog.loadWebUserDialog(wud);
    }
    /**
     * Web users of a web menu dialog, optionally only the active ones.
     */
    public ArrayList<DTOWebUserPerDialog> getWebUsersPerWebDialog(long webMenuDialogID, boolean onlyActive)
            throws ServerArchipelException {
        return pdWebUserDialog.getWebUsersPerWebDialog(webMenuDialogID, onlyActive);
    }
    /**
     * Web menu group by ID, as the store builds it.
     */
    public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException {
        return pdWebMenuGroup.getWebMenuGroup(webMenuGroupID);
    }
    /**
     * Stores the group; updateSequences is passed through to the store.
     */
    @AbsTransactional(doCommit = true)
    public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException {
        pdWebMenuGroup.updateWebMenuGroup(po, updateSequences);
    }
    /**
     * Stores the sequence of every group in the list.
     */
    @AbsTransactional(doCommit = true)
    public void updateAllWebMenuGroupsSequences(List all) throws ServerArchipelException {
        pdWebMenuGroup.updateAllWebMenuGroupsSequences(all);
    }
    /**
     * Returns the count that the store reports for the dialogs it set inactive.
     */
    @AbsTransactional(doCommit = true)
    public int setInactiveWebMenuDialogs() throws ServerArchipelException {
        return pdWebMenuDialog.setInactiveWebMenuDialogs();
    }
    /**
     * Adds a dialog to the web users of a group, or to all web users when allWebUsers is set.
     */
    @AbsTransactional(doCommit = true)
    public void addDialogToWebUsers(long webMenuGroupID, long webMenuDialogID, boolean allWebUsers)
            throws ServerArchipelException {
        pdWebUserDialog.addDialogToWebUsers(webMenuGroupID, webMenuDialogID, allWebUsers);
    }
    /**
     * Active web user sessions, optionally only those of the current plant.
     */
    public ArrayList getActiveWebUserSessions(boolean onlyCurrentPlant) throws ServerArchipelException {
        return pdWebPortalEvent.getActiveWebUserSessions(onlyCurrentPlant);
    }
    /**
     * Web dialogs of one web user.
     */
    public ArrayList getAllWebDialogs(long webUserID) throws ServerArchipelException {
        return pdWebUserDialog.getAllWebDialogs(webUserID);
    }
    /**
     * Web users of a customer.
     */
    public List<WEBUser> getWebUsersPerCustomer(long customerID) throws ServerArchipelException {
        return pdWebUser.getWebUsersPerCustomer(customerID);
    }
    /**
     * Label printers of a plant.
     */
    public ArrayList getAllLabelPrintersForPlant(long plantID) throws ServerArchipelException {
        return pdLabelPrinter.getAllLabelPrintersForPlant(plantID);
    }
    /**
     * ERP log messages that match the criteria.
     */
    public ArrayList getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getAllERPLogMessages(sc);
    }
    /**
     * Dynamic log collection for the criteria.
     */
    public ArrayList getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getDynamicCollection(sc);
    }
    /**
     * Asks the business unit store whether a database sequence with this name exists.
     */
    public boolean existsSequence(String sequenceName) throws ServerArchipelException {
        return pdBusinessUnit.existsSequence(sequenceName);
    }
    /**
     * Marks one ERP log message, by table name and transfer ID, for deletion.
     */
    @AbsTransactional(doCommit = true)
    public void markToDeleteERPLogMessage(String erpTableName, long tranferID) throws ServerArchipelException {
        pdAbsLog.markToDeleteERPLogMessage(erpTableName, tranferID);
    }
    /**
     * Workstation data as the store returns it for special scans.
     */
    public Workstation getWorkstationForSpecialScan(long workstationID) throws ServerArchipelException {
        return pdWorkstation.getWorkstationForSpecialScan(workstationID);
    }
    /**
     * Records the last special scan used at a workstation.
     */
    @AbsTransactional(doCommit = true)
    public void updateLastSpecialScan(long workstationID, long specialScanID) throws ServerArchipelException {
        pdWorkstation.updateLastSpecialScan(workstationID, specialScanID);
    }
    /**
     * Whether the web user's plant has dialogs that are not licensed.
     */
    public boolean existsNotLicensedDialogsForPlant(WEBUser webUser) throws ServerArchipelException {
        return pdWebUserDialog.existsNotLicensedDialogsForPlant(webUser);
    }
    /**
     * Moves contacts that match the customer, category, status and priority flags from one system
     * user to another through the ReassignContacts bean. canCommit chooses the committing variant.
     * Progress reporting is optional and is skipped when pl is null. A cancellation returns
     * quietly, and other errors are only logged rather than passed to the caller.
     */
    public void reassignContactsToAnotherSystemUser(CallbackObject pl, long fromSystemUserID, long toSystemUserID,
            long customerID, long contactCategoryID, boolean isStatusNew, boolean isStatusFollowUp, boolean isStatusInProgress,
            boolean isPriorityHigh, boolean isPriorityMedium, boolean isPriorityLow, boolean canCommit) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = null;
        if (pl != null) {
            proxyPL = new ProxyCallbackProgressListener(pl);
        }
        try {
            if (proxyPL != null) {
                proxyPL.startProcess();
            }
            // The non-committing variant also receives canCommit, which is false on that path.
            if (canCommit) {
                Main.getBean(ReassignContacts.class).reassignContactsWithCommit(proxyPL, fromSystemUserID, toSystemUserID,
                        customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, isPriorityHigh, isPriorityMedium,
                        isPriorityLow);
            } else {
                Main.getBean(ReassignContacts.class).reassignContacts(proxyPL, fromSystemUserID, toSystemUserID,
                        customerID, contactCategoryID, isStatusNew, isStatusFollowUp, isStatusInProgress, isPriorityHigh, isPriorityMedium,
                        isPriorityLow, canCommit);
            }
        } catch (ProcessCancelledException e) {
            return;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, e.getMessage());
        } finally {
            if (proxyPL != null) {
                proxyPL.endProcess(getSession());
            }
        }
    }
    /**
     * Whether the workstation is assigned to a PDA.
     */
    public boolean isWorkstationAssignedToPDA(long workstationID) throws ServerArchipelException {
        return pdWorkstation.isWorkstationAssignedToPDA(workstationID);
    }
    /**
     * SorTexx configuration of a workstation, excluding the given configuration ID; loadDetails is
     * passed through.
     */
    public SorTexxDeviceConfig getSorTexxDeviceConfigForWorkstation(long excludeSorTexxDeviceConfigId,
                                                                    long workstationId, boolean loadDetails) throws ServerArchipelException {
        return pdSorTexxDeviceConfig.getSorTexxDeviceConfigForWorkstation(excludeSorTexxDeviceConfigId, workstationId,
                loadDetails);
    }
    /**
     * Workstations of a plant that are not connected to any SorTexx configuration other than the
     * excepted one.
     */
    public List<Workstation> getWorkstationsNotConnectedToSorTexxDeviceConfig(long exceptSorTexxDeviceConfigId,
                                                                              long plantId) throws ServerArchipelException {
        return pdSorTexxDeviceConfig.getWorkstationsNotConnectedToSorTexxDeviceConfig(exceptSorTexxDeviceConfigId,
                plantId);
    }
    /**
     * Language of the system user with this user name.
     */
    public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {
        return pdSysUserProfile.getLanguageFromSystemUser(userName);
    }
    /**
     * Saves a page's grid settings for the web user with login name LAUNDRYDEFAULT, the same user
     * that getSavedWebUserGridSettings falls back to when a user has none.
     */
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettingsLaundryDefault(String page, String value) throws ServerArchipelException {
        WEBUser defaultLaundry = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
        applicationAccessService.saveWebUserGridSettings(defaultLaundry.getID(), page, value);
    }
    /**
     * Saves each entry for its web user. Entries without a login name are logged and skipped. When
     * an entry's user has no positive ID, the ID is looked up by login name and remembered in
     * webUserData, so later entries for the same login skip the lookup. Entries whose user cannot
     * be found are logged and not stored.
     */
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettings(ArrayList<WebUserGridSettings> list) throws ServerArchipelException {
        if (list == null || list.isEmpty()) {
            return;
        }
        HashMap<String, Long> webUserData = new HashMap<String, Long>();
        Long webUserID = null;
        for (WebUserGridSettings wugs : list) {
            if (wugs.getWebUser() == null || wugs.getWebUser().getLoginName() == null ||
                    "".equals(wugs.getWebUser().getLoginName().trim())) {
                ExceptionHandlerServer.addToLog("WebUserGridSettings with no web user received");
                continue;
            }
            // A login that was not found is not remembered, so it is looked up again for every
            // entry that carries it.
            if (wugs.getWebUser().getID() <= 0) {
                webUserID = webUserData.get(wugs.getWebUser().getLoginName());
                if (webUserID != null && webUserID > 0) {
                    wugs.getWebUser().setID(webUserID);
                } else {
                    WEBUser wu = pdWebUser.getWEBUserByLoginName(wugs.getWebUser().getLoginName());
                    if (wu != null) {
                        wugs.getWebUser().setID(wu.getID());
                        webUserData.put(wugs.getWebUser().getLoginName(), wu.getID());
                    }
                }
            }
            if (wugs.getWebUser().getID() > 0) {
                applicationAccessService.saveWebUserGridSettings(wugs.getWebUser().getID(), wugs.getPage(), wugs.getValue());
            } else {
                ExceptionHandlerServer.addToLog("Could not find the web user ID for property. Propery not stored for web user: " + wugs.getWebUser().getLoginName());
            }
        }
    }
    /**
     * Saves one page's settings for a known web user ID.
     */
    @AbsTransactional(doCommit = true)
    public void saveWebUserGridSettings(long webUserID, String page, String value) throws ServerArchipelException {
        applicationAccessService.saveWebUserGridSettings(webUserID, page, value);
    }
    /**
     * Returns the user's settings for the page, otherwise those of LAUNDRYDEFAULT, otherwise null.
     */
    public WebUserGridSettings getSavedWebUserGridSettings(long webUserID,
                                                           String page) throws ServerArchipelException {
        WebUserGridSettings wugs = pdWebUserGridSettings.getByWebUserIDAndPage(webUserID, page);
        if (wugs == null) {
            WEBUser wu = pdWebUser.getWEBUserByLoginName("LAUNDRYDEFAULT");
            if (wu != null) {
                wugs = pdWebUserGridSettings.getByWebUserIDAndPage(wu.getID(), page);
            }
        }

        return wugs;
    }
	
	
	
	
	/**
	 * save search criteria for web session variables
	 * @param propertiesToBeSaved
	 */
	@AbsTransactional(doCommit=true)
	public void saveWebUserSearchSettings(List<WebUserSearchSettings> propertiesToBeSaved) throws ServerArchipelException{
		// Each entry is saved on its own, in list order. A null list throws NullPointerException.
		for (WebUserSearchSettings wuss : propertiesToBeSaved){
			applicationAccessService.saveWebUserSearchSettings(wuss.getWebUser().getID(), wuss.getPage(), wuss.getProperty(), wuss.getValue());
		}
	}
	
	/**
	 * Search settings of a web user for one page.
	 */
	public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
		return pdWebUserSearchSettings.getSearchSettingsForPage(webUserID, page);
	}	
	
	/**
	 * Last view of a grid as the store returns it.
	 */
	public GridView getLastGridView(long gridId) throws ServerArchipelException {
		return this.pdGridView.getLastGridView(gridId);
	}
	
	/**
	 * All views defined for a grid.
	 */
	public ArrayList<GridView> getAllGridViewsForGrid(long gridId) throws ServerArchipelException {
		return this.pdGridView.getAllGridViewsForGrid(gridId);
	}
	
	/**
	 * Creates the view through its store and returns the new ID.
	 */
	@AbsTransactional(doCommit=true)
	public long createGridView(GridView gridView) throws ServerArchipelException {
		return this.pdGridView.create(gridView); 
	}
	
	/**
	 * Stores changes to an existing view.
	 */
	@AbsTransactional(doCommit=true)
	public void storeGridView(GridView gridView) throws ServerArchipelException {
		this.pdGridView.store(gridView);
	}
	
	/**
	 * A view still recorded as someone's last used view is refused with the msgGvInUse message
	 * instead of being deleted.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteGridView(long  gridViewId) throws ServerArchipelException {
		if (!this.pdLastUsedGridView.existsLastUsedGridView(gridViewId)) {
			genericDelete(gridViewId, GridView.class);
		} else {
			throw new ServerArchipelException(getResourceBundle().getString("msgGvInUse"));
		}
	}
	
	
	
	/**
	 * Update-or-create of the session user's last used view for a grid. An existing record is
	 * pointed at the new view; otherwise a record for the grid, the view and the user is created.
	 */
	@AbsTransactional(doCommit=true)
	public void updateLastUsedGridView(long gridId, long gridViewId) throws ServerArchipelException {
		// from the session get user that creates/edits the view
		long systemUserId = getSession().getSysUserProfile().getID();
		GridView gridView = new GridView(gridViewId);

		// get the last used grid view record on this grid for this user
		LastUsedGridView lastUsedGridView = pdLastUsedGridView.getLastUsedGridViewForGrid(gridId, systemUserId);
		if (lastUsedGridView != null) {
			lastUsedGridView.setView(gridView);
			genericUpdate(lastUsedGridView);
		} else {
			lastUsedGridView = new LastUsedGridView();
			lastUsedGridView.setGrid(new Grid(gridId));
			lastUsedGridView.setView(gridView);
			lastUsedGridView.setSystemUserID(systemUserId);
			genericCreate(lastUsedGridView);	
		}
		
		
	}
	
	/**
	 * This method will create a grid, its columns, it's default view and it's default view's columns if the grid is not in the database.
	 * If the grid exists the method will check for new columns and it's view and will create the new record if needed.
	 * When a new grid is created, the selection criterias defined for it are turned into grid views.
	 *  
	 * @param gridName
	 * @param columnNames
	 * @param visibleColumns
	 * @param headerInfo
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void storeGridAndRelatedData(String gridName, ArrayList<String> columnNames, ArrayList<ViewColumn> visibleColumns, HashMap headerInfo) throws ServerArchipelException {
		// Looks the grid up by name; a null result selects the creation branch below.
		Grid grid = this.pdGrid.findGridByName(gridName);
		
		// Languages with translatedescription set. Every new view gets one description per
		// language.
		SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, true, 9);
		List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);
		
		// New grid: its columns are added in memory with db flag 'I' and saved together with the
		// grid by one genericCreate.
		if (grid == null) {
			 // grid has not been created
			 grid = new Grid();
			 grid.setName(gridName);
			 if (columnNames != null) {
				 GridColumn col = null;
				 //create the grid and it's columns
				 for (String column : columnNames) {
					 col = new GridColumn();
					 col.setName(column);
					 col.setGrid(grid);
					 col.setDbFlag('I');
					 grid.addColumn(col);
				 }
			 }
			 // save grid and it's collection of columns in db
			 grid.setID(genericCreate(grid));
			 
			 //create view All
			 GridView sharedViewAll = new GridView();
			 // The All view is shared and has no owner. It becomes the grid's default view below,
			 // and its description is the translated All text in every language.
			 sharedViewAll.setShared(true);
			 sharedViewAll.setGrid(grid);
			 sharedViewAll.setOwnerUser(null); 
			 for (Language lang: allLanguages) {
				 sharedViewAll.addDescription(new DescriptionObject('I', lang, getResourceBundle().getString("All")));
			 }
			 
			 //create the viewColumns for view All
			 if (visibleColumns != null && !visibleColumns.isEmpty()) {
				 for (int i = 0; i < visibleColumns.size(); i ++) {
					 ViewColumn gridViewColumn = visibleColumns.get(i);
					 gridViewColumn.setGridView(sharedViewAll);
					 // have to find the grid column 
					 GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName()); 
					 if (gridCol == null) {
						 System.out.println("SEARCH FAILED for "+gridViewColumn.getGridColumn().getName());
					 }
					 gridViewColumn.setGridColumn(gridCol);
					 gridViewColumn.setDbFlag('I');
					 sharedViewAll.addViewColumn(gridViewColumn);
				 } 
			}	
			// Each header component name and value pair becomes a misc filter of the view, with
			// the value stored as its string form.
			if (headerInfo != null) {
				Set<String> compNames = headerInfo.keySet();
				for (String cn : compNames) {
					ViewMiscFilter vmf = new ViewMiscFilter();
					vmf.setDbFlag('I');
					vmf.setComponentName(cn);
					vmf.setGridView(sharedViewAll);
					vmf.setValue(String.valueOf(headerInfo.get(cn)));
					sharedViewAll.addViewMiscFilter(vmf);	
				}
					
			}
			//create the sharedView for View All
			 sharedViewAll.setID(genericCreate(sharedViewAll));
			
			 //update the grid's default view id	 
			 pdGrid.updateDefaultGridView(grid.getID(), sharedViewAll.getID());
			 
			 // search in the database for the selection criterias that are defined for the grid
			 // and make them grid views
    		 List<SelectionCriteria> gridSelectionCriterias = pdSelectionCriteria.getSelectionCriteriasForGrid(gridName);
    		 // Every saved selection criteria of the grid becomes a view of its own. It is shared
    		 // when IsGlobal is Y in any letter case, otherwise owned by the criteria's system
    		 // user, and it is named after the criteria in every language.
    		 if (gridSelectionCriterias != null) {
    			GridView sharedViewSC = null; 
    			for (SelectionCriteria sc : gridSelectionCriterias) {
   					//create view for each selection criteria
   					sharedViewSC = new GridView();
   					sharedViewSC.setShared("Y".equalsIgnoreCase(sc.getIsGlobal()));
	   				sharedViewSC.setGrid(grid);
	   				if (sharedViewSC.isShared()) {
	   					sharedViewSC.setOwnerUser(null);
	   				} else {
	   					sharedViewSC.setOwnerUser(new SysUserProfile(sc.getSystemUserID())); 
	   				}
	   				for (Language lang : allLanguages) {
	   					sharedViewSC.addDescription(new DescriptionObject('I', lang, sc.getName())); 
	   				}
	   				//get the view filter criterias
	   				List<SelectionCondition> selectionConditionList = pdSelectionCriteria.getSelectionConditionsForSelectionCriteriaByID(sc.getID());
	   				// Each selection condition becomes a view filter with the same operator and
	   				// value. Conditions on fields that are not columns of the grid are skipped.
	   				if (selectionConditionList != null) {
	   					ViewFilter vf = null;
	   					for (SelectionCondition scc : selectionConditionList) {
	   						vf = new ViewFilter();
	   						vf.setGridView(sharedViewSC);
	   						vf.setOperator(scc.getOperator());
	   						vf.setValue(scc.getValue());
	   						// need the gridColumn
	   						GridColumn gridCol = grid.getGridColumnByName(scc.getField());
	   						if (gridCol == null) {
	   							    continue;
	   							} 
	   						vf.setGridColumn(gridCol);
	   						vf.setDbFlag('I');
	   						sharedViewSC.addViewFilter(vf);
	   					}
	   				}
	   				
	   				//create the viewColumns for this view
					if (visibleColumns != null && !visibleColumns.isEmpty()) {
						for (int i = 0; i < visibleColumns.size(); i ++) {
							ViewColumn gridViewColumn = visibleColumns.get(i);
							gridViewColumn.setGridView(sharedViewSC);
							// have to find the grid column 
							GridColumn gridCol = grid.getGridColumnByName(gridViewColumn.getGridColumn().getName()); 
							if (gridCol == null) {
								System.out.println("SEARCH FAILED for "+gridViewColumn.getGridColumn().getName());
							}
							gridViewColumn.setGridColumn(gridCol);
							gridViewColumn.setDbFlag('I');
							sharedViewSC.addViewColumn(gridViewColumn);
						}
					}
					if (headerInfo != null) {
						// create the view misc filters
						Set<String> compNames = headerInfo.keySet();
						for (String cn : compNames) {
							ViewMiscFilter vmf = new ViewMiscFilter();
							vmf.setDbFlag('I');
							vmf.setComponentName(cn);
							vmf.setGridView(sharedViewSC);
							vmf.setValue(String.valueOf(headerInfo.get(cn)));
							sharedViewSC.addViewMiscFilter(vmf);	
						}
					}
					sharedViewSC.setID(genericCreate(sharedViewSC));
					
					// Each criteria is converted in the store right after its view has been
					// created.
					pdSelectionCriteria.convertSelectionCriteria(sc.getID());
    			}
    		 }	
		 } else {
			// grid exist in database, now check if there are new columns and insert them
			List<GridColumn> gridColumns = this.pdGridColumn.loadAll(grid.getID());
			// Existing grid: the stored columns are loaded so the given names can be compared with
			// them.
			grid.setGridColumns(gridColumns);
			if (columnNames != null) {
				 GridColumn col = null;
				//create the missing columns of the grid
				 for  (String column : columnNames) {
					 // Names are compared exactly. A name not found among the stored columns is
					 // created at once as a new column of the grid.
					 boolean columnExists  = false;
					 if (gridColumns != null) {
						for (GridColumn gc : gridColumns) {
							if (gc.getName().equals(column)) {
								columnExists = true;
							}
						}
					 }
					 if (!columnExists) {// create the new column
						 col = new GridColumn();
						 col.setName(column);
						 col.setGrid(grid);
						 grid.addColumn(col);
						 col.setID(genericCreate(col));
					 }	 		 
				 }
				if (visibleColumns != null && !visibleColumns.isEmpty()) {
					//get the default view for this grid from system and it's columns. If there is a new column that is visible for the view All,
					// create the record in the database.
					GridView defaultGridView = grid.getDefaultGridView();
					// The default view's columns are rewritten only when, after loading, the view
					// has no view columns at all. removeAll clears whatever is left, and each
					// visible column is created again against the stored grid column of the same
					// name.
					if (defaultGridView != null && defaultGridView.getID() > 0) {
						this.pdGridView.load(defaultGridView);
						boolean shouldUpdateDefaultGridView = false;
						if (defaultGridView.getViewColumns() == null) {
							shouldUpdateDefaultGridView = true;
						}
						
						if (shouldUpdateDefaultGridView) {
							this.pdViewColumn.removeAll(defaultGridView.getID(), false);
							for (int i = 0; i < visibleColumns.size(); i ++) {
								ViewColumn gridViewColumn = visibleColumns.get(i);
								// set the view ID
								gridViewColumn.setGridView(defaultGridView);
								// have to find the grid column 
								GridColumn gridCol = this.pdGridColumn.getGridColumnByName(gridViewColumn.getGridColumn().getName(), grid.getID());
								gridViewColumn.setGridColumn(gridCol);
								genericCreate(gridViewColumn);
							}
						}
					}
			    }
			}
		    if (headerInfo != null && !headerInfo.isEmpty()) {
		    	// Misc filters already stored for the grid, and every view of the grid (-1 is
		    	// passed as the user argument).
		    	ArrayList<ViewMiscFilter> miscFilters = this.pdViewMiscFilter.getViewMiscFiltersForGrid(grid.getID());
		    	ArrayList<GridView> gridViews = this.pdGridView.getGridViewsForGrid(grid.getID(), -1);
		    	Set<String> compNames = headerInfo.keySet();
		    	for (String cn : compNames) {
		    		boolean exists = false;
		    		for (ViewMiscFilter vmf : miscFilters) {
		    			if (cn.length() > 30) {
		    				cn = cn.substring(0, 30);
		    			}
		    			if (vmf.getComponentName().equals(cn)) {
		    				exists = true;
		    			}
		    		}
		    		ViewMiscFilter vmf = null;
		    		// A header component with no existing misc filter gets one new filter on every
		    		// view of the grid, holding the header's value.
		    		if (!exists && gridViews != null && !gridViews.isEmpty()) {
		    			// create a new miscFilter
		    			for (GridView gv : gridViews) {
		    				vmf = new ViewMiscFilter();
			    			vmf.setComponentName(cn);
			    			vmf.setGridView(gv);
			    			vmf.setValue(String.valueOf(headerInfo.get(cn)));
			    			genericCreate(vmf);
		    			}
		    			
		    		}
		    	}
		    }		
		 }
	}
	
	@AbsTransactional(doCommit=true)
	public void storeGridAndRelatedDataFromFile(String gridName, ArrayList<ViewColumn> visibleColumnsFromFile, HashMap headerInfo, String lastUsedSelectionCriteria) throws ServerArchipelException {		
		Grid grid = null;
		LastUsedGridView lastUsedGridView = null;
		
		SelectionCriteria selectionCriteria = new SelectionCriteria();
        selectionCriteria.addCondition("translatedescription", 1, true, 9);
		List<Language> allLanguages = genericGetAll(selectionCriteria, Language.class);
		

		// The grid must already exist; a null grid makes the getID call below throw
		// NullPointerException.
		grid = this.pdGrid.findGridByName(gridName);
		// Nothing below runs when the session user already has a last used view for this grid.
		lastUsedGridView = this.pdLastUsedGridView.getLastUsedGridViewForGrid(grid.getID(), getSession().getSysUserProfile().getID());
				
		GridView gridViewAll = null;
		if (lastUsedGridView == null) {			 
			 	  
			 ArrayList<GridView> gridViewsForGrid = pdGridView.getGridViewsForGrid(grid.getID(), getSession().getSysUserProfile().getID());
			 // The All view is the one whose description in the user's language equals the
			 // translated All text. When several match, the last one wins.
			 for (GridView gv : gridViewsForGrid) {
				 if (gv.getDescription(getSession().getSysUserProfile().getLanguage()) != null &&
					 gv.getDescription(getSession().getSysUserProfile().getLanguage()).toString().equals(getResourceBundle().getString("All"))) {
					 gridViewAll = gv;
				 }
			 }

			 // If no All view exists, a personal, non-shared All view owned by the session user is
			 // created.
			 if (gridViewAll == null) {
				 gridViewAll = new GridView();
				 gridViewAll.setShared(false);
				 gridViewAll.setGrid(grid);
				 gridViewAll.setOwnerUser(getSession().getSysUserProfile()); 
				 for (Language lang: allLanguages) {
					 gridViewAll.addDescription(new DescriptionObject('I', lang, getResourceBundle().getString("All")));
				 }
				 gridViewAll.setID(genericCreate(gridViewAll));
			 }

			 // The old columns and misc filters of every personal non-shared view are deleted
			 // first, then recreated from the file for each of those views.
			 ArrayList<GridView> personalNonSharedGridViews = this.pdGridView.getPersonalNonSharedGridViews(grid.getID(), getSession().getSysUserProfile().getID());

			 if (personalNonSharedGridViews != null){
				 for (GridView gv : personalNonSharedGridViews){
					 this.pdViewColumn.deleteViewColumnsForGridView(gv.getID());
					 this.pdViewMiscFilter.deleteViewMiscFiltersForGridView(gv.getID());
				 }
				 for (GridView gv : personalNonSharedGridViews){
					 if (visibleColumnsFromFile != null && !visibleColumnsFromFile.isEmpty()) {
						 for (ViewColumn vc : visibleColumnsFromFile) {
							 vc.setGridView(gv);
							 GridColumn gridCol = this.pdGridColumn.getGridColumnByName(vc.getGridColumn().getName(), grid.getID());
							 vc.setGridColumn(gridCol);
							 genericCreate(vc);
						 }
					 }
					 if (headerInfo != null && !headerInfo.isEmpty()) {
						 Set<String> compNames = headerInfo.keySet();
						 ViewMiscFilter vmf=null;
						 for (String cn : compNames) {
							 vmf = new ViewMiscFilter();
			    			 vmf.setComponentName(cn);
			    			 vmf.setGridView(gv);
			    			 vmf.setValue(String.valueOf(headerInfo.get(cn)));
			    			 genericCreate(vmf);
			    		 }
			    	 }
				 }
			 }
		
			 //create the last used grid view record
			 long lastUsedGridViewID = gridViewAll.getID();
			 // The last used view defaults to the All view. The lookup by name runs only when
			 // lastUsedSelectionCriteria equals the All text.
			 if (lastUsedSelectionCriteria != null && lastUsedSelectionCriteria.equals(getResourceBundle().getString("All"))) {
				 GridView gv = this.pdGridView.findGridViewByName(lastUsedSelectionCriteria, grid.getID());
				 lastUsedGridViewID = gv.getID();
			 }
			 LastUsedGridView lugv = new LastUsedGridView();
			 lugv.setGrid(grid);
			 lugv.setView(new GridView(lastUsedGridViewID));
			 // The record belongs to the session user, as in updateLastUsedGridView.
			 lugv.setSystemUserID(getSession().getSysUserProfile().getID());
			 // Creates the last used view record for the session user, the grid and the chosen
			 // view.
			 genericCreate(lugv);
								 
		}
				
		
	}
	
	/**
	 * Grid by name, or whatever the store returns when there is none.
	 */
	public Grid findGridByName(String gridName) throws ServerArchipelException {
		return this.pdGrid.findGridByName(gridName);
	}
	
	/**
	 * Last used view of the session user for the grid. Its view info is loaded in place before
	 * returning, and the result is null when none is recorded.
	 */
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID) throws ServerArchipelException {
		LastUsedGridView data = this.pdLastUsedGridView.getLastUsedGridViewForGrid(gridID, getSession().getSysUserProfile().getID());
		if (data != null) {
			this.pdGridView.loadInfo(data.getView());
		}
		return data;
	}

	/**
	 * Columns of one view.
	 */
	public List<ViewColumn> getViewColumnsForGridView(long gridViewId) throws ServerArchipelException{
		return this.pdViewColumn.loadAll(gridViewId);
	}
	
	/**
	 * Filters of one view.
	 */
	public List<ViewFilter> getViewFiltersForGridView(long gridViewId) throws ServerArchipelException {
		return this.pdViewFilter.loadAll(gridViewId);
	}
	
	/**
	 * Creates the filter through its store and returns the new ID.
	 */
	@AbsTransactional(doCommit=true)
	public long createViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
		return this.pdViewFilter.create(viewFilter); 
	}
	
	/**
	 * Stores changes to an existing filter.
	 */
	@AbsTransactional(doCommit=true)
	public void storeViewFilter(ViewFilter viewFilter) throws ServerArchipelException {
		this.pdViewFilter.store(viewFilter);
	}
	
	/**
	 * Removes a filter by ID.
	 */
	@AbsTransactional(doCommit=true)
	public void deleteViewFilter(long viewFilterId) throws ServerArchipelException {
		this.pdViewFilter.remove(viewFilterId);
	}
	
	/**
	 * Misc filters of one view.
	 */
	public List<ViewMiscFilter> getViewMiscFiltersForGridView(long gridViewId) throws ServerArchipelException {
		return this.pdViewMiscFilter.loadAll(gridViewId);
	}
	
	/**
	 * Access rights of a user for one dialog, as a map from string key to integer.
	 */
	@Override
	public HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException {
		return pdUserAccessRightsList.getAccessRights(userId, dialogCode);
	}
	
	/**
	 * General access rights of a user group.
	 */
	public ArrayList<UserAccessRightsList> getGeneralAccessRightListForUserGroup(long userGroupId) throws ServerArchipelException {
		return pdAccessRightsList.getAllForUserGroup(userGroupId);
	}
	
	/**
	 * A non-null time means a shutdown is set for the server's cluster; login refuses new logins
	 * in that case unless the call is a reconnect.
	 */
	public Timestamp getServerShutDownTime(long applicationServerId) throws ServerArchipelException {
		return this.pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId);
	}
		
	/**
	 * Whether the cluster is up, according to the store.
	 */
	public boolean isClusterUp(long appServerClusterID) throws ServerArchipelException {
		return this.pdAppServerCluster.isClusterUp(appServerClusterID);
	}
	
	/**
	 * ABS user names that have no domain user.
	 */
	public List<String> getAllABSUsersThatDontHaveDomainUsers() throws ServerArchipelException {
		return this.pdSysUserProfile.getAllABSUsersThatDontHaveDomainUsers();
	}
	
	/**
	 * The subset of the given domain users that have ABS users.
	 */
	public Set<String> getDomainUsersThatHaveABSUsers(Set<String> allDomainUsers) throws ServerArchipelException {
		return this.pdSysUserProfile.getDomainUsersThatHaveABSUsers(allDomainUsers);
	}

	/**
	 * Checks if bundle sortlabel layout is defined for a businessUnit
	 * 
	 * @param businessUnitID
	 *            the businessUnitID
	 * @return true if defined
	 * @throws ServerArchipelException
	 *             if fails
	 */
	public boolean isBundleSortLabelLayoutDefined(long businessUnitID) throws ServerArchipelException {
		// Reads the business unit's bundlesortlabellayout_id with a one-column query. A value that
		// converts to -1, or one that cannot be converted and so takes the default -1, means not
		// defined.
		return -1 != ABSNumberUtils.toInt(pdSysUserProfile
				.selectOneColumnGeneric("SELECT bundlesortlabellayout_id FROM BUSINESSUNIT WHERE BUSINESSUNIT_ID = "
						+ businessUnitID), -1);
	}

	/**
	 * This method returns a list of all user groups for a workflow
	 * @return
	 * @throws ServerArchipelException
	 */
	public ArrayList<UserGroup> getUserGroupsForWorkflow() throws ServerArchipelException {
		// User groups that have workflows.
		return this.pdUserGroup.getUserGroupsForWorkflow();
	}
	
	/**
	 * This method removes the user group for a workflow
	 * @param workflowID
	 * @param userGroupID
	 * @throws ServerArchipelException
	 */
	@AbsTransactional(doCommit=true)
	public void removeUserGroupPerWorkflow(long workflowID, long userGroupID) throws ServerArchipelException {
		// Removes the link between one user group and a workflow.
		this.pdUserGroupPerWorkflow.removeUserGroupPerWorkflow(workflowID, userGroupID);
	}
	
	/**
	 * Licence check of a workflow dialog for a plant, through the service.
	 */
	public boolean isWorkflowDialogLicensedForPlant(String dialogCode, long plantID) {
		return applicationAccessService.isWorkflowDialogLicensedForPlant(dialogCode, plantID);
	}

    /**
     * Workflow dialogs, per code, that are not licensed for the given plants, as the service
     * reports them.
     */
    @Override
    public Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException {
        return applicationAccessService.getNotLicensedWorkflowDialogs(dialogCodes, plantIDs);
    }

    /**
     * Steps of one workflow.
     */
    public List<WorkflowStep> getWorkflowStepsForWorflow( long workflowID ) throws ServerArchipelException {
        return pdWorkflowStep.loadAll( workflowID );
    }

    /**
     * Highest display sequence used by workflows.
     */
    public int getMaxDisplaySequenceForWorkflow() throws ServerArchipelException {
        return pdWorkflow.getMaxDisplaySequenceForWorkflow( );
    }

    /**
     * Reads the modules from the license data for the server's version, using the server's error
     * log and folders.
     */
    @AbsTransactional(propagation=AbsPropagation.SUPPORTS)
    public List<obvatia.bl.Module> getModulesForDialog(String dialogCode) throws ServerArchipelException {
        return LicenseUtils.getModulesForDialog( dialogCode, serverMgr.retrieveServerVersion(), ExceptionHandlerBase.getErrorLog(), ServerConfig.getFolders() );
    }

    /**
     * Workflow as loaded for the wizard menu.
     */
    public Workflow getWorkflowForWizardMenu( long workflowID ) throws ServerArchipelException {
        return pdWorkflow.getWorkflowForWizardMenu( workflowID );
    }

    /**
     * Resolves the dialog ID by code, then loads the stored info and the license info into the
     * dialog. If either step throws, the error is logged and the returned dialog is null or only
     * partly loaded, depending on where the failure happened.
     */
    public Dialogs getDialogByCode( String dialogCode ) throws ServerArchipelException {
        Dialogs dialog = null;
        try {
            dialog = new Dialogs( HelperService.getIDByCode("DIALOGS", "CODE", "DIALOG_ID", dialogCode) );
            pdDialogs.loadInfo( dialog );
            pdDialogs.loadInfoFromLicense( dialog );
        } catch ( Exception ex ) {
            ExceptionHandlerServer.handleWithLogOnly( ex, "Dialog Code " + dialogCode + " was not found into database" );
        }
        return dialog;
    }
    /**
     * Workflows for the toolbar, filtered by business unit and user group.
     */
    public ArrayList<Workflow> getAllWorkflowsForToolbar( long businessUnitID, long userGroupID ) throws ServerArchipelException {
        return pdWorkflow.getAllWorkflowsForToolbar( businessUnitID, userGroupID );
    }

    /**
     * Whether system settings imported for debugging are in use.
     */
    @AbsTransactional( propagation=AbsPropagation.SUPPORTS )
    public boolean isDebugSystemSettingUsed() throws ServerArchipelException {
        return systemSettingsAndModulesMgr.isImportedSSForDebug();
    }

    /**
     * Shutdown messages of all clusters, held in one DummyAppServerCluster.
     */
    @Override
    public DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException {
        return pdAppServerCluster.loadAllShutDownClusterMessages() ;
    }

    /**
     * Stores the shutdown messages held in the dummy cluster.
     */
    @AbsTransactional (doCommit=true)
    public void storeAllShutDownClusterMessages( DummyAppServerCluster dummyCluster ) throws ServerArchipelException {
        pdAppServerCluster.storeAllShutDownClusterMessages( dummyCluster );
    }
    @AbsTransactional  (doCommit=true)   // Commit the transaction to update the timestamp
    public void updateServerTimestamp2( long applicationServerId ) throws ServerArchipelException {
        // Any failure is rethrown with the msgFail_to_load text from ServerMessages_Res and the
        // original exception as the cause.
        try {
            pdApplicationServer.updateServerTimestamp( applicationServerId );
        } catch (Exception ex) {
            ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            throw new ServerArchipelException( "", res.getString("msgFail_to_load"), ex );
        }
    }

    /**
     * Writes one ISO-8859-1 CSV file per plant, named fileName plus
     * DebugSystemSettings_PlantCode_, the plant code and .csv, so fileName works as a path prefix.
     * Example: prefix /tmp/ and plant code P1 give /tmp/DebugSystemSettings_PlantCode_P1.csv. The
     * name is added to the result after the try block, whether or not that plant's export
     * succeeded.
     */
    @Override
    public List<String> exportSystemSettings( Map<Plant, Map<String, SystemSettingMin>> systemSettingsHT, String fileName ) throws ServerArchipelException {
        List<String> files = new ArrayList<String>( );
        if( systemSettingsHT != null ) {
            for( Map.Entry<Plant, Map<String, SystemSettingMin>> entry : systemSettingsHT.entrySet() ) {
                Map<String, SystemSettingMin> systemSettingPerPlant = entry.getValue();
                String plantCode                                    = pdPlant.getPlantCodeByID( entry.getKey().getID() );

                String fileToExport                                 = fileName + "DebugSystemSettings_PlantCode_" + plantCode + ".csv";
                Path   path                                         = Paths.get( fileToExport );
                // try-with-resources closes the writer even when the export throws.
                try( BufferedWriter fileOutput = Files.newBufferedWriter( path, Charset.forName("ISO-8859-1") )  ) {
                    SystemSettingDebugProcessing systemSettingDebugProcessing = Main.getBean( SystemSettingDebugProcessing.class );
                    systemSettingDebugProcessing.exportSystemSettingsPerPlant( fileOutput, systemSettingPerPlant );

                } catch (Exception ex) {
                    ExceptionHandlerServer.handle( ex, " " );
                }
                files.add( fileToExport );
            }
        }
        return files;
    }

    /**
     * Loads every plant and saves again through plantService only those whose TimezoneHrsDiff is
     * -999.
     */
    @AbsTransactional(doCommit=true)
    public void setPlantsTimezoneHrsDiff() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        List<Plant> allPlants = genericGetAll( sc, Plant.class );
        if( allPlants != null ) {
            Iterator<Plant> it = allPlants.iterator();
            while( it.hasNext() ) {
                Plant plant = it.next();
                if( plant.getTimezoneHrsDiff() == -999 ) {
                    plantService.updatePlant( plant );
                }
            }
        }
    }

    /**
     * An unknown user gets false. At login (forMenu false), a user flagged to change password at
     * the next login is allowed. Otherwise CHANGEPASSWORDINMENU of the user's first plant decides:
     * 1 allows, 2 defers to the user group, and any other value refuses.
     */
    @Override
    public boolean isUserAllowedToChangePassword( String userName, boolean forMenu ) throws ServerArchipelException {
        SysUserProfile   su              = pdSysUserProfile.findSysUser(userName);
        if( su == null ) {
            return false;
        }
        if( ! forMenu && su.isChangePasswordNexLogin() ) {
            return true;
        }
        Plant firstPlant                 = pdPlant.getFirstPlantForSystemUser( su.getID() );
        // AllowChangePassword: 1 = YES, 2 = only if the UserGroup allows
        int allowChangePwdSysSetting     = systemSettingsAndModulesMgr.getIntSettingValue( firstPlant, "CHANGEPASSWORDINMENU" );
        if( allowChangePwdSysSetting == 2 ) {
            return su.getUserGroup().isPasswordChangeAllowed();
        } else {
            return allowChangePwdSysSetting == 1;
        }
    }

    /**
     * Map from system user ID to name, sized to the list. If loading fails, the error goes to
     * ExceptionHandlerServer.handle and null is returned, not an empty map.
     */
    public ConcurrentMap<Long, String> getSysUsersInfoList( ) throws ServerArchipelException {
        ConcurrentMap<Long, String> sysUsersInfoLocal = null;
        try{
            java.util.List<SysUserProfile> c = pdSYSUser.getSystemUserList();

            Iterator<SysUserProfile>it  = c.iterator();
            sysUsersInfoLocal           = new ConcurrentHashMap<>( c.size() );
            while( it.hasNext() ) {
                SysUserProfile sysUserProfile = it.next();
                sysUsersInfoLocal.put( sysUserProfile.getID(), sysUserProfile.getName() );
            }
        } catch ( Exception ex ) {
            ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            ExceptionHandlerServer.handle( ex, res.getString("msgFail_to_load_system") );
        }
        return sysUsersInfoLocal;
    }

    /**
     * A null criteria loads every automatic flag.
     */
    public List<AutomaticFlag> getAutomaticFlagsList() throws ServerArchipelException {
        return genericGetAll( null, AutomaticFlag.class );
    }
    /**
     * Next workstation identifier as text: the last identifier that pdWorkstation reports for the
     * session's locale, plus 1. Example: 41 gives 42. Errors are logged and give 0.
     */
    @Override
    public String getCandidateWorkstationIdentifier() {
        String code = "0";
        try {
            return String.valueOf( pdWorkstation.getLastCandidateWorkstationIdentifier(getSession().getLocale() ) + 1 );
        } catch (Exception ex) {
            ExceptionHandlerServer.handleWithLogOnly( ex, "Cannot get candidate workstation identifier" );
        }
        return code;
    }
    /**
     * Full name for the user name, or null when the lookup throws.
     */
    @Override
    public String getSysUserFullName( String userName ) {
        String name = null;
        try {
            name = pdSysUserProfile.getSystemUserFullName( userName );
        } catch ( ServerArchipelException ex ) {
            ExceptionHandlerServer.handleWithLogOnly( ex, "" );
        }
        return name;
    }
    /**
     * Hashes the old password with PBKDF2SHA256B64, keyed by the user's ID, and compares it with
     * the stored hash; a mismatch gives code 3. It then refuses a retyped password that differs
     * (code 4), a new password equal to the old one (code 5), or one that breaks the user group's
     * complexity rules (code 6). On success the new hash is stored, and the incorrect-login count,
     * the lockout and the change-at-next-login flag are reset.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void changeSystemUserPassword( String userName, String oldPassword, String newPassword, String retypePassword ) throws ServerArchipelException {
        ABSResourceBundle res                = ABSResourceBundle.getBundle( "ServerMessages_Res" );
        SysUserProfile su                    = pdSysUserProfile.findSysUser(userName);
        // an empty password is hashed as "EMPTY"
        String oldPwd                        = oldPassword != null && "".equalsIgnoreCase( oldPassword ) ? "EMPTY" : oldPassword;

        ABSEncryption absEncryption          = new ABSEncryptionFactory().getABSEncryption( "PBKDF2SHA256B64" );
        String hashedOldPassword             = absEncryption.encrypt( oldPwd, su.getID() );

        if(  ! su.getPassword().equals(hashedOldPassword) ) {
            throw new ChangePasswordException( 3, res.getString("msgChangePwdInvalidUserOrPassword") );
        }
        if( ! newPassword.equals( retypePassword ) ) {
            throw new ChangePasswordException( 4, res.getString("msgChangePwdMismatchNewPassword") );
        }

        String newPwd                        = oldPassword != null && "".equalsIgnoreCase( newPassword ) ? "EMPTY" : newPassword;
        if( newPwd.equals( oldPwd ) ) {
            throw new ChangePasswordException( 5, res.getString("msgChangePwdSamePassword") );
        }

        String errorMessage;
        // The raw new password, not the EMPTY substitute, is checked against the group's
        // complexity and minimum length.
        errorMessage = this.validatePassword( newPassword, userName, su.getUserGroup().getPasswordComplexity(), su.getUserGroup().getMinPasswordLength() );
        if( errorMessage != null ) {
            throw new ChangePasswordException( 6, errorMessage );
        }

        String hashedNewPasword           = absEncryption.encrypt(newPwd, su.getID() );

        // The password change timestamp is set to now together with the new hash.
        su.setPassword( hashedNewPasword );
        su.setIncorrectLoginsSincePwChange( (short)0 );
        su.setPasswordChangeTimeStamp( Timestamp.valueOf( LocalDateTime.now() ) );
        su.setLockedOut( false );
        su.setChangePasswordNexLogin( false );

        genericUpdate( su );
    }

    /**
     * Returns null when the password passes, otherwise a translated message for the first rule it
     * breaks. Complexity 1 only enforces the group's minimum length, and only when that minimum is
     * above 0. Complexity 2 needs at least 8 characters, an upper-case and a lower-case letter, a
     * digit and a non-digit, and must not contain the login name in any letter case. Any other
     * complexity accepts everything. Example under 2: Abcdefg1 passes, and abcdefg1 fails on
     * letter case.
     */
    public String validatePassword( String password, String loginName, int userGroupPasswordComplexity, int userGroupMinPasswordLength ) {
        ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
        String            errMsg;
        errMsg          = null;
        switch( userGroupPasswordComplexity ) {
            case 1: {
                // empty password is not allowed if minPaswoerdLength >= 1
                // The input password should have a length greater than or equal to userGroupMinPaswoerdLength
                if( ( userGroupMinPasswordLength > 0 ) && (password == null || password.length() < userGroupMinPasswordLength) ) {
                    errMsg = res.getString("validatePasswordMinLength1") + " " + userGroupMinPasswordLength + " "  + res.getString("validatePasswordMinLength2") ;
                }
                break;
            }
            case 2: {
                // Password as following rules:= min 8 chars,
                // It must contain digits and Alpha chars and should not contain User Login Name
                // It must contain At Least One Upper Case Letter And One Lower Case Letter

                // min eight chars
                if( password.length() < 8 ) {
                    errMsg = res.getString("validatePasswordMinLength1") + " 8 "  + res.getString("validatePasswordMinLength2");
                    break;
                } else {
                    boolean hasDigits      = false;
                    boolean hasUpperChars  = false;
                    boolean hasLowerChars  = false;
                    boolean containsAlpha  = false;
                    for( int i = 0; i < password.length(); i++ ) {
                        char c         = password.charAt(i);
                        hasDigits      = hasDigits     || Character.isDigit( c );
                        hasUpperChars  = hasUpperChars || Character.isUpperCase( c );
                        hasLowerChars  = hasLowerChars || Character.isLowerCase( c );
                        // Any non-digit counts as alpha here, so a punctuation mark also meets
                        // that rule.
                        containsAlpha  = containsAlpha || ! Character.isDigit( c );
                    }
                    if( ! ( hasUpperChars && hasLowerChars ) ) {
                        errMsg   = res.getString("validatePasswordUpperAndLowerChars");
                        break;
                    }
                    if( ! ( containsAlpha && hasDigits ) ) {
                        errMsg   = res.getString("validatePasswordDigitsAndAlpha");
                        break;
                    }
                    // The login name is matched anywhere in the password, ignoring letter case.
                    if( password.toLowerCase().indexOf( loginName.toLowerCase() ) >= 0 ) {
                        errMsg   = res.getString("validatePasswordContainsUserName");
                        break;
                    }
                }
                break;
            }
        }
        return errMsg;
    }

    /**
     * Returns the store's initial status map. On failure the error is handled and the empty map
     * created above is returned.
     */
    public ConcurrentMap<String, ConcurrentMap<String, Long>> buildStatusesList( ) throws ServerArchipelException {
        ConcurrentMap<String, ConcurrentMap<String, Long>> statusesHT         = new ConcurrentHashMap<>();
        try{
            statusesHT                = pdStatus.getInnitialCollection();
        } catch ( Exception e ) {
            ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            ExceptionHandlerServer.handle( e, res.getString("msgStatus_collection_not") );
        }
        return statusesHT;
    }

    /**
     * Same pattern as buildStatusesList, for stays: the empty map is returned when loading fails.
     */
    public ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> buildStaysList( ) throws ServerArchipelException {
        ConcurrentMap<Integer, ConcurrentMap<Integer, Long>> staysHT = new ConcurrentHashMap<>();
        try{
            staysHT                = pdStay.getInnitialCollection();
        } catch ( Exception e ) {
            ABSResourceBundle res = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            ExceptionHandlerServer.handle( e, res.getString("msgStay_collection_not") );
        }
        return staysHT;
    }

    /**
     * Loads each modification group in full and keys it by ID. A failure part way through keeps
     * the groups loaded up to that point.
     */
    public Map<Long, ModificationGroup> buildModificationsGroupList() throws ServerArchipelException {
        Map<Long, ModificationGroup> mgHT          = new HashMap<>();
        try {
            ArrayList<ModificationGroup> mgList = pdModificationGroup.getCollection( null );

            for( ModificationGroup mg : mgList ) {
                pdModificationGroup.load( mg );
                mgHT.put( mg.getID(), mg );
            }
        } catch (Exception e) {
            ExceptionHandlerServer.handle( e, e.getMessage() );
        }
        return mgHT;
    }

    /**
     * Updates the user's row for the logout.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException {
        pdSysUserProfile .updateUserForLogOut( sysUserID );
    }

    /**
     * Releases work orders and packing notes held in process at a workstation. It runs in a
     * transaction of its own, so the release stands even if the caller fails; login calls it
     * through the proxy.
     */
    @Override
    @AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
    public void unblockOtherUsedObjects(long workstationId) throws ServerArchipelException {
        pdWorkstation   .   unblockAllWOinProcessAtWorkstation(workstationId);
        pdPackingNote   .   unlockPNsInProcessAtWorkstation(workstationId);
    }

    /**
     * Database version as a VersionDto, or null after a read failure has been handled.
     */
    public VersionDto fillDatabaseVersion() throws ServerArchipelException {
        VersionDto result = null;
        try {
            result = pdApplicationServer.fillDatabaseVersion();
        } catch ( Exception ex ) {
            ABSResourceBundle res   = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            ExceptionHandlerServer.handle( ex, res.getString("msgCan_not_read_database") );
        }
        return result;
    }

    /**
     * Database server version read the same way, also null after a handled failure.
     */
    public VersionDto fillOracleVersion() throws ServerArchipelException {
        VersionDto result = null;
        try {
            result = pdApplicationServer.fillOracleVersion();
        } catch ( Exception ex ) {
            ABSResourceBundle res   = ABSResourceBundle.getBundle( "ServerMessages_Res" );
            ExceptionHandlerServer.handle( ex, res.getString("msgCan_not_read_database") );
        }
        return result;
    }
    
    /**
     * Next value of the named sequence.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public long getSequenceNextVal(String seqName) throws ServerArchipelException {
        return pdSysUserProfile.getSequenceNextVal(seqName);
    }
    
    /**
     * Adds a totals row to the peak users table.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void addPeakUsersTotalsRow() {
        pdPeakUsers.addPeakUsersTotalsRow();
    }

    /**
     * Checks the database's NLS territory setting.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void checkDatabaseSettingsNlsTerritory() {
        pdApplicationServer.checkDatabaseSettingsNlsTerritory();
    }

    /**
     * Stores the single and full user counts in a transaction of their own.
     */
    @Override
    @AbsTransactional(doCommit=true, propagation=AbsPropagation.REQUIRES_NEW)
    public void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException {
        pdPeakUsers.storeUsers( singleUsers, fullUsers );
    }

    /**
     * Plant logo image.
     */
    @Override
    public InternalImage getPlantLogo( long plantID ) throws ServerArchipelException {
        return pdPlant.getImage( plantID );
    }

    /**
     * Builds a Plant with the ID and has pdPlant fill it in place for the login screen.
     */
    @Override
    public Plant getPlantForLogin( long plantID ) throws ServerArchipelException {
        Plant plant = new Plant( plantID );
        pdPlant.load( plant );
        return plant;
    }

    /**
     * Workstation lookup for login by code, or by computer name when searchSettingsByComputerName
     * is set.
     */
    @Override
    public Workstation getWsInfoForLogin( String code, boolean searchSettingsByComputerName, boolean fromLogin ) throws ServerArchipelException {
        return (Workstation)pdWorkstation.getWorkstation( code, searchSettingsByComputerName, fromLogin );
    }

    /**
     * Stores the two license counts in a transaction of their own.
     */
    @Override
    @AbsTransactional(doCommit=true, propagation = AbsPropagation.REQUIRES_NEW )
    public void storeLicenses( long stl, long ftl ) throws ServerArchipelException {
        pdPeakUsers.storeLicenses( stl, ftl );
    }

    /**
     * Whether any plant process is in progress.
     */
    @Override
    public boolean isAnyProcessInProgress() throws ServerArchipelException {
        return pdPlantProcess.isAnyProcessInProgress();
    }

    /**
     * Runs a count statement and returns its single result.
     */
    @Override
    public long getResultSqlCount( final String sqlCountStatement ) throws ServerArchipelException {
        return pdApplicationServer.getResult( sqlCountStatement );
    }

    /**
     * Sets processes still marked in progress to failed.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void setToFailedProcessesInProgress() throws ServerArchipelException {
        pdPlantProcess.setToFailedProcessesInProgress();
    }

    /**
     * Fills the timezone into the plant table.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void fillTimezoneInPlantTable( String timezone ) throws ServerArchipelException {
        pdApplicationServer.fillTimezoneInPlantTable( timezone );
    }

    /**
     * Reads the logging settings. databaseLogging is set in the finally block, so it receives null
     * when the read fails.
     */
    @Override
    public DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings() {
        DatabaseSettingsLoggingInfo dsli = null;
        try {
            dsli = pdApplicationServer.retrieveDatabaseLoggingSettings();
        } catch ( Exception e ) {
            ExceptionHandlerServer.handleWithLogOnly( e, "Error reading Database(Logging)Settings!" );
        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo( dsli );
        }
        return dsli;
    }

    /**
     * The new settings are passed to databaseLogging even when the database update throws.
     */
    @Override
    @AbsTransactional(doCommit=true)
    public void updateDatabaseLoggingSettings( DatabaseSettingsLoggingInfo dsli ) {
        try {
            pdApplicationServer.updateDatabaseLoggingSettings( dsli );
        } finally {
            databaseLogging.setDatabaseSettingsLoggingInfo( dsli );
        }
    }

   /**
    * Stores the fixed predefined-report table below through applicationAccessService, stamped with
    * the first system user's ID and one shared timestamp. It then adds extra rows when the company
    * short name matches one of two CustomerCode values.
    */
   @Override
  @AbsTransactional(doCommit = true)
  public void storeFixedInfoPredefinedReport() throws ServerArchipelException {
    long systemUserID = -1l;
    // groups of five: application, report, Dutch title, English title, German title
    String[] fixedInfo = {
            "Batch", "BatchSortList", "Sorteerlijst", "Batch sort list" , "Lot sortier liste",
            "Batch", "ClientDeliveryNote", "Wasbon", "Client delivery note","Bewohner Lieferschein",
            "Batch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "Batch", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "BulkDeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "BulkDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "BoxLabel", "DeliveryNote", "Doos Label", "Box Label", "Packung Label",
            "BundleSortScan", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ComplenenessCheckScansAndCounts", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ComplenenessCheckScansAndCounts", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ComplenenessCheckScansAndCounts", "ContainerSticker", "Container stickers", "Container stickers","Container Kleber",
            "ConfirmSterilization", "Sterilization", "Sterilisatie", "Sterilization","Sterivorgang",
            "ConsolidatedInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "ConsolidatedInvoices", "AppendixAcceptGiro_CH", "Acceptgiro","Acceptgiro", "Zahlschein",
            "ConsolidatedInvoices", "ConsolidatedInvoice","Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
            "ConsolidatedInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ConsolidatedInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
            "ConsolidatedInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",
            "CorrectionTicket", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
            "CorrectionTicket", "WeightCorrectionTicket", "Weegcorrectie bon", "Weight Correction Ticket", "Korrektur Wiegezettel",
            "DeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "DeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "DeliveryNote", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "DeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "DeliveryNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "DeliveryNote", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "DeliveryNote", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "DeliveryNote", "BoxLabel","Doos Label", "Box Label", "Packung Label",
            "DeliveryNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "DeliveryNote", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
            "DeliveryNote", "ContainerContents", "Container inhoud", "Container Contents", "Beh\ufffdlterinhalt",
            "DeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "DeliveryVariations", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "DeliveryVariations", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
            "DeliveryVariations", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "DeliveryVariations", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "GarmentBatch", "BatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "GarmentBatch", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
            "GarmentDeliveryNote", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "GarmentDeliveryNote", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "GarmentDeliveryNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "GarmentDeliveryNote", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "GeneratePackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "GeneratePackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "GenerateStatements", "Statement", "Openstaande posten overzicht", "Statement", "\ufffdbersicht Offene Posten",
            "GenerateStatements", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "InScan", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "IssueGarmentsWODirect", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "IssueGarmentsWODirect", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "IssueGarmentsWOFromStock", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "IssueGarmentsWOFromStock", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "MaintainClientInvoices", "Invoice", "Cli\ufffdnt faktuur", "Client invoice", "Bewohner Rechnung",
            "MaintainClientInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "MaintainDeliveryNotes", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "MaintainDeliveryNotes", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "MaintainDeliveryNotes", "CorrectionTicket", "Correctiebon", "Correction Tickets", "Korrekturzettel",
            "MaintainDeliveryNotes", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "MaintainDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "MaintainDeliveryNotes", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "MaintainDeliveryNotes", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "MaintainDeliveryNotes", "Invoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
            "MaintainDeliveryNotes", "ParkedNote", "Parkeer inpakbon", "Park packingnote", "Parken Packzettel",
            "MaintainInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "MaintainInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "MaintainInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "OutScan", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "OutScan", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "OutScan", "BoxDeliveryNote", "Doos Aflever bon", "Box Delivery Note", "Packung Lieferscheine",
            "OutScan", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "OutscanSort", "BatchSortList", "Sorteerlijst", "Batch sort list", "Lot sortier liste",
            "OutscanSort", "BoxLoad", "Vak inhoud", "Box Load", "Fach Inhalt",
            "OutscanSort", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "OutscanSort", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
            "OutscanSort", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "OutscanSort", "FinMethodSticker", "Afleverwijze sticker", "Finishing method sticker", "Auslieferungsart Etikett",
            "OutScanSortBatch", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "OutScanSortBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PackingAssistantAndroid", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "PackingAssistantAndroid", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PickListStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
            "PrintAppendixes", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
            "PrintAppendixes", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "PrintEUInvoices", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "PrintEUInvoices", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "PrintEUInvoices", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "PrintEUInvoices", "InvoiceCoverPage", "Factuur Voorblad", "Invoice Cover Page", "Rechnung Deckblatt",
            "PrintEUInvoices", "Separator", "Scheidingsblad", "Separator Sheet", "Trennungsseite",
            "ReportConsignmentNote", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ReprintDeliveryNotes", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ReprintDeliveryVariations", "DeliveryVariations", "Openstaande Mutaties", "Delivery Variations", "Offene Lieferungsvariationen",
            "ReprintPackingNote", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "ReprintPackingNote", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "ReprintWeighingTicket", "WeighingTicket", "Weegbrief", "Weighing ticket", "Wiegezettel",

            "RouteStatusControl", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "RouteStatusControl", "Bagtags", "Bagtags", "Bagtags", "Bagtags",
            "RouteStatusControl", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "RouteStatusControl", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "RouteStatusControl", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "RouteStatusControl", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen", "PackerLooseLinen",
            "RouteStatusControl", "RouteList", "Routelijst", "Route List", "Tourenliste",
            "RouteStatusControl", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "RouteStatusControl", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "RouteStatusControl", "OrderForm", "Bestellijst", "OrderForm", "Abholschein",
            "RouteStatusControl", "OnsiteSoilScan", "Op locatie vuil scan lijst", "Onsite Soil Scan List", "Am Standort Schmutzig Scan Liste",
            "RouteStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "RouteStatusControl", "SoilTicket", "Vuilontvangst bon", "Soil Ticket", "Abholzettel",
            "RouteStatusControl", "BulkPutUp", "Bulkaantallen", "Bulk Put Up", "Bulk aufstellen",
            "RouteStatusControl", "RouteStopPutUp", "Inpakdocument per route", "Route Stop Put Up", "Touren-Stopp Packliste",
            "SpecialOrders", "AppendixAcceptGiro_CH", "Acceptgiro", "Acceptgiro", "Zahlschein",
            "SpecialOrders", "PackerLinen", "PackerLinen", "PackerLinen", "PackerLinen",
            "SpecialOrders", "Invoice", "Faktuur", "DirectInvoice", "Rechnung",
            "SpecialOrders", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "StockCountOrderStatus", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "StockCountOrderStatus", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "StockCountOrderStatus", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "StockCountOrderStatus", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "SortDeviceScan", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "UniqueBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ReportPayByList", "PayByList", "Pay-By lijsten", "Pay-By Lists", "Pay-By Liste",
            "ReportPayByList", "AppendixAcceptGiroPayBy", "Pay-By Accept Giro", "Pay-By Accept Giro", "Pay-By Accept Giro",
            "ReportPayByList", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ReportPayByList", "ConsolidatedInvoice", "Verzamelfaktuur", "Consolidated invoice", "Sammel Rechnung",
            "ReportPayByList", "AppendixAcceptGiro_CH", "Accept Giro Appendix", "Accept Giro Appendix", "Zahlschein",
            "ReportPayByList", "Appendixes", "Bijlages", "Appendixes", "Anlagen",
            "GeneratePackingNote", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "SoilReceiving", "ClientDeliveryNote", "Wasbon", "Client delivery note", "Bewohner Lieferschein",
            "SoilReceiving", "ReportBatchCards", "Partij kaart", "Batch Card", "Charge Karte",
            "PrintContainerStickers", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "PrintContainerStickers", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ReceiveItemsInStockNoPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReceiveItemsFromPO", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReturnToStock", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "UniqueItem", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "MoveStockWithinStockroom", "StockReceptionSticker", "Stock Ontvangst Sticker", "StockReceptionSticker", "Lager Empfang Sticker",
            "ReceiveItemsFromSDOPush", "StockReceptionSticker", "Voorraad ontvangst stickers", "Stock Reception Stickers", "Lager Eingang Kleber",
            "WorkOrderStatusControl", "OptimizedPickList", "Geoptimaliseerde Paklijst", "Optimized Pick List", "Optimitierte Packliste",
            "WorkOrderStatusControl", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "WorkOrderStatusControl", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",

            "SalesOrder", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "SalesOrder", "DirectInvoice", "Faktuur (Direct)", "Direct Invoice", "Rechnung (Direkt)",
            "SalesOrder", "Invoice", "Faktuur", "Invoice", "Rechnung",
            "ShipmentListStatusControl", "ShipmentList", "Verzendingslijst", "Shipment List", "Versand Liste",
            "ShipmentListStatusControl", "ReportTransportUnitSticker", "Transporteenheid Sticker", "Transport Unit Sticker", "Transporteinheit Aufkleber",
            "ShipmentListStatusControl", "ReportWOTransportSticker", "Inzetopdacht Transport Sticker", "Work Order Transport Sticker", "Kundenauftrag Transport Aufkleber",
            "StockRoomLocation", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
            "StraightEvenReturn", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "StraightEvenReturn", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "ProductsPerPlant", "StockroomLocationLabel", "Magazijnlocatie label", "Stockroom Location Label", "Lagerort Etikett",
            "TSPacking", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "TSPacking", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "TSCleanRoom", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "TSAssembleORPacks", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "LinenSmoothener", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "LinenSmoothener", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "MultireadShipment", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "Batch", "CustomerSticker", "Klant sticker", "Customer sticker", "Kunde Etikett",
            "CleanroomBatchPacking", "CleanRoomBoxLabel", "Cleanroom boxlabel", "Cleanroom Box Label", "Reinraum boxlabel",
            "TSExchangeCartPacking", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "TSExchangeCartManualCount", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "ORPackStatusControl", "MerchandizeRequirementsOR", "Vereiste OK Pakketten", "Merchandize Requirements OR", "Anforderungsliste OP Pakkete",
            "ShipmentListStatusControl", "ShipmentListORPacks", "Verzendlijst OK Pakketten", "Shipment List OR Packs", "Versandliste OP Artikelen",
            "WorkOrderApproval", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "IntercompanyOrderingMonitor", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "Locker", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "\ufffdbersicht Fach Etiketten",
            "Wearer", "WorkOrder", "Inzetopdracht", "WorkOrder", "Kundenauftrag einzeln",
            "Wearer", "LockerLabels", "Overzicht Vak Labels", "Bank and Lockers", "\ufffdbersicht Fach Etiketten",
            "DeliveryLotMonitor", "GarmentCollectionList", "Kleding Verzamel Lijst", "Garment Collection List", "Liste der Kleidungsst\ufffdcke",
            "OutscanDeliveryLot", "StrapLabel", "Bind label", "Strap Label", "Gurtetikett",
            "OutscanDeliveryLot", "DeliveryNote", "Afleverbon", "Delivery Note", "Lieferschein",
            "InwatecPrintSetup", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "InwatecPrintSetup", "OptimizedLoadPackingDoc", "Geoptimaliseerd Inpakadvies", "Load Packing Document", "Optimiertes Packzettel",
            "InwatecPrintSetup", "ContainerSticker", "Container sticker", "Container Sticker", "Container Etikett",
            "InwatecPrintSetup", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "InwatecPrintSetup", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "InwatecPrintSetup", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "UniqueItem", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
            "MatShipmentList", "MatShipmentList", "Matten verzend lijst", "Mat Shipment List", "Mattenversandliste",
            "OutscanWorkOrdersInBatch", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PrintCustomerAddressSticker", "CustomerAddressSticker", "Adresstickers per klant", "Customer Address Sticker", "Adreskleber pro Kunde",
            "ReportContractPriceUpdate", "ContractPriceUpdate", "Contract Price Update", "Contract Price Update", "Contract Price Update",
            "Container", "ContainerLabel", "Container Label", "Container Label", "Container Label",
            "CreateCleanroomBatch", "CleanroomSoilStickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers", "Cleanroom Soil Stickers",
            "CreateCleanroomBatch", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "ExternalSterilizationLotStatusControl", "ExpirationSticker", "Expiration Sticker", "Expiration Sticker", "Expiration Sticker",
            "CleanroomBatchEnhancedMonitor", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "CleanroomBatchEnhancedProcessing", "EnhancedCleanroomBatchCard", "Cleanroom Batch Card", "Cleanroom Batch Card", "Cleanroom Batch Card",
            "CleanroomBatchEnhancedPacking", "CleanroomPackingNote", "Cleanroom Packing Note", "Cleanroom Packing Note", "Cleanroom Packing Note",
            "ContainerShippingScan", "DeliveryNote", "Afleveringsbon", "Delivery Note", "Lieferschein",
            "ContainerShippingScan", "PackingNote", "Inpakadvies", "Packing Note", "Packzettel",
            "ContainerShippingScan", "ConsignmentNote", "Vrachtbrief", "Consignment Note", "Frachtbrief",
            "ConfirmPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ConfirmPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "ConfirmPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ConfirmPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
            "ConfirmPacking", "CorrectionTicket", "Correctie bon", "Correction Ticket", "Korrektur Zettel",
            "PackingStatus", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "PackingStatus", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "PackingStatus", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
            "CreateBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ContainerCheckScan", "BufferContainerContent", "Buffer Container Inhoud", "Buffer Container Content", "Buffercontainerinhalt",
            "PackBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "ContainerCheckScan", "PackingNote", "Inpakadvies", "Packing note", "Packzettel",
            "DirectLoadBundle", "UniqueBundleSticker", "Bundel sticker", "Bundle Sticker", "B\ufffdndel Etikett",
            "TruckLoadManager", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "TruckLoadManager", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
            "TruckLoadAssistant", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "TruckLoadAssistant", "BillOfLading", "Vrachtbrief", "Bill Of Lading", "Frachtbrief",
            "SoilCreditWeighing", "SoilReceptionTicket", "Vuilontvangstbon", "Soil Reception Ticket", "Schmutzwasche Empfangzettel",
            "ExchangeCartAssistant", "ECAPackingNote", "Exchange Cart Assistant List", "Exchange Cart Assistant List", "Exchange Cart Assistant List",
            "ConfirmContainerPacking", "ParkedNote", "Geparkeerde bon", "Parked Note", "Geparkte Zettel",
            "ConfirmContainerPacking", "DeliveryNote", "Afleveringsbon", "Delivery note", "Lieferschein",
            "ConfirmContainerPacking", "ConsignmentNote", "Uitleveringsoverzicht", "Consignment note", "Sammel Lieferschein",
            "ConfirmContainerPacking", "ContainerSticker", "Container sticker", "Container sticker", "Container Etikett",
    };
    // The first system user is recorded as the creator of every row.
    systemUserID = pdApplicationServer.getFirstSysUserID().getID();
    Timestamp nowDate = Timestamp.valueOf(LocalDateTime.now());
    applicationAccessService.storePredefinedReportFixedInfo(fixedInfo, systemUserID, nowDate);

    // company-specific additions
    String companyCode = databaseSettingsCache.getCompanyShortName();
    // Company codes are compared without regard to letter case, and the extra arrays use the same
    // layout as the main table.
    if(CustomerCode.BDE.getCode().equalsIgnoreCase(companyCode)) {
      String[] fixedInfoBDE = {
              "WorkOrderStatusControl", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
              "IssueGarmentsWODirect", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
              "IssueGarmentsWOFromStock", "ContainerStickersInAdvance", "Voorgeprinte container stickers", "Container stickers in advance", "Voraus Container Kleber",
      };
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoBDE, systemUserID, nowDate);
    }
    if(CustomerCode.LLG.getCode().equalsIgnoreCase(companyCode)){
      String[] fixedInfoLLG = {
              "ReceiveBags", "Packingnote", "Inpakadvies", "Packing note", "Packzettel",
      };
      applicationAccessService.storePredefinedReportFixedInfo(fixedInfoLLG, systemUserID, nowDate);
    }


  }

  /**
   * Throws SQLException when the test connection fails.
   */
  public void testDatabaseConnection() throws SQLException {
    pdApplicationServer.testDatabaseConnection();
  }

  /**
   * Stores the environment name in the database settings.
   */
  @AbsTransactional(doCommit = true)
  public void updateDatabaseEnvironmentSetting(String environment) {
    pdApplicationServer.updateDatabaseEnvironmentSetting(environment);
  }

  /**
   * Login message, or null after a read failure has been handled.
   */
  @Override
  public String getMessageAtLogin() throws ServerArchipelException {
    try {
      return pdApplicationServer.getMessageAtLogin();
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgCan_not_read_database"));
    }
    return null;
  }

  /**
   * A workstation that matches the description is loaded in full before it is returned.
   */
  @Override
  public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
    Workstation workstation = pdApplicationServer.getExistingWorkstation(description);
    if (workstation != null) {
      pdWorkstation.load(workstation);
    }
    return workstation;
  }

  /**
   * Only business units of plants listed in the latest license are offered at login.
   */
  @Override
  public ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
    List<Long> plantIDsInLicense = new ArrayList<>();
    for (PlantInfo plantInLicense : serverMgr.getLatestLicInfo().getPlants()) {
      plantIDsInLicense.add(plantInLicense.getID());
    }
    return pdApplicationServer.getAllBusinessUnitsForLogin(plantIDsInLicense);
  }

  /**
   * Workstations offered at login.
   */
  @Override
  public ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
    return pdApplicationServer.getAllWorkstationsForLogin();
  }

  /**
   * Checks a user name and encrypted password for a weight deviation and returns the user ID. An
   * unknown user, a user whose weight override is not 1 when that check is asked for, or a wrong
   * password all throw InvalidSysUserException.
   */
  @Override
  public long verifyIfUserExistsForWeightDeviation(String username, String password, boolean verifySystemUserForWeightOverride) throws ServerArchipelException {
    SysUserProfile sysUserProfile = pdSYSUser.findSysUser(username);
    if (sysUserProfile == null) {
      throw new InvalidSysUserException();
    }
    if (verifySystemUserForWeightOverride && sysUserProfile.getWeightOverride() != 1) {
      throw new InvalidSysUserException();
    }
    String pwInput = "";
    try {
      pwInput = ABSCripto.decryptPassword(password);
    } catch (Exception e) {
      ExceptionHandlerServer.handle(e);
    }
    // A null decrypted password is hashed as EMPTY, the way empty passwords are stored.
    if (pwInput == null) {
      pwInput = "EMPTY";
    }
    ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
    String hashedPassword = absEncryption.encrypt(pwInput, sysUserProfile.getID());
    String pwDB = sysUserProfile.getPassword();
    if (!hashedPassword.equals(pwDB)) {
      throw new InvalidSysUserException();
    }
    return sysUserProfile.getID();
  }

  /**
   * The plant of the workstation's business unit is loaded into the returned workstation.
   */
  @Override
  public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
    Workstation ws = (Workstation) pdWorkstation.getWorkstation(stationNumber);
    pdPlant.load(ws.getBusinessUnit().getPlant());
    return ws;
  }

  /**
   * System settings of a plant, read without needing a session.
   */
  @Override
  public Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant) throws ServerArchipelException {
    return systemSettingsAndModulesMgr.getSystemSettingsList(plant);
  }

  /**
   * Auto flag of the given type from appServerCache.
   */
  public Flag getAutoFlag(int autoFlagType) throws ServerArchipelException {
    return appServerCache.getAutoFlag(autoFlagType);
  }

  /**
   * Database settings as the store reads them.
   */
  @Override
  public DatabaseSettings getDatabaseSettings() throws ServerArchipelException {
    return pdApplicationServer.getDatabaseSettings();
  }

  /**
   * Sets a workstation's last-used date.
   */
  @AbsTransactional(doCommit = true)
  public void updateWorkstationDateLastUsed(long workstationID) throws ServerArchipelException {
    pdWorkstation.updateDateLastUsed(workstationID);
  }

  /**
   * pdApplicationServer.getRegisteredServer is applied to the given object first. A positive ID
   * afterwards stores the row and any other ID creates it, and the hardware key is set before
   * either step.
   */
  @AbsTransactional(doCommit = true)
  public ApplicationServer createOrStoreApplicationServer(ApplicationServer as, String hardwareKey) throws ServerArchipelException {
    pdApplicationServer.getRegisteredServer(as);
    as.setServerKey(hardwareKey);
    // A server in a cluster comes as its cluster content; its own row is APPLICATIONSERVER.
    if (as.getID() > 0) {
      pdApplicationServer.store(as);
    } else {
      genericCreate(as);
    }
    return as;
  }

  /**
   * Clears old report parameters.
   */
  @AbsTransactional(doCommit = true)
  public void cleanUpReportParam() throws ServerArchipelException {
    pdReportParam.cleanUpReportParam();
  }

  /**
   * System user by name, without a password check.
   */
  @Override
  public SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException {
    return pdSYSUser.findSysUser(userName);
  }

  /**
   * System user by name with a password check, done in findSysUser.
   */
  @Override
  public SysUserProfile getSysUserProfile(String userName, String passwordDecrypted) throws ServerArchipelException {
    return pdSYSUser.findSysUser(userName, passwordDecrypted);
  }

  /**
   * Writes the in-memory count plus 1 in a transaction of its own; the object's own counter is
   * left as it is.
   */
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void increaseFailedLogins(SysUserProfile sysUser) throws ServerArchipelException {
    pdSYSUser.updateIncorrectLogins(sysUser.getID(), sysUser.getIncorrectLoginsSincePwChange() + 1);
  }

  /**
   * Password check that escalates to a captcha. An unknown user throws. When the stored failure
   * count has reached a positive maxRetries, the check is refused with MAXRETRIESREACHED unless a
   * captcha was solved. A match resets a non-zero count to 0 and returns the user. A mismatch
   * raises the stored count and throws FAILEDLOGINNEEDSCAPTCHA if the count read before this
   * attempt had already reached maxRetries, else a plain error. Example with maxRetries 3: counts
   * 0 to 2 give plain errors.
   */
  @AbsTransactional(doCommit = true)
  public SysUserProfile checkUserPassSecured(String userName, String passwordDecrypted, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException {
    SysUserProfile sysUser = pdSYSUser.findSysUser(userName);
    if (sysUser == null) {
      throw new InvalidSysUserException();
    }

    if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && !solvedCaptcha && maxRetries > 0) {
      throw new InvalidSysUserException("MAXRETRIESREACHED");
    }

    ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
    // An empty password is hashed as EMPTY, as in the other password checks.
    String hashedPassword = absEncryption.encrypt(!("".equals(passwordDecrypted)) ? passwordDecrypted : "EMPTY", sysUser.getID());

    if (hashedPassword.equals(sysUser.getPassword())) {
      if (sysUser.getIncorrectLoginsSincePwChange() > 0) {
        pdSYSUser.updateIncorrectLogins(sysUser.getID(), 0);
      }
      return sysUser;
    } else {
      // the counter is updated in its own transaction so it is kept even though the login fails
      runThroughProxy(this).increaseFailedLogins(sysUser);

      // This test uses the count read before the increase, so the attempt that brings the count to
      // maxRetries still gets the plain error.
      if (sysUser.getIncorrectLoginsSincePwChange() >= maxRetries && maxRetries > 0) {
        throw new InvalidSysUserException("FAILEDLOGINNEEDSCAPTCHA");
      } else {
        throw new InvalidSysUserException();
      }
    }
  }

  /**
   * Preferences of a system user, read through a static call on the store class.
   */
  @Override
  public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
    return PDSystemUserPreference.getSystemUserPreferences(sysUserID);
  }

  /**
   * Fills the given plant's info in place.
   */
  public void loadPlantInfo(Plant plant) throws ServerArchipelException {
    pdPlant.loadInfo(plant);
  }

  /**
   * Server processes of a cluster, through the service.
   */
  public ArrayList<PlantProcess> getAllServerProcesses(long appServerClusterId) throws ServerArchipelException {
    return applicationAccessService.getAllServerProcesses(appServerClusterId);
  }

  /**
   * Builds a SoundConfiguration with the ID and has the store fill it in place.
   */
  public SoundConfiguration getSoundConfiguration(long id) throws ServerArchipelException {
    SoundConfiguration soundConfiguration = new SoundConfiguration(id);
    pdSoundConfiguration.load(soundConfiguration);
    return soundConfiguration;
  }

  /**
   * Builds a map of report server clusters by ID, each holding its report servers, and sets each
   * cluster's round-robin start. The default cluster with report type 0 goes in first with an
   * empty server list, so it is present even without servers. Any error is logged and rethrown
   * with the msgFail_to_load_system text.
   */
  @SuppressWarnings("unchecked")
  public HashMap<Long, ReportServerCluster> buildListOfReportServers() throws ServerArchipelException {
    try {
      HashMap<Long, ReportServerCluster> allReportServerClustersByID = new HashMap<Long, ReportServerCluster>();
      SelectionCriteria sc = new SelectionCriteria();
      sc.addCondition("reportserverclusteractive", 1, true, 9);
      sc.addCondition("active", 1, true, 9);
      // sc2 has no conditions and is used to load the clusters, while sc, with its two active
      // conditions, loads the report servers.
      SelectionCriteria sc2 = new SelectionCriteria();
      List<ReportServerCluster> allClusters = genericGetAll(sc2, ReportServerCluster.class);
      Map<Long, ReportServerCluster> hmAllClusters = new HashMap<Long, ReportServerCluster>();
      for (ReportServerCluster reportServerCluster : allClusters) {
        hmAllClusters.put(reportServerCluster.getID(), reportServerCluster);
      }
      allClusters.stream()
              .filter(p -> p.isDefaultServerCluster())
              .filter(p -> p.getReportType() == 0)
              .findFirst()
              .ifPresent(p -> {
                ReportServerCluster def = hmAllClusters.get(p.getID());
                def.setAllReportServers(new ArrayList<ReportServer>());
                allReportServerClustersByID.put(def.getID(), def);
              });

      List<ReportServer> rsList = genericGetAll(sc, ReportServer.class);

      Iterator<ReportServer> it = rsList.iterator();
      while (it.hasNext()) {
        ReportServer rs = it.next();
        ReportServerCluster rsc = hmAllClusters.get(rs.getReportServerCluster().getID());
        Long id = rsc.getID();
        ReportServerCluster aux = allReportServerClustersByID.get(id);
        // The first server seen for a cluster brings that cluster into the map with a new list.
        // Later servers are pointed at the same cluster object, so all of them share one list.
        if (aux == null) {
          rsc.setAllReportServers(new ArrayList<ReportServer>());
          allReportServerClustersByID.put(id, rsc);
        } else {
          rsc = aux;
          rs.setReportServerCluster(rsc);
        }
        rsc.getAllReportServers().add(rs);
      }

      // start each cluster's round robin at a random server
      Iterator<ReportServerCluster> it2 = allReportServerClustersByID.values().iterator();
      Random gen = new Random();
      while (it2.hasNext()) {
        ReportServerCluster rsc = it2.next();
        if (!rsc.getAllReportServers().isEmpty()) {
          // nextInt(size) gives a value from 0 to size-1; with 3 servers the start is 0, 1 or 2.
          rsc.setRoundRobin(gen.nextInt(rsc.getAllReportServers().size()));
        }
      }
      return allReportServerClustersByID;
    } catch (Exception ex) {
      ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
      throw new ServerArchipelException("", ABSResourceBundle.getBundle("ServerMessages_Res").getString("msgFail_to_load_system"), ex);
    }
  }

  /**
   * Moves a process that missed its run to the first run time computed by plantProcessService,
   * stores it, logs the old and new times at level 5, and returns the new time.
   */
  @AbsTransactional(doCommit = true)
  public Timestamp updatePlantProcessForTimeInfo(PlantProcess plantProcess) throws ServerArchipelException {
    Timestamp ts = plantProcess.getScheduledDateTime();
    Timestamp firstRun = plantProcessService.computePlantProcessFirstRun(plantProcess);
    plantProcess.setScheduledDateTime(firstRun);
    pdPlantProcess.storeInfo(plantProcess);
    ExceptionHandlerServer.addToLogOnly("\n\t" + Timestamp.valueOf(LocalDateTime.now()) + "\tProcess " + plantProcess.getProcess().getDescription() + " " + plantProcess.toString() + " was not run on "
            + ts + ". It will be rescheduled on " + firstRun, 5);
    return firstRun;
  }

  /**
   * Marks the plant process as killed in its own transaction.
   *
   * @param plantProcessId
   * @throws ServerArchipelException
   */
  @Override
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void updatePlantProcessKilled(long plantProcessId) throws ServerArchipelException {
    // Status 9 is set on the loaded process. The log line and the 'U' refresh of the load balancer
    // run in the finally block, so they are attempted even when loading or the status update
    // throws.
    PlantProcess plantProcess = new PlantProcess(plantProcessId);
    try {
      pdPlantProcess.load(plantProcess);
      plantProcess.setStatus(9);
      plantProcessService.updateStatusForPlantProcess(plantProcess, false);
    } finally {
      ExceptionHandlerServer.addToLogOnly("\t Process " + plantProcess.getProcess().getDescription() + " was killed. " + plantProcess.smallInfo(), 5);
      serverLoadBalancer.refreshServerProcess(plantProcess, 'U');
    }
  }

  @Override
  public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
    SelectionCriteria sc = new SelectionCriteria();
    // Domain user names are matched in upper case. With several matches the first one returned is
    // used, and with none the result is null.
    sc.addCondition("DomainUser", 1, domainUserName.toUpperCase(), 9);
    @SuppressWarnings("unchecked")
    List<SysUserProfile> userList = genericGetAll(sc, SysUserProfile.class);
    if (userList == null || userList.isEmpty()) {
      return null;
    } else {
      return userList.get(0);
    }
  }

  /**
   * Brings the database in line with the license under a nested dummy session that acts as the
   * first system user. It makes sure the license language exists, then brings each licensed plant
   * and its dialogs in line. In debug mode or in a build that is not an official release, plants
   * and dialogs are not set inactive and plant rows are not written. Errors are handled rather
   * than thrown, and added languages, plants and dialogs are logged at the end. A null license or
   * database code returns at once.
   */
  @Override
  @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
  public void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException {
    if (licInfo == null || licInfo.getDatabaseCode() == null) {
      return;
    }

    ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");

    boolean isRcVersionOrDebugMode = ExceptionHandlerBase.isDebugWorkingMode() || !serverMgr.isOfficialReleaseVersion();
    List<PersistentObject> addedObjectList = new ArrayList<PersistentObject>();
    SysUserProfile firstUserProfile = null;
    try {
      firstUserProfile = pdApplicationServer.getFirstSysUserID();
      // The nested session is ended in the finally block, even when one of the steps throws.
      Session dummySession = serverSessionMgr.createNewDummySessionFromSession(getSession());
      dummySession.setSysUserProfile(firstUserProfile);
      try {
        ServerSessionMgr.startNestedSession(dummySession);
        // INITIALIZE PLANT LANGUAGE (Language)
        getLanguageLicense(licInfo, addedObjectList);
        if (! isRcVersionOrDebugMode) {
          pdApplicationServer.setInactivePlants(licInfo);
          applicationAccessService.setInactiveDialogs(licInfo);
        }
        List<Dialogs> allDatabaseDlgs = appServerConfig.getDbCachedDialogs();
        List<Plant> allDatabasePlants = genericGetAll(null, Plant.class);
        // allDlgsSaved holds the dialog codes already stored during this call, so a dialog that
        // appears under several plants or modules is stored only once.
        List<String> allDlgsSaved = new ArrayList<String>(allDatabaseDlgs.size());
        for (PlantInfo licensePlantInfo : licInfo.getPlants()) {
          synchronizePlantsWithLicensePlants(isRcVersionOrDebugMode, allDatabasePlants, licensePlantInfo);
          synchronizeDialogsWithLicenseDialogs(addedObjectList, allDatabaseDlgs, licensePlantInfo, allDlgsSaved);
        }
      } finally {
        ServerSessionMgr.endNestedSession();
      }
    } catch (Exception ex) {
      ExceptionHandlerServer.handle(ex, " ");
    }

    ExceptionHandlerServer.addToLog(res.getString("msgServerLocale") + ": " + Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry());

    // The server locale is logged before this check, even when nothing was added.
    if (addedObjectList.isEmpty()) {
      return;
    }

    addToLogNewPlantLanguageOrDialogAdded(addedObjectList);
  }

  /**
   * Builds the license language code: EN becomes EN_US, any other code X becomes X_X, and a
   * missing code becomes empty. An existing language only lends its ID. A new one is created and
   * added to addedObjectList. If the lookup or the creation throws,
   * pdApplicationServer.getLanguage(null) is called instead.
   */
  public void getLanguageLicense(LicInfo licInfo, List<PersistentObject> addedObjectList) throws ServerArchipelException {
    Language langLic = new Language(0);
    langLic.fillDefaultValues();
    if (licInfo.getLanguageCode() == null) {
      langLic.setCode("");
    } else if ("EN".equals(licInfo.getLanguageCode())) {
      langLic.setCode(licInfo.getLanguageCode() + "_US");
    } else {
      langLic.setCode(licInfo.getLanguageCode() + "_" + licInfo.getLanguageCode());
    }
    langLic.setDescription(licInfo.getLanguageCode());
    langLic.setTranslateDescription(true);
    Language lang = null;
    try {
      lang = pdApplicationServer.getLanguage(langLic.getCode());

      if (lang != null) {
        langLic.setID(lang.getID());
      } else {
        langLic.setID(pdLanguage.createInfo(langLic));
        addedObjectList.add(langLic);
      }
    } catch (Exception exc) {
      langLic = pdApplicationServer.getLanguage(null);
    }
  }

  /**
   * Writes one log line for each kind (language, plant, dialog) that has additions, listing their
   * codes separated by commas. Example: dialogs A and B give "Added Dialogs:  A, B", with two
   * spaces because each code is prefixed by one.
   */
  public void addToLogNewPlantLanguageOrDialogAdded(List<PersistentObject> addedObjectList) {
    StringBuilder msgLanguage = new StringBuilder();
    StringBuilder msgPlants = new StringBuilder();
    StringBuilder msgDialogs = new StringBuilder();

    for (PersistentObject obj : addedObjectList) {
      if (obj instanceof Language) {
        if (msgLanguage.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgLanguage, new String[]{" " + ((Language) obj).getCode()});
      } else if (obj instanceof Plant) {
        if (msgPlants.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgPlants, new String[]{" " + ((Plant) obj).getCode()});
      } else if (obj instanceof Dialogs) {
        if (msgDialogs.length() > 0) {
          ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[]{","});
        }
        ABSStringUtils.concatenateStringsToStringBuilder(msgDialogs, new String[]{" " + ((Dialogs) obj).getCode()});
      }
    }

    if (msgLanguage.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Language: " + msgLanguage.toString());
    }
    if (msgPlants.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Plants: " + msgPlants.toString());
    }
    if (msgDialogs.length() > 0) {
      ExceptionHandlerServer.addToLog("Added Dialogs: " + msgDialogs.toString());
    }
  }

	/**
	 * In normal mode, a plant already stored under the license code lends its ID to the license
	 * entry. Any exception, including the one thrown on purpose in debug or non-release mode,
	 * falls back to matching the code among the plants already loaded, logs when nothing matches,
	 * and outside that mode calls createPlant with the license entry.
	 */
	public void synchronizePlantsWithLicensePlants(boolean isRcVersionOrDebugMode, List<Plant> allDatabasePlants, PlantInfo licensePlantInfo) throws ServerArchipelException {

		Plant blPlant = new Plant(0);
		blPlant.fillDefaultValues();
		blPlant.setCode(licensePlantInfo.getCode());
		blPlant.setName(licensePlantInfo.getName());

		try {
			if (isRcVersionOrDebugMode) {
				// Thrown on purpose so that only the matching among the loaded plants below runs.
				throw new Exception("exc disable insert/update Plant");
			}
			Plant plant = pdApplicationServer.getPlant(blPlant.getCode());
			if (plant.getID() > 0L) {
				// plant exists already
				blPlant.setID(plant.getID());
				licensePlantInfo.setID(blPlant.getID());
			}
		} catch (Exception ex) {

			for (int p = 0; p < allDatabasePlants.size(); p++) {
				Plant plant = allDatabasePlants.get(p);
				if (plant.getCode().equals(blPlant.getCode())) {
					licensePlantInfo.setID(plant.getID());
					break;
				}
			}
			// An ID of 0 means neither lookup found the plant.
			if (licensePlantInfo.getID() == 0) {
				ExceptionHandlerServer.addToLogOnly("License module internal error or you run in DEBUG mode! Plant Code " + licensePlantInfo.getCode() + " cannot be inserted. Retrieving existing ID failed.");

			}

			if (!isRcVersionOrDebugMode) {
				createPlant(licensePlantInfo);
			}
		}

	}

	/**
	 * For each dialog of each licensed module: a code not yet stored is created, recorded as added
	 * and appended to allDatabaseDlgs so later plants find it. A known code takes the stored ID
	 * and report server cluster, and is stored again only when serverMgr reports that the license
	 * and dialogs are not the same as before and the code has not been stored in this call.
	 */
	public void synchronizeDialogsWithLicenseDialogs(List<PersistentObject> addedObjectList, List<Dialogs> allDatabaseDlgs, PlantInfo licensePlantInfo, List<String> allDlgsSaved) throws ServerArchipelException {

		for (obvatia.bl.Module licensedModuleOfPlant : licensePlantInfo.getModuleList()) {

			for (Dialogs dialogLinkedToModule : licensedModuleOfPlant.getDialogList()) {

				Dialogs oldDlgFromDb = allDatabaseDlgs.stream().filter(dbDialog -> dbDialog.getCode().equals(dialogLinkedToModule.getCode())).findFirst().orElse(null);

				if (oldDlgFromDb == null) {
					// dialog is new so create it
					long id = pdDialogs.createInfo(dialogLinkedToModule);
					dialogLinkedToModule.setID(id);
					allDlgsSaved.add(dialogLinkedToModule.getCode());
					addedObjectList.add(dialogLinkedToModule);
					allDatabaseDlgs.add(dialogLinkedToModule);
				} else {
					dialogLinkedToModule.setID(oldDlgFromDb.getID());
					dialogLinkedToModule.setReportServerCluster(oldDlgFromDb.getReportServerCluster());

					if (! serverMgr.isSameLicenseAndDialogsAsBefore() && !allDlgsSaved.contains(dialogLinkedToModule.getCode())) {
						pdDialogs.store(dialogLinkedToModule);
						allDlgsSaved.add(dialogLinkedToModule.getCode());
					}
				}
			}
		}

	}

	/**
	 * Loads the plant with the license entry's ID, sets it active, gives it the license name and
	 * stores it.
	 */
	@Override
	public void createPlant(PlantInfo plantInfo) throws ServerArchipelException {
		Plant oldPlant = new Plant(plantInfo.getID());
		pdPlant.loadInfo(oldPlant);

		oldPlant.setActive(true);
		oldPlant.setName(plantInfo.getName());
		pdPlant.storeInfo(oldPlant);
	}

	/**
	 * Tries to make this application server the master of the given cluster.
	 *
	 * @return true if master
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public boolean tryToBecomeMaster(long clusterId, long appServerClusterID, long previousMasterApplicationServerId, String hostName, int serverPort) {
		// Locks the cluster row without waiting, then claims mastership when clusterId equals
		// appServerClusterID and the cluster has no master, already has this server as master, or
		// still lists the previous master that the caller knew of. It returns false for a
		// clusterId of 0 or less, for a different cluster, or after any exception, including one
		// from the NOWAIT lock, which is only logged.
		if (clusterId <= 0) {
			return false;
		}
		boolean masterOk = false;
		try {
			//choose server within same cluster
			AppServerCluster appServerCluster = new AppServerCluster(clusterId);
			pdAppServerCluster.lockAndGetUpdateInfo(appServerCluster, "NOWAIT");
			// This server's own ID is found from its host name and port.
			long registeredDBObjectID = applicationAccessService.getApplicationServerID(hostName, serverPort);
			long newClusterId = appServerClusterID;
			if (clusterId == newClusterId) {
				pdAppServerCluster.loadInfo(appServerCluster);

				if (appServerCluster.getMasterApplicationServer() == null || appServerCluster.getMasterApplicationServer().getID() == registeredDBObjectID || previousMasterApplicationServerId == appServerCluster.getMasterApplicationServer().getID()) {
					appServerCluster.setMasterApplicationServer(new ApplicationServer(registeredDBObjectID));
					pdAppServerCluster.storeInfo(appServerCluster);
					masterOk = true;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handleWithLogOnly(e, "");
		}
		return masterOk;
	}

	/**
	 * Handles incorrect user login. Increments the incorrect logins, and possibly locks out the user.
	 */
	@AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
	@Override
	public void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException {
		// Records a failed login. A null user and ABSADM are ignored. The last failed-login time
		// is set and stored in every other case. With a plant, MAXINVALIDPASSWRETRIES decides the
		// rest: 0 only raises the stored count, while a limit also raises authenticationMgr's
		// in-memory counter and locks the user out once that counter reaches the limit, clearing
		// it. Example with limit 3: the third failure in a row locks the user.
		boolean isAbsAdmUser = (sysUserProfile != null &&
				sysUserProfile.getName() != null &&
				sysUserProfile.getName().equals("ABSADM"));


		if (sysUserProfile == null || isAbsAdmUser) // We don't want to lock ABSADM
			return;

		sysUserProfile.setLastIncorrectLoginTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
		// keep the previous updater and timestamp to write them back after the update
		long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
		Timestamp previousTimestamp = sysUserProfile.getTimestamp();
		if (plantForSystemSetting == null) {
			genericUpdate(sysUserProfile);
			// The previous updater and timestamp are written back after the update, so a failed
			// login does not appear as an edit of the user.
			pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			return;
		}

		int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");

		sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));
		if (maxInvalidRetries == 0) {
			genericUpdate(sysUserProfile);
			pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			return;
		}

		authenticationMgr.incrementInvalidLoginCounter(sysUserProfile.getID());

		// Lockout counts the in-memory counter, not IncorrectLoginsSincePwChange.
		// updateLastLoginInfo clears that counter on a successful login.
		if (authenticationMgr.getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
			sysUserProfile.setLockedOut(true);
			authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());
		}

		genericUpdate(sysUserProfile);
		pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
	}
	
	/**
	 * Web/mobile login: checks the user and password, requires a known workstation, and opens a
	 * session through authenticationMgr. On any exception, a session that was already created is
	 * logged out, a generic invalid-login line is logged, and the exception is rethrown.
	 */
	@Override
	@AbsTransactional(doCommit = true)
	public UserSession loginWebMobileUser(String stationNo, String userName, String passwordDecrypted) throws ServerArchipelException {
		Session session = null;
		try {
			SysUserProfile sysUserProfile = retrieveSysUserProfileForWebMobile(userName, passwordDecrypted);
			Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
			if (ws == null) {
				throw new InvalidWorkstationException();
			}
			session = authenticationMgr.addSessionAndUserForWebMobile(userName, sysUserProfile, ws);
			return session.toUserSession();
		} catch (Exception ex) {
			if (session!=null) {
				logger.info("Session logoutWebMobileUser. {}", session);
				serverSessionMgr.logout(session.getSessionUUID());
			}
			
			ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
			
			throw ex;
		}
	}
	
	@Override
	public SysUserProfile retrieveSysUserProfileForWebMobile(String userName, String passwordDecrypted) throws ServerArchipelException, InvalidSysUserException,
			InactiveSysUserException {
		// verify system user and password; failures are recorded as invalid logins
		SysUserProfile sysUserProfile = null;
		try {
			sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted);
			// An inactive user with a correct password is refused like a wrong password, but with
			// InactiveSysUserException.
			if (!sysUserProfile.isActive())
				throw new InactiveSysUserException();
			return sysUserProfile;
		} catch (InvalidSysUserException iue) {
			ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
			// Without a plant, invalidLogin only stores the time of the failed login before the
			// exception is rethrown.
			invalidLogin(null, getSysUserProfile(userName));
			throw iue;
		} catch (InactiveSysUserException isue) {
			ExceptionHandlerServer.addToLog(isue.getMessage());
			invalidLogin(null, getSysUserProfile(userName));
			throw isue;
		}
	
	}
	
	/**
	 * REST login that reuses an existing session for the same user, workstation and IP address.
	 * The user's first business unit and its plant are loaded before the password check, because a
	 * failed password is recorded against that plant. A user without a business unit is refused.
	 */
	@Override
	public UserSession loginTransparentUser(String userName,String passwordDecrypted, String stationNo, String ipAddress) throws ServerArchipelException {
		Session session = null;
		try {
			SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);
			Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
			BusinessUnit bu = pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfile.getID());
			if (bu == null) {
				throw new InvalidSysUserException("User don't have access to a business unit!");
			}
			pdBusinessUnit.loadInfo(bu);
			pdPlant.loadInfo(bu.getPlant());
			
			try {
				// The profile returned by the password check replaces the one found by name alone.
				SysUserProfile sysUserProfile2 = pdSYSUser.findSysUser(userName, passwordDecrypted);
				sysUserProfile = sysUserProfile2;
			} catch (InvalidSysUserException iue) {
				invalidLogin(bu.getPlant(), sysUserProfile);
				ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
				throw iue;
			}
		
			Session existingSession = serverSessionMgr.getExistingTransparentSession(sysUserProfile.getID(), ws.getID(), ipAddress);
			if (existingSession != null) {
				return existingSession.toUserSession();
			}
			// The user's language is loaded only on the path that creates a new session.
			pdLanguage.loadInfo(sysUserProfile.getLanguage());
			
			session = authenticationMgr.addSessionAndUserForRestApi(sysUserProfile, ws, bu, ipAddress);
			return session.toUserSession();
		
		} catch (Exception ex) {
			if (session!=null) {
				serverSessionMgr.logout(session.getSessionUUID());
			}
			
			ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
			
			throw ex;
		}
	}

	/**
	 * Angular app login: validates the user and password, sets the single-task flag, and reuses an
	 * existing app session, optionally moving it to the requested business unit and workstation.
	 * Otherwise it updates peak users and last-login info, creates the session, adds it to the
	 * session list and the server's user list, and runs checkLogin. A failure after the session
	 * was created logs that session out and rethrows.
	 */
	@Override
	@AbsTransactional(doCommit = true, throwToCaller = Exception.class)
	public UserSession loginAngularWebAppUser(AngularSessionInfoDTO sessionInfo, boolean refreshBuWs) throws Exception {
		Session session = null;
		SysUserProfile sysUserProfile = null;
		sysUserProfile = getSystemUserProfile(sessionInfo);
		if (sessionInfo.getAppCode() != null && sessionInfo.getAppCode() == AngularAppCode.RERE) {
			//"RERE" app follows the user group setting, other angular apps are always single task
			sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());
		} else {
			sysUserProfile.setSingleTaskSysUser(true);
		}
		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
		try {
			UserSession existingUserSession = sessionManagement.getExistingAngularAppSession(sessionInfo, sysUserProfile);
			if (existingUserSession != null) {
				// refreshBuWs moves the current session to the requested business unit and
				// workstation and updates the server's user entry with the new workstation
				// description.
				if (refreshBuWs) {
					sessionManagement.setBusinessUnitAndWokstation(sessionInfo, getSession(), null);
					serverMgr.updateUser(existingUserSession.getObjectID(), getSession().getWorkstation().getDescription());
				}
				return existingUserSession;
			}
			
			sessionManagement.updateTotalPeakUsers();
			
			updateLastLoginInfo(sysUserProfile, null);
			
			long sessionID = serverSessionMgr.generateSessionID();
			Session restSession = getSession();
			session = sessionManagement.createAngularAppSession(sessionInfo, sysUserProfile, sessionID, restSession);
			if (session == null) {
				return null;
			}
			// The session is added to the shared list before the server's user entry is made and
			// checkLogin runs.
			serverSessionMgr.getAllSessions().add(session);
			if (serverSessionMgr.getServerLogLevel()==1) {
				ExceptionHandlerServer.displayTimeAndMemory(false, "ANGULAR USER LOGGED IN--> ");
			}
			serverMgr.addUser(sessionInfo.getUsername(), sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), session.getWorkstation().getDescription());
			sessionManagement.checkLogin(null, sysUserProfile, true);
			 
			return session.toUserSession();
		} catch (Exception ex) {
			if (session != null) {
				serverSessionMgr.logout(session.getSessionUUID());
			}
			throw ex;
		}
	}

	/**
	 * Mobile app login, synchronized on this instance. An empty user or password gives
	 * ERR_LOGIN_001. ECA is validated by business unit code and all other apps by plant, and RA
	 * also needs a valid mobile device. An existing session is reused, except that BPA with a
	 * different business unit code logs the old session out, and RA download requests get a new
	 * session.
	 */
	@Override
	@AbsTransactional(doCommit = true, throwToCaller = Exception.class)
	public synchronized UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		String userName = mobileDeviceInfo.getMobileUser();
		String passwordDecrypted = ABSCripto.decryptPassword(mobileDeviceInfo.getPassword());
		SysUserProfile sysUserProfile = null;
		MobileDevice mobileDevice = null;
		Session session = null;
		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
		// Only BPA and TLA logins count toward peak users and last-login info and go through
		// checkLogin.
		boolean sessionCountable = mobileDeviceInfo.getAppCode().equals(MobileAppCode.BPA.getCode()) || mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode());
		try {
			if (mobileDeviceInfo.getMobileUser() == null || "".equals(mobileDeviceInfo.getMobileUser()) || mobileDeviceInfo.getPassword() == null || "".equals(mobileDeviceInfo.getPassword())) {
				throw new WebServicesException("ERR_LOGIN_001");
			}
			// Whichever of plant and business unit was not validated stays -1; setBuAndPlantData
			// receives both.
			long plantId = -1L, bussinessUnitID = -1L;
			if (MobileAppCode.ECA.getCode().equals(mobileDeviceInfo.getAppCode())) {
				//ECA is validated by its business unit code
				bussinessUnitID = sessionManagement.validateBusinessUnit(mobileDeviceInfo.getBuCode());
			} else {
				plantId = sessionManagement.validatePlant(mobileDeviceInfo);
			}
			if (mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
				//non-null mobile device is required for Route assistant application
				mobileDevice = sessionManagement.validateMobileDevice(mobileDeviceInfo, plantId);
			}
			sysUserProfile = getSystemUserProfile(mobileDeviceInfo, userName, passwordDecrypted, mobileDevice);
			//TLA app needs to be single task
			sysUserProfile.setSingleTaskSysUser(mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode()) || sysUserProfile.getUserGroup().isSingleTask());
			UserSession existingUserSession = sessionManagement.getExistingMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice);
			if (existingUserSession != null) {
				// After the BPA logout, the code goes on to create a fresh session for the new
				// business unit.
				if (MobileAppCode.BPA.getCode().equals(mobileDeviceInfo.getAppCode()) && existingUserSession.getBusinessUnit() != null && mobileDeviceInfo.getBuCode() != null && !existingUserSession.getBusinessUnit().getCode().equals(mobileDeviceInfo.getBuCode())) {
					serverSessionMgr.logout(existingUserSession.getSessionUUID());
				} else if (!mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode()) || mobileDeviceInfo.getWsEndpoint() != WsEndpoint.ROUTE_ASSISTANT_DOWNLOAD) {
					return existingUserSession;
				} else {
					//Note: the RA Route Assistant Download always gets a new session
					ExceptionHandlerServer.addToLog(MessageFormat.format("Session {0} UUID: {1} was found for a previous request that was issued from the RA for the same mobile device code. It will not be interrupted but a new session will be created for this request.", existingUserSession.getObjectID(), existingUserSession.getSessionUUID()));
				}
			}
			
			if (sessionCountable) {
				//checks logins and concurrent logins for same user are applied only for the specified apps
				sessionManagement.updateTotalPeakUsers();
				updateLastLoginInfo(sysUserProfile, null);
			}
			long sessionID = serverSessionMgr.generateSessionID();
			session = sessionManagement.createMobileSession(mobileDeviceInfo, sysUserProfile, mobileDevice, sessionID);
			if (session == null)
				return null;
			sessionManagement.setBuAndPlantData(mobileDeviceInfo, session, plantId, mobileDevice, bussinessUnitID);
			serverSessionMgr.getAllSessions().add(session);
			if (serverSessionMgr.getServerLogLevel() == 1) {
				ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
			}
			// The station name is worked out from the device info and device rather than from a
			// workstation.
			serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), sessionManagement.getStationName(mobileDeviceInfo, mobileDevice, null, true));

			if (sessionCountable) { //checkLogin for BPA,TLA
				//checks logins and concurrent logins for same user are applied only for the specified apps
				sessionManagement.checkLogin(null, sysUserProfile, true);
			}
			
			return session.toUserSession();
		} catch (Exception ex) {
			if (session != null)
				serverSessionMgr.logout(session.getSessionUUID());
			throw ex;
		}
	}


    /**
     * Firebase login: a password-checked user, the single-task flag from the user group, and reuse
     * of an existing session. A new session gets its business unit and plant from
     * setBuAndPlantDataForSession and is registered under the workstation code. This path has no
     * peak-user update, last-login update or checkLogin.
     */
    @AbsTransactional(doCommit = true, throwToCaller = Exception.class)
    public synchronized UserSession loginFirebaseService(FirebaseInfoDTO firebaseInfoDTO) throws Exception {
        SysUserProfile sysUserProfile = null;
        Session session = null;
        SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
        try {
            sysUserProfile = pdSYSUser.findSysUser(firebaseInfoDTO.getUsername(), firebaseInfoDTO.getPassword());
            sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());
            UserSession existingUserSession = sessionManagement.getExistingFirebaseSession(firebaseInfoDTO, sysUserProfile);
            
            // A matching existing session is returned before any new session ID is generated.
            if (existingUserSession != null) {
                return existingUserSession;
            }
            long sessionID = serverSessionMgr.generateSessionID();
            session = sessionManagement.createFirebaseSession(firebaseInfoDTO, sysUserProfile, sessionID);
            if (session == null) {
                return null;
            }
            sessionManagement.setBuAndPlantDataForSession(session);
            serverSessionMgr.getAllSessions().add(session);
            if (serverSessionMgr.getServerLogLevel() == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "FIREBASE USER LOGGED IN--> ");
            }
            serverMgr.addUser(firebaseInfoDTO.getUsername(), sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), session.getWorkstationCode());
            return session.toUserSession();
        } catch (Exception ex) {
            if (session != null) {
                serverSessionMgr.logout(session.getSessionUUID());
            }
            throw ex;
        }
    }

    /**
     * An inactive user gives ERR_LOGIN_012. On a wrong password for a known user, RA records a
     * failed login against the device's plant, and PA is answered with ERR_LOGIN_006 in place of
     * the original exception. Other apps rethrow the original exception.
     */
    public SysUserProfile getSystemUserProfile(DTOMobileDeviceInfo mobileDeviceInfo, String userName, String passwordDecrypted, MobileDevice mobileDevice) throws ServerArchipelException, WebServicesException {
        SysUserProfile sysUserProfile;
        try {
            sysUserProfile = pdSYSUser.findSysUser(userName, passwordDecrypted);
            if (!sysUserProfile.isActive()) {
                throw new WebServicesException("ERR_LOGIN_012");
            }
            return sysUserProfile;
        } catch (InvalidSysUserException iue) {
            sysUserProfile = getSystemUserProfileByUsername(userName);
            if (sysUserProfile != null) {
                if (mobileDeviceInfo.getAppCode().equals(MobileAppCode.RA.getCode())) {
                    invalidLogin(mobileDevice.getPlant(), sysUserProfile);
                } else if (mobileDeviceInfo.getAppCode().equals(MobileAppCode.PA.getCode())) {
                    throw new WebServicesException("ERR_LOGIN_006");
                }
            }
            throw iue;
        }
    }

    /**
     * Angular variant: wrong-password exceptions from findSysUser pass straight through, and an
     * inactive user gives ERR_LOGIN_001.
     */
    public SysUserProfile getSystemUserProfile(AngularSessionInfoDTO angularSessionInfo) throws ServerArchipelException, WebServicesException {
        SysUserProfile sysUserProfile = pdSYSUser.findSysUser(angularSessionInfo.getUsername(), angularSessionInfo.getPassword());
        if (!sysUserProfile.isActive()) {
            throw new WebServicesException("ERR_LOGIN_001");
        }
        return sysUserProfile;
    }

    /**
     * Wraps any lookup error in InvalidSysUserException with the message Invalid user.
     */
    public SysUserProfile getSystemUserProfileByUsername(String userName) throws InvalidSysUserException {
        try {
            return getSysUserProfile(userName);
        } catch (Exception ex) {
            throw new InvalidSysUserException("Invalid user", ex);
        }
    }

    /**
     * Desktop client login, in this order: find the user and workstation; pick the plant whose
     * settings apply; refuse during a cluster shutdown unless reconnecting; refuse locked-out
     * users; check the password; check admin, active and multiple-login rules; reuse or create a
     * session; release objects held at the workstation. Every failure is passed to
     * ExceptionHandlerServer.handle and the method then returns null.
     */
    @AbsTransactional(doCommit = true)
    public synchronized UserSession login(final String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) throws ServerArchipelException {
        Session session = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
        try {
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);
            // ABSADM skips the lockout, active, multiple-login, password-change, peak-user and
            // checkLogin steps. The onlySysAdmin check still applies to it, and automatic login is
            // refused for it.
            boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");
            Workstation ws = null;
            try {
                ws = (Workstation) pdWorkstation.getWorkstation(stationNumber, searchSettingsByComputerName, true);
                pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
            } catch (Exception e) {
                // an unknown workstation is tolerated here and checked below
            }
            // Without a workstation, only a login that checks for a password change and has no
            // explicit plant is refused here; other logins go on with ws null.
            if (ws == null && checkChangePassword && loginPlantId <= 0) {
                throw new InvalidWorkstationException();
            }
            // The plant whose settings apply is the explicit login plant, else the workstation's
            // plant, else the user's first plant.
            Plant firstPlant = null;
            if (loginPlantId > 0) {
                firstPlant = new Plant(loginPlantId);
                pdPlant.loadInfo(firstPlant);
            } else if (ws != null) {
                firstPlant = ws.getBusinessUnit().getPlant();
            } else {
                firstPlant = pdPlant.getFirstPlantForSystemUser(sysUserProfile.getID());
            }
            // A reconnect may proceed even while a shutdown time is set for the server's cluster.
            if (!isReconnect) {
                long applicationServerId = appServerConfig.getApplicationServer().getID();
                if (pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId) != null) {
                    throw new ServerShutDownException(res.getString("msgServerShutDown"), res.getString("msgServerShutDownDetails"));
                }
            }
            if (!isAbsAdmUser && sysUserProfile.isLockedOut()) {
                int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(firstPlant, "MAXINVALIDPASSWRETRIES");
                String strMessage = res.getString("msgUserLockedOut") + " " + res.getString("msgContactSystemAdministrator");
                String pattern = res.getString("msgReasonUserLockedOut");
                MessageFormat messageForm = new MessageFormat("");
                messageForm.applyPattern(pattern);
                String strOriginalMessage = messageForm.format(new String[]{String.valueOf(maxInvalidRetries)}) + "\r\n" + res.getString("msgContactSystemAdministrator");
                throw new SysUserLockedOutException(strMessage, strOriginalMessage);
            }
            if (isAutoLogin) {
                // Automatic login is accepted only when ALLOWAUTOLOGIN is on for the workstation's
                // plant and the stored hash equals the hash of EMPTY, which means the user has an
                // empty password. Otherwise a failed login is recorded and the login refused.
                boolean isAutoLoginAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue(ws.getBusinessUnit().getPlant(), "ALLOWAUTOLOGIN");
                if (!isAutoLoginAllowed || isAbsAdmUser) {
                    throw new InvalidSysUserException("Automatic login not allowed!");
                }
                ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
                String passwordEncrypted = absEncryption.encrypt("EMPTY", sysUserProfile.getID());
                if (!passwordEncrypted.equals(sysUserProfile.getPassword())) {
                    Plant copyPlant = firstPlant;
                    SysUserProfile copySysUser = sysUserProfile;
                    // invalidLogin runs through runInServerSession. The plant and user are first
                    // copied into effectively final locals, as the lambda requires.
                    serverSessionMgr.runInServerSession(accessMgr -> (accessMgr).invalidLogin(copyPlant, copySysUser));
                    throw new InvalidSysUserException("");
                }
                sessionManagement.checkIfUserShouldBeForecedToChangeItsPassword(sysUserProfile);
            } else {
                // The transmitted password is decrypted and checked. Only InvalidSysUserException
                // is recorded as a failed login for a known user.
                try {
                    sysUserProfile = doLogin(userName, password);
                } catch (InvalidSysUserException iue) {
                    sysUserProfile = getSysUserProfile(userName);
                    if (sysUserProfile != null) {
                        Plant copyPlant = firstPlant;
                        SysUserProfile copySysUser = sysUserProfile;
                        serverSessionMgr.runInServerSession(accessMgr -> (accessMgr).invalidLogin(copyPlant, copySysUser));
                    }
                    throw iue;
                }
            }
            if (onlySysAdmin && !sysUserProfile.isSysadmin()) {
                throw new SysAdminException(res.getString("msgUser_is_not_system"));
            }
            if (!isAbsAdmUser && !sysUserProfile.isActive()) {
                throw new InactiveSysUserException(res.getString("msgUser_is_not_active_"));
            }
            if (!isAbsAdmUser) {
                // MULTIPLELOGINALLOWED 1 always checks for another login, 2 checks only when the
                // user group does not allow multiple logins, and any other value does not check.
                int multipleLoginSysSetting = systemSettingsAndModulesMgr.getIntSettingValue(firstPlant,
                        "MULTIPLELOGINALLOWED");
                boolean shouldCheckMultipleLogins = multipleLoginSysSetting == 1;
                if (multipleLoginSysSetting == 2) {
                    shouldCheckMultipleLogins = !sysUserProfile.getUserGroup().isMultipleLoginAllowed();
                }
                if (shouldCheckMultipleLogins && sysUserProfile.getLoggedIn() > 0) {
                    Workstation newWorkstation = null;
                    if (sysUserProfile.getLastLoginWorkStation() != null) {
                        newWorkstation = new Workstation(sysUserProfile.getLastLoginWorkStation().getID());
                        pdWorkstation.loadInfo(newWorkstation);
                    }
                    // A user logged in at a different workstation is refused with that
                    // workstation's code. At the same workstation, the login is allowed only as a
                    // reconnect from the same IP address and client port with a session that
                    // already exists; otherwise it is refused too.
                    if (sysUserProfile.getLastLoginWorkStation() != null && (ws == null || sysUserProfile.getLastLoginWorkStation().getID() != ws.getID())) {
                        throw new SysUserAlreadyLoggedInException(
                                newWorkstation == null ? null : newWorkstation.getCode());
                    }
                    if (sysUserProfile.getLastLoginWorkStation() != null && ws != null
                            && sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()) {
                        boolean reconnect = false;
                        for (Iterator<Session> it = serverSessionMgr.getAllSessions().iterator(); it.hasNext(); ) {
                            Session session2 = it.next();
                            if (session2.getWorkstation() != null
                                    && session2.getSysUserProfile().getID() == sysUserProfile.getID()
                                    && session2.getWorkstation().getID() == ws.getID()
                                    && session2.getIPAddress().equals(ipAddress) && session2.getPortClient() == portClient) {
                                if (isReconnect) {
                                    logger.info("Session reconnect. Session already exists for system user/workstation "
                                            + session2.toString());
                                    reconnect = true;
                                    break;
                                }
                            }
                        }
                        if (!reconnect) {
                            throw new SysUserAlreadyLoggedInException(
                                    newWorkstation == null ? null : newWorkstation.getCode());
                        }
                    }
                }
            }

            if (!isAbsAdmUser && checkChangePassword) {
                sessionManagement.doChecksForPasswordChange(sysUserProfile, firstPlant);
            }

            // The single-task flag comes from the user group, as it does for Firebase logins.
            sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());
            UserSession existingSession = sessionManagement.getExistingSession(userName, ipAddress, portClient,
                    isReconnect, sysUserProfile, ws);
            if (existingSession != null) {
                return existingSession;
            }

            if (!isAbsAdmUser) {
                sessionManagement.updateTotalPeakUsers();
            } else {
                sessionManagement.chekifABSADMisAlreadyConnected(sysUserProfile);
            }

            // Last-login info is written only once the session is certain to be created, just
            // before the session ID is generated.
            updateLastLoginInfo(sysUserProfile, ws);
            long sessionID = serverSessionMgr.generateSessionID();
            session = sessionManagement.createSession(ipAddress, portClient, isConversion, sysUserProfile, ws,
                    sessionID);
            if (serverSessionMgr.getServerLogLevel() == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
            }
            serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(),
                    sessionManagement.getStationName(null, null, ws, false));
            // The workstation is set on the session before its timezone is updated from it.
            session.setWorkstation(ws);
            sessionManagement.updateWorkstationTimezone(session);
            if (!isAbsAdmUser) {
                sessionManagement.checkLogin(res, sysUserProfile, false);
            }
            if (session.getWorkstation() != null) {
                // Called through the proxy so that releasing the work orders and packing notes
                // commits in its own transaction.
                runThroughProxy(this).unblockOtherUsedObjects(session.getWorkstationID());
            }
            return session.toUserSession();
        } catch (Exception ex) {
            if (session != null) {
                // A session created before the failure is removed from the list and logged out
                // through the proxy.
                runThroughProxy(this).clearSession(session);
            }
            ExceptionHandlerServer.handle(ex, " ");
            return null;
        }
    }

    /**
     * Decrypts the transmitted password before checking it. Decryption errors become
     * ServerArchipelException rather than InvalidSysUserException, so login does not record them
     * as failed logins.
     */
    public SysUserProfile doLogin(String userName, String password) throws ServerArchipelException {
        try {
            password = ABSCripto.decryptPassword(password);
        }
        catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }

        return pdSYSUser.findSysUser(userName, password);
    }

    /**
     * Requires a session that has a workstation.
     */
    @AbsTransactional(doCommit = true)
    public void updateDateLastUsedForWorkstation(Session session) throws ServerArchipelException {
        pdWorkstation.updateDateLastUsed(session.getWorkstation().getID());
    }

    /**
     * Removes the session from the shared list and then logs it out.
     */
    public void clearSession(Session session) {
        serverSessionMgr.getAllSessions().remove(session);
        serverSessionMgr.logout(session, true);
    }

    /**
     * Records a successful login: the time, the workstation when one is given, this application
     * server, LoggedIn raised by one, and both failed-login counters reset. The previous updater
     * and timestamp are written back after the update, as in invalidLogin.
     */
    public void updateLastLoginInfo(SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException {
        Timestamp lastLoginTimestamp = Timestamp.valueOf(LocalDateTime.now());
        sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);
        if (ws != null) {
            sysUserProfile.setLastLoginWorkStation(new Workstation(ws.getID()));
        }
        sysUserProfile.setLastLoginAppServer(new ApplicationServer(appServerConfig.getApplicationServer().getID()));
        // LoggedIn is a byte, so going past 127 wraps the value to -128.
        sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));
        sysUserProfile.setIncorrectLoginsSincePwChange((short) 0);

        authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());

        long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
        Timestamp previousTimestamp = sysUserProfile.getTimestamp();
        genericUpdate(sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
    }

    /**
     * Language by the server language code from the database settings.
     */
    @AbsTransactional
    public Language getLanguageFromHiddenTable(String databaseSettingsServerLanCode) throws ServerArchipelException {
        return pdApplicationServer.getLanguageFromHiddenTable(databaseSettingsServerLanCode);
    }

    /**
     * First system user, as the store defines it.
     */
    @AbsTransactional
    public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
        return pdApplicationServer.getFirstSysUserID();
    }

    /**
     * First business unit of the process's plant.
     */
    public BusinessUnit getFirstBusinessUnitOfPlant(PlantProcess plantprocess) throws ServerArchipelException {
        return pdBusinessUnit.getFirstBusinessUnitOfPlant(plantprocess.getPlant().getID());
    }

    /**
     * Whether a PLC configuration exists for the workstation.
     */
    public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
        return pdWorkstationPLCConfig.existsPLCConfigForWorkstation(workstationID);
    }

    /**
     * The host name is put in upper case before the lookup, matching getApplicationServerHostName.
     */
    public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
        return pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
    }

    /**
     * Database consistency check results from the service.
     */
    public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
        return applicationAccessService.getDBConsistencyCheck();
    }

    /**
     * First business unit a system user can reach through its user group.
     */
    public BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserProfileID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfileID);
    }

    /**
     * Settings and preferences of the session user, through the service.
     */
    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
        return applicationAccessService.getSettingsPreferencesForUser();
    }

    /**
     * Saves the session user's settings through the service.
     */
    @AbsTransactional(doCommit = true)
    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
        applicationAccessService.saveSettingsPreferencesForUser(susDTO);
    }

    /**
     * When the session user has no settings for the component, a copy of the default settings is
     * inserted for that user and read back, so the first read also writes a row.
     */
    public SystemUserWebGridSettings getSavedSystemUserGridSettings(String component) throws ServerArchipelException {
        SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings
                .findGridSettingsBySystemUserAndPage(getSession().getSysUserProfile().getID(), component);
        if (existingSystemUserGridSettings == null) {
            pdSystemUserWebGridSettings.insertGridSettingsFromDefaultForSysUser(getSession().getSysUserProfile().getID(), component);
            existingSystemUserGridSettings = pdSystemUserWebGridSettings
                    .findGridSettingsBySystemUserAndPage(getSession().getSysUserProfile().getID(), component);
        }
        return existingSystemUserGridSettings;
    }

    /**
     * Saves one user's web grid settings through the service.
     */
    @AbsTransactional(doCommit = true)
    public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        applicationAccessService.saveSystemUserWebGridSettings(systemUserGridSettings);
    }

    /**
     * Saves the given web grid settings for all system users through the service.
     */
    @AbsTransactional(doCommit = true)
    public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        applicationAccessService.saveForAllSystemUserWebGridSettings(systemUserGridSettings);
    }

    /**
     * Whether license info has been stored in the database.
     */
    public boolean isLicenseInfoStoredIntoDatabase() throws ServerArchipelException {
        return pdLicenseInfo.isLicenseInfoStoredIntoDatabase();
    }

    /**
     * Stores the license file content with its name and remark; true is passed as the last
     * argument.
     */
    @AbsTransactional(doCommit = true)
    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark) throws ServerArchipelException {
        return applicationAccessService.storeFileLicenseIntoDatabase(license, licenseFilename, remark, true);
    }

    /**
     * Latest license as the service returns it.
     */
    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return applicationAccessService.getLatestLicense();
    }

    /**
     * Stores a license event when the service decides one is needed, and returns the long it
     * gives.
     */
    @AbsTransactional(doCommit = true)
    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        return applicationAccessService.storeLicenseInfoEventIfNeeded(licenseInfo);
    }

    /**
     * True when the latest license on another server differs by ID from the one this server has
     * loaded. None on another server means false.
     */
    public boolean isNewLicenseAvailableForApplicationServer() throws ServerArchipelException {
        LicenseInfo latestLatestLicenseOnOtherApplicationServers = applicationAccessService.getLatestLicenseOnOtherApplicationServers();
        if (latestLatestLicenseOnOtherApplicationServers == null) {
            return false;
        }
        DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
        return latestLicInfoKey.getLicenseInfoID() != latestLatestLicenseOnOtherApplicationServers.getID();
    }

    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        return applicationAccessService.getLatestLicenseOnOtherApplicationServers();
    }

    /**
     * Stores the client's operating system, memory and architecture for the workstation.
     */
    @AbsTransactional(doCommit = true)
    public void storeClientInfoWorkstation(long wsID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException {
        pdWorkstation.storeClientInfoWorkstation(wsID, osSystem, maxMemory, osArchitecture);
    }

    /**
     * Language by code.
     */
    public Language getLanguageForCode(String code) throws ServerArchipelException {
        return pdLanguage.getLanguageForCode(code);
    }

    /**
     * Builds a Language with the ID and has the store fill it in place.
     */
    public Language getLanguageForId(long languageID) throws ServerArchipelException {
        Language language = new Language(languageID);
        pdLanguage.loadInfo(language);
        return language;
    }

    /**
     * LICENSECHECKINTERVAL is parsed as a long from its string form; a non-numeric value throws
     * NumberFormatException.
     */
    public long getLicenseCheckInterval() throws ServerArchipelException {
        return Long.parseLong(getGlobalSettingsValue("LICENSECHECKINTERVAL").toString());
    }

    /**
     * Only when the server's license differs from the one the session's client holds: true if the
     * change affects the plant or the switchboard is open. Example: server 12, client 11, plant
     * not affected and switchboard closed gives false.
     */
    public boolean isNewLicenseAffectingPlant(long plantID, boolean isSwitchboardOpen) throws ServerArchipelException {
        long serverLicenseID = serverMgr.getLatestLicInfoKey().getLicenseInfoID();
        long clientLicenseID = ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent().getLicenseInfoID();
        return (serverLicenseID != clientLicenseID)
                && (pdLicenseInfoAdjustment.isPlantAffectedByNewLicense(serverLicenseID, clientLicenseID, plantID)
                || isSwitchboardOpen);
    }

    /**
     * Server message of the given type in the given language.
     */
    public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException {
        return pdApplicationServerMessage.getApplicationServerMessageByTypeAndLanguage(messageType, languageID);
    }

    /**
     * Uploads a new license through the service.
     */
    @AbsTransactional(doCommit = true)
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.uploadNewLicense(licenseInfo);
    }

    /**
     * Activates the license, brings languages, plants and dialogs in line with the server's latest
     * license info, and starts the SNMP timer if the new license turns the agent on.
     */
    @AbsTransactional(doCommit = true)
    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.activateLicense(licenseInfo);
        
        LicInfo licInfo = serverMgr.getLatestLicInfo();
        storeAllFromLicFile(licInfo);
        
        handleSnmpModule();
    }

    /**
     * Compares the SNMP agent flag before and after the license is reread. Only a change from off
     * to on starts the timer.
     */
    public void handleSnmpModule() {
        boolean oldIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        serverMgr.readSnmpLicense();
        boolean newIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        if (!oldIsSnmpAgentEnabled && newIsSnmpAgentEnabled) {
            ExceptionHandlerServer.addToLogOnly("SNMP Agent will be started because the new license contains the module!");
            serverMgr.startSnmpTimer();
        }
    }

    /**
     * Checks license content and file name through the service.
     */
    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {
        return applicationAccessService.validateLicense(licenseContent, licenseFilename);
    }

    /**
     * Modules of a plant as serverMgr holds them.
     */
    public List<obvatia.bl.Module> getModulesPerPlant(long plantID) {
        return serverMgr.getModulesPerPlant(plantID);
    }

    /**
     * Looks for System_Settings in the create-database folder first, then in the SQL scripts
     * folder. Returns null when neither lookup succeeds.
     */
    public String getFileSystemSettings() throws ServerArchipelException {
        String fileSystemSettings = null;
        File dirSqlScripts = applicationAccessService.getDirectoryName(false);
        File dirCreateDatabase = applicationAccessService.getDirectoryName(true);
        String filename = "System_Settings";
        try {
            fileSystemSettings = applicationAccessService.getFileName(dirCreateDatabase, filename);
        } catch (Exception ex) {
            try {
                fileSystemSettings = applicationAccessService.getFileName(dirSqlScripts, filename);
            } catch (Exception e) {
                return null;
            }
        }

        return fileSystemSettings;
    }

    /**
     * Example: two plants from the license without database rows get the IDs -2 and -3.
     */
    public ArrayList<Plant> getAllPlantsFromLicenseNotDefined() throws ServerArchipelException {
        ArrayList<Plant> plants = serverMgr.getAllPlantCodeFromLicenseFile();
        ArrayList<Plant> plantsNotDefined = new ArrayList<>();
        // plants not yet in the database get distinct negative placeholder IDs
        int fakeID = -2;
        for (Plant plant : plants) {
            if (pdPlant.getPlantByCode(plant.getCode()) == null) {
                plant.setID(fakeID--);
                plantsNotDefined.add(plant);
            }
        }
        return plantsNotDefined;
    }

    /**
     * Raw value of a global setting, returned as an Object.
     */
    public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
        return pdApplicationServer.getGlobalSettingsValue(globalSettingsName);
    }

    /**
     * Whether the server uses the file license mechanism, per ServerConfig.
     */
    public boolean isFileLicenseMechanism() throws ServerArchipelException {
        return ServerConfig.isFileLicenseMechanism();
    }

    /**
     * Modules of a plant as a map of strings, through the service.
     */
    public HashMap<String, String> getModulesPerPlant(Plant plant) throws ServerArchipelException {
        return applicationAccessService.getModulesPerPlant(plant);
    }

    /**
     * The version is the part of the license file name between License and the first dot. Example:
     * License123.lic gives 123. With the file license mechanism the result is empty.
     */
    public String getLatestLicenseVersion() throws ServerArchipelException {
        if (isFileLicenseMechanism()) {
            return "";
        }
        final String LICENSE_FILE_NAME = "License";
        String licenseFileName = getLatestLicense().getLicenseFilename();
        return licenseFileName.substring(licenseFileName.indexOf(LICENSE_FILE_NAME) + LICENSE_FILE_NAME.length(), licenseFileName.indexOf('.'));

    }

    /**
     * Differences between the current and the new license, through the service.
     */
    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return applicationAccessService.getLicenseAdjustments(currentLicenseInfo, newLicenseInfo);
    }

    /**
     * License most recently added to the store.
     */
    public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestAddedLicense();
    }

    /**
     * Exact, case-sensitive comparison with each hardware key of the latest license.
     */
    public boolean isMACAddressInLicense(String macAddress) throws ServerArchipelException {
        List<String> hardwareKeys = serverMgr.getLatestLicInfo().getHardwareKeys();
        for (String hardwareKey : hardwareKeys) {
            if (hardwareKey.equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Failures are only logged.
     */
    @AbsTransactional(doCommit = true)
    public void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException{
        try {
            pdApplicationServer.deleteAllApplicationServersWithDummyKey();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex.getMessage());
        }
    }

    /**
     * Writes the plant ID into every license plant entry with the same code. An ID of 0 or less,
     * or a null or empty code, does nothing.
     */
    public void updateLatestLicInfo(long plantID, String plantCode) throws ServerArchipelException {
        if (plantID <= 0 || plantCode == null || plantCode.isEmpty()) {
            return;
        }
        List<PlantInfo> latestLicInfoPlants = serverMgr.getLatestLicInfo().getPlants();
        for (PlantInfo plantInfo : latestLicInfoPlants) {
            if (plantCode.equals(plantInfo.getCode())) {
                plantInfo.setID(plantID);
            }
        }
    }

    /**
     * Stores the hardware key of the current application server through the service.
     */
    @AbsTransactional(doCommit = true)
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        applicationAccessService.updateCurrentApplicationServerHardwareKey(hardwareKey);
    }

    /**
     * Any text other than true, in any letter case, reads as false.
     */
    public boolean isOnlineLicenseActivated() throws ServerArchipelException {
        return Boolean.parseBoolean(getGlobalSettingsValue("ONLINELICENSE").toString());
    }

    /**
     * Imports the selected contract PO rows through the ProcessUSPSImportExport bean.
     */
    public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException {
        Main.getBean(ProcessUSPSImportExport.class).callImportContractPOForSelectedRows(selectedRows);
    }

    /**
     * Logs the opening or closing of a form with the time, then records the dialog use. The log
     * line labels the system user ID as SessionID.
     */
    @AbsTransactional(doCommit = true) 
    public void registerFormName(long currentSysUserID,  boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        String msg = (ABSCalendar.getInstance().getTime() + ": " + "SessionID " + currentSysUserID + (register ? ", opened form: " : ", closed form: ") + formName);
        ExceptionHandlerServer.addToLogOnly(msg);
        logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    /**
     * Records one dialog use through the service and returns its result.
     */
    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        return applicationAccessService.logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    /**
     * Marks one EDI log message, by table name and transfer ID, for deletion.
     */
    @AbsTransactional (doCommit = true)
    public void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException{
        pdAbsLog.markToDeleteEDILogMessage(ediTableName, tranferID);
    }

    /**
     * EDI log messages that match the criteria.
     */
    public ArrayList getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getAllEDILogMessages(sc);
    }

    /**
     * Customers linked to the master customer for adding contacts.
     */
    public List<LinkContactExtraCustomers> getLinkedCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException{
        return pdCustomer.getCustomersForContactAdd(masterCustomerID);
    }

    /**
     * Whether the data masking script has already run.
     */
    public boolean isDataMaskingAlreadyRun() throws ServerArchipelException {
        return pdDatabaseScript.isDataMaskingAlreadyRun();
    }

    /**
     * System users with minimal info for the criteria.
     */
    public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUsersMinimalInfo(sc);
    }

    /**
     * Whether the workstation has a label printer for curtains.
     */
    public boolean existsLabelPrinterForCurtains(long workstationID) throws ServerArchipelException {
        return pdWorkstation.existsLabelPrinterForCurtains(workstationID);
    }

    /**
     * Stores a client message as a log row with log type 2 and priority 1 in a transaction of its
     * own.
     */
    @Override
    @AbsTransactional(propagation =  AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException {
        addToAbsLog(message, logSource, 2, 1);
    }

    /**
     * Reloads the language cache.
     */
    public void refreshLanguagesCache() throws ServerArchipelException {
        pdLanguage.refreshLanguageCache();
    }

    /**
     * A failure to reload the license languages is only logged.
     */
    public void refreshLicenseLanguagesCache() throws ServerArchipelException {
        try {
            pdLicenseLanguage.refreshLicenseLanguageCache();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "An exception occurred while refreshing license languages cache: " + sae.getMessage());
        }
    }

    /**
     * Fills the dialog code-to-ID map into appServerCache once. Later calls return while that map
     * is not null.
     */
    public void cacheDialogsList() throws ServerArchipelException {
        if (appServerCache.getDialogsIDByCode() != null) {
            return;
        }
        appServerCache.setDialogsIDByCode(pdDialogs.getDialogCodeToIDMapping());
    }

    /**
     * Collects locked objects, blocking sessions and recent queries for the database user into one
     * report and writes it to a file with the health-check prefix.
     */
    public void debugDatabase(String databaseUsername) throws ServerArchipelException {
        StringBuilder databaseHealthCheckReport = new StringBuilder();
        databaseHealthCheckReport.append(databaseHealthCheckService.getLockedObjects(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getBlockingSessions(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getRecentActiveQueries(databaseUsername));
        ABSFileUtils.logInformationInFile(databaseHealthCheckReport.toString(), "DatabaseHealthCheckReport_");
    }

    /**
     * Dialogs with minimal info.
     */
    public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException {
        return pdDialogs.getAllDialogsMinimalInfo();
    }

    /**
     * Distinct plants that have system settings.
     */
    public List<Plant> getDistinctPlantList() throws ServerArchipelException {
        return pdSystemSetting.getDistinctPlantList();
    }

    /**
     * A null criteria loads every license language.
     */
    public List<Language> getLicenseLanguages() throws ServerArchipelException {
        return pdLicenseLanguage.getCollection(null);
    }

    /**
     * Brings the license languages in line with the dialogs file first, then the customer
     * languages with the license languages.
     */
    @AbsTransactional(doCommit = true)
    public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
        licenseService.synchroniseLicenseLanguagesWithDialogsFile(licenseLanguages);
        licenseService.synchroniseLicenseLanguagesWithCustomerLanguages();
    }

    /**
     * The license language cache is reloaded before the dialog descriptions are brought in line.
     */
    @AbsTransactional(doCommit = true)
    public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
        refreshLicenseLanguagesCache();
        licenseService.synchronizeDialogsDescriptions(dialogs);
    }

    /**
     * Brings the web menu dialog descriptions in line.
     */
    @AbsTransactional(doCommit = true)
    public void synchronizeWebMenuDialogsDescriptions() throws ServerArchipelException {
        pdWebMenuDialog.synchronizeWebMenuDialogDescriptions();
    }

    /**
     * Menu item IDs grouped by dialog code.
     */
    public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
        return pdMenuItem.getMenuItemIDsPerDialogCode(menuItemIDs);
    }

    /**
     * Licensed menu items for the last used dialogs and menu items, through the service.
     */
    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        return applicationAccessService.getAllLicensedMenuItemsForDialogCodes(userGroupID, plantID, lastUsedDialogCodes, lastUsedMenuItems);
    }

    /**
     * Appendix module for an invoice appendix type.
     */
    public String getAppendixModuleByInvoiceAppTypeId(long typeID) throws ServerArchipelException {
        return pdInvoiceAppendixDefinition.getAppendixModuleByInvoiceAppTypeId(typeID);
    }

    /**
     * User details used for authentication.
     */
    public SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException {
        return pdSYSUser.getSysUserDetailsForAuthentication(username);
    }

    /**
     * Plant ID of the process job that the given part ID leads to.
     */
    public long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException {
        return pdAbsLogProcessJob.getPlantIdFromProcessJob(processJobPartID);
    }
    
    /**
     * The messages are sorted by ascending line ID before they are returned, whatever order the
     * store gives.
     */
    public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser(long systemUserID, long latestAbsLogProcessJobLineID, Timestamp latestJobRunStartTimestamp, String processIdentifier) throws ServerArchipelException {
        List<AbsLogProcessJobLine> mostRecentMessages = pdAbsLogProcessJobLine.getLatestProcessJobMessagesForSystemUser(systemUserID, latestAbsLogProcessJobLineID, latestJobRunStartTimestamp, processIdentifier);
        return mostRecentMessages.stream()
                .sorted(Comparator.comparingLong(PersistentObject::getID))
                .collect(Collectors.toList());
    }
    
    /**
     * Wraps the callback in a new proxy listener and starts it. The matching stop is a separate
     * call with its own wrapper.
     */
    public void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.startProcess();
    }
    
    /**
     * Ends progress with the current session taken from ServerSessionMgr rather than from
     * getSession().
     */
    public void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
    }


    /**
     * Validates the addresses, mails the export from the customer service address setting to the
     * teleservices address setting, and sets the export record to 3. The error text is changed
     * before each step so that a failure names the step that failed. The method returns 1 once the
     * handler has dealt with any failure.
     */
    @AbsTransactional(doCommit = true)
    public int sendTeleservicesEmail(TeleservicesExport teleservicesExport) throws ServerArchipelException {
        applicationAccessService.validateEmailsForTelesevicesExport();

        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");

        MailSender mailSender = applicationAccessService.buildMailSender();


        String errorMessage = " Error sending email ";
        try {
            errorMessage = "Error sending the email for TeleservicesExport ID " + teleservicesExport.getID();
            applicationAccessService.sendEmailForTelesevicesExport(mailSender, teleservicesExport, toEmailAddress, fromEmailAddress);

            errorMessage = "Error processing TeleservicesExport ID " + teleservicesExport.getID();
            applicationAccessService.updateTeleservicesRecord(teleservicesExport, 3);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, errorMessage);
        }

        return 1;
    }

    /**
     * Builds a log row for the current session's plant and commits it in a transaction of its own,
     * so it is kept even if the caller rolls back.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void addToAbsLog(String message, String logSource, int logType, int priority) throws ServerArchipelException {
        AbsLog absLog = new AbsLog();
        absLog.setLogType(logType);
        absLog.setLogSource(logSource);
        absLog.setPlant(getSession().getCurrentBusinessUnit().getPlant());
        absLog.setPriority(priority);
        absLog.setMessage(message);
        genericCreate(absLog);
    }

    /**
     * Invoice frequency IDs linked to a web menu dialog.
     */
    public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
        return pdWebMenuDialogInvFrequency.getInvoiceFrequencyIDsForWebMenuDialogID(webMenuDialogID);
    }

    /**
     * Failed-login count for a domain user name.
     */
    public int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException {
        return pdSysUserProfile.getIncorrectLoginsSincePwChange(domainUserName);
    }

    /**
     * Raises the stored failed-login count of the domain user in a transaction of its own, so the
     * count is kept even if the login fails.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(String domainUserName) throws ServerArchipelException {
        pdSYSUser.increaseIncorrectLoginsSincePwChange(domainUserName);
    }

    /**
     * Sets the stored failed-login count back to 0.
     */
    @AbsTransactional(doCommit = true)
    public void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException {
        pdSYSUser.updateIncorrectLogins(sysUserDomainID, 0);
    }

    /**
     * User instruction types for a cleanroom batch step dialog.
     */
    public List<UserInstructionType> refreshForCleanRoomBatchStepDialog(long cleanRoomStepID) throws ServerArchipelException {
        return pdUserInstructionType.getInstructionTypesForCleanRoomBatchStepDialog(cleanRoomStepID);
    }

    /**
     * System user details for logins to the REST apps.
     */
    public SystemUserResource getRestAppsLoginDetails(String userName) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUserForRestAppsLogin(userName);
    }

    /**
     * Keyed by plant ID; toConcurrentMap throws IllegalStateException when two plants share an ID.
     */
    public ConcurrentMap<Long, Plant> loadPlants(List<Long> plantIDs) throws ServerArchipelException {
        return pdPlant.loadPlants(plantIDs).stream().collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }

    /**
     * The business units of the server cache (the pseudo-field forServerCache: all units, each with
     * its plant). The result is keyed by ID, and duplicate IDs throw as in loadPlants.
     */
    public ConcurrentMap<Long, BusinessUnit> getAllBusinessUnitsForServerCache() throws ServerArchipelException {
        // The condition is built field by field: forServerCache with relational operator 1 and
        // value true.
        SelectionCriteria sc = new SelectionCriteria();
        SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
        co.setField("forServerCache");
        co.setRelOperator(1);
        co.setValue(true);
        sc.addCondition(co);

        List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
        return businessUnits.stream().collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }

    /**
     * Workstations for the given IDs, for the server cache.
     */
    public List<Workstation> getWorkstationsForServerCache(List<Long> workstationIDList) throws ServerArchipelException {
        return pdWorkstation.loadWorkstations(workstationIDList);
    }

    /**
     * Current database time from the store.
     */
    public Timestamp getCurrentDBTimestamp() throws ServerArchipelException {
        return pdAbsLogProcessJobLine.getCurrentDBTimestamp();
    }

    /**
     * Whether the user instruction is linked to a cleanroom batch step.
     */
    public boolean isUserInstructionLinkedToCleanroomBatchStep(long userInstructionID) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isUserInstructionLinkedToCleanroomBatchStep(userInstructionID);
    }

    /**
     * Sets the system user's logout time.
     */
    @AbsTransactional(doCommit = true)
    public void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException {
        pdSysUserProfile.updateSystemUserLogoutTimestamp(systemUserID);
    }

    /**
     * Flattens the cached module maps into one list of their keys, so a key present in several
     * maps appears once for each map.
     */
    public List<String> retrieveModuleListForRestApiGateway() {
        return serverMgr.cacheModuleLists()
                .values()
                .stream()
                .flatMap(map -> map.entrySet().stream())
                .map(e -> e.getKey())
                .collect(Collectors.toList());
    }

    /**
     * REST resources of a system user.
     */
    public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException {
        return pdRestResourceUser.getRestResourcesPerSystemUser(restSystemUserID);
    }

    /**
     * Stores the violation in a transaction of its own, so it is kept even if the caller rolls
     * back.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void logAccessRightsViolation(AccessRightsViolation accessRightsViolation) throws ServerArchipelException {
        pdAccessRightsViolation.create(accessRightsViolation);
    }

    /**
     * Refreshes the global modules for the company short name.
     */
    @AbsTransactional(doCommit = true)
    public void refreshGlobalModules(List<String> globalModules) throws ServerArchipelException {
        pdGlobalModule.refreshGlobalModules(databaseSettingsCache.getCompanyShortName(), globalModules);
    }

    /**
     * Whether the business unit is linked to the user group.
     */
    public boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.isExistingRecord(buID, userGroupID);
    }

    /**
     * Compresses images through the service.
     */
    public void compressImages() throws ServerArchipelException {
        applicationAccessService.compressImages();
    }

    /**
     * Module maps cached by serverMgr.
     */
    public Map<String, Map<String, String>> getCachedModuleList() throws ServerArchipelException {
        return serverMgr.cacheModuleLists();
    }

    /**
     * System settings of a plant in minimal form, keyed by string.
     */
    public Map<String, SystemSettingMin> fillSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException {
        return pdSystemSetting.getSystemSettingMinMapForPlant(plant);
    }

    /**
     * Web service processes for a combo box.
     */
    public List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException {
        return pdWebServiceProcess.getWebServiceProcessForComboBox();
    }

    /**
     * Generates a refresh token for the user and application.
     */
    @AbsTransactional(doCommit = true)
    public RefreshToken createRefreshToken(long systemUserID, String application) throws ServerArchipelException {
        return refreshTokenService.generateRefreshToken(systemUserID, application);
    }

    /**
     * Renews a refresh token for the user and application.
     */
    @AbsTransactional(doCommit = true)
    public RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application) throws ServerArchipelException {
        return refreshTokenService.renewRefreshToken(refreshTokenValue, systemUserName, application);
    }

    /**
     * Removes a refresh token and returns the service's result.
     */
    @AbsTransactional(doCommit = true)
    public boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException {
        return refreshTokenService.removeRefreshToken(refreshTokenValue);
    }

    /**
     * Removes expired refresh tokens and returns the count the service reports.
     */
    @AbsTransactional(doCommit = true)
    public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
        return refreshTokenService.cleanUpExpiredRefreshTokens(expiryTime);
    }

    /**
     * Number of plants in the store.
     */
    public int getNumberOfPlants() throws ServerArchipelException {
        return pdPlant.getNumberOfPlants();
    }

    /**
     * Logs the request in a transaction of its own.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username) {
        applicationAccessService.logRequest(httpStatus, resultBody, customerNumber, errorCode, username);
    }

    /**
     * System user for a wearer email.
     */
    public SystemUserDTO getRestLoginDetailsForMUA(String wearerEmail) throws ServerArchipelException {
        return pdMUACustomerSettings.getSystemUserForMUAWearer(wearerEmail);
    }

    /**
     * A mail failure is rethrown as ServerArchipelException with the same message.
     */
    @AbsTransactional(doCommit = true)
    public MUABasicResponseDTO forgotPasswordMUA(ForgotPasswordRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.forgotPassword(request);
        } catch (SendEmailException e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    /**
     * Wearer credentials for an email.
     */
    public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmail) throws ServerArchipelException {
        return pdWearer.getWearerCredentialsForMUA(wearerEmail);
    }

    /**
     * Any failure is rethrown as ServerArchipelException with the same message.
     */
    public PasswordComplexityResponseDTO getMUAPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.getPasswordComplexity(request);
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    /**
     * Any failure is rethrown as ServerArchipelException with the same message.
     */
    @AbsTransactional(doCommit = true)
    public MUABasicResponseDTO saveNewMUAPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.saveNewPassword(request);
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    /**
     * Removes the remote peripheral agent use between two workstations.
     */
    @AbsTransactional(doCommit = true)
    public void deleteRemotePeripheralAgentUse(long byWorkstationId, long fromWorkstationId) throws ServerArchipelException {
        pdRemotePeripheralAgentUse.deleteRemotePeripheralAgentUse(byWorkstationId, fromWorkstationId);
    }

    /**
     * Peripheral agents with their plant details.
     */
    public List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException {
        return pdPeripheralAgent.getPeripheralAgentsWithPlantDetails();
    }

    /**
     * Runs the audit operation for the table and returns the store's count.
     */
    public int executeAuditOperation(ATableList tableList) throws ServerArchipelException {
        return pdTablelist.executeAuditOperation(tableList);
    }

    /**
     * Audit details of a table for the criteria.
     */
    public ArrayList<ViewTableListDetails> getAuditTableDetails(ATableList tableList, SelectionCriteria sc) throws ServerArchipelException {
        return pdTableDetails.getAuditTableDetails(tableList, sc);
    }

    /**
     * Tables from the audit list.
     */
    public ArrayList<ATableList> getTableCollection() throws ServerArchipelException {
        return pdTablelist.getTableCollection();
    }

    /**
     * Hashes the passwords of system users that are not hashed yet.
     */
    @AbsTransactional(doCommit = true)
    public void retrieveAndHashNonHashedSystemUsers() throws ServerArchipelException {
        pdSYSUser.retrieveAndHashNonHashedSystemUsers();
    }

    /**
     * A null criteria loads every gateway REST user.
     */
    public List<RestResourceUser> getGatewayUsers() throws ServerArchipelException {
        return pdRestResourceUser.getCollection(null);
    }

    /**
     * Workstation data for a gateway session.
     */
    public GatewaySessionWorkstationDTO getSessionWorkstation(String workstationCode) throws ServerArchipelException {
        return pdRestResourceUser.getSessionWorkstation(workstationCode);
    }

    /**
     * Scheduled time computed by plantProcessService.
     */
    public Timestamp computePlantProcessScheduledDateTime(PlantProcess plantProcess) throws ServerArchipelException {
        return plantProcessService.computePlantProcessScheduledDateTime(plantProcess);
    }

    /**
     * First run time computed by plantProcessService.
     */
    public Timestamp computePlantProcessFirstRun(PlantProcess plantProcess) throws ServerArchipelException {
        return plantProcessService.computePlantProcessFirstRun(plantProcess);
    }

    /**
     * Builds the statuses map in a server session and stores it in appServerCache. When the build
     * fails but the handler does not rethrow, the cache receives an empty map.
     */
    public void createOrUpdateStatusesList() throws ServerArchipelException {
        logger.info("buildStatusesList started");
        appServerCache.setStatusesHT(serverSessionMgr.callInServerSession(manager -> (manager).buildStatusesList()));
        logger.info("buildStatusesList completed");
    }

    /**
     * Same as createOrUpdateStatusesList, for stays.
     */
    public void createOrUpdateStaysList() throws ServerArchipelException {
        logger.info("buildStaysList started");
        appServerCache.setStaysHT(serverSessionMgr.callInServerSession(manager -> (manager).buildStaysList()));
        logger.info("buildStaysList completed");
    }

    /**
     * Diagnostics port from serverMgr.
     */
    public int getRMIDiagnosticsPort() throws ServerArchipelException {
        return serverMgr.getDiagnosticsPort();
    }

    /**
     * Host name of the application server, through the service.
     */
    public String getApplicationServerHostname() {
        return applicationAccessService.getApplicationServerHostname();
    }

    /**
     * Names of the audit tables.
     */
    public ArrayList<String> getAuditTableNames() throws ServerArchipelException {
        return pdTablelist.getAuditTableNames();
    }

    /**
     * Whether an audit table is dimensional.
     */
    public boolean isAuditTableDimensional(String tableName) throws ServerArchipelException {
        return pdTablelist.isAuditTableDimensional(tableName);
    }

    /**
     * Starts the diagnostics bean with the configuration's system user and the fixed value 300 as
     * its third argument.
     */
    public void startServerDiagnostics(String id, ApplicationServerDiagnosticsConfiguration diagnosticsConf) {
        Main.getBean(ServerDiagnostics.class).start(id, diagnosticsConf.getTransactionDebugParameters().getSysUser(), 300L, diagnosticsConf);
    }

    /**
     * Stops the diagnostics bean.
     */
    public void stopServerDiagnostics() {
        Main.getBean(ServerDiagnostics.class).stop();
    }
}
