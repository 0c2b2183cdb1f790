/*
 * Authenticates users and sets up their sessions for desktop, mobile, Firebase, transparent and
 * Angular web clients, and backs the lookups the login screens need. Most lookups hand a lambda to
 * serverSessionMgr.callInServerSession or runInServerSession, so they run against the manager that
 * call supplies. Most login variants hold the appServer monitor, reject the call if the server is
 * stopped, then run applicationAccessMgr inside a nested session that is opened from the server
 * session and always closed in a finally block. The class also keeps an in-memory failed-login
 * count per system user, and it builds Session objects for REST and web mobile clients, appending
 * them to serverSessionMgr's session list.
 */
package obvatia.bl.session;

import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.customer.Language;
import obvatia.bl.ldap.LDAPSettings;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.spring.IABSServerConfigurationManager;
import obvatia.util.SelectionCriteria;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

@Service
public class AuthenticationMgr implements IAuthenticationMgr, IABSServerConfigurationManager {
	private final static Logger log = LogManager.getLogger();

	/**
	 * Maps a system user ID to its number of failed logins. It stays null until the first
	 * increment, so every reader must handle null.
	 */
	private Map<Long, Integer> invalidLoginCounter;
	/**
	 * Guards invalidLoginCounter: writes take the write lock and reads take the read lock.
	 */
	private final ReentrantReadWriteLock invalidLoginCounterLock = new ReentrantReadWriteLock();

	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private AppServer appServer;
	private ApplicationAccessMgr applicationAccessMgr;

