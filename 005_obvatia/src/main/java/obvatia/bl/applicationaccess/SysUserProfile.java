/*
 * Persistent profile of a system user. It covers identity (name, full name, employee, language,
 * domain user), login state (password and the name of its encryption, incorrect-login counter,
 * lockout, last login time, workstation and application server) and a set of permission flags and
 * numeric levels. It also links to access rights, application defaults, REST resources and BI
 * access. None of the setters checks or derives anything, so rules such as locking a user out
 * after failed logins or expiring a password are applied by the callers that read and write these
 * fields. getObjectID returns the same ID as getID.
 */
package obvatia.bl.applicationaccess;

import java.util.Date;
import java.util.List;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Language;
import obvatia.bl.plant.Employee;
import java.sql.Timestamp;

public class SysUserProfile extends PersistentObject {

	private boolean active;
	private UserGroup userGroup;
	private boolean contactManagerFullRights;
	private String fullName;
	private String name;
	private Employee employee;
	private Language language;
	private boolean singleTaskSysUser;
	private boolean serverSession;
	private String remark;
	private boolean changePasswordNexLogin;
	/**
	 * Stored exactly as passed in. passwordEncryption, a separate string, is also only stored, and
	 * this class neither hashes nor compares anything.
	 */
	private String password;
	/**
	 * A short, so it holds at most 32767. A caller that counts in int must cast before calling
	 * setIncorrectLoginsSincePwChange, and a count past that maximum wraps to a negative value.
	 */
	private short incorrectLoginsSincePwChange;
	private Timestamp passwordChangeTimeStamp;
	/**
	 * Independent of the counter above: raising incorrectLoginsSincePwChange never sets lockedOut
	 * here.
	 */
	private boolean lockedOut;
	private int weightOverride;
	/**
	 * Null until set, like the other Timestamp fields.
	 */
	private Timestamp lastIncorrectLoginTimeStamp;
	/**
	 * A user ID held as a long rather than a user object; it is 0 until set.
	 */
	private long updatedBySystemUserID;
	/**
	 * Separate from the may... permission flags below; setting it changes none of them.
	 */
	private boolean sysadmin;
	/**
	 * A long rather than a boolean, so it holds a number, which getLoggedIn returns unchanged.
	 */
	private long loggedIn;
	/**
	 * The last login workstation and application server are object references, kept as given.
	 */
	private Workstation lastLoginWorkStation;
	private Timestamp lastLoginTimeStamp;
	private ApplicationServer lastLoginAppServer;
	private String passwordEncryption;
	private boolean creditCardAuthorised;
	private boolean showContactAtLogin;
	/**
	 * A short like the login counter, so it has the same 32767 limit.
	 */
	private short passwordExpires;
	/**
	 * Each may... flag is a separate boolean, false by default, and is set and read on its own.
	 */
	private boolean mayChangeDeliveryWO;
	private boolean mayChangeDeliverySN;
	private boolean mayChangeStockroomForWO;
	private boolean mayChangeStockroomForMO;
	private boolean mayChangePriorityForWO;
	private boolean mayUndoStockReception;
	private boolean mayDebugAndMaintainServer;
	private boolean mayRunDBScripts;
	/**
	 * oosAllowed, ratificationAuthorization and overridePreqOtherUsers are ints rather than
	 * booleans and are stored without range checks.
	 */
	private int oosAllowed;
	private int ratificationAuthorization;
	private String domainUser;
	private int overridePreqOtherUsers;
	private boolean manageLicenses;
	private boolean achInfoAccessAllowed;
	/**
	 * Stored by reference and null until set, so changing the list that was passed in changes this
	 * profile's list.
	 */
	private List<UserAccessRightsList> generalAccessRightsList;
	private SystemUserAppDefaults systemUserAppDefaults;
	/**
	 * Kept apart from biUserAccess; setting one does not set or clear the other.
	 */
	private boolean existBIUserAccessRecords;
	private List<RestResourceUser> restResources;
	private boolean connectExistingBIUserToSystemUser;

	private BIUserAccess biUserAccess;
	/**
	 * Fields keep Java defaults until set: references and lists null, numbers 0 and flags false,
	 * so a new profile starts inactive and not locked out. The -1 is passed to PersistentObject as
	 * the ID.
	 */
	public SysUserProfile() {
		this(-1);
	}

