package obvatia.bl.applicationaccess;
import obvatia.bl.GenericService;
import obvatia.bl.Main;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.DefaultWebGridSettings;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDDialogUseLog;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDLicenseInfo;
import obvatia.dal.applicationaccess.PDLicenseInfoEvent;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.webX.PDSystemUserPreference;
import obvatia.dal.x.PDDefaultWebGridSettings;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ApplicationServerMissingFromLicense;
import obvatia.exceptions.DuplicateLicenseException;
import obvatia.exceptions.ExceptionHandlerBase;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InvalidLicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.ABSDateUtils;
import obvatia.util.ABSEmailUtil;
import obvatia.util.LicenseUtils;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import org.springframework.stereotype.Service;

@Service
public class ApplicationAccessService extends GenericService {

    private PDApplicationServer pdApplicationServer;

    private PDSystemUserPreference pdSystemUserPreference;

    private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;

    private PDDefaultWebGridSettings pdDefaultWebGridSettings;

    private PDSysUserProfile pdSysUserProfile;

    private PDLicenseInfo pdLicenseInfo;

    private PDLicenseInfoEvent pdLicenseInfoEvent;

    private PDDialogs pdDialogs;

    private PDDialogUseLog pdDialogUseLog;

    private ServerMgr serverMgr;

    private AppServerConfig appServerConfig;
    /**
     * In-memory registry of open dialog uses, keyed per dialog use key; each list holds one entry
     * per concurrent open use. The map is synchronized per call only, so the check-then-put
     * sequences in openDialogUse and closeDialogUse are not atomic as a whole.
     */
    private final Map<DialogUseLogKey, LinkedList<DialogUseLogValue>> dialogUse=  Collections.synchronizedMap(new HashMap<>());

    /**
     * Preferences with a null value are skipped; an ID above zero means the row exists and is
     * updated, otherwise a new row is created for the session user.
     */
    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws  ServerArchipelException {
            for (SystemUserPreference sup : susDTO.getSystemUserPreferences().values()) {
                if (sup.getValue() != null) {
                    sup.setSystemUserID(getSession().getSysUserProfile().getID());
                    if (sup.getID() > 0) {
                        pdSystemUserPreference.storeInfo(sup);
                    } else {
                        pdSystemUserPreference.create(sup);
                    }
                }
            }

            if (susDTO.getLanguageCode() != null) {
                pdSysUserProfile.updateLanguageFromSystemUser(susDTO.getLanguageCode());
            }
    }

    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws  ServerArchipelException {
        SystemUserSettingsDTO susDTO = new SystemUserSettingsDTO();
        susDTO.setSystemUserPreferences(PDSystemUserPreference.getSystemUserPreferences(getSession().getSysUserProfile().getID()));
        susDTO.setLanguageCode(pdSysUserProfile.getLanguageFromSystemUser(getSession().getSysUserProfile().getName()).getCode());

        return susDTO;
    }

