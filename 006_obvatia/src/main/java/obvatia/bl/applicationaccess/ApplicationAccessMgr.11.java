package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerConfig;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.contract.ProcessUSPSImportExport;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.callback.CallbackObject;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAbsLog;
import obvatia.dal.applicationaccess.PDAbsLogProcessJob;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDApplicationServerMessage;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoAdjustment;
import obvatia.dal.applicationaccess.PDMenuItem;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDWebMenuDialog;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.billing.PDInvoiceAppendixDefinition;
import obvatia.dal.customer.PDCustomer;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.customer.PDLicenseLanguage;
import obvatia.dal.database.PDDatabaseScript;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.contract.DTOEDI_I_ContractPOHeader;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.server.AppServerMgr;
import obvatia.util.ABSCalendar;
import obvatia.util.ABSFileUtils;
import obvatia.util.ProxyCallbackProgressListener;
import obvatia.util.SelectionCriteria;
import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr{

    private PDMenuItem pdMenuItem;
    
    private PDDialogs pdDialogs;
    
    private PDSysUserProfile pdSysUserProfile;
    
    private PDApplicationServer pdApplicationServer;
    
    private PDPlant pdPlant;
    
    private PDAbsLog pdAbsLog;
    
    private PDAbsLogProcessJob pdAbsLogProcessJob;
    
    private PDLanguage pdLanguage;
    
    private PDLicenseLanguage pdLicenseLanguage;
    
    private PDWorkstation pdWorkstation;
    
    private PDInvoiceAppendixDefinition pdInvoiceAppendixDefinition;
    
    private PDWebMenuDialog pdWebMenuDialog;
    
    private PDSysUserProfile pdSYSUser;

    private PDLicenseInfo pdLicenseInfo;

    private PDApplicationServerMessage pdApplicationServerMessage;

    private PDLicenseInfoAdjustment pdLicenseInfoAdjustment;

    private PDCustomer pdCustomer;

    private PDDatabaseScript pdDatabaseScript;

    private PDSystemSetting pdSystemSetting;
    
    private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;

    private ServerMgr serverMgr;

    private AppServerCache appServerCache;

    private AppServerMgr appServerMgr;

    @AbsTransactional(doCommit = true)
    public void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        applicationAccessService.saveForAllSystemUserWebGridSettings(systemUserGridSettings);
    }

    public boolean isLicenseInfoStoredIntoDatabase() throws ServerArchipelException {
        return pdLicenseInfo.isLicenseInfoStoredIntoDatabase();
    }

    @AbsTransactional(doCommit = true)
    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark) throws ServerArchipelException {
        return applicationAccessService.storeFileLicenseIntoDatabase(license, licenseFilename, remark, true);
    }

    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return applicationAccessService.getLatestLicense();
    }

    @AbsTransactional(doCommit = true)
    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        return applicationAccessService.storeLicenseInfoEventIfNeeded(licenseInfo);
    }

    public boolean isNewLicenseAvailableForApplicationServer() throws ServerArchipelException {
        LicenseInfo latestLatestLicenseOnOtherApplicationServers = applicationAccessService.getLatestLicenseOnOtherApplicationServers();
        if (latestLatestLicenseOnOtherApplicationServers == null) {
            return false;
        }
        DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
        // Compares IDs rather than objects: a license counts as new only when its ID differs from
        // the one this server last loaded. A null from the other servers short-circuits above, so
        // this line never sees one.
        return latestLicInfoKey.getLicenseInfoID() != latestLatestLicenseOnOtherApplicationServers.getID();
    }

    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        return applicationAccessService.getLatestLicenseOnOtherApplicationServers();
    }

    @AbsTransactional(doCommit = true)
    public void storeClientInfoWorkstation(long wsID, String osSystem, long maxMemory, int osArchitecture) throws ServerArchipelException {
        pdWorkstation.storeClientInfoWorkstation(wsID, osSystem, maxMemory, osArchitecture);
    }

    public Language getLanguageForCode(String code) throws ServerArchipelException {
        return pdLanguage.getLanguageForCode(code);
    }

    public Language getLanguageForId(long languageID) throws ServerArchipelException {
        Language language = new Language(languageID);
        pdLanguage.loadInfo(language);
        return language;
    }

    public long getLicenseCheckInterval() throws ServerArchipelException {
        // Throws if the setting is missing, since toString is called on the value, or if it is not
        // a whole number.
        return Long.parseLong(getGlobalSettingsValue("LICENSECHECKINTERVAL").toString());
    }

    public boolean isNewLicenseAffectingPlant(long plantID, boolean isSwitchboardOpen) throws ServerArchipelException {
        long serverLicenseID = serverMgr.getLatestLicInfoKey().getLicenseInfoID();
        long clientLicenseID = ServerSessionMgr.getCurrentSession().getDtoLicenseInfoEvent().getLicenseInfoID();
        // A plant is only asked about when server and session license IDs differ; with equal IDs
        // the result is false even if the switchboard is open. An open switchboard makes any
        // license change count as affecting the plant.
        return (serverLicenseID != clientLicenseID)
                && (pdLicenseInfoAdjustment.isPlantAffectedByNewLicense(serverLicenseID, clientLicenseID, plantID)
                || isSwitchboardOpen);
    }

    public String getApplicationServerMessageByTypeAndLanguage(ApplicationServerMessage.Type messageType, long languageID) throws ServerArchipelException {
        return pdApplicationServerMessage.getApplicationServerMessageByTypeAndLanguage(messageType, languageID);
    }

    @AbsTransactional(doCommit = true)
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        applicationAccessService.uploadNewLicense(licenseInfo);
    }

    @AbsTransactional(doCommit = true)
    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        // Order matters: the license is activated first so that the server manager returns it as
        // the latest one, then its contents are stored, then the SNMP state is compared against
        // it.
        applicationAccessService.activateLicense(licenseInfo);
        
        LicInfo licInfo = serverMgr.getLatestLicInfo();
        storeAllFromLicFile(licInfo);
        
        handleSnmpModule();
    }

    public void handleSnmpModule() {
        // The flag is read before and after the license is re-read so the timer starts only on a
        // change from disabled to enabled; an already enabled agent is not started twice, and a
        // license that drops the module does not stop it here.
        boolean oldIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        serverMgr.readSnmpLicense();
        boolean newIsSnmpAgentEnabled = appServerMgr.isSnmpAgentEnabled();
        if (!oldIsSnmpAgentEnabled && newIsSnmpAgentEnabled) {
            ExceptionHandlerServer.addToLogOnly("SNMP Agent will be started because the new license contains the module!");
            serverMgr.startSnmpTimer();
        }
    }

    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {
        return applicationAccessService.validateLicense(licenseContent, licenseFilename);
    }

    public List<obvatia.bl.Module> getModulesPerPlant(long plantID) {
        return serverMgr.getModulesPerPlant(plantID);
    }

    public String getFileSystemSettings() throws ServerArchipelException {
        String fileSystemSettings = null;
        File dirSqlScripts = applicationAccessService.getDirectoryName(false);
        File dirCreateDatabase = applicationAccessService.getDirectoryName(true);
        String filename = "System_Settings";
        // The file is looked up first in the database-creation directory and then in the SQL
        // scripts directory; if both lookups throw, null is returned instead of an exception.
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

    public ArrayList<Plant> getAllPlantsFromLicenseNotDefined() throws ServerArchipelException {
        ArrayList<Plant> plants = serverMgr.getAllPlantCodeFromLicenseFile();
        ArrayList<Plant> plantsNotDefined = new ArrayList<>();
        // plants not yet in the database get distinct negative placeholder IDs
        int fakeID = -2;
        for (Plant plant : plants) {
            if (pdPlant.getPlantByCode(plant.getCode()) == null) {
                // The plant objects returned by the server manager are changed in place, so the
                // placeholder ID is also visible to anyone else holding them.
                plant.setID(fakeID--);
                plantsNotDefined.add(plant);
            }
        }
        return plantsNotDefined;
    }

    public Object getGlobalSettingsValue(String globalSettingsName) throws ServerArchipelException {
        return pdApplicationServer.getGlobalSettingsValue(globalSettingsName);
    }

    public boolean isFileLicenseMechanism() throws ServerArchipelException {
        return ServerConfig.isFileLicenseMechanism();
    }

    public HashMap<String, String> getModulesPerPlant(Plant plant) throws ServerArchipelException {
        return applicationAccessService.getModulesPerPlant(plant);
    }

    public String getLatestLicenseVersion() throws ServerArchipelException {
        // With the file mechanism no database license row is read, so the version is reported as
        // an empty string instead of being parsed from a filename.
        if (isFileLicenseMechanism()) {
            return "";
        }
        final String LICENSE_FILE_NAME = "License";
        String licenseFileName = getLatestLicense().getLicenseFilename();
        // Takes the text between the last character of the first "License" and the first '.' of
        // the filename; for "License12.lic" this yields "12". A name without "License" starts the
        // cut at index 6, and a name whose first '.' comes before the cut start makes substring
        // throw.
        return licenseFileName.substring(licenseFileName.indexOf(LICENSE_FILE_NAME) + LICENSE_FILE_NAME.length(), licenseFileName.indexOf('.'));

    }

    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) throws ServerArchipelException {
        return applicationAccessService.getLicenseAdjustments(currentLicenseInfo, newLicenseInfo);
    }

    public LicenseInfo getLatestAddedLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestAddedLicense();
    }

    public boolean isMACAddressInLicense(String macAddress) throws ServerArchipelException {
        List<String> hardwareKeys = serverMgr.getLatestLicInfo().getHardwareKeys();
        for (String hardwareKey : hardwareKeys) {
            if (hardwareKey.equals(macAddress)) {
                return true;
            }
        }
        return false;
    }

    @AbsTransactional(doCommit = true)
    public void deleteAllApplicationServersWithDummyKey() throws ServerArchipelException{
        // Failures are only logged, so the calling transaction still commits and the caller never
        // sees the error.
        try {
            pdApplicationServer.deleteAllApplicationServersWithDummyKey();
        }
        catch (Exception ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex.getMessage());
        }
    }

    public void updateLatestLicInfo(long plantID, String plantCode) throws ServerArchipelException {
        // Non-positive IDs and empty or null codes are ignored, so the cached license never
        // receives an ID that cannot belong to a stored plant.
        if (plantID <= 0 || plantCode == null || plantCode.isEmpty()) {
            return;
        }
        List<PlantInfo> latestLicInfoPlants = serverMgr.getLatestLicInfo().getPlants();
        // Every plant entry with a matching code is updated, not only the first one.
        for (PlantInfo plantInfo : latestLicInfoPlants) {
            if (plantCode.equals(plantInfo.getCode())) {
                plantInfo.setID(plantID);
            }
        }
    }

    @AbsTransactional(doCommit = true)
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        applicationAccessService.updateCurrentApplicationServerHardwareKey(hardwareKey);
    }

    public boolean isOnlineLicenseActivated() throws ServerArchipelException {
        // Any value other than "true", ignoring case, means the online license is off.
        return Boolean.parseBoolean(getGlobalSettingsValue("ONLINELICENSE").toString());
    }

    public void callImportContractPOForSelectedRows(List<DTOEDI_I_ContractPOHeader> selectedRows) throws ServerArchipelException {
        Main.getBean(ProcessUSPSImportExport.class).callImportContractPOForSelectedRows(selectedRows);
    }

    @AbsTransactional(doCommit = true) 
    public void registerFormName(long currentSysUserID,  boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        // The log line prints the given user ID under the label "SessionID"; the message is logged
        // before the dialog use is recorded.
        String msg = (ABSCalendar.getInstance().getTime() + ": " + "SessionID " + currentSysUserID + (register ? ", opened form: " : ", closed form: ") + formName);
        ExceptionHandlerServer.addToLogOnly(msg);
        logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID, long workstationID) throws ServerArchipelException {
        return applicationAccessService.logDialogUse(currentSysUserID, register, formName, plantID, workstationID);
    }

    @AbsTransactional (doCommit = true)
    public void markToDeleteEDILogMessage(String ediTableName, long tranferID) throws ServerArchipelException{
        pdAbsLog.markToDeleteEDILogMessage(ediTableName, tranferID);
    }

    public ArrayList getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException {
        return pdAbsLog.getAllEDILogMessages(sc);
    }

    public List<LinkContactExtraCustomers> getLinkedCustomersForContactAdd(long masterCustomerID) throws ServerArchipelException{
        return pdCustomer.getCustomersForContactAdd(masterCustomerID);
    }

    public boolean isDataMaskingAlreadyRun() throws ServerArchipelException {
        return pdDatabaseScript.isDataMaskingAlreadyRun();
    }

    public ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUsersMinimalInfo(sc);
    }

    public boolean existsLabelPrinterForCurtains(long workstationID) throws ServerArchipelException {
        return pdWorkstation.existsLabelPrinterForCurtains(workstationID);
    }

    @Override
    @AbsTransactional(propagation =  AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException {
        addToAbsLog(message, logSource, 2, 1);
    }

    public void refreshLanguagesCache() throws ServerArchipelException {
        pdLanguage.refreshLanguageCache();
    }

    public void refreshLicenseLanguagesCache() throws ServerArchipelException {
        try {
            // A failed refresh is only logged, so callers such as the dialog description sync go
            // on with the cache as it was.
            pdLicenseLanguage.refreshLicenseLanguageCache();
        } catch (ServerArchipelException sae) {
            ExceptionHandlerServer.handleWithLogOnly(sae, "An exception occurred while refreshing license languages cache: " + sae.getMessage());
        }
    }

    public void cacheDialogsList() throws ServerArchipelException {
        // The dialog mapping is loaded only once; after the first call it is never reloaded by
        // this method, even if the dialogs change.
        if (appServerCache.getDialogsIDByCode() != null) {
            return;
        }
        appServerCache.setDialogsIDByCode(pdDialogs.getDialogCodeToIDMapping());
    }

    public void debugDatabase(String databaseUsername) throws ServerArchipelException {
        StringBuilder databaseHealthCheckReport = new StringBuilder();
        databaseHealthCheckReport.append(databaseHealthCheckService.getLockedObjects(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getBlockingSessions(databaseUsername));
        databaseHealthCheckReport.append(databaseHealthCheckService.getRecentActiveQueries(databaseUsername));
        ABSFileUtils.logInformationInFile(databaseHealthCheckReport.toString(), "DatabaseHealthCheckReport_");
    }

    public List<Dialogs> getAllDialogsMinimalInfo() throws ServerArchipelException {
        return pdDialogs.getAllDialogsMinimalInfo();
    }

    public List<Plant> getDistinctPlantList() throws ServerArchipelException {
        return pdSystemSetting.getDistinctPlantList();
    }

    public List<Language> getLicenseLanguages() throws ServerArchipelException {
        return pdLicenseLanguage.getCollection(null);
    }

    @AbsTransactional(doCommit = true)
    public void synchronizeLicenseLanguages(List<Language> licenseLanguages) throws ServerArchipelException {
        // Dialogs file first, then customer languages; both run in the same committed transaction.
        licenseService.synchroniseLicenseLanguagesWithDialogsFile(licenseLanguages);
        licenseService.synchroniseLicenseLanguagesWithCustomerLanguages();
    }

    @AbsTransactional(doCommit = true)
    public void synchronizeDialogsDescriptions(Set<Dialogs> dialogs) throws ServerArchipelException {
        // The license languages cache is refreshed first so the descriptions are synchronized
        // against the current language list.
        refreshLicenseLanguagesCache();
        licenseService.synchronizeDialogsDescriptions(dialogs);
    }

    @AbsTransactional(doCommit = true)
    public void synchronizeWebMenuDialogsDescriptions() throws ServerArchipelException {
        pdWebMenuDialog.synchronizeWebMenuDialogDescriptions();
    }

    public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
        return pdMenuItem.getMenuItemIDsPerDialogCode(menuItemIDs);
    }

    public List<MenuItem> getAllLicensedMenuItemsForDialogCodes(long userGroupID, long plantID, List<String> lastUsedDialogCodes, List<Long> lastUsedMenuItems) throws ServerArchipelException {
        return applicationAccessService.getAllLicensedMenuItemsForDialogCodes(userGroupID, plantID, lastUsedDialogCodes, lastUsedMenuItems);
    }

    public String getAppendixModuleByInvoiceAppTypeId(long typeID) throws ServerArchipelException {
        return pdInvoiceAppendixDefinition.getAppendixModuleByInvoiceAppTypeId(typeID);
    }

    public SysUserProfile getSysUserDetailsForAuthentication(String username) throws ServerArchipelException {
        return pdSYSUser.getSysUserDetailsForAuthentication(username);
    }

    public long getPlantIdFromProcessJob(long processJobPartID) throws ServerArchipelException {
        return pdAbsLogProcessJob.getPlantIdFromProcessJob(processJobPartID);
    }
    
    public List<AbsLogProcessJobLine> getLatestProcessJobMessagesForSystemUser(long systemUserID, long latestAbsLogProcessJobLineID, Timestamp latestJobRunStartTimestamp, String processIdentifier) throws ServerArchipelException {
        List<AbsLogProcessJobLine> mostRecentMessages = pdAbsLogProcessJobLine.getLatestProcessJobMessagesForSystemUser(systemUserID, latestAbsLogProcessJobLineID, latestJobRunStartTimestamp, processIdentifier);
        // Rows are returned in ascending ID order whatever order the query produced.
        return mostRecentMessages.stream()
                .sorted(Comparator.comparingLong(PersistentObject::getID))
                .collect(Collectors.toList());
    }
    
    public void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        // A new proxy is built around the callback for each call, so start and stop do not share a
        // listener instance.
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.startProcess();
    }
    
    public void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException {
        ProxyCallbackProgressListener proxyPL = new ProxyCallbackProgressListener(callbackObject);
        proxyPL.endProcess(ServerSessionMgr.getCurrentSession());
    }

}
