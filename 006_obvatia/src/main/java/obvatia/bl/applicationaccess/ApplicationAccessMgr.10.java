package obvatia.bl.applicationaccess;
import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.customer.Language;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AppServerConfig;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.applicationaccess.PDWorkstation;
import obvatia.dal.applicationaccess.PDWorkstationPLCConfig;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dal.x.PDSystemUserWebGridSettings;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.ServerShutDownException;
import obvatia.exceptions.SysAdminException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.SysUserLockedOutException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import obvatia.util.ABSEncryption;
import obvatia.util.ABSEncryptionFactory;
import obvatia.util.ABSResourceBundle;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Iterator;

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
    private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
    private PDApplicationServer pdApplicationServer;
    private PDPlant pdPlant;
    private PDBusinessUnit pdBusinessUnit;
    private PDWorkstation pdWorkstation;
    private PDAppServerCluster pdAppServerCluster;
    private PDSysUserProfile pdSYSUser;
    private PDWorkstationPLCConfig pdWorkstationPLCConfig;
    private PDSystemUserWebGridSettings pdSystemUserWebGridSettings;
    private ServerMgr serverMgr;
    private ServerSessionMgr serverSessionMgr;
    private AuthenticationMgr authenticationMgr;
    private AppServerConfig appServerConfig;
    private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;


    /**
     * Synchronized for the same reason as the desktop login; on failure a created session is
     * logged out and the exception is rethrown to the caller.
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
            
            // An existing session for this device and user is returned as-is, so no new session ID
            // is used up.
            if (existingUserSession != null) {
                return existingUserSession;
            }
            long sessionID = serverSessionMgr.generateSessionID();
            session = sessionManagement.createFirebaseSession(firebaseInfoDTO, sysUserProfile, sessionID);
            // A null session means no login; null is returned without registering anything.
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
     * Inactive users fail with ERR_LOGIN_012. For a wrong password, a known user on the RA app
     * gets the attempt recorded against the device's plant, while on the PA app ERR_LOGIN_006 is
     * thrown instead of the original error.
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
     * Inactive users are refused with ERR_LOGIN_001; lookup failures propagate unchanged.
     */
    public SysUserProfile getSystemUserProfile(AngularSessionInfoDTO angularSessionInfo) throws ServerArchipelException, WebServicesException {
        SysUserProfile sysUserProfile = pdSYSUser.findSysUser(angularSessionInfo.getUsername(), angularSessionInfo.getPassword());
        if (!sysUserProfile.isActive()) {
            throw new WebServicesException("ERR_LOGIN_001");
        }
        return sysUserProfile;
    }

    /**
     * Every lookup failure, whatever its cause, surfaces as InvalidSysUserException with the cause
     * kept.
     */
    public SysUserProfile getSystemUserProfileByUsername(String userName) throws InvalidSysUserException {
        try {
            return getSysUserProfile(userName);
        } catch (Exception ex) {
            throw new InvalidSysUserException("Invalid user", ex);
        }
    }

    /**
     * Synchronized so concurrent logins cannot both pass the duplicate-login check before either
     * one is recorded.
     */
    @AbsTransactional(doCommit = true)
    public synchronized UserSession login(final String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) throws ServerArchipelException {
        Session session = null;
        ABSResourceBundle res = ABSResourceBundle.getBundle("ServerMessages_Res");
        SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
        try {
            SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);
            // ABSADM is exempt from the lockout, active, duplicate-login and password-change
            // checks below and is not counted in peak users; it also may never use automatic
            // login.
            boolean isAbsAdmUser = sysUserProfile != null && sysUserProfile.getName().equals("ABSADM");
            Workstation ws = null;
            try {
                ws = (Workstation) pdWorkstation.getWorkstation(stationNumber, searchSettingsByComputerName, true);
                pdPlant.loadInfo(ws.getBusinessUnit().getPlant());
            } catch (Exception e) {
                // an unknown workstation is tolerated here and checked below
            }
            // A missing workstation only stops the login when password-change checks are requested
            // and no plant was given explicitly; otherwise the plant is resolved without it.
            if (ws == null && checkChangePassword && loginPlantId <= 0) {
                throw new InvalidWorkstationException();
            }
            Plant firstPlant = null;
            // Plant resolution order: explicit login plant, then the workstation's plant, then the
            // user's first plant. This plant supplies the settings read further down.
            if (loginPlantId > 0) {
                firstPlant = new Plant(loginPlantId);
                pdPlant.loadInfo(firstPlant);
            } else if (ws != null) {
                firstPlant = ws.getBusinessUnit().getPlant();
            } else {
                firstPlant = pdPlant.getFirstPlantForSystemUser(sysUserProfile.getID());
            }
            // Reconnects are let in even while a cluster shutdown is scheduled for this server;
            // only new logins are refused.
            if (!isReconnect) {
                long applicationServerId = appServerConfig.getApplicationServer().getID();
                if (pdAppServerCluster.getClusterShutDownTimeForServer(applicationServerId) != null) {
                    throw new ServerShutDownException(res.getString("msgServerShutDown"), res.getString("msgServerShutDownDetails"));
                }
            }
            // The locked-out user gets two texts: a short one, and a detailed one naming the
            // plant's MAXINVALIDPASSWRETRIES value, e.g. a value of 3 is formatted into the
            // msgReasonUserLockedOut pattern.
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
                boolean isAutoLoginAllowed = systemSettingsAndModulesMgr.getBooleanSettingValue(ws.getBusinessUnit().getPlant(), "ALLOWAUTOLOGIN");
                if (!isAutoLoginAllowed || isAbsAdmUser) {
                    throw new InvalidSysUserException("Automatic login not allowed!");
                }
                // Automatic login is only accepted when the stored hash equals the hash of the
                // fixed text "EMPTY" salted with the user ID, i.e. the account holds that marker
                // password instead of a real one.
                ABSEncryption absEncryption = new ABSEncryptionFactory().getABSEncryption("PBKDF2SHA256B64");
                String passwordEncrypted = absEncryption.encrypt("EMPTY", sysUserProfile.getID());
                if (!passwordEncrypted.equals(sysUserProfile.getPassword())) {
                    // Effectively final copies are needed because the lambda captures them; the
                    // reassigned locals cannot be captured.
                    Plant copyPlant = firstPlant;
                    SysUserProfile copySysUser = sysUserProfile;
                    // The failed attempt is recorded through a separate server session so it is
                    // kept even though this login then throws.
                    serverSessionMgr.runInServerSession(accessMgr -> _lambda$login$5(copyPlant, copySysUser,
                            (ApplicationAccessMgr) accessMgr));
                    throw new InvalidSysUserException("");
                }
                sessionManagement.checkIfUserShouldBeForecedToChangeItsPassword(sysUserProfile);
            } else {
                try {
                    sysUserProfile = doLogin(userName, password);
                } catch (InvalidSysUserException iue) {
                    // On a wrong password the profile is reloaded by name alone so the invalid
                    // attempt can be charged to an existing user; unknown names are just rethrown.
                    sysUserProfile = getSysUserProfile(userName);
                    if (sysUserProfile != null) {
                        Plant copyPlant = firstPlant;
                        SysUserProfile copySysUser = sysUserProfile;
                        serverSessionMgr.runInServerSession(accessMgr -> _lambda$login$6(copyPlant, copySysUser,
                                (ApplicationAccessMgr) accessMgr));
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
            // MULTIPLELOGINALLOWED drives the duplicate-login check: 1 always checks, 2 defers to
            // the user group's own flag, and any other value skips the check.
            if (!isAbsAdmUser) {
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
                    // The user is already marked as logged in from a recorded workstation that
                    // differs from this one, or this login has no workstation at all, so the login
                    // is refused and the other workstation's code is reported when it could be
                    // loaded.
                    if (sysUserProfile.getLastLoginWorkStation() != null && (ws == null || sysUserProfile.getLastLoginWorkStation().getID() != ws.getID())) {
                        throw new SysUserAlreadyLoggedInException(
                                newWorkstation == null ? null : newWorkstation.getCode());
                    }
                    // Same workstation as the recorded one: the login is only let through when it
                    // is a reconnect and a live session matches user, workstation, IP address and
                    // client port exactly; any other case is treated as a second login.
                    if (sysUserProfile.getLastLoginWorkStation() != null && ws != null
                            && sysUserProfile.getLastLoginWorkStation().getID() == ws.getID()) {
                        boolean reconnect = false;
                        for (Iterator<Session> it = serverSessionMgr.getAllSessions().iterator(); it.hasNext(); ) {
                            Session session2 = it.next();
                            if (session2.getWorkstation() != null
                                    && session2.getSysUserProfile().getID() == sysUserProfile.getID()
                                    && session2.getWorkstation().getID() == ws.getID()
                                    && session2.getIPAddress().equals(ipAddress) && session2.getPortClient() == portClient) {
                                // A matching session without the reconnect flag does not count, so
                                // a plain second login from the same socket is still refused.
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

            // The single-task flag comes from the user group and must be set before the session is
            // looked up or created, since both carry it on.
            sysUserProfile.setSingleTaskSysUser(sysUserProfile.getUserGroup().isSingleTask());
            // A session reused here returns before the peak-user count, last-login update and new
            // session ID, so none of those change on reuse.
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

            // Last-login info is written before the session exists; it raises the logged-in
            // counter that the duplicate-login check above reads on the next login.
            updateLastLoginInfo(sysUserProfile, ws);
            long sessionID = serverSessionMgr.generateSessionID();
            session = sessionManagement.createSession(ipAddress, portClient, isConversion, sysUserProfile, ws,
                    sessionID);
            if (serverSessionMgr.getServerLogLevel() == 1) {
                ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
            }
            serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(),
                    sessionManagement.getStationName(null, null, ws, false));
            // The workstation is attached after registering with the server manager and before the
            // timezone update, which reads it from the session.
            session.setWorkstation(ws);
            sessionManagement.updateWorkstationTimezone(session);
            if (!isAbsAdmUser) {
                sessionManagement.checkLogin(res, sysUserProfile, false);
            }
            if (session.getWorkstation() != null) {
                // Other objects blocked for this workstation are released through the proxy so the
                // transactional handling applies to that call.
                runThroughProxy(this).unblockOtherUsedObjects(session.getWorkstationID());
            }
            return session.toUserSession();
        } catch (Exception ex) {
            // Any failure after the session was created removes it again so no half-built session
            // stays in the session list.
            if (session != null) {
                runThroughProxy(this).clearSession(session);
            }
            // Errors are handed to the server exception handler and the caller receives null
            // instead of an exception.
            ExceptionHandlerServer.handle(ex, " ");
            return null;
        }
    }

    /**
     * The incoming password arrives encrypted and is decrypted before the lookup; decryption
     * failures become ServerArchipelException.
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

    @AbsTransactional(doCommit = true)
    public void updateDateLastUsedForWorkstation(Session session) throws ServerArchipelException {
        pdWorkstation.updateDateLastUsed(session.getWorkstation().getID());
    }

    public void clearSession(Session session) {
        // The session is removed from the list before the logout call.
        serverSessionMgr.getAllSessions().remove(session);
        serverSessionMgr.logout(session, true);
    }

    public void updateLastLoginInfo(SysUserProfile sysUserProfile, Workstation ws) throws ServerArchipelException {
        Timestamp lastLoginTimestamp = Timestamp.valueOf(LocalDateTime.now());
        sysUserProfile.setLastLoginTimeStamp(lastLoginTimestamp);
        if (ws != null) {
            sysUserProfile.setLastLoginWorkStation(new Workstation(ws.getID()));
        }
        sysUserProfile.setLastLoginAppServer(new ApplicationServer(appServerConfig.getApplicationServer().getID()));
        // The logged-in counter is a byte, so it wraps past 127.
        sysUserProfile.setLoggedIn((byte) (sysUserProfile.getLoggedIn() + 1));
        // A successful login resets both the per-password-change count of bad logins and the
        // invalid-login counter.
        sysUserProfile.setIncorrectLoginsSincePwChange((short) 0);

        authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());

        // Updater and timestamp are read before the generic update so the follow-up write gets the
        // previous timestamp rather than the one the update may change.
        long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
        Timestamp previousTimestamp = sysUserProfile.getTimestamp();
        genericUpdate(sysUserProfile);
        pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
    }

    @AbsTransactional
    public Language getLanguageFromHiddenTable(String databaseSettingsServerLanCode) throws ServerArchipelException {
        return pdApplicationServer.getLanguageFromHiddenTable(databaseSettingsServerLanCode);
    }

    @AbsTransactional
    public SysUserProfile getFirstSysUserID() throws ServerArchipelException {
        return pdApplicationServer.getFirstSysUserID();
    }

    public BusinessUnit getFirstBusinessUnitOfPlant(PlantProcess plantprocess) throws ServerArchipelException {
        return pdBusinessUnit.getFirstBusinessUnitOfPlant(plantprocess.getPlant().getID());
    }

    public boolean existsPLCConfigForWorkstation(long workstationID) throws ServerArchipelException {
        return pdWorkstationPLCConfig.existsPLCConfigForWorkstation(workstationID);
    }

    public ApplicationServer getRegisteredServer(String hostName, int serverPort) throws ServerArchipelException {
        // Host names are stored upper case, so the lookup upper-cases its argument.
        return pdApplicationServer.getRegisteredServer(hostName.toUpperCase(), serverPort);
    }

    public ArrayList<DTODBDatabaseConsistencyCheck> getDBConsistencyCheck() {
        return applicationAccessService.getDBConsistencyCheck();
    }

    public BusinessUnit getFirstBusinessUnitForSystemUser(long sysUserProfileID) throws ServerArchipelException {
        return pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfileID);
    }

    public SystemUserSettingsDTO getSettingsPreferencesForUser() throws ServerArchipelException {
        return applicationAccessService.getSettingsPreferencesForUser();
    }

    @AbsTransactional(doCommit = true)
    public void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException {
        applicationAccessService.saveSettingsPreferencesForUser(susDTO);
    }

    public SystemUserWebGridSettings getSavedSystemUserGridSettings(String component) throws ServerArchipelException {
        SystemUserWebGridSettings existingSystemUserGridSettings = pdSystemUserWebGridSettings
                .findGridSettingsBySystemUserAndPage(getSession().getSysUserProfile().getID(), component);
        // When no grid settings exist for this user and component, the defaults are copied in
        // first and then read back, so later calls find the user's own row.
        if (existingSystemUserGridSettings == null) {
            pdSystemUserWebGridSettings.insertGridSettingsFromDefaultForSysUser(getSession().getSysUserProfile().getID(), component);
            existingSystemUserGridSettings = pdSystemUserWebGridSettings
                    .findGridSettingsBySystemUserAndPage(getSession().getSysUserProfile().getID(), component);
        }
        return existingSystemUserGridSettings;
    }

    @AbsTransactional(doCommit = true)
    public void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException {
        applicationAccessService.saveSystemUserWebGridSettings(systemUserGridSettings);
    }

}
