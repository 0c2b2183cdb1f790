/*
 * Declares the operations of an access manager: several login calls that return UserSession,
 * lookups and updates for SysUserProfile, UserGroup, Menu, Plant, BusinessUnit and Workstation
 * data, licensed Dialogs, print queue records, settings, and start and stop of progress monitoring
 * through a CallbackObject. It only declares signatures, so callers depend on an implementing
 * class. Most methods declare the checked ServerArchipelException. Methods with no throws clause
 * can fail only with unchecked exceptions, while loginAngularWebAppUser and loginMobileUser
 * declare plain Exception.
 */
package obvatia.bl.applicationaccess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import obvatia.bl.IGenericManager;
import obvatia.bl.PersistentObject;
import obvatia.bl.PlantInfo;
import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.bl.applicationaccess.webX.SystemUserWebGridSettings;
import obvatia.bl.garment.Flag;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.Plant;
import obvatia.bl.session.DatabaseSettings;
import obvatia.bl.session.DatabaseSettingsLoggingInfo;
import obvatia.bl.session.UserSession;
import obvatia.callback.CallbackObject;
import obvatia.dto.AngularSessionInfoDTO;
import obvatia.dto.DTOCode;
import obvatia.dto.DTOMobileDeviceInfo;
import obvatia.dto.plant.DTOBusinessUnit;
import obvatia.exceptions.InactiveSysUserException;
import obvatia.exceptions.InvalidSysUserException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.license.LicInfo;
import obvatia.util.InternalImage;
import obvatia.util.SelectionCriteria;
import obvatia.dto.applicationaccess.webX.SystemUserSettingsDTO;

/**
 * Extends IGenericManager, so an implementing class must also provide whatever that interface
 * declares.
 */
public interface IApplicationAccessMgr extends IGenericManager {

	/**
	 * Takes and returns nothing and has no throws clause, so a caller learns of a failure only
	 * through an unchecked exception.
	 */
	void addPeakUsersTotalsRow();

	/**
	 * The parameter is typed PersistentObject, so the compiler accepts any persistent object here;
	 * the long result is the only value handed back.
	 */
	long addSystemUser(PersistentObject obj) throws ServerArchipelException;

	/**
	 * Takes the new password twice, as newPassword and retypePassword, and all four arguments are
	 * Strings, so the compiler cannot catch them being swapped.
	 */
	void changeSystemUserPassword(String userName, String oldPassword, String newPassword, String retypePassword) throws ServerArchipelException;

	void checkDatabaseSettingsNlsTerritory();

	/**
	 * Takes an int action and returns an int, and this interface defines the values of neither.
	 */
	int copyPurgeTableConfigurationPerPlant(long sourcePlantID, long destinationPlantId, int action) throws ServerArchipelException;

	void createClientLogPriorityMessage(String message, String logSource) throws ServerArchipelException;

	void createPlant(PlantInfo plantInfo) throws ServerArchipelException;

	/**
	 * Single-object overload: besides the label arguments it takes an issue date as a long, a
	 * garment sequence number, an invoice BusinessUnit and a free-of-charge flag, and it returns
	 * one PrintQueue.
	 */
	PrintQueue createPrinterQueueRecord(PersistentObject po, int labelTypePrintQueue, long labelPrinterID, long labelLayoutID, int quantity, long lissueDate, int garmentSequenceNumber, BusinessUnit invoiceBU, boolean freeOfCharge) throws ServerArchipelException;

	/**
	 * List overload: it leaves out the issue date, sequence number and invoice BusinessUnit, and
	 * it returns a List of PrintQueue; the wildcard accepts a list of any PersistentObject
	 * subtype.
	 */
	List<PrintQueue> createPrinterQueueRecord(List<? extends PersistentObject> pos, int labelTypeCodeOrName, long labelPrinterID , long labelLayoutID, int quantity, boolean freeofCharge) throws ServerArchipelException;

	void deleteBusinessUnitPerUserGroup(long userGroupID, long businessUnitID) throws ServerArchipelException;

	void deleteSystemUser(long id) throws ServerArchipelException;

	/**
	 * The settings are nested first by Plant and then by String key; the result is a list of
	 * Strings.
	 */
	List<String> exportSystemSettings(Map<Plant, Map<String, SystemSettingMin>> systemSettingsHT, String fileName) throws ServerArchipelException;

	void fillTimezoneInPlantTable(String timezone) throws ServerArchipelException;

	BIUserAccess findBIUser(String userName) throws ServerArchipelException;

	SysUserProfile getABSSysUser() throws ServerArchipelException;

	/**
	 * Has no throws clause, unlike most of its neighbours.
	 */
	PersistentObject getAbsLogStackTrace(long absLogId);