    public void saveSystemUserWebGridSettings(
            SystemUserWebGridSettings systemUserGridSettings)throws ServerArchipelException {
        try {
            long systemUserID =getSession().getSysUserProfile().getID();
            // Each user has at most one grid settings row per component; an existing row only gets
            // its value replaced.
            SystemUserWebGridSettings existingSystemUserGridSettings =
                    pdSystemUserWebGridSettings.findGridSettingsBySystemUserAndPage(systemUserID,systemUserGridSettings.getComponent());
            if(existingSystemUserGridSettings!=null){
                existingSystemUserGridSettings.setValue(systemUserGridSettings.getValue());
                pdSystemUserWebGridSettings.store(existingSystemUserGridSettings);
            }else{
                systemUserGridSettings.setSystemUserID(systemUserID);
                pdSystemUserWebGridSettings.create(systemUserGridSettings);
            }
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

    }


    /**
     * Writes the default for the component, then overwrites that component's setting for every
     * user.
     */
    public void saveForAllSystemUserWebGridSettings(
            SystemUserWebGridSettings systemUserGridSettings)throws ServerArchipelException {


        try {
            long defaultWebGridSettingId =
                    pdDefaultWebGridSettings.findGridSettingsByPage(systemUserGridSettings.getComponent());
            DefaultWebGridSettings defaultWebGridSettings = new DefaultWebGridSettings();
            defaultWebGridSettings.setComponent(systemUserGridSettings.getComponent());
            defaultWebGridSettings.setValue(systemUserGridSettings.getValue());
            // A returned ID of zero or less means no default exists yet for this component.
            if(defaultWebGridSettingId>0){
                defaultWebGridSettings.setID(defaultWebGridSettingId);
                pdDefaultWebGridSettings.store(defaultWebGridSettings);
            }else{
                pdDefaultWebGridSettings.create(defaultWebGridSettings);
            }

            pdSystemUserWebGridSettings.updateGridSettingsForAllUsers(systemUserGridSettings.getComponent(),systemUserGridSettings.getValue());
        } catch (ServerArchipelException e) {
            ExceptionHandlerServer.handle(e);
        }

    }

    /**
     * Stores the raw license bytes with the current time. For file name format 0 a yyyyMMddHHmm
     * stamp is inserted before the last dot, e.g. "lic.key" becomes "lic202401311530.key"; a name
     * without a dot would make substring fail.
     */
    public long storeFileLicenseIntoDatabase(byte[] license, String licenseFilename, String remark,
                                      boolean storeLicenseInfoEventIfNeeded) throws ServerArchipelException {
        Timestamp now = Timestamp.valueOf(LocalDateTime.now());
        LicenseInfo licenseInfo = new LicenseInfo();
        if (LicenseUtils.getLicenseFileNameFormat(licenseFilename) == 0) {
            String timestamp = new SimpleDateFormat("yyyyMMddHHmm").format(now);
            int position = licenseFilename.lastIndexOf('.');
            licenseFilename = licenseFilename.substring(0, position) + timestamp + licenseFilename.substring(position);
        }
        licenseInfo.setLicense(license);
        licenseInfo.setLicenseFilename(licenseFilename);
        licenseInfo.setCreationTimestamp(now);
        licenseInfo.setRemark(remark);
        pdLicenseInfo.create(licenseInfo);
        if (storeLicenseInfoEventIfNeeded) {
            storeLicenseInfoEventIfNeeded(licenseInfo);
        }
        return licenseInfo.getID();
    }

    /**
     * Adds a license event for this server only when the given license is not already its latest
     * one; the new event gets the stored sequence number plus one. Returns the sequence number
     * read before any insert, not the new one.
     */
    public long storeLicenseInfoEventIfNeeded(LicenseInfo licenseInfo) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(appServerConfig.getHostName(),
                appServerConfig.getPortNumber());
        // An unregistered server is represented as ID -1, and the event is then stored with a null
        // application server.
        long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1L;
        long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(),
                applicationServerID);
        if (pdLicenseInfoEvent.getLatestLicenseInfoID(applicationServerID) != licenseInfo.getID()) {
            ExceptionHandlerServer.addToLog("adding license " + licenseInfo.getLicenseFilename() +
                    " to database with sequence number " + (sequenceNumber + 1) +
                    " for application server " + applicationServerID, true);
            Timestamp now = Timestamp.valueOf(LocalDateTime.now());
            LicenseInfoEvent licenseInfoEvent = new LicenseInfoEvent();
            licenseInfoEvent.setLicenseInfo(licenseInfo);
            licenseInfoEvent.setApplicationServer(applicationServer);
            licenseInfoEvent.setSequenceNumber(sequenceNumber + 1);
            licenseInfoEvent.setActivationTimestamp(now);
            pdLicenseInfoEvent.create(licenseInfoEvent);
        }
        return sequenceNumber;
    }

    /**
     * Get the last uploaded license info on other application servers
     * @return last uploaded license info
     * @throws ServerArchipelException
     */
    public LicenseInfo getLatestLicenseOnOtherApplicationServers() throws ServerArchipelException {
        // Both the latest license key and the registered server must exist here; a null from
        // either lookup ends in a NullPointerException.
        DTOLicenseInfoEvent latestLicInfoKey = serverMgr.getLatestLicInfoKey();
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                appServerConfig.getHostName(), appServerConfig.getPortNumber());
        return pdLicenseInfo.getLatestLicenseOnOtherApplicationServers(latestLicInfoKey.getLicenseInfoID(),
                latestLicInfoKey.getSequenceNumber(), applicationServer.getID());
    }

    /**
     * Validates, checks environment and duplicates, then stores the license without creating an
     * activation event; activation is a separate step. All exceptions go to the server handler.
     */
    public void uploadNewLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = serverMgr.getDialogs();
            byte[] licenseContent = licenseInfo.getLicense();
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerBase.getErrorLog());
            StringBuilder licenseToRemake = new StringBuilder();
            //parse and verify the license
            LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    1, serverMgr.getDatabaseSettingsCode(),
                    serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
            //check license environment
            if (serverMgr.isEnvironmentCheck()) {
                serverMgr.checkEnvironment(licInfo);
            }
            serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);
            //check if it is a new license
            LicInfo latestLicInfo = serverMgr.getLatestLicInfo();

            if (licInfo != null) {
                // A license equal to the active one apart from its version is rejected as a
                // duplicate.
                if (licInfo.equalsIgnoreVersion(latestLicInfo)) {
                    throw new DuplicateLicenseException(licenseInfo.getLicenseFilename());
                }
                //check that every active application server is covered by the license
                checkIfAppServerIsMissing(licInfo);
            }

            // The parser may fill licenseToRemake with a rewritten license text; when it does,
            // that text is re-encoded and stored instead of the uploaded bytes.
            if (licenseToRemake.length() > 0) {
                license = licenseToRemake.toString();
                licenseContent = LicenseUtils.encodeLicense(license, ExceptionHandlerBase.getErrorLog());
            }
            String licenseFileName = licenseInfo.getLicenseFilename();
            ExceptionHandlerServer.addToLog("storing license " + licenseFileName + " from file to database", true);
            long licenseInfoID = storeFileLicenseIntoDatabase(licenseContent, licenseFileName,
                    licenseInfo.getRemark(), false);
            licenseInfo.setID(licenseInfoID);
            //compare current license with the newly added license
            Main.getBean(LicenseComparator.class).compareLicenses(getLatestLicense(), licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    private void checkLicenseFileName(LicenseInfo licenseInfo) throws InvalidLicenseException {
        int licenseFormat = LicenseUtils.getLicenseFileNameFormat(licenseInfo.getLicenseFilename());
        // Only file name format 2 is accepted for upload and activation.
        if (licenseFormat != 2) {
            throw new InvalidLicenseException("License filename should have format License_<EnvironmentStage>_<EnvironmentName>_<YYYYMMDDhhmm>.<CustomerCode>!");
        }
    }

    /**
     * Every active server's hardware key must appear in the license; the keys left after removal
     * are reported, comma separated.
     */
    private void checkIfAppServerIsMissing(LicInfo licInfo) throws ServerArchipelException {
        List<String> activeHardwareKeys = pdApplicationServer.getActiveApplicationServers();
        // The returned list is modified in place, so it must be a mutable list.
        activeHardwareKeys.removeAll(licInfo.getHardwareKeys());
        if (!activeHardwareKeys.isEmpty()) {
            throw new ApplicationServerMissingFromLicense(String.join(", ", activeHardwareKeys));
        }
    }

    public void activateLicense(LicenseInfo licenseInfo) throws ServerArchipelException {
        try {
            checkLicenseFileName(licenseInfo);
            String dialogs = serverMgr.getDialogs();
            String license = LicenseUtils.decodeLicense(licenseInfo.getLicense(), ExceptionHandlerBase.getErrorLog());
            //parse and verify the license
            LicInfo licInfo = LicenseUtils.parseLicenseData(licenseInfo.getLicenseFilename(), license, dialogs,
                    1, serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting());
            //check that every active application server is covered by the license
            if (licInfo != null) {
                checkIfAppServerIsMissing(licInfo);
            }
            serverMgr.checkLicenseEnvironment(licenseInfo.getLicenseFilename(), licInfo);

            //get the current application server
            ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                    appServerConfig.getHostName(), appServerConfig.getPortNumber());
            long applicationServerID = (applicationServer != null) ? applicationServer.getID() : -1L;
            long licenseInfoID = licenseInfo.getID();
            // The sequence number passed to the server manager is the stored value plus one,
            // matching what storeLicenseInfoEventIfNeeded will write for this server.
            long sequenceNumber = pdLicenseInfoEvent.getSequenceNumberForLicenseInfoAndApplicationServer(licenseInfo.getID(),
                    applicationServerID) + 1;
            // The server manager is updated before the event row is stored; if storing fails, the
            // in-memory license and the database can disagree.
            serverMgr.addLicense(new DTOLicenseInfoEvent(licenseInfoID, sequenceNumber), licInfo);
            //store a license event if this license is not yet the latest one for this application server
            storeLicenseInfoEventIfNeeded(licenseInfo);
        } catch (Exception e) {
            ExceptionHandlerServer.handle(e);
        }
    }

    /**
     * Returns false for a rejected file name or an unparsable license; ServerArchipelException is
     * logged and then rethrown rather than turned into false.
     */
    public boolean validateLicense(byte[] licenseContent, String licenseFilename) throws ServerArchipelException {

        if (!LicenseUtils.validate(licenseFilename)) {
            return false;
        }

        try {
            String license = LicenseUtils.decodeLicense(licenseContent, ExceptionHandlerBase.getErrorLog());
            String dialogs = serverMgr.getDialogs();
            StringBuilder licenseToRemake = new StringBuilder();
            //parse and verify the license
            LicenseUtils.parseLicenseData(licenseFilename, license, dialogs, 1,
                    serverMgr.getDatabaseSettingsCode(), serverMgr.isOnlineLicenseGlobalSetting(), licenseToRemake);
            return true;
        } catch (Exception e) {
            ExceptionHandlerServer.handleWithLogOnly(e, "The license does not have the correct format!");
            if (e instanceof ServerArchipelException) {
                throw (ServerArchipelException) e;
            }
            return false;
        }
    }

    /**
     * Returns module code to value for the plant in the active license; an empty map when the
     * plant is not listed. The active license info must be loaded.
     */
    public HashMap<String, String> getModulesPerPlant(Plant plant) {
        HashMap<String, String> modulesPerPlant = new HashMap<>();
        LicInfo licInfo = serverMgr.getLatestLicInfo();

        Optional<PlantInfo> result = licInfo.getPlants().stream().filter(plantInfo ->
                plantInfo.getCode().equals(plant.getCode())).findFirst();
        if (result.isPresent()) {
            result.get().getModuleList().forEach(module -> modulesPerPlant
                    .put(module.getCode(), module.getValue()));
        }
        return modulesPerPlant;
    }

    public LicenseInfo getLatestLicense() throws ServerArchipelException {
        return pdLicenseInfo.getLatestLicense();
    }

    public List<LicenseInfoAdjustment> getLicenseAdjustments(LicenseInfo currentLicenseInfo, LicenseInfo newLicenseInfo) {
        return Main.getBean(LicenseComparator.class).compareLicenses(currentLicenseInfo, newLicenseInfo);
    }

    /**
     * Updates the hardware key of the current application server
     * @param hardwareKey
     * @throws ServerArchipelException
     */
    public void updateCurrentApplicationServerHardwareKey(String hardwareKey) throws ServerArchipelException {
        ApplicationServer applicationServer = pdApplicationServer.getRegisteredServer(
                appServerConfig.getHostName(), appServerConfig.getPortNumber());
        // Fails with a NullPointerException when this host and port are not registered.
        pdApplicationServer.updateApplicationServerHardwareKey(applicationServer.getID(), hardwareKey);
    }

    /**
     * Returns false when the dialog code is unknown or a database error occurs; an unregister
     * without a matching open use is logged but still returns true.
     */
    public boolean logDialogUse(long currentSysUserID, boolean register, String formName, long plantID,
                                long workstationID) throws ServerArchipelException {
        try {
            //find current dialog
            Dialogs currentDialog = pdDialogs.getDialogForCode(formName);
            if (currentDialog == null) {
                ExceptionHandlerServer.addToLogOnly("Cannot find dialog with name " + formName);
                return false;
            }
            //build the dialog use log
            DialogUseLog dialogUseLog = new DialogUseLog(new Plant(plantID),
                    new Workstation(workstationID), currentDialog);
            dialogUseLog.setSystemUserID(currentSysUserID);
            if (register) {
                openDialogUse(dialogUseLog);
            } else {
                //check if dialog is registered
                if (dialogUse.containsKey(dialogUseLog.toDialogUseLogKey())) {
                    closeDialogUse(dialogUseLog);
                } else {
                    ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog
                            + " without it previously being registered");
                }
            }
            return true;
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred: " + ex);
            return false;
        }
    }

    /**
     * Inserts a dialog use log row stamped with the current time and remembers its generated ID in
     * memory so the matching close can update that same row.
     */
    public void openDialogUse(DialogUseLog dialogUseLog) {
        try {
            //collect data to be saved in memory
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = null;
            if (dialogUse.containsKey(dialogUseLogKey)) {
                //several uses of the same dialog may be open at the same time
                dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
            }
            if (dialogUseLogValueList == null) {
                dialogUseLogValueList = new LinkedList<>();
            }
            //insert current dialog
            Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());

            dialogUseLog.setOpenTimestamp(currentTimestamp);
            dialogUseLog.setLoggedDate(new Date(currentTimestamp.getTime()));
            // The row is created before the in-memory entry is added, so a failed insert leaves
            // the registry unchanged and is only logged.
            long dialogUseLogID = pdDialogUseLog.create(dialogUseLog);
            DialogUseLogValue dialogUseLogValue = new DialogUseLogValue(dialogUseLogID, currentTimestamp);
            dialogUseLogValueList.add(dialogUseLogValue);
            dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to register the dialog use: " + ex);
        }
    }

    /**
     * Closes one open use of the dialog: picks the first use opened on today's date, otherwise the
     * oldest entry, stamps its close time and removes it from memory. An empty list stays in the
     * map under its key.
     */
    public void closeDialogUse(DialogUseLog dialogUseLog) {
        try {
            //look up the open uses of this dialog in memory
            DialogUseLogKey dialogUseLogKey = dialogUseLog.toDialogUseLogKey();
            LinkedList<DialogUseLogValue> dialogUseLogValueList = dialogUse.get(dialogUseLogKey);
            if (dialogUseLogValueList == null || dialogUseLogValueList.isEmpty()) {
                ExceptionHandlerServer.addToLogOnly("An attempt was made to unregister dialog " + dialogUseLog
                        + " without it previously being registered");
            } else {
                //prefer the use that was opened today
                Timestamp currentTimestamp = Timestamp.valueOf(LocalDateTime.now());
                DialogUseLogValue dialogUseLogValue = null;
                for (DialogUseLogValue currentDialogUseLogValue : dialogUseLogValueList) {
                    // Compares calendar dates only, so a use opened at 23:59 and closed at 00:01
                    // does not match and falls back to the first entry.
                    if (ABSDateUtils.compareSQLDates(new Date(currentDialogUseLogValue.getOpenTimestamp().getTime()),
                            new Date(currentTimestamp.getTime())) == 0) {
                        dialogUseLogValue = currentDialogUseLogValue;
                        break;
                    }
                }
                if (dialogUseLogValue == null) {
                    //take the first one
                    dialogUseLogValue = dialogUseLogValueList.get(0);
                }
                dialogUseLog.setID(dialogUseLogValue.getID());
                // The row is reloaded from the database before setting the close time so the store
                // writes back the stored fields rather than only those on the incoming log.
                pdDialogUseLog.loadInfo(dialogUseLog);
                dialogUseLog.setCloseTimestamp(currentTimestamp);
                pdDialogUseLog.store(dialogUseLog);
                dialogUseLogValueList.remove(dialogUseLogValue);
                dialogUse.put(dialogUseLogKey, dialogUseLogValueList);
            }
        } catch (ServerArchipelException ex) {
            ExceptionHandlerServer.addToLogOnly("An exception has occurred while trying to unregister the dialog use: " + ex);
        }
    }

    public EmailSetting getEmailSettingsForPlantAndDocType(long plantID, int docType) throws ServerArchipelException {
        ABSEmailUtil absEmailUtil = Main.getBean(ABSEmailUtil.class);
        return absEmailUtil.getEmailSettingsForPlantAndDocType(plantID, docType);
    }
}
