package obvatia.bl.session;

import obvatia.bl.HelperService;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.ApplicationAccessMgr;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.dal.garment.PDMobileDevice;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.FirebaseInfoDTO;
import obvatia.exceptions.ChangePasswordException;
import obvatia.exceptions.LicenseException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.SysUserAlreadyLoggedInException;
import obvatia.exceptions.WebServicesException;
import obvatia.spring.IABSInjectable;
import obvatia.util.ABSResourceBundle;

import org.springframework.stereotype.Service;

/**
 * Opens and finds the sessions of the logins (desktop, mobile apps, Angular web apps, Firebase),
 * and checks that a login is allowed: by the licence first of all. No licence grants a plant,
 * the login is refused with LicenseException.
 */
@Service
public class SessionManagementService implements IABSInjectable {

	/** ChangePasswordException: the user must change the password at this login. */
	public static final int CHANGE_PASSWORD_AT_LOGIN = 1;

	private ServerSessionMgr serverSessionMgr;
	private ServerMgr serverMgr;
	private ApplicationAccessMgr applicationAccessMgr;
	private PDMobileDevice pdMobileDevice;

	/**
	 * The licence must grant at least one plant for a user to work.
	 * @param res the messages of the caller, null for the server's
	 * @param transparent a login of a web or mobile app
	 */
	public void checkLogin(ABSResourceBundle res, SysUserProfile sysUserProfile, boolean transparent) throws ServerArchipelException {
		// Only the plants of the latest licence info count. An empty list refuses every login, and
		// transparent changes only the wording of the message.
		if (serverMgr.getLatestLicInfo().getPlants().isEmpty()) {
			throw new LicenseException("No valid licence: " + (transparent ? "the app user " : "the user ") + sysUserProfile.getName()
					+ " cannot log in");
		}
	}

	/**
	 * Stores how many single-task and full users are connected now.
	 */
	public void updateTotalPeakUsers() throws ServerArchipelException {
		long single = 0;
		long full = 0;
		for (Session session : serverSessionMgr.getAllSessions()) {
			// The server's own session and sessions without a user profile are not users, so
			// neither count includes them.
			if (session == serverSessionMgr.getServerSession() || session.getSysUserProfile() == null) {
				continue;
			}
			// Each session counts once, so a user logged in from two places counts twice.
			if (session.getSysUserProfile().isSingleTaskSysUser()) {
				single++;
			} else {
				full++;
			}
		}
		applicationAccessMgr.storeUsers(single, full);
	}

	/**
	 * The administrator works from one place at a time.
	 */
	public void chekifABSADMisAlreadyConnected(SysUserProfile sysUserProfile) throws ServerArchipelException {
		for (Session session : serverSessionMgr.getAllSessions()) {
			// Nothing here checks that the profile is the administrator: any existing session of
			// the same user ID refuses the login. The exception carries the workstation of the
			// session found.
			if (session.getSysUserProfile() != null && session.getSysUserProfile().getID() == sysUserProfile.getID()) {
				throw new SysUserAlreadyLoggedInException(session.getWorkstationCode());
			}
		}
	}

	public void checkIfUserShouldBeForecedToChangeItsPassword(SysUserProfile sysUserProfile) throws ServerArchipelException {
		if (sysUserProfile.isChangePasswordNexLogin()) {
			throw new ChangePasswordException(CHANGE_PASSWORD_AT_LOGIN, "The password of " + sysUserProfile.getName() + " must be changed");
		}
	}

	public void doChecksForPasswordChange(SysUserProfile sysUserProfile, Plant plant) throws ServerArchipelException {
		// Only the change-at-next-login flag is checked; the plant plays no part.
		checkIfUserShouldBeForecedToChangeItsPassword(sysUserProfile);
	}

	/*
	 * Desktop logins.
	 */

	/**
	 * On a reconnect, the session the user still has from the same address and port.
	 */
	public UserSession getExistingSession(String userName, String ipAddress, int portClient, boolean isReconnect, SysUserProfile sysUserProfile,
			Workstation workstation) {
		// A fresh login never reuses a session.
		if (!isReconnect) {
			return null;
		}
		for (Session session : serverSessionMgr.getAllSessions()) {
			// The port must match as well, so two clients of one user at one address are separate
			// sessions. Objects.equals lets a null address match a null address.
			if (isOfUser(session, sysUserProfile) && java.util.Objects.equals(session.getIPAddress(), ipAddress) && session.getPortClient() == portClient) {
				return session.toUserSession();
			}
		}
		return null;
	}

	public Session createSession(String ipAddress, int portClient, boolean isConversion, SysUserProfile sysUserProfile, Workstation workstation,
			long sessionID) throws ServerArchipelException {
		Session session = new Session(sessionID, sysUserProfile, isConversion, workstation, ipAddress, portClient);
		if (workstation != null) {
			session.updateBusinessUnit(workstation.getBusinessUnit());
		}
		session.updateCurrentLanguage(sysUserProfile.getLanguage());
		// Only desktop sessions are added to the session list here; the mobile, Firebase and
		// Angular create methods return the session without adding it.
		serverSessionMgr.getAllSessions().add(session);
		return session;
	}