	ArrayList<Long> getAllBusinessUnitIdsPerUserGroup(long userGroupID) throws ServerArchipelException;

	/**
	 * Returns a raw List, so its elements come back as Object and need a cast, whereas the method
	 * above returns typed Long IDs.
	 */
	List getAllBusinessUnitPerUserGroup(long userGroupID) throws ServerArchipelException;

	ArrayList<DTOBusinessUnit> getAllBusinessUnitsForLogin() throws ServerArchipelException;

	List<Dialogs> getAllLicensedDialogs(SelectionCriteria sc) throws ServerArchipelException;

	List<Dialogs> getAllLicensedDialogsForPlant(SelectionCriteria sc, long plantID) throws ServerArchipelException;

	/**
	 * Has the same parameters and return type as updateAllMenusPerUserGroup.
	 */
	List<Menu> getAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException;

	/**
	 * Returns a raw ArrayList, so the compiler does not check the element type.
	 */
	ArrayList getAllPlantsForCopyPurgeConfiguration(long plantIdToBeExcluded) throws ServerArchipelException;

	List getAllPrintQueue(SelectionCriteria sc) throws ServerArchipelException;

	ArrayList<DTOCode> getAllWorkstationsForLogin() throws ServerArchipelException;

	String getApplicationServerHostname();

	Flag getAutoFlag(int autoFlagType) throws ServerArchipelException;

	ArrayList getAvailablePurgeTablesForPlant(long plantID, boolean onlyCount) throws ServerArchipelException;

	String getCandidateWorkstationIdentifier();

	DatabaseSettings getDatabaseSettings() throws ServerArchipelException;

	ArrayList getDetailsBundleProducts(SelectionCriteria sc, long customerID, long productID, boolean distinct, String shortDesc) throws ServerArchipelException;

	Workstation getExistingWorkstation(String description) throws ServerArchipelException;

	/**
	 * Maps Strings to Integer, so unboxing the null returned for a missing key into an int throws
	 * a NullPointerException.
	 */
	HashMap<String, Integer> getFormControls(long userId, String dialogCode) throws ServerArchipelException;

	List<Menu> getMenuCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException;

	List<Menu> getMenuTree(long plantID) throws ServerArchipelException;

	ArrayList<Menu> getMenuTreePerUserGroup(long userGroupID, long plantID) throws ServerArchipelException;

	String getMessageAtLogin() throws ServerArchipelException;

	/**
	 * Takes lists of dialog codes and plant IDs and returns, under each String key, a list of
	 * DTOCode.
	 */
	Map<String, List<DTOCode>> getNotLicensedWorkflowDialogs(List<String> dialogCodes, List<Long> plantIDs) throws ServerArchipelException;

	Plant getPlantForLogin(long plantID) throws ServerArchipelException;

	InternalImage getPlantLogo(long plantID) throws ServerArchipelException;

	ArrayList getPlantsForUserGroup(long userGroupID) throws ServerArchipelException;

	/**
	 * The count statement is passed as a plain String and the count comes back as a long.
	 */
	long getResultSqlCount(String sqlCountStatement) throws ServerArchipelException;

	SystemUserWebGridSettings getSavedSystemUserGridSettings(String component) throws ServerArchipelException;

	long getSequenceNextVal(String seqName) throws ServerArchipelException;

	String getSysUserFullName(String userName);

	SysUserProfile getSysUserProfile(String userName) throws ServerArchipelException;

	/**
	 * Overload of the one-argument form that also takes the password in decrypted form.
	 */
	SysUserProfile getSysUserProfile(String userName, String passwordDecrypted) throws ServerArchipelException;

	Map<String, SystemSettingMin> getSystemSettingListForPlantWithoutSession(Plant plant) throws ServerArchipelException;

	Map<String, SystemUserPreference> getSystemUserPreferences(long sysUserID) throws ServerArchipelException;

	ArrayList<SysUserProfile> getSystemUsersMinimalInfo(SelectionCriteria sc) throws ServerArchipelException;

	SysUserProfile getUserCredentialsForDomainLoginOrSSO(String domainUserName) throws ServerArchipelException;

	UserGroup getUserGroup(long userGroupID) throws ServerArchipelException;

	ArrayList getUserGroupsForPlant(long plantID) throws ServerArchipelException;

	Workstation getWorkstationByNumber(String stationNumber) throws ServerArchipelException;

	/**
	 * Takes a code and two booleans in a row; passing the booleans in the wrong order still
	 * compiles.
	 */
	Workstation getWsInfoForLogin(String code, boolean searchSettingsByComputerName, boolean fromLogin) throws ServerArchipelException;

	void invalidLogin(Plant plantForSystemSetting, SysUserProfile sysUserProfile) throws ServerArchipelException;

