package obvatia.bl.applicationaccess;

import obvatia.bl.GenericManager;
import obvatia.bl.Main;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.ServerMgr;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.AuthenticationMgr;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.bl.session.Session;
import obvatia.bl.session.SessionManagementService;
import obvatia.bl.session.UserSession;
import obvatia.dal.AbsPropagation;
import obvatia.dal.AbsTransactional;
import obvatia.dal.applicationaccess.PDAppServerCluster;
import obvatia.dal.applicationaccess.PDApplicationServer;
import obvatia.dal.applicationaccess.PDBusinessUnitPerUserGroup;
import obvatia.dal.applicationaccess.PDDialogs;
import obvatia.dal.applicationaccess.PDSysUserProfile;
import obvatia.dal.customer.PDLanguage;
import obvatia.dal.plant.PDBusinessUnit;
import obvatia.dal.plant.PDPlant;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.WsEndpoint;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.InvalidWorkstationException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.proxy.AngularAppCode;
import obvatia.proxy.MobileAppCode;
import obvatia.server.SystemSettingsAndModulesMgr;
import obvatia.util.ABSCripto;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.time.LocalDateTime;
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

	private static final Logger logger = LogManager.getLogger();

	private PDDialogs pdDialogs;
	private PDBusinessUnitPerUserGroup pdBusinessUnitPerUserGroup;
	private PDApplicationServer pdApplicationServer;
	private PDPlant pdPlant;
	private PDBusinessUnit pdBusinessUnit;
	private PDLanguage pdLanguage;
	private PDAppServerCluster pdAppServerCluster;
	private PDSysUserProfile pdSYSUser;
	private ServerMgr serverMgr;
	private ServerSessionMgr serverSessionMgr;
	private AuthenticationMgr authenticationMgr;
	private SystemSettingsAndModulesMgr systemSettingsAndModulesMgr;

	public void synchronizePlantsWithLicensePlants(boolean isRcVersionOrDebugMode, List<Plant> allDatabasePlants, PlantInfo licensePlantInfo) throws ServerArchipelException {

		Plant blPlant = new Plant(0);
		blPlant.fillDefaultValues();
		blPlant.setCode(licensePlantInfo.getCode());
		blPlant.setName(licensePlantInfo.getName());

		try {
			if (isRcVersionOrDebugMode) {
				// Thrown on purpose so RC or debug runs skip the database lookup and fall into the
				// catch, which only resolves the ID from the plants already loaded.
				throw new Exception("exc disable insert/update Plant");
			}
			Plant plant = pdApplicationServer.getPlant(blPlant.getCode());
			if (plant.getID() > 0L) {
				// plant exists already
				blPlant.setID(plant.getID());
				licensePlantInfo.setID(blPlant.getID());
			}
		} catch (Exception ex) {

			// Matches the license plant by code against the loaded plants; the first match
			// supplies the ID.
			for (int p = 0; p < allDatabasePlants.size(); p++) {
				Plant plant = allDatabasePlants.get(p);
				if (plant.getCode().equals(blPlant.getCode())) {
					licensePlantInfo.setID(plant.getID());
					break;
				}
			}
			// An ID still at zero means no existing plant carried this code; this is only logged
			// and never stops startup.
			if (licensePlantInfo.getID() == 0) {
				ExceptionHandlerServer.addToLogOnly("License module internal error or you run in DEBUG mode! Plant Code " + licensePlantInfo.getCode() + " cannot be inserted. Retrieving existing ID failed.");

			}

			// Also reached when the lookup itself threw outside RC or debug mode.
			if (!isRcVersionOrDebugMode) {
				createPlant(licensePlantInfo);
			}
		}

	}

	public void synchronizeDialogsWithLicenseDialogs(List<PersistentObject> addedObjectList, List<Dialogs> allDatabaseDlgs, PlantInfo licensePlantInfo, List<String> allDlgsSaved) throws ServerArchipelException {

		for (obvatia.bl.Module licensedModuleOfPlant : licensePlantInfo.getModuleList()) {

			for (Dialogs dialogLinkedToModule : licensedModuleOfPlant.getDialogList()) {

				// Dialogs are matched by code; the first database dialog with the same code wins.
				Dialogs oldDlgFromDb = allDatabaseDlgs.stream().filter(dbDialog -> dbDialog.getCode().equals(dialogLinkedToModule.getCode())).findFirst().orElse(null);

				if (oldDlgFromDb == null) {
					// dialog is new so create it
					long id = pdDialogs.createInfo(dialogLinkedToModule);
					dialogLinkedToModule.setID(id);
					allDlgsSaved.add(dialogLinkedToModule.getCode());
					addedObjectList.add(dialogLinkedToModule);
					// Adding the new dialog to the database list lets a later module listing the
					// same code take the update branch instead of creating a duplicate.
					allDatabaseDlgs.add(dialogLinkedToModule);
				} else {
					dialogLinkedToModule.setID(oldDlgFromDb.getID());
					// The report server cluster comes from the stored dialog, so the license data
					// never overwrites it.
					dialogLinkedToModule.setReportServerCluster(oldDlgFromDb.getReportServerCluster());

					// Stores only when the license or dialog set changed since the last run, and
					// only once per code across all modules, tracked through allDlgsSaved.
					if (! serverMgr.isSameLicenseAndDialogsAsBefore() && !allDlgsSaved.contains(dialogLinkedToModule.getCode())) {
						pdDialogs.store(dialogLinkedToModule);
						allDlgsSaved.add(dialogLinkedToModule.getCode());
					}
				}
			}
		}

	}

	@Override
	public void createPlant(PlantInfo plantInfo) throws ServerArchipelException {
		// Loads the existing plant row by the license plant ID and reactivates it; no new row is
		// inserted here.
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
		// A cluster ID of zero or below never has a master; returns false without touching the
		// database.
		if (clusterId <= 0) {
			return false;
		}
		boolean masterOk = false;
		try {
			//choose server within same cluster
			AppServerCluster appServerCluster = new AppServerCluster(clusterId);
			// The NOWAIT lock makes a concurrent contender fail at once instead of blocking; that
			// failure lands in the catch below and the method returns false.
			pdAppServerCluster.lockAndGetUpdateInfo(appServerCluster, "NOWAIT");
			long registeredDBObjectID = applicationAccessService.getApplicationServerID(hostName, serverPort);
			long newClusterId = appServerClusterID;
			if (clusterId == newClusterId) {
				pdAppServerCluster.loadInfo(appServerCluster);

				// Takes over when there is no master, when this server already is the master, or
				// when the current master is the one the caller last saw, so a stale master can be
				// replaced.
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
		// The name comparison is exact and case sensitive.
		boolean isAbsAdmUser = (sysUserProfile != null &&
				sysUserProfile.getName() != null &&
				sysUserProfile.getName().equals("ABSADM"));


		if (sysUserProfile == null || isAbsAdmUser) // We don't want to lock ABSADM
			return;

		sysUserProfile.setLastIncorrectLoginTimeStamp(Timestamp.valueOf(LocalDateTime.now()));
		// keep the previous updater and timestamp to write them back after the update
		long updatedBySystemUserID = sysUserProfile.getUpdatedBySystemUserID();
		Timestamp previousTimestamp = sysUserProfile.getTimestamp();
		// Without a plant the retry setting cannot be read, so only the failure time is recorded;
		// the counter is not raised and the user is never locked.
		if (plantForSystemSetting == null) {
			genericUpdate(sysUserProfile);
			pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			return;
		}

		int maxInvalidRetries = systemSettingsAndModulesMgr.getIntSettingValue(plantForSystemSetting, "MAXINVALIDPASSWRETRIES");

		// The per-profile count is raised before the zero check, so it grows even when lockout is
		// off.
		sysUserProfile.setIncorrectLoginsSincePwChange((short) (sysUserProfile.getIncorrectLoginsSincePwChange() + 1));
		// A retry limit of zero disables lockout.
		if (maxInvalidRetries == 0) {
			genericUpdate(sysUserProfile);
			pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
			return;
		}

		authenticationMgr.incrementInvalidLoginCounter(sysUserProfile.getID());

		// Lockout uses the counter kept by authenticationMgr, not the profile field; it is cleared
		// on lockout so it starts from zero again.
		if (authenticationMgr.getInvalidLoginCounter(sysUserProfile.getID()) >= maxInvalidRetries) {
			sysUserProfile.setLockedOut(true);
			authenticationMgr.clearInvalidLoginCounter(sysUserProfile.getID());
		}

		genericUpdate(sysUserProfile);
		pdSYSUser.updateSystemUserAndTimestamp(sysUserProfile.getID(), updatedBySystemUserID, previousTimestamp);
	}
	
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
			// Any failure after the session exists logs that session out, so no half-built session
			// stays registered.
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
			if (!sysUserProfile.isActive())
				throw new InactiveSysUserException();
			return sysUserProfile;
		} catch (InvalidSysUserException iue) {
			ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
			// The profile is looked up by name alone to record the failed attempt; invalidLogin
			// returns at once when it is null, as for an unknown user.
			invalidLogin(null, getSysUserProfile(userName));
			throw iue;
		} catch (InactiveSysUserException isue) {
			ExceptionHandlerServer.addToLog(isue.getMessage());
			invalidLogin(null, getSysUserProfile(userName));
			throw isue;
		}
	
	}
	
	@Override
	public UserSession loginTransparentUser(String userName,String passwordDecrypted, String stationNo, String ipAddress) throws ServerArchipelException {
		Session session = null;
		try {
			// Looked up by name without the password first, so a wrong password can still be
			// charged to this user below.
			SysUserProfile sysUserProfile = pdSYSUser.findSysUser(userName);
			Workstation ws = applicationAccessService.getWorkstationForLoginWebMobileUser(stationNo);
			BusinessUnit bu = pdBusinessUnitPerUserGroup.getFirstBusinessUnitForSystemUser(sysUserProfile.getID());
			// A user without any business unit cannot log in here.
			if (bu == null) {
				throw new InvalidSysUserException("User don't have access to a business unit!");
			}
			pdBusinessUnit.loadInfo(bu);
			pdPlant.loadInfo(bu.getPlant());
			
			try {
				SysUserProfile sysUserProfile2 = pdSYSUser.findSysUser(userName, passwordDecrypted);
				sysUserProfile = sysUserProfile2;
			} catch (InvalidSysUserException iue) {
				// Runs with the business unit's plant, so the plant's MAXINVALIDPASSWRETRIES
				// setting applies and lockout is possible.
				invalidLogin(bu.getPlant(), sysUserProfile);
				ExceptionHandlerServer.addToLog("Invalid login. Please check system user, password and workstation in configuration.");
				throw iue;
			}
		
			// An existing session for the same user, workstation and IP address is reused instead
			// of opening a second one.
			Session existingSession = serverSessionMgr.getExistingTransparentSession(sysUserProfile.getID(), ws.getID(), ipAddress);
			if (existingSession != null) {
				return existingSession.toUserSession();
			}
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

	@Override
	@AbsTransactional(doCommit = true, throwToCaller = Exception.class)
	public UserSession loginAngularWebAppUser(AngularSessionInfoDTO sessionInfo, boolean refreshBuWs) throws Exception {
		Session session = null;
		SysUserProfile sysUserProfile = null;
		sysUserProfile = getSystemUserProfile(sessionInfo);
		// Only RERE takes its single-task flag from the user group; every other Angular app, and a
		// missing app code, is forced to single task.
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
				// Refreshing a reused session copies the business unit and workstation of the
				// current request session onto it and updates the user entry with that
				// workstation.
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
			// A null session from the session service ends the login with a null result and
			// registers nothing.
			if (session == null) {
				return null;
			}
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

	@Override
	@AbsTransactional(doCommit = true, throwToCaller = Exception.class)
	public synchronized UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception {
		String userName = mobileDeviceInfo.getMobileUser();
		String passwordDecrypted = ABSCripto.decryptPassword(mobileDeviceInfo.getPassword());
		SysUserProfile sysUserProfile = null;
		MobileDevice mobileDevice = null;
		Session session = null;
		SessionManagementService sessionManagement = Main.getBean(SessionManagementService.class);
		// Only BPA and TLA sessions count toward peak users, last login info and the concurrent
		// login check.
		boolean sessionCountable = mobileDeviceInfo.getAppCode().equals(MobileAppCode.BPA.getCode()) || mobileDeviceInfo.getAppCode().equals(MobileAppCode.TLA.getCode());
		try {
			// An empty or missing user or password is rejected with ERR_LOGIN_001 before any
			// database work.
			if (mobileDeviceInfo.getMobileUser() == null || "".equals(mobileDeviceInfo.getMobileUser()) || mobileDeviceInfo.getPassword() == null || "".equals(mobileDeviceInfo.getPassword())) {
				throw new WebServicesException("ERR_LOGIN_001");
			}
			// Minus one marks whichever of the plant or business unit is not validated for this
			// app; ECA fills only the business unit, every other app only the plant.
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
				// A BPA session opened for another business unit is logged out and replaced by a
				// new one.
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
			// Business unit and plant data are set before the session is added to the session list
			// and the user list.
			sessionManagement.setBuAndPlantData(mobileDeviceInfo, session, plantId, mobileDevice, bussinessUnitID);
			serverSessionMgr.getAllSessions().add(session);
			if (serverSessionMgr.getServerLogLevel() == 1) {
				ExceptionHandlerServer.displayTimeAndMemory(false, "MOBILE USER LOGGED IN--> ");
			}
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

}
