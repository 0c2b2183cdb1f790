package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MUAResetCredentialsService;
import obvatia.bl.peripheralagent.PeripheralAgent;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerCache;
import obvatia.bl.session.RefreshToken;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.webservice.WebServiceProcess;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDATableList;
import obvatia.dal.applicationaccess.PDAbsLogProcessJobLine;
import obvatia.dal.applicationaccess.PDAccessRightsViolation;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDGlobalModule;
import obvatia.dal.applicationaccess.PDRestResourceUser;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDSystemSetting;
import obvatia.dal.applicationaccess.PDUserInstructionPerScreen;
import obvatia.dal.applicationaccess.PDUserInstructionType;
import obvatia.dal.applicationaccess.PDViewTableListDetails;
import obvatia.dal.applicationaccess.PDWebMenuDialogInvFrequency;
import obvatia.dal.applicationaccess.PDWebServiceProcess;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.garment.PDWearer;
import obvatia.dal.garment.mua.PDMUACustomerSettings;
import obvatia.dal.peripheralagent.PDPeripheralAgent;
import obvatia.dal.peripheralagent.PDRemotePeripheralAgentUse;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.diagnostics.ApplicationServerDiagnosticsConfiguration;
import obvatia.diagnostics.ServerDiagnostics;
import obvatia.dto.mua.request.ForgotPasswordRequestDTO;
import obvatia.dto.mua.request.PasswordComplexityRequestDTO;
import obvatia.dto.mua.request.SaveNewPasswordRequestDTO;
import obvatia.dto.mua.response.MUABasicResponseDTO;
import obvatia.dto.mua.response.PasswordComplexityResponseDTO;
import obvatia.dto.mua.response.WearerCredentialsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.mail.MailSender;
import obvatia.mail.SendEmailException;
import obvatia.rest.client.entities.SystemUserResource;
import obvatia.rest.gateway.dtos.GatewaySessionWorkstationDTO;
import obvatia.server.DatabaseSettingsCache;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.spring.security.RefreshTokenService;
import obvatia.util.SelectionCriteria;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.context.annotation.ScopedProxyMode;
import org.springframework.stereotype.Service;

@Service
@Scope(proxyMode = ScopedProxyMode.TARGET_CLASS)
@AbsTransactional
public class ApplicationAccessMgr extends GenericManager implements IApplicationAccessMgr {

    private static final Logger logger = LogManager.getLogger();
    private PDSysUserProfile pdSysUserProfile;
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDUserInstructionPerScreen pdUserInstructionPerScreen;
    private PDPlant pdPlant;
    private PDBusinessUnit pdBusinessUnit;
    private PDWorkstation pdWorkstation;
    private PDSysUserProfile pdSYSUser;
    private PDUserInstructionType pdUserInstructionType;
    private PDSystemSetting pdSystemSetting;
    private PDAbsLogProcessJobLine pdAbsLogProcessJobLine;
    private PDWebMenuDialogInvFrequency pdWebMenuDialogInvFrequency;
    private PDAccessRightsViolation pdAccessRightsViolation;
    private PDMUACustomerSettings pdMUACustomerSettings;
    private PDWearer pdWearer;
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private AppServerCache appServerCache;
    private DatabaseSettingsCache databaseSettingsCache;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;
    private PDRestResourceUser pdRestResourceUser;
    private PDGlobalModule pdGlobalModule;
    private PDWebServiceProcess pdWebServiceProcess;
    private PDRemotePeripheralAgentUse pdRemotePeripheralAgentUse;
    private PDPeripheralAgent pdPeripheralAgent;
    private RefreshTokenService refreshTokenService;
    private MUAResetCredentialsService muaResetCredentialsService;
    private PDATableList pdTablelist;
    private PDViewTableListDetails pdTableDetails;


    @AbsTransactional(doCommit = true)
    public int sendTeleservicesEmail(TeleservicesExport teleservicesExport) throws ServerArchipelException {
        applicationAccessService.validateEmailsForTelesevicesExport();

        String toEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("ORACLETSEMAILADDRESS");
        String fromEmailAddress = systemSettingsAndModulesMgr.getStringSettingValue("CUSTOMERSERVICEEMAIL");

        MailSender mailSender = applicationAccessService.buildMailSender();


        // The message is reassigned before each step, so a failure is reported against the step
        // that was running: the email send or the record update. The initial text is used only if
        // the ID lookup itself throws.
        String errorMessage = " Error sending email ";
        try {
            // The record is updated only after the email call returns, so a failed send leaves the
            // record unchanged.
            errorMessage = "Error sending the email for TeleservicesExport ID " + teleservicesExport.getID();
            applicationAccessService.sendEmailForTelesevicesExport(mailSender, teleservicesExport, toEmailAddress, fromEmailAddress);

            errorMessage = "Error processing TeleservicesExport ID " + teleservicesExport.getID();
            // Any exception from either step goes to ExceptionHandlerServer.handle instead of
            // propagating here. The method then returns 1 unless that handler throws, so callers
            // cannot tell success from a handled failure by the return value.
            applicationAccessService.updateTeleservicesRecord(teleservicesExport, 3);
        } catch (Exception ex) {
            ExceptionHandlerServer.handle(ex, errorMessage);
        }

        return 1;
    }