	boolean isAnyProcessInProgress() throws ServerArchipelException;

	boolean isUserAllowedToChangePassword(String userName, boolean forMenu) throws ServerArchipelException;

	boolean isUserGroupAllowInvoicedTill(long systemUserID) throws ServerArchipelException;

	DummyAppServerCluster loadAllShutDownClusterMessages() throws ServerArchipelException;

	/**
	 * Declares Exception rather than ServerArchipelException, so callers must catch or rethrow
	 * Exception itself.
	 */
	UserSession loginAngularWebAppUser(AngularSessionInfoDTO sessionInfo, boolean refreshBuWs) throws Exception;

	/**
	 * Like the Angular login above, it declares plain Exception.
	 */
	UserSession loginMobileUser(DTOMobileDeviceInfo mobileDeviceInfo) throws Exception;

	/**
	 * Takes four Strings (user name, decrypted password, station number and IP address), so the
	 * compiler cannot catch them being passed in the wrong order.
	 */
	UserSession loginTransparentUser(String userName,String passwordDecrypted, String stationNo, String ipAddress) throws ServerArchipelException;

	/**
	 * The station number comes first here but third in loginTransparentUser, and all the arguments
	 * are Strings, so a mix-up still compiles.
	 */
	UserSession loginWebMobileUser(String stationNo, String userName, String passwordDecrypted) throws ServerArchipelException;

	DatabaseSettingsLoggingInfo retrieveDatabaseLoggingSettings();

	/**
	 * The only method that also lists InvalidSysUserException and InactiveSysUserException in its
	 * throws clause.
	 */
	SysUserProfile retrieveSysUserProfileForWebMobile(String userName, String passwordDecrypted) throws ServerArchipelException, InvalidSysUserException, InactiveSysUserException;

	/**
	 * Takes the same SystemUserWebGridSettings type as saveSystemUserWebGridSettings below.
	 */
	void saveForAllSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException;

	void saveSystemUserWebGridSettings(SystemUserWebGridSettings systemUserGridSettings) throws ServerArchipelException;

	/**
	 * The IDs come in a raw ArrayList, so the compiler does not check the element type.
	 */
	void setDialogsToInactive(ArrayList idList) throws ServerArchipelException;

	void setToFailedProcessesInProgress() throws ServerArchipelException;

	/**
	 * Start and stop both take a CallbackObject and declare ServerArchipelException.
	 */
	void startProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException;

	void stopProgressListenerMonitoring(CallbackObject callbackObject) throws ServerArchipelException;

	void storeAllFromLicFile(LicInfo licInfo) throws ServerArchipelException;

	void storeFixedInfoPredefinedReport() throws ServerArchipelException;

	/**
	 * Both arguments are longs, so passing them in the wrong order still compiles.
	 */
	void storeLicenses(long stl, long ftl) throws ServerArchipelException;

	/**
	 * Has the same shape as storeLicenses: two longs whose order the compiler cannot check.
	 */
	void storeUsers(long singleUsers, long fullUsers) throws ServerArchipelException;

	/**
	 * Takes three long IDs in a row, followed by a host name and a port, reports its outcome as a
	 * boolean and has no throws clause.
	 */
	boolean tryToBecomeMaster(long clusterId, long appServerClusterID, long previousMasterApplicationServerId, String hostName, int serverPort);

	void unblockOtherUsedObjects(long workstationId) throws ServerArchipelException;

	List<Menu> updateAllMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException;

	/**
	 * Takes a raw List, like the one returned by getAllBusinessUnitPerUserGroup.
	 */
	void updateBusinessUnitPerUserGroup(long userGroupID, List allBUPerUserGroup) throws ServerArchipelException;

	/**
	 * Paired with retrieveDatabaseLoggingSettings through DatabaseSettingsLoggingInfo; neither
	 * method declares a checked exception.
	 */
	void updateDatabaseLoggingSettings(DatabaseSettingsLoggingInfo dsli);

	void updatePlantProcessKilled(long plantProcessId) throws ServerArchipelException;

	void updateSystemUser(PersistentObject obj) throws ServerArchipelException;

	void updateSystemUserOnLogOut(long sysUserID) throws ServerArchipelException;

	/**
	 * Returns a long rather than a boolean, and takes the user name and password as plain Strings
	 * plus a flag.
	 */
	long verifyIfUserExistsForWeightDeviation(String username, String password, boolean verifySystemUserForWeightOverride) throws ServerArchipelException;

	/**
	 * Takes all of its input as a single SystemUserSettingsDTO and returns nothing.
	 */
	void saveSettingsPreferencesForUser(SystemUserSettingsDTO susDTO) throws ServerArchipelException;
}
