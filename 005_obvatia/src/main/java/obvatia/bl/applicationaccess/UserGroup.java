/*
 * Describes a user group as one persistent record: an active flag, name, description and remark,
 * password rules, and a long set of permission switches, most of them boolean and some stored as
 * byte codes. Three lists attach child records: the group's business units, its general access
 * rights and its dialog access entries. The class only stores values; every accessor reads or
 * writes one field, and no rule links one field to another.
 */
package obvatia.bl.applicationaccess;

import java.util.List;
import obvatia.bl.PersistentObject;

public class UserGroup extends PersistentObject {

	/**
	 * Starts false, so a group made by either constructor is inactive until setActive(true) is
	 * called.
	 */
	private boolean active;
	private String groupName;
	private String description;
	private boolean passwordChangeAllowed;
	/**
	 * A byte code, not a flag; this class gives its values no meaning and stores any value from
	 * -128 to 127.
	 */
	private byte passwordComplexity;
	/**
	 * Held as a byte, so the largest length it can carry is 127; a caller that casts the int 200
	 * to byte stores -56.
	 */
	private byte minPasswordLength;
	private boolean singleTask;
	private boolean multipleLoginAllowed;
	private boolean allowRouteReturns;
	private boolean allowSmartBarcodes;
	/**
	 * Despite the allow prefix this is a byte code rather than a boolean, so its accessors use get
	 * instead of is and it can carry more than two states.
	 */
	private byte allowWebRouteCheckIn;
	private String remark;
	private boolean contactManagerActive;
	private boolean enableLeaseBuyBack;
	private boolean allowChngCustPaymentTerm;
	/**
	 * The general dashboard code; the wearer, client and department codes below are separate
	 * bytes, each 0 until set, and no method keeps them in step.
	 */
	private byte dashboard;
	private boolean authRightsContract;
	private boolean authRightsPricelist;
	/**
	 * Like every boolean permission here it starts false, so a new group has each switch off.
	 */
	private boolean passwordRequired;
	private boolean invoicedTillDate;
	private boolean serviceCharges;
	private byte dashboardWearer;
	private byte dashboardClient;
	private byte dashboardDepartment;
	private boolean disablePrintTable;
	private boolean disableExportTable;
	private boolean settlementAdjustments;
	private boolean fullAccessSterilizationRuns;
	private boolean allowInvoicePeriodCloseDate;
	private boolean allowContractCoefficient;
	private boolean allowContactMgrReview;
	private boolean allowContactMgrClose;
	private boolean allowCredits;
	private boolean bm6AdvancedFeatures;
	private boolean allowDeleteFinalInvoices;
	/**
	 * Another byte code with no meaning given in this class; its setter accepts any byte.
	 */
	private byte routeStopAccess;
	private boolean allowEnterInvoiceDate;
	private boolean allowAddInactiveCustCircInv;
	private boolean allowResetRefMax;
	private boolean invoiceIncompleteBulkRoutes;
	private boolean editContractCustStartDate;
	/**
	 * Null until set: neither constructor creates an empty list, so readers must check for null
	 * before iterating.
	 */
	private List<BusinessUnitPerUserGroup> allBusinessUnits;
	/**
	 * Entries are UserGroupAccessRightsList objects, which add nothing to UserAccessRightsList, so
	 * each carries a parentID, a control name, an int access level and a dbFlag.
	 */
	private List<UserGroupAccessRightsList> generalAccessRightsList;
	private boolean menuDefined;

	/**
	 * Each entry links a user group id to one dialog with a read-only flag; the list is null until
	 * set.
	 */
	private List<UserGroupDialogAccess> allUserGroupDialogAccess;
	/**
	 * Delegates with -1 as the id, leaving every field of this class at its Java default.
	 */
	public UserGroup() {
		this(-1);
	}