	public Plant getPlantInfoForLogin(long plantID) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getPlantForLogin(plantID));
	}

	@Override
	public long addWorkstationForLogin(Workstation ws) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).genericCreate(ws));
	}

	@Override
	public void updateWorkstationForLogin(Workstation obj) throws ServerArchipelException {
		serverSessionMgr.runInServerSession(mgr -> (mgr).genericUpdate(obj));
	}

	public Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getWsInfoForLogin(code, searchSettingsByComputerName, false));
	}

	/**
	 * Same as the two-argument overload with searchSettingsByComputerName fixed to false. The last
	 * argument to the manager is false in both.
	 */
	public Workstation getWsInfoForLogin(String code) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getWsInfoForLogin(code, false, false));
	}

	/**
	 * Entry point of the login overload chain: it passes isAutoLogin as false, and the private
	 * overloads below fill in the remaining defaults.
	 */
	@Override
	public UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion,
			boolean isConversion, boolean searchSettingsByComputerName) throws RemoteException, ServerArchipelException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, false);
	}

	@Override
	public UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion,
			boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) throws RemoteException, ServerArchipelException {
		UserSession session;
		// Holding the appServer monitor serializes this login with the other synchronized login
		// variants, the session-list check in isLogoutWebMobileUser and the counter methods, so
		// the stopped check and the login act as one step.
		synchronized (appServer) {
			appServer.checkAppServerStopped();
			try {
				// The nested session lets applicationAccessMgr run on the server session's
				// context. Because endNestedSession sits in finally, a failed login cannot leave
				// that context open on the thread.
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName,
						isAutoLogin, checkChangePassword, touchScreen, loginPlantId, isReconnect);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}
	@Override
	public boolean checkIfCanLoginToAppServer(String systemuser, String password, String workstation) throws ServerArchipelException, WebServicesException {
		final String userName = systemuser;
		final String passwordDecrypted = password;
		boolean valid = true;
		// Runs without the appServer monitor, unlike the login variants.
		appServer.checkAppServerStopped();

		SysUserProfile sysUser;
		try {
			serverSessionMgr.callInServerSession(mgr -> (mgr).getSysUserProfile(userName));
			// A wrong password goes through getSysUserProfileForLogin, which records the failed
			// attempt before the exception reaches the catch below.
			sysUser = getSysUserProfileForLogin(userName, passwordDecrypted);
			Workstation ws = getWsInfoForLogin(workstation);
			// Needs the workstation to have a business unit with a plant. A null anywhere on that
			// path fails inside the try and is reported like any other lookup error.
			serverSessionMgr.runInServerSession(mgr -> (mgr).loadPlantInfo(ws.getBusinessUnit().getPlant()));
		} catch (Exception ex) {
			// Every failure is first passed to the handler with the configuration hint and then
			// rethrown unchanged, so the caller still sees the original exception type.
			ExceptionHandlerServer.handle(ex, "Invalid login. Please check system user, password and workstation in configuration.");
			throw ex;
		}
		// Sits outside the try, so an inactive user throws InactiveSysUserException without going
		// through the handler message above.
		if (!sysUser.isActive()) {
			throw new InactiveSysUserException();
		}
		return valid;
	}
    
    /**
     * Validates the name and password through the server session. On InvalidSysUserException it
     * records a failed attempt with no plant and rethrows, so the caller still fails.
     */
    private SysUserProfile getSysUserProfileForLogin(String userName, String passwordDecrypted) throws ServerArchipelException{
        try {
            return serverSessionMgr.callInServerSession(mgr -> (mgr).getSysUserProfile(userName, passwordDecrypted));
        } catch (InvalidSysUserException iue) {
            invalidLogin(null, userName);
            throw iue;
        }
    }

	/**
	 * Same monitor, stopped check and nested-session pattern as the main login, applied to mobile
	 * device data.
	 */
	@Override
	public UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		UserSession session;
		synchronized (appServer) {
			appServer.checkAppServerStopped();
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.loginMobileUser(mobileDeviceInfo);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}

	/**
	 * Firebase variant of the same pattern. The DTO goes unchanged to
	 * applicationAccessMgr.loginFirebaseService.
	 */
	@Override
	public UserSession loginFirebaseUser(FirebaseInfoDTO firebaseInfoDTO) throws Exception {
		UserSession session;
		synchronized (appServer) {
			appServer.checkAppServerStopped();
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.loginFirebaseService(firebaseInfoDTO);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}
	/**
	 * applicationAccessMgr takes the station number first, so the order of the arguments differs
	 * from this method's parameters.
	 */
	@Override
	public UserSession loginWebMobileUser(String mobileUser, String password, String stationNo) throws Exception {
		UserSession session;
		synchronized (appServer) {
			appServer.checkAppServerStopped();
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.loginWebMobileUser(stationNo, mobileUser, password);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}
	/**
	 * Identical to loginWebMobileUser except that it makes no checkAppServerStopped call before
	 * logging in.
	 */
	@Override
	public UserSession loginWebMobileUser2(String mobileUser, String password, String stationNo) throws Exception {
		UserSession session;
		synchronized (appServer) {
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.loginWebMobileUser(stationNo, mobileUser, password);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}
	/**
	 * The reconnect flag is accepted here but not passed to applicationAccessMgr.
	 */
	@Override
	public UserSession loginTransparentUser(String userName, String passwordDecrypted, String stationNo, String ipAddress, boolean reconnect) throws Exception {
		UserSession session;
		synchronized (appServer) {
			appServer.checkAppServerStopped();
			try {
				ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
				session = applicationAccessMgr.loginTransparentUser(userName, passwordDecrypted, stationNo, ipAddress);
			} finally {
				ServerSessionMgr.endNestedSession();
			}
		}
		return session;
	}

	/**
	 * Unlike the other login variants, it does not hold the appServer monitor, so it can run
	 * alongside them. It still checks for a stopped server and wraps the call in a nested session.
	 */
	@Override
	public UserSession loginAngularWebAppUser(AngularSessionInfoDTO sessionInfo, boolean refreshBuWs) throws Exception {
		UserSession session;
		appServer.checkAppServerStopped();
		try {
			ServerSessionMgr.startNestedSession(serverSessionMgr.getServerSession());
			session = applicationAccessMgr.loginAngularWebAppUser(sessionInfo, refreshBuWs);
		} finally {
			ServerSessionMgr.endNestedSession();
		}

		return session;
	}

	public String getMessageAtLogin() throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getMessageAtLogin());

	}

	public List<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException {
		// The cast is unchecked; the list's element type is not verified at runtime.
		return (List<DTOBusinessUnit>) serverSessionMgr.callInServerSession(mgr -> (mgr).getAllBusinessUnitsForLogin());
	}

	public List<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException {
		return (List<DTOCode>) serverSessionMgr.callInServerSession(mgr -> (mgr).getAllWorkstationsForLogin());
	}

	public SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getUserCredentialsForDomainLoginOrSSO(domainUserName));
	}


	@SuppressWarnings("unchecked")
	public List<LDAPSettings> getLDAPSettings(SelectionCriteria sc) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).genericGetAll(sc, LDAPSettings.class));
	}

	/**
	 * Reports whether a web mobile session is gone. A null session counts as logged out. Otherwise
	 * it is logged out only when no MobileUserSession in the server's list has the same session
	 * UUID.
	 */
	@Override
	public boolean isLogoutWebMobileUser(UserSession userSession) throws ServerArchipelException {
		synchronized (appServer) {
			if (userSession == null) {
				return true;
			}
			List<Session> allSessions = serverSessionMgr.getAllSessions();
			for (Session session : allSessions) {
				// Only the session type and UUID are compared; a non-mobile session with that UUID
				// does not count.
				if (session instanceof MobileUserSession && userSession.getSessionUUID().equals(session.getSessionUUID())) {
					return false;
				}
			}
		}
		return true;

	}

	@Override
	public SysUserProfile checkUserPassCombination(String user, String pass) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getSysUserProfile(user, pass));
	}

	/**
	 * Any exception from serverMgr is logged and treated as the LDAP module being absent, so
	 * callers only ever get false on error.
	 */
	@Override
	public boolean isLDAPModule() {
		boolean bool = false;
		try {
			bool= serverMgr.isLdapModule();
		} catch (Exception ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "Error");
			bool=false;
		}
		return bool;
	}

	/**
	 * The retry limit and captcha state are passed through to the manager's checkUserPassSecured
	 * as given; this class adds no lockout logic of its own.
	 */
	@Override
	public SysUserProfile checkUserPassSecured(String user, String pass, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).checkUserPassSecured(user, pass, maxRetries, solvedCaptcha));
	}

	private UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion,
			boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin) throws RemoteException, ServerArchipelException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, false);
	}

	/**
	 * Passes checkChangePassword on and fixes touchScreen to false.
	 */
	private UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion,
			boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword) throws RemoteException, ServerArchipelException {
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, checkChangePassword, false);
	}

	private UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion,
			boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen) throws RemoteException, ServerArchipelException {
		// Fills in the last defaults: a login plant ID of -1 and no reconnect. This completes the
		// chain 9 -> 10 -> 11 -> 12 -> 14 arguments.
		return login(userName, password, onlySysAdmin, stationNumber, ipAddress, portClient, clientVersion, isConversion, searchSettingsByComputerName, isAutoLogin, checkChangePassword,
				touchScreen, (long) -1, false);
	}

	/**
	 * Records a failed login against the stored profile. It looks the user up by name only, so an
	 * unknown user name returns silently and nothing is recorded.
	 */
	private void invalidLogin(Plant plantForSystemSetting, String userName) throws ServerArchipelException {
			SysUserProfile sysUserProfile = serverSessionMgr.callInServerSession(mgr -> (mgr).getSysUserProfile(userName));
			if (sysUserProfile == null){
				return;
			}
			serverSessionMgr.runInServerSession(mgr -> (mgr).invalidLogin(plantForSystemSetting, sysUserProfile));
	}

	/**
	 * Builds a Session from its parts without registering it anywhere. Callers must add it to the
	 * session list themselves.
	 */
	public Session createSessionForLogin(long sessionID, SysUserProfile userProfile, boolean conversion, Workstation workstation, String ipAddress, int portClient) {
		return new Session(sessionID, userProfile, conversion, workstation, ipAddress, portClient);
	}

	/**
	 * Registers a REST API session. Unlike addSessionAndUserForWebMobile, it does not call
	 * serverMgr.addUser, so the user appears only in serverSessionMgr's list.
	 */
	public Session addSessionAndUserForRestApi(SysUserProfile sysUserProfile, Workstation workstation, BusinessUnit bu, String ipAddress) throws SessionLockedException {
		long sessionID = serverSessionMgr.generateSessionID();
		// Port 0 is used because a REST client supplies no port.
		Session session = this.createSessionForLogin(sessionID, sysUserProfile, false, workstation, ipAddress, 0);
		session.setBusinessUnit(bu);
		session.setWorkstation(workstation);
		session.setCurrentLanguage(sysUserProfile.getLanguage());
		session.setType(SessionType.TRANSPARENT);
		// Appends to the list returned by serverSessionMgr. This method holds neither the
		// appServer monitor nor a lock around the add.
		serverSessionMgr.getAllSessions().add(session);
			
		log.info("Session loginWebMobileUser. " + session.toString());
		// Time and memory figures are printed only at server log level 1.
		if (serverSessionMgr.getServerLogLevel() == 1) {
			ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
		}
		return session;
	}

	/**
	 * Resets a user's failed-login count by removing the entry, after which getInvalidLoginCounter
	 * reports 0. If the map has not been created yet, this does nothing.
	 */
	public void clearInvalidLoginCounter(long sysUserID) {
		Long key = sysUserID;
		try {
			invalidLoginCounterLock.writeLock().lock();
			if (invalidLoginCounter != null) {
				invalidLoginCounter.remove(key);
			}
		} finally {
			invalidLoginCounterLock.writeLock().unlock();
		}
	}

	/**
	 * Holds both the appServer monitor and the write lock. The map is created on the first
	 * failure.
	 */
	public void incrementInvalidLoginCounter(long sysUserID) {
		synchronized (appServer) {
			Long key = sysUserID;
			try {
				invalidLoginCounterLock.writeLock().lock();
				if (invalidLoginCounter == null) {
					invalidLoginCounter = new HashMap<Long, Integer>();
				}
				Integer actualCounter = invalidLoginCounter.get(key);
				// A missing entry starts at 1. For example, three calls in a row store 1, then 2,
				// then 3.
				if (actualCounter == null) {
					actualCounter = Integer.valueOf(1);
					invalidLoginCounter.put(key, actualCounter);
				} else {
					actualCounter = Integer.valueOf(actualCounter.intValue() + 1);
					invalidLoginCounter.put(key, actualCounter);
				}
			} finally {
				invalidLoginCounterLock.writeLock().unlock();
			}
		}
	}

	/**
	 * Reads under the read lock while also holding the appServer monitor.
	 */
	public int getInvalidLoginCounter(long sysUserID) {
		synchronized (appServer) {
			Long key = sysUserID;
			Integer actualCounter = null;
			try {
				invalidLoginCounterLock.readLock().lock();
				if (invalidLoginCounter != null) {
					actualCounter = invalidLoginCounter.get(key);
				}
			} finally {
				invalidLoginCounterLock.readLock().unlock();
			}
			// Both a missing map and a missing entry are reported as 0 failures.
			if (actualCounter == null) {
				actualCounter = Integer.valueOf(0);
			}
			return actualCounter.intValue();
		}
	}
	
	/**
	 * Creates a MobileUserSession bound to the workstation's business unit, adds it to the session
	 * list, then registers the user with serverMgr using the new session ID and UUID. The
	 * workstation must not be null.
	 */
	public Session addSessionAndUserForWebMobile(String userName, SysUserProfile sysUserProfile, Workstation ws) throws SessionLockedException {
		long sessionID = serverSessionMgr.generateSessionID();
		Session session = new MobileUserSession(sessionID, sysUserProfile);
		session.setBusinessUnit(ws.getBusinessUnit());
		session.setWorkstation(ws);
		session.setType(SessionType.TRANSPARENT);
		serverSessionMgr.getAllSessions().add(session);
		log.info("Session loginWebMobileUser. " + session.toString());
		if (serverSessionMgr.getServerLogLevel() == 1) {
			ExceptionHandlerServer.displayTimeAndMemory(false, "USER LOGGED IN--> ");
		}
		serverMgr.addUser(userName, sessionID, session.getSessionUUID(), sysUserProfile.isSingleTaskSysUser(), ws.getDescription());
		return session;
	}

	public Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getWorkstationByNumber(stationNumber));
	}

	public Workstation getExistingWorkstation(String description) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getExistingWorkstation(description));
	}

	public long verifyIfUserExistsForWeightDeviation(String username, String password, boolean verifySystemUserForWeightOverride) throws Exception {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).verifyIfUserExistsForWeightDeviation(username, password, verifySystemUserForWeightOverride));
	}

	/**
	 * Delegates to serverSessionMgr, which decides how an unknown UUID is handled.
	 */
	@Override
	public void logout(String sessionUUID) {
		serverSessionMgr.logout(sessionUUID);
	}

	@Override
	public long getActiveConnectionsCount() {
		return serverSessionMgr.getActiveConnectionsCount();
	}

	

	@Override
	public void setStationName(long sessionID, String stationNumber) throws ServerArchipelException {
		serverSessionMgr.setStationName(sessionID, stationNumber);
	}

	/**
	 * Goes straight to applicationAccessMgr without a server session. The full-name,
	 * password-change, preference, logout-timestamp and business-unit checks further down do the
	 * same.
	 */
	@Override
	public Language getLanguageFromSystemUser(String userName) throws ServerArchipelException {
		return applicationAccessMgr.getLanguageFromSystemUser(userName);
	}

	@Override
	public String getSysUserFullName(String userName) throws ServerArchipelException {
		return applicationAccessMgr.getSysUserFullName(userName);
	}

	@Override
	public void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword)
			throws ServerArchipelException {
		applicationAccessMgr.changeSystemUserPassword(userName, oldPassword, newPassword, retypePassword);
		
	}

	@Override
	public Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException {
		return applicationAccessMgr.getSystemUserPreferences(sysUserID);
	}

	@Override
	public SysUserProfile getSysUserDetailsForAuthentication(String userName) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getSysUserDetailsForAuthentication(userName));
	}

	/**
	 * Reads the stored count of incorrect logins through the server session. This count is
	 * separate from the in-memory invalidLoginCounter map.
	 */
	@Override
	public int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException {
		return serverSessionMgr.callInServerSession(mgr -> (mgr).getIncorrectLoginsSincePwChange(domainUserName));
	}

	/**
	 * Changes the stored count only; the in-memory counter is not touched here.
	 */
	@Override
	public void increaseFailedLogins(String domainUserName) throws ServerArchipelException {
		serverSessionMgr.runInServerSession(mgr -> (mgr).increaseFailedLogins(domainUserName));
	}

	@Override
	public void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException {
		serverSessionMgr.runInServerSession(mgr -> (mgr).resetIncorrectLogins(sysUserDomainID));
	}

	@Override
	public void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException {
		applicationAccessMgr.updateSystemUserLogoutTimestamp(systemUserID);
	}
	
	@Override
    public boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException {
        return applicationAccessMgr.existsBusinessUnitForUserGroup(buID, userGroupID);
    }
	
	/**
	 * Returns the secret held by serverMgr, with no server session or lock involved.
	 */
	@Override
	public String getJwtSecret() {
		return serverMgr.getJwtSecret();
	}
}