    /**
     * REQUIRES_NEW writes the log entry in its own committed transaction, so it survives a
     * rollback of the caller's transaction. That is the point of logging a failure.
     */
    @AbsTransactional(propagation = AbsPropagation.REQUIRES_NEW, doCommit = true)
    public void addToAbsLog(String message, String logSource, int logType, int priority) throws ServerArchipelException {
        AbsLog absLog = new AbsLog();
        absLog.setLogType(logType);
        absLog.setLogSource(logSource);
        // Requires a session with a current business unit; the plant is taken from it and is not
        // passed in.
        absLog.setPlant(getSession().getCurrentBusinessUnit().getPlant());
        absLog.setPriority(priority);
        absLog.setMessage(message);
        genericCreate(absLog);
    }

    public List<Long> getInvoiceFrequencyIDsForWebMenuDialogID(long webMenuDialogID) throws ServerArchipelException {
        return pdWebMenuDialogInvFrequency.getInvoiceFrequencyIDsForWebMenuDialogID(webMenuDialogID);
    }

    public int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException {
        return pdSysUserProfile.getIncorrectLoginsSincePwChange(domainUserName);
    }

    /**
     * REQUIRES_NEW commits the failed-login count even when the surrounding login transaction
     * rolls back after the authentication failure.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void increaseFailedLogins(String domainUserName) throws ServerArchipelException {
        pdSYSUser.increaseIncorrectLoginsSincePwChange(domainUserName);
    }

    @AbsTransactional(doCommit = true)
    public void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException {
        // Sets the counter back to zero, the same counter that getIncorrectLoginsSincePwChange
        // reads.
        pdSYSUser.updateIncorrectLogins(sysUserDomainID, 0);
    }

    public List<UserInstructionType> refreshForCleanRoomBatchStepDialog(long cleanRoomStepID) throws ServerArchipelException {
        return pdUserInstructionType.getInstructionTypesForCleanRoomBatchStepDialog(cleanRoomStepID);
    }

    public SystemUserResource getRestAppsLoginDetails(String userName) throws ServerArchipelException {
        return pdSysUserProfile.getSystemUserForRestAppsLogin(userName);
    }

    public ConcurrentMap<Long, Plant> loadPlants(List<Long> plantIDs) throws ServerArchipelException {
        // toConcurrentMap throws IllegalStateException if two plants share an ID. The value mapper
        // is identity, so map values are the loaded Plant objects themselves.
        return pdPlant.loadPlants(plantIDs).stream().collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }

    /**
     * Selects business units whose forServerCache field matches true; relational operator 1 is the
     * one used for this condition. The result is keyed by ID, and duplicate IDs throw as in
     * loadPlants.
     */
    public ConcurrentMap<Long, BusinessUnit> getAllBusinessUnitsForServerCache() throws ServerArchipelException {
        SelectionCriteria sc = new SelectionCriteria();
        SelectionCriteria.ConditionObject co = new SelectionCriteria.ConditionObject();
        co.setField("forServerCache");
        co.setRelOperator(1);
        co.setValue(true);
        sc.addCondition(co);

        List<BusinessUnit> businessUnits = pdBusinessUnit.getCollection(sc);
        return businessUnits.stream().collect(Collectors.toConcurrentMap(PersistentObject::getID, Function.identity()));
    }

    public List<Workstation> getWorkstationsForServerCache(List<Long> workstationIDList) throws ServerArchipelException {
        return pdWorkstation.loadWorkstations(workstationIDList);
    }

    public Timestamp getCurrentDBTimestamp() throws ServerArchipelException {
        return pdAbsLogProcessJobLine.getCurrentDBTimestamp();
    }

    public boolean isUserInstructionLinkedToCleanroomBatchStep(long userInstructionID) throws ServerArchipelException {
        return pdUserInstructionPerScreen.isUserInstructionLinkedToCleanroomBatchStep(userInstructionID);
    }

