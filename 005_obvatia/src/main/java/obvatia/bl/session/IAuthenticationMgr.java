/*
 * Contract for authenticating users and opening their sessions. It covers password checks and
 * changes, failed-login counting, workstation and business-unit lists shown at login, and several
 * login entry points. Each login entry point returns a UserSession, and logout ends one by its
 * UUID. Most methods declare ServerArchipelException; the login variants for web, mobile, Angular,
 * Firebase and transparent clients declare plain Exception instead.
 */
package obvatia.bl.session;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.customer.Language;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;

public interface IAuthenticationMgr {

	long addWorkstationForLogin(Workstation ws) throws ServerArchipelException;

	/**
	 * Takes the old password, the new one and its retyped copy as separate arguments.
	 */
	void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword) throws ServerArchipelException;

	boolean checkIfCanLoginToAppServer(String systemuser, String password, String workstation) throws ServerArchipelException, WebServicesException;

	SysUserProfile checkUserPassCombination(String user, String pass) throws ServerArchipelException;

	/**
	 * Unlike checkUserPassCombination, it also takes a retry limit and whether a captcha was
	 * solved.
	 */
	SysUserProfile checkUserPassSecured(String user, String pass, int maxRetries, boolean solvedCaptcha) throws ServerArchipelException;

	boolean existsBusinessUnitForUserGroup(long buID, long userGroupID) throws ServerArchipelException;

	long getActiveConnectionsCount();

	List<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException;

	List<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException;

	Workstation getExistingWorkstation(String description) throws ServerArchipelException;

	/**
	 * Failed-login counts are read and increased by domain user name, but resetIncorrectLogins
	 * clears them by domain ID, so callers need both identifiers.
	 */
	int getIncorrectLoginsSincePwChange(String domainUserName) throws ServerArchipelException;

	String getJwtSecret();

	Language getLanguageFromSystemUser(String userName) throws ServerArchipelException;

	SysUserProfile getSysUserDetailsForAuthentication(String userName) throws ServerArchipelException;

	String getSysUserFullName(String userName) throws ServerArchipelException;

	Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException;

	Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException;

	void increaseFailedLogins(String domainUserName) throws ServerArchipelException;

	boolean isLDAPModule();

	/**
	 * Takes the client-side UserSession copy, not the server Session.
	 */
	boolean isLogoutWebMobileUser(UserSession userSession) throws ServerArchipelException;

	/**
	 * Shorter overload. The longer one adds the auto-login, password-change check, touch-screen,
	 * login plant and reconnect arguments.
	 */
	UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName) throws RemoteException, ServerArchipelException;

	UserSession login(String userName, String password, boolean onlySysAdmin, String stationNumber, String ipAddress, int portClient, String clientVersion, boolean isConversion, boolean searchSettingsByComputerName, boolean isAutoLogin, boolean checkChangePassword, boolean touchScreen, long loginPlantId, boolean isReconnect) throws RemoteException, ServerArchipelException;

	/**
	 * This and the following login variants declare throws Exception, unlike the two login
	 * overloads, which declare RemoteException and ServerArchipelException.
	 */
	UserSession loginAngularWebAppUser(AngularSessionInfoDTO sessionInfo, boolean refreshBuWs) throws Exception;

	UserSession loginFirebaseUser(FirebaseInfoDTO firebaseInfoDTO) throws Exception;

	UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception;

	UserSession loginTransparentUser(String userName, String passwordDecrypted, String stationNo, String ipAddress, boolean reconnect) throws Exception;

	UserSession loginWebMobileUser(String mobileUser, String password, String stationNo) throws Exception;

	/**
	 * Has exactly the same parameter list as loginWebMobileUser.
	 */
	UserSession loginWebMobileUser2(String mobileUser, String password, String stationNo) throws Exception;

	/**
	 * Identifies the session by its UUID string and declares no checked exception.
	 */
	void logout(String sessionUUID);

	void resetIncorrectLogins(long sysUserDomainID) throws ServerArchipelException;

	/**
	 * Takes the numeric session ID, whereas logout takes the UUID.
	 */
	void setStationName(long sessionID, String stationNumber) throws ServerArchipelException;

	/**
	 * Takes the system user ID, not a session, so it is keyed per user.
	 */
	void updateSystemUserLogoutTimestamp(long systemUserID) throws ServerArchipelException;

	void updateWorkstationForLogin(Workstation obj) throws ServerArchipelException;
}