	public SysUserProfile(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public UserGroup getUserGroup() {
		return userGroup;
	}

	public void setUserGroup(UserGroup userGroup) {
		this.userGroup = userGroup;
	}

	public boolean isContactManagerFullRights() {
		return contactManagerFullRights;
	}

	public void setContactManagerFullRights(boolean contactManagerFullRights) {
		this.contactManagerFullRights = contactManagerFullRights;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Employee getEmployee() {
		return employee;
	}

	public void setEmployee(Employee employee) {
		this.employee = employee;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public boolean isSingleTaskSysUser() {
		return singleTaskSysUser;
	}

	public void setSingleTaskSysUser(boolean singleTaskSysUser) {
		this.singleTaskSysUser = singleTaskSysUser;
	}

	public boolean isServerSession() {
		return serverSession;
	}

	public void setServerSession(boolean serverSession) {
		this.serverSession = serverSession;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isChangePasswordNexLogin() {
		return changePasswordNexLogin;
	}

	public void setChangePasswordNexLogin(boolean changePasswordNexLogin) {
		this.changePasswordNexLogin = changePasswordNexLogin;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public short getIncorrectLoginsSincePwChange() {
		return incorrectLoginsSincePwChange;
	}

	public void setIncorrectLoginsSincePwChange(short incorrectLoginsSincePwChange) {
		this.incorrectLoginsSincePwChange = incorrectLoginsSincePwChange;
	}

	public Timestamp getPasswordChangeTimeStamp() {
		return passwordChangeTimeStamp;
	}

	public void setPasswordChangeTimeStamp(Timestamp passwordChangeTimeStamp) {
		this.passwordChangeTimeStamp = passwordChangeTimeStamp;
	}

	public boolean isLockedOut() {
		return lockedOut;
	}

	public void setLockedOut(boolean lockedOut) {
		this.lockedOut = lockedOut;
	}

	public int getWeightOverride() {
		return weightOverride;
	}

	public void setWeightOverride(int weightOverride) {
		this.weightOverride = weightOverride;
	}

	public Timestamp getLastIncorrectLoginTimeStamp() {
		return lastIncorrectLoginTimeStamp;
	}

	public void setLastIncorrectLoginTimeStamp(Timestamp lastIncorrectLoginTimeStamp) {
		this.lastIncorrectLoginTimeStamp = lastIncorrectLoginTimeStamp;
	}

	public long getUpdatedBySystemUserID() {
		return updatedBySystemUserID;
	}

	public void setUpdatedBySystemUserID(long updatedBySystemUserID) {
		this.updatedBySystemUserID = updatedBySystemUserID;
	}

	public boolean isSysadmin() {
		return sysadmin;
	}

	public void setSysadmin(boolean sysadmin) {
		this.sysadmin = sysadmin;
	}

	public long getLoggedIn() {
		return loggedIn;
	}

	public void setLoggedIn(long loggedIn) {
		this.loggedIn = loggedIn;
	}

	public Workstation getLastLoginWorkStation() {
		return lastLoginWorkStation;
	}

	public void setLastLoginWorkStation(Workstation lastLoginWorkStation) {
		this.lastLoginWorkStation = lastLoginWorkStation;
	}

	public Timestamp getLastLoginTimeStamp() {
		return lastLoginTimeStamp;
	}

	public void setLastLoginTimeStamp(Timestamp lastLoginTimeStamp) {
		this.lastLoginTimeStamp = lastLoginTimeStamp;
	}

	public ApplicationServer getLastLoginAppServer() {
		return lastLoginAppServer;
	}

	public void setLastLoginAppServer(ApplicationServer lastLoginAppServer) {
		this.lastLoginAppServer = lastLoginAppServer;
	}

	public String getPasswordEncryption() {
		return passwordEncryption;
	}

	public void setPasswordEncryption(String passwordEncryption) {
		this.passwordEncryption = passwordEncryption;
	}

	public boolean isCreditCardAuthorised() {
		return creditCardAuthorised;
	}

	public void setCreditCardAuthorised(boolean creditCardAuthorised) {
		this.creditCardAuthorised = creditCardAuthorised;
	}

	public boolean isShowContactAtLogin() {
		return showContactAtLogin;
	}

	public void setShowContactAtLogin(boolean showContactAtLogin) {
		this.showContactAtLogin = showContactAtLogin;
	}

	public short getPasswordExpires() {
		return passwordExpires;
	}

	public void setPasswordExpires(short passwordExpires) {
		this.passwordExpires = passwordExpires;
	}

	public boolean isMayChangeDeliveryWO() {
		return mayChangeDeliveryWO;
	}

	public void setMayChangeDeliveryWO(boolean mayChangeDeliveryWO) {
		this.mayChangeDeliveryWO = mayChangeDeliveryWO;
	}

	public boolean isMayChangeDeliverySN() {
		return mayChangeDeliverySN;
	}

	public void setMayChangeDeliverySN(boolean mayChangeDeliverySN) {
		this.mayChangeDeliverySN = mayChangeDeliverySN;
	}

	public boolean isMayChangeStockroomForWO() {
		return mayChangeStockroomForWO;
	}

	public void setMayChangeStockroomForWO(boolean mayChangeStockroomForWO) {
		this.mayChangeStockroomForWO = mayChangeStockroomForWO;
	}

	public boolean isMayChangeStockroomForMO() {
		return mayChangeStockroomForMO;
	}

	public void setMayChangeStockroomForMO(boolean mayChangeStockroomForMO) {
		this.mayChangeStockroomForMO = mayChangeStockroomForMO;
	}

	public boolean isMayChangePriorityForWO() {
		return mayChangePriorityForWO;
	}

	public void setMayChangePriorityForWO(boolean mayChangePriorityForWO) {
		this.mayChangePriorityForWO = mayChangePriorityForWO;
	}

	public boolean isMayUndoStockReception() {
		return mayUndoStockReception;
	}

	public void setMayUndoStockReception(boolean mayUndoStockReception) {
		this.mayUndoStockReception = mayUndoStockReception;
	}

	public boolean isMayDebugAndMaintainServer() {
		return mayDebugAndMaintainServer;
	}

	public void setMayDebugAndMaintainServer(boolean mayDebugAndMaintainServer) {
		this.mayDebugAndMaintainServer = mayDebugAndMaintainServer;
	}

	public boolean isMayRunDBScripts() {
		return mayRunDBScripts;
	}

	public void setMayRunDBScripts(boolean mayRunDBScripts) {
		this.mayRunDBScripts = mayRunDBScripts;
	}

	public int getOosAllowed() {
		return oosAllowed;
	}

	public void setOosAllowed(int oosAllowed) {
		this.oosAllowed = oosAllowed;
	}

	public int getRatificationAuthorization() {
		return ratificationAuthorization;
	}

	public void setRatificationAuthorization(int ratificationAuthorization) {
		this.ratificationAuthorization = ratificationAuthorization;
	}

	public String getDomainUser() {
		return domainUser;
	}

	public void setDomainUser(String domainUser) {
		this.domainUser = domainUser;
	}

	public int getOverridePreqOtherUsers() {
		return overridePreqOtherUsers;
	}

	public void setOverridePreqOtherUsers(int overridePreqOtherUsers) {
		this.overridePreqOtherUsers = overridePreqOtherUsers;
	}

	public boolean isManageLicenses() {
		return manageLicenses;
	}

	public void setManageLicenses(boolean manageLicenses) {
		this.manageLicenses = manageLicenses;
	}

	public boolean isAchInfoAccessAllowed() {
		return achInfoAccessAllowed;
	}

	public void setAchInfoAccessAllowed(boolean achInfoAccessAllowed) {
		this.achInfoAccessAllowed = achInfoAccessAllowed;
	}

	public List<UserAccessRightsList> getGeneralAccessRightsList() {
		return generalAccessRightsList;
	}

	public void setGeneralAccessRightsList(List<UserAccessRightsList> generalAccessRightsList) {
		this.generalAccessRightsList = generalAccessRightsList;
	}

	public SystemUserAppDefaults getSystemUserAppDefaults() {
		return systemUserAppDefaults;
	}

	public void setSystemUserAppDefaults(SystemUserAppDefaults systemUserAppDefaults) {
		this.systemUserAppDefaults = systemUserAppDefaults;
	}

	public boolean isExistBIUserAccessRecords() {
		return existBIUserAccessRecords;
	}

	public void setExistBIUserAccessRecords(boolean existBIUserAccessRecords) {
		this.existBIUserAccessRecords = existBIUserAccessRecords;
	}

	public List<RestResourceUser> getRestResources() {
		return restResources;
	}

	public boolean isConnectExistingBIUserToSystemUser() {
		return connectExistingBIUserToSystemUser;
	}

	/**
	 * Returns the PersistentObject ID, so it always equals getID().
	 */
	public long getObjectID() {
		return getID();
	}

	public BIUserAccess getBiUserAccess() {
		return biUserAccess;
	}

	public void setBiUserAccess(BIUserAccess biUserAccess) {
		this.biUserAccess = biUserAccess;
	}
}