    @AbsTransactional(doCommit = true)
    public void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException {
        pdSysUserProfile.updateSystemUserLogoutTimestamp(systemUserID);
    }

    /**
     * Flattens the per-group module maps into one list of module keys; the values are dropped. A
     * key present in several groups appears once per group, because there is no de-duplication.
     */
    public List<String> retrieveModuleListForRestApiGateway() {
        return serverMgr.cacheModuleLists()
                .values()
                .stream()
                .flatMap(map -> map.entrySet().stream())
                .map(e -> e.getKey())
                .collect(Collectors.toList());
    }

    public List<RestResourceUser> getRestResourcesPerSystemUser(long restSystemUserID) throws ServerArchipelException {
        return pdRestResourceUser.getRestResourcesPerSystemUser(restSystemUserID);
    }

    /**
     * Runs in its own committed transaction, so the violation record persists even if the denied
     * operation's transaction rolls back.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void logAccessRightsViolation(AccessRightsViolation accessRightsViolation) throws ServerArchipelException {
        pdAccessRightsViolation.create(accessRightsViolation);
    }

    @AbsTransactional(doCommit = true)
    public void refreshGlobalModules(List<String> globalModules) throws ServerArchipelException {
        // Global modules are refreshed under the company short name held in the database settings
        // cache.
        pdGlobalModule.refreshGlobalModules(databaseSettingsCache.getCompanyShortName(), globalModules);
    }

    public boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.isExistingRecord(buID, userGroupID);
    }

    public void compressImages() throws ServerArchipelException {
        applicationAccessService.compressImages();
    }

    public Map<String, Map<String, String>> getCachedModuleList() throws ServerArchipelException {
        return serverMgr.cacheModuleLists();
    }

    public Map<String, SystemSettingMin> fillSystemSettingMinMapForPlant(Plant plant) throws ServerArchipelException {
        return pdSystemSetting.getSystemSettingMinMapForPlant(plant);
    }

    public List<WebServiceProcess> getWebServiceProcessForComboBox() throws ServerArchipelException {
        return pdWebServiceProcess.getWebServiceProcessForComboBox();
    }

    @AbsTransactional(doCommit = true)
    public RefreshToken createRefreshToken(long systemUserID, String application) throws ServerArchipelException {
        return refreshTokenService.generateRefreshToken(systemUserID, application);
    }

    @AbsTransactional(doCommit = true)
    public RefreshToken renewRefreshToken(String refreshTokenValue, String systemUserName, String application) throws ServerArchipelException {
        return refreshTokenService.renewRefreshToken(refreshTokenValue, systemUserName, application);
    }

    @AbsTransactional(doCommit = true)
    public boolean removeRefreshToken(String refreshTokenValue) throws ServerArchipelException {
        return refreshTokenService.removeRefreshToken(refreshTokenValue);
    }

    @AbsTransactional(doCommit = true)
    public int cleanUpExpiredRefreshTokens(long expiryTime) throws ServerArchipelException {
        return refreshTokenService.cleanUpExpiredRefreshTokens(expiryTime);
    }

    public int getNumberOfPlants() throws ServerArchipelException {
        return pdPlant.getNumberOfPlants();
    }

    /**
     * Request logging commits separately so the log row is kept whatever the outcome of the
     * request transaction.
     */
    @AbsTransactional(doCommit = true, propagation = AbsPropagation.REQUIRES_NEW)
    public void logRequest(int httpStatus, Object resultBody, String customerNumber, String errorCode, String username) {
        applicationAccessService.logRequest(httpStatus, resultBody, customerNumber, errorCode, username);
    }

    public SystemUserDTO getRestLoginDetailsForMUA(String wearerEmail) throws ServerArchipelException {
        return pdMUACustomerSettings.getSystemUserForMUAWearer(wearerEmail);
    }