	/**
	 * Passes the id to PersistentObject as given; no field of this class is set here.
	 */
	public UserGroup(long id) {
		super(id);
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isPasswordChangeAllowed() {
		return passwordChangeAllowed;
	}

	public void setPasswordChangeAllowed(boolean passwordChangeAllowed) {
		this.passwordChangeAllowed = passwordChangeAllowed;
	}

	/**
	 * Any byte may come back, including negatives; this class does not limit the code to a set of
	 * values.
	 */
	public byte getPasswordComplexity() {
		return passwordComplexity;
	}

	public void setPasswordComplexity(byte passwordComplexity) {
		this.passwordComplexity = passwordComplexity;
	}

	/**
	 * Returns the byte as stored; widening it to int keeps its sign, so a stored -56 reads as -56,
	 * not 200.
	 */
	public byte getMinPasswordLength() {
		return minPasswordLength;
	}

	public void setMinPasswordLength(byte minPasswordLength) {
		this.minPasswordLength = minPasswordLength;
	}

	public boolean isSingleTask() {
		return singleTask;
	}

	public void setSingleTask(boolean singleTask) {
		this.singleTask = singleTask;
	}

	public boolean isMultipleLoginAllowed() {
		return multipleLoginAllowed;
	}

	public void setMultipleLoginAllowed(boolean multipleLoginAllowed) {
		this.multipleLoginAllowed = multipleLoginAllowed;
	}

	public boolean isAllowRouteReturns() {
		return allowRouteReturns;
	}

	public void setAllowRouteReturns(boolean allowRouteReturns) {
		this.allowRouteReturns = allowRouteReturns;
	}

	public boolean isAllowSmartBarcodes() {
		return allowSmartBarcodes;
	}

	public void setAllowSmartBarcodes(boolean allowSmartBarcodes) {
		this.allowSmartBarcodes = allowSmartBarcodes;
	}

	/**
	 * Returns the stored byte unchanged; callers must interpret the code themselves.
	 */
	public byte getAllowWebRouteCheckIn() {
		return allowWebRouteCheckIn;
	}

	public void setAllowWebRouteCheckIn(byte allowWebRouteCheckIn) {
		this.allowWebRouteCheckIn = allowWebRouteCheckIn;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public boolean isContactManagerActive() {
		return contactManagerActive;
	}

	public void setContactManagerActive(boolean contactManagerActive) {
		this.contactManagerActive = contactManagerActive;
	}

	public boolean isEnableLeaseBuyBack() {
		return enableLeaseBuyBack;
	}

	public void setEnableLeaseBuyBack(boolean enableLeaseBuyBack) {
		this.enableLeaseBuyBack = enableLeaseBuyBack;
	}

	public boolean isAllowChngCustPaymentTerm() {
		return allowChngCustPaymentTerm;
	}

	public void setAllowChngCustPaymentTerm(boolean allowChngCustPaymentTerm) {
		this.allowChngCustPaymentTerm = allowChngCustPaymentTerm;
	}

	public byte getDashboard() {
		return dashboard;
	}

	public void setDashboard(byte dashboard) {
		this.dashboard = dashboard;
	}

	public boolean isAuthRightsContract() {
		return authRightsContract;
	}

	public void setAuthRightsContract(boolean authRightsContract) {
		this.authRightsContract = authRightsContract;
	}

	public boolean isAuthRightsPricelist() {
		return authRightsPricelist;
	}

	public void setAuthRightsPricelist(boolean authRightsPricelist) {
		this.authRightsPricelist = authRightsPricelist;
	}

	public boolean isPasswordRequired() {
		return passwordRequired;
	}

	public void setPasswordRequired(boolean passwordRequired) {
		this.passwordRequired = passwordRequired;
	}

	public boolean isInvoicedTillDate() {
		return invoicedTillDate;
	}

	public void setInvoicedTillDate(boolean invoicedTillDate) {
		this.invoicedTillDate = invoicedTillDate;
	}

	public boolean hasServiceCharges() {
		return serviceCharges;
	}

	public void setServiceCharges(boolean serviceCharges) {
		this.serviceCharges = serviceCharges;
	}

	/**
	 * The wearer dashboard code, independent of getDashboard; it reads 0 until setDashboardWearer
	 * is called.
	 */
	public byte getDashboardWearer() {
		return dashboardWearer;
	}

	public void setDashboardWearer(byte dashboardWearer) {
		this.dashboardWearer = dashboardWearer;
	}

	public byte getDashboardClient() {
		return dashboardClient;
	}

	public void setDashboardClient(byte dashboardClient) {
		this.dashboardClient = dashboardClient;
	}

	public byte getDashboardDepartment() {
		return dashboardDepartment;
	}

	public void setDashboardDepartment(byte dashboardDepartment) {
		this.dashboardDepartment = dashboardDepartment;
	}

	public boolean isDisablePrintTable() {
		return disablePrintTable;
	}

	public void setDisablePrintTable(boolean disablePrintTable) {
		this.disablePrintTable = disablePrintTable;
	}

	public boolean isDisableExportTable() {
		return disableExportTable;
	}

	public void setDisableExportTable(boolean disableExportTable) {
		this.disableExportTable = disableExportTable;
	}

	public boolean isSettlementAdjustments() {
		return settlementAdjustments;
	}

	public void setSettlementAdjustments(boolean settlementAdjustments) {
		this.settlementAdjustments = settlementAdjustments;
	}

	public boolean isFullAccessSterilizationRuns() {
		return fullAccessSterilizationRuns;
	}

	public void setFullAccessSterilizationRuns(boolean fullAccessSterilizationRuns) {
		this.fullAccessSterilizationRuns = fullAccessSterilizationRuns;
	}

	public boolean isAllowInvoicePeriodCloseDate() {
		return allowInvoicePeriodCloseDate;
	}

	public void setAllowInvoicePeriodCloseDate(boolean allowInvoicePeriodCloseDate) {
		this.allowInvoicePeriodCloseDate = allowInvoicePeriodCloseDate;
	}

	public boolean isAllowContractCoefficient() {
		return allowContractCoefficient;
	}

	public void setAllowContractCoefficient(boolean allowContractCoefficient) {
		this.allowContractCoefficient = allowContractCoefficient;
	}

	public boolean isAllowContactMgrReview() {
		return allowContactMgrReview;
	}

	public void setAllowContactMgrReview(boolean allowContactMgrReview) {
		this.allowContactMgrReview = allowContactMgrReview;
	}

	public boolean isAllowContactMgrClose() {
		return allowContactMgrClose;
	}

	public void setAllowContactMgrClose(boolean allowContactMgrClose) {
		this.allowContactMgrClose = allowContactMgrClose;
	}

	public boolean isAllowCredits() {
		return allowCredits;
	}

	public void setAllowCredits(boolean allowCredits) {
		this.allowCredits = allowCredits;
	}

	public boolean isBm6AdvancedFeatures() {
		return bm6AdvancedFeatures;
	}

	public void setBm6AdvancedFeatures(boolean bm6AdvancedFeatures) {
		this.bm6AdvancedFeatures = bm6AdvancedFeatures;
	}

	public boolean isAllowDeleteFinalInvoices() {
		return allowDeleteFinalInvoices;
	}

	public void setAllowDeleteFinalInvoices(boolean allowDeleteFinalInvoices) {
		this.allowDeleteFinalInvoices = allowDeleteFinalInvoices;
	}

	/**
	 * The raw byte as stored; no mapping to named access levels exists in this class.
	 */
	public byte getRouteStopAccess() {
		return routeStopAccess;
	}

	public void setRouteStopAccess(byte routeStopAccess) {
		this.routeStopAccess = routeStopAccess;
	}

	public boolean isAllowEnterInvoiceDate() {
		return allowEnterInvoiceDate;
	}

	public void setAllowEnterInvoiceDate(boolean allowEnterInvoiceDate) {
		this.allowEnterInvoiceDate = allowEnterInvoiceDate;
	}

	public boolean isAllowAddInactiveCustCircInv() {
		return allowAddInactiveCustCircInv;
	}

	public void setAllowAddInactiveCustCircInv(boolean allowAddInactiveCustCircInv) {
		this.allowAddInactiveCustCircInv = allowAddInactiveCustCircInv;
	}

	public boolean isAllowResetRefMax() {
		return allowResetRefMax;
	}

	public void setAllowResetRefMax(boolean allowResetRefMax) {
		this.allowResetRefMax = allowResetRefMax;
	}

	public boolean isInvoiceIncompleteBulkRoutes() {
		return invoiceIncompleteBulkRoutes;
	}

	public void setInvoiceIncompleteBulkRoutes(boolean invoiceIncompleteBulkRoutes) {
		this.invoiceIncompleteBulkRoutes = invoiceIncompleteBulkRoutes;
	}

	public boolean isEditContractCustStartDate() {
		return editContractCustStartDate;
	}

	public void setEditContractCustStartDate(boolean editContractCustStartDate) {
		this.editContractCustStartDate = editContractCustStartDate;
	}

	/**
	 * Returns the stored list itself, not a copy, so a caller that adds or removes entries changes
	 * this group's list.
	 */
	public List<BusinessUnitPerUserGroup> getAllBusinessUnits() {
		return allBusinessUnits;
	}

	/**
	 * Keeps the caller's list reference as it is; later changes to that list show through
	 * getAllBusinessUnits.
	 */
	public void setAllBusinessUnits(List<BusinessUnitPerUserGroup> allBusinessUnits) {
		this.allBusinessUnits = allBusinessUnits;
	}

	public List<UserGroupAccessRightsList> getGeneralAccessRightsList() {
		return generalAccessRightsList;
	}

	/**
	 * Stores the given reference, which may be null; nothing checks that the entries belong to
	 * this group.
	 */
	public void setGeneralAccessRightsList(List<UserGroupAccessRightsList> generalAccessRightsList) {
		this.generalAccessRightsList = generalAccessRightsList;
	}

	public void setMenuDefined(boolean menuDefined) {
		this.menuDefined = menuDefined;
	}

	public List<UserGroupDialogAccess> getAllUserGroupDialogAccess() {
		return allUserGroupDialogAccess;
	}

	/**
	 * Keeps the caller's list by reference, so the caller and this group share the same dialog
	 * access entries afterwards.
	 */
	public void setAllUserGroupDialogAccess(List<UserGroupDialogAccess> allUserGroupDialogAccess) {
		this.allUserGroupDialogAccess = allUserGroupDialogAccess;
	}
}