	/**
	 * The name the server window shows for the place of the login: the mobile device (or its
	 * code), else the workstation.
	 */
	public String getStationName(DTOMobileDeviceInfo mobileDeviceInfo, MobileDevice mobileDevice, Workstation workstation, boolean mobile) {
		if (mobile) {
			if (mobileDevice != null) {
				return "Mobile device " + mobileDevice.getID();
			}
			// With neither a device nor device info the name is empty.
			return mobileDeviceInfo == null ? "" : mobileDeviceInfo.getMobileDeviceCode();
		}
		return workstation == null ? "" : workstation.getDescription();
	}

	/**
	 * A workstation without time zone works in the time zone of its plant.
	 */
	public void updateWorkstationTimezone(Session session) {
		Workstation workstation = session.getWorkstation();
		// An empty time zone counts as none. A time zone already set is never overwritten, and the
		// workstation object itself is changed.
		if (workstation != null && (workstation.getTimezone() == null || workstation.getTimezone().isEmpty())
				&& session.getCurrentBusinessUnit() != null && session.getCurrentBusinessUnit().getPlant() != null) {
			workstation.setTimezone(session.getCurrentBusinessUnit().getPlant().getTimezone());
		}
	}

	/*
	 * Mobile app logins.
	 */

	/**
	 * @return the ID of the business unit of the code
	 * @throws WebServicesException ERR_LOGIN_002 for an unknown code
	 */
	public long validateBusinessUnit(String buCode) throws WebServicesException {
		return idByCode("BUSINESSUNIT", "BUSINESSUNIT_ID", buCode);
	}

	/**
	 * @return the ID of the plant the device says it works in
	 * @throws WebServicesException ERR_LOGIN_002 for an unknown plant
	 */
	public long validatePlant(DTOMobileDeviceInfo mobileDeviceInfo) throws WebServicesException {
		return idByCode("PLANT", "PLANT_ID", mobileDeviceInfo.getPlantCode());
	}

	private static long idByCode(String table, String idColumn, String code) throws WebServicesException {
		try {
			// A null code gives -1 without querying. Any ID not above zero counts as unknown, and
			// a database failure gives the same error code with the cause attached.
			long id = code == null ? -1 : HelperService.getIDByCode(table, "CODE", idColumn, code);
			if (id <= 0) {
				throw new WebServicesException("ERR_LOGIN_002");
			}
			return id;
		} catch (ServerArchipelException e) {
			throw new WebServicesException("ERR_LOGIN_002", e);
		}
	}

	/**
	 * @return the device, which must belong to the plant
	 * @throws WebServicesException ERR_LOGIN_003 for an unknown device or one of another plant
	 */
	public MobileDevice validateMobileDevice(DTOMobileDeviceInfo mobileDeviceInfo, long plantID) throws WebServicesException {
		try {
			// A positive device ID takes precedence over the code; the code is looked up only
			// within the plant.
			MobileDevice device = mobileDeviceInfo.getMobileDeviceID() > 0 ? applicationAccessMgr.genericLoad(mobileDeviceInfo.getMobileDeviceID(), MobileDevice.class)
					: pdMobileDevice.getMobileDevice(mobileDeviceInfo.getMobileDeviceCode(), plantID);
			// A device with no plant passes for any plant; only a device of another plant is
			// refused.
			if (device == null || device.getPlant() != null && device.getPlant().getID() != plantID) {
				throw new WebServicesException("ERR_LOGIN_003");
			}
			return device;
		} catch (ServerArchipelException e) {
			throw new WebServicesException("ERR_LOGIN_003", e);
		}
	}

	public UserSession getExistingMobileSession(DTOMobileDeviceInfo mobileDeviceInfo, SysUserProfile sysUserProfile, MobileDevice mobileDevice) {
		for (Session session : serverSessionMgr.getAllSessions()) {
			// The same device includes the case of no device on both sides.
			if (session instanceof MobileUserSession && isOfUser(session, sysUserProfile)
					&& sameDevice(((MobileUserSession) session).getMobileDevice(), mobileDevice)) {
				return session.toUserSession();
			}
		}
		return null;
	}

	public Session createMobileSession(DTOMobileDeviceInfo mobileDeviceInfo, SysUserProfile sysUserProfile, MobileDevice mobileDevice, long sessionID) {
		MobileUserSession session = new MobileUserSession(sessionID, sysUserProfile);
		session.setMobileDevice(mobileDevice);
		session.setType(SessionType.TRANSPARENT);
		session.updateCurrentLanguage(sysUserProfile.getLanguage());
		return session;
	}