    /**
     * SendEmailException is wrapped so callers only need to handle ServerArchipelException; the
     * original remains available as the cause.
     */
    @AbsTransactional(doCommit = true)
    public MUABasicResponseDTO forgotPasswordMUA(ForgotPasswordRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.forgotPassword(request);
        } catch (SendEmailException e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    public WearerCredentialsDTO getWearerCredentialsForMUA(String wearerEmail) throws ServerArchipelException {
        return pdWearer.getWearerCredentialsForMUA(wearerEmail);
    }

    /**
     * Every exception, including runtime ones, is wrapped with its message and cause.
     */
    public PasswordComplexityResponseDTO getMUAPasswordComplexity(PasswordComplexityRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.getPasswordComplexity(request);
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    /**
     * Any failure while saving is wrapped; the exception propagates out of this committed
     * transaction.
     */
    @AbsTransactional(doCommit = true)
    public MUABasicResponseDTO saveNewMUAPassword(SaveNewPasswordRequestDTO request) throws ServerArchipelException {
        try {
            return muaResetCredentialsService.saveNewPassword(request);
        } catch (Exception e) {
            throw new ServerArchipelException(e.getMessage(), e);
        }
    }

    @AbsTransactional(doCommit = true)
    public void deleteRemotePeripheralAgentUse(long byWorkstationId, long fromWorkstationId) throws ServerArchipelException {
        pdRemotePeripheralAgentUse.deleteRemotePeripheralAgentUse(byWorkstationId, fromWorkstationId);
    }

    public List<PeripheralAgent> getPeripheralAgentsWithPlantDetails() throws ServerArchipelException {
        return pdPeripheralAgent.getPeripheralAgentsWithPlantDetails();
    }

    public int executeAuditOperation(ATableList tableList) throws ServerArchipelException {
        return pdTablelist.executeAuditOperation(tableList);
    }

    public ArrayList<ViewTableListDetails> getAuditTableDetails(ATableList tableList, SelectionCriteria sc) throws ServerArchipelException {
        return pdTableDetails.getAuditTableDetails(tableList, sc);
    }

    public ArrayList<ATableList> getTableCollection() throws ServerArchipelException {
        return pdTablelist.getTableCollection();
    }

    @AbsTransactional(doCommit = true)
    public void retrieveAndHashNonHashedSystemUsers() throws ServerArchipelException {
        pdSYSUser.retrieveAndHashNonHashedSystemUsers();
    }

    public List<RestResourceUser> getGatewayUsers() throws ServerArchipelException {
        // A null selection criteria is passed, meaning no filter conditions are supplied.
        return pdRestResourceUser.getCollection(null);
    }

    public GatewaySessionWorkstationDTO getSessionWorkstation(String workstationCode) throws ServerArchipelException {
        return pdRestResourceUser.getSessionWorkstation(workstationCode);
    }

    public Timestamp computePlantProcessScheduledDateTime(PlantProcess plantProcess) throws ServerArchipelException {
        return plantProcessService.computePlantProcessScheduledDateTime(plantProcess);
    }

    public Timestamp computePlantProcessFirstRun(PlantProcess plantProcess) throws ServerArchipelException {
        return plantProcessService.computePlantProcessFirstRun(plantProcess);
    }

    /**
     * The list is built through callInServerSession, which hands back a manager instance cast to
     * this class. The result then replaces the statuses table in the app server cache.
     */
    public void createOrUpdateStatusesList() throws ServerArchipelException {
        logger.info("buildStatusesList started");
        appServerCache.setStatusesHT(serverSessionMgr.callInServerSession(manager -> ((ApplicationAccessMgr) manager).buildStatusesList()));
        logger.info("buildStatusesList completed");
    }

    /**
     * Same pattern as createOrUpdateStatusesList, but for the stays table.
     */
    public void createOrUpdateStaysList() throws ServerArchipelException {
        logger.info("buildStaysList started");
        appServerCache.setStaysHT(serverSessionMgr.callInServerSession(manager -> ((ApplicationAccessMgr) manager).buildStaysList()));
        logger.info("buildStaysList completed");
    }

    public int getRMIDiagnosticsPort() throws ServerArchipelException {
        return serverMgr.getDiagnosticsPort();
    }

    public String getApplicationServerHostname() {
        return applicationAccessService.getApplicationServerHostname();
    }

    public ArrayList<String> getAuditTableNames() throws ServerArchipelException {
        return pdTablelist.getAuditTableNames();
    }

    public boolean isAuditTableDimensional(String tableName) throws ServerArchipelException {
        return pdTablelist.isAuditTableDimensional(tableName);
    }

    public void startServerDiagnostics(String id, ApplicationServerDiagnosticsConfiguration diagnosticsConf) {
        // Diagnostics run for the system user taken from the configuration's transaction debug
        // parameters, with the fixed argument 300L.
        Main.getBean(ServerDiagnostics.class).start(id, diagnosticsConf.getTransactionDebugParameters().getSysUser(), 300L, diagnosticsConf);
    }

    public void stopServerDiagnostics() {
        Main.getBean(ServerDiagnostics.class).stop();
    }
}