	/**
	 * The session works in the business unit given by the app (ECA's validated one, else the one
	 * whose code the app sends, which a later BPA login compares), else in the plant of the
	 * device or of the app.
	 */
	public void setBuAndPlantData(DTOMobileDeviceInfo mobileDeviceInfo, Session session, long plantID, MobileDevice mobileDevice, long businessUnitID)
			throws ServerArchipelException {
		// A unit ID not above zero means none was given; the code the app sent is tried next.
		if (businessUnitID <= 0 && mobileDeviceInfo.getBuCode() != null) {
			businessUnitID = HelperService.getIDByCode("BUSINESSUNIT", "CODE", "BUSINESSUNIT_ID", mobileDeviceInfo.getBuCode());
		}
		// Once a unit is found, the device's plant and plantID are ignored.
		if (businessUnitID > 0) {
			session.updateBusinessUnit(applicationAccessMgr.genericLoad(businessUnitID, BusinessUnit.class));
			return;
		}
		// The device's plant takes precedence over the plant the app sent.
		long plant = mobileDevice != null && mobileDevice.getPlant() != null ? mobileDevice.getPlant().getID() : plantID;
		if (plant > 0) {
			// A new BusinessUnit carrying only the plant, so the session has a plant but no real
			// unit.
			BusinessUnit businessUnit = new BusinessUnit();
			businessUnit.setPlant(applicationAccessMgr.genericLoad(plant, Plant.class));
			// With no unit and no plant above zero, the session keeps whatever unit it already
			// had.
			session.updateBusinessUnit(businessUnit);
		}
	}

	/*
	 * Firebase and Angular web app logins.
	 */

	public UserSession getExistingFirebaseSession(FirebaseInfoDTO firebaseInfoDTO, SysUserProfile sysUserProfile) {
		for (Session session : serverSessionMgr.getAllSessions()) {
			// A Firebase session is a mobile session with no device; the first such session of the
			// user matches.
			if (session instanceof MobileUserSession && ((MobileUserSession) session).getMobileDevice() == null && isOfUser(session, sysUserProfile)) {
				return session.toUserSession();
			}
		}
		return null;
	}

	public Session createFirebaseSession(FirebaseInfoDTO firebaseInfoDTO, SysUserProfile sysUserProfile, long sessionID) {
		// Passing no device is what lets getExistingFirebaseSession tell this session apart from
		// device logins.
		return createMobileSession(null, sysUserProfile, null, sessionID);
	}

	/**
	 * The session works in the business unit of the server's own session.
	 */
	public void setBuAndPlantDataForSession(Session session) {
		Session serverSession = serverSessionMgr.getServerSession();
		// A unit already set is kept; without a server session nothing changes.
		if (session.getCurrentBusinessUnit() == null && serverSession != null) {
			session.updateBusinessUnit(serverSession.getCurrentBusinessUnit());
		}
	}

	public UserSession getExistingAngularAppSession(AngularSessionInfoDTO sessionInfo, SysUserProfile sysUserProfile) {
		for (Session session : serverSessionMgr.getAllSessions()) {
			// Angular sessions are the transparent sessions that are not MobileUserSession, which
			// keeps them apart from mobile and Firebase ones.
			if (session.getType() == SessionType.TRANSPARENT && !(session instanceof MobileUserSession) && isOfUser(session, sysUserProfile)) {
				return session.toUserSession();
			}
		}
		return null;
	}

	/**
	 * A session of the web app user at the workstation and business unit of the REST request's
	 * session.
	 */
	public Session createAngularAppSession(AngularSessionInfoDTO sessionInfo, SysUserProfile sysUserProfile, long sessionID, Session restSession) {
		// Port 0. Without a REST session, the workstation and address are both null.
		Session session = new Session(sessionID, sysUserProfile, false, restSession == null ? null : restSession.getWorkstation(),
				restSession == null ? null : restSession.getIPAddress(), 0);
		session.setType(SessionType.TRANSPARENT);
		session.updateCurrentLanguage(sysUserProfile.getLanguage());
		setBusinessUnitAndWokstation(sessionInfo, session, restSession == null ? null : restSession.getWorkstation());
		return session;
	}

	/**
	 * The session works at the workstation (when given) and in its business unit.
	 */
	public void setBusinessUnitAndWokstation(AngularSessionInfoDTO sessionInfo, Session session, Workstation workstation) {
		// Without a workstation the session's unit is left as it was.
		if (workstation != null) {
			session.setWorkstation(workstation);
			session.updateBusinessUnit(workstation.getBusinessUnit());
		}
	}

	private static boolean isOfUser(Session session, SysUserProfile sysUserProfile) {
		// Sessions without a profile never match, and users are matched by ID, not by object
		// identity.
		return session.getSysUserProfile() != null && session.getSysUserProfile().getID() == sysUserProfile.getID();
	}

	private static boolean sameDevice(MobileDevice a, MobileDevice b) {
		return a == null ? b == null : b != null && a.getID() == b.getID();
	}
}
