/*
 * Holds one web user's account data: login name, language, plant, email, access and display flags,
 * numeric settings, password and lockout timestamps, and two lists. Nearly every field has plain
 * accessors that store and return values as given, with no validation, so a new user holds Java
 * defaults: null references, false flags and 0 numbers, except menuDialogs, which starts as an
 * empty list. getTruncatedLoginName is the only method that derives a value, cutting the stored
 * login name to a limit without changing it. Object fields, timestamps and lists are shared by
 * reference with callers rather than copied.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import java.util.List;
import obvatia.bl.plant.Plant;
import java.sql.Timestamp;

public class WEBUser extends PersistentObject {

	/**
	 * Chains to the id constructor with -1, so both paths run the same superclass setup.
	 */
	public WEBUser() {
		this(-1);
	}

	public WEBUser(long id) {
		super(id);
	}

	/**
	 * Language, plant and distribution point are object references that stay null until set; the
	 * getters return them exactly as stored.
	 */
	private Language language;
	private Plant plant;
	/**
	 * getLoginName returns this unchanged; getTruncatedLoginName derives a shortened copy from it
	 * and leaves the field as it is.
	 */
	private String loginName;
	private String passwordEncryption;
	/**
	 * Boolean settings default to false, so a freshly built user is not active and has none of
	 * these access flags on until each is set.
	 */
	private boolean active;
	private boolean accessGarments;
	private boolean accessNonGarments;
	private boolean accessSalesItems;
	private boolean readOnly;
	/**
	 * String fields like this are stored as given; null is allowed and nothing here trims them or
	 * checks their length.
	 */
	private String welcomeMessage;
	private boolean allowDeliveryRealoc;
	private boolean allowPatientDayEntry;
	private boolean allowBudgetEntry;
	private boolean allowCostReports;
	private boolean allowLockerEntry;
	private boolean accessFinancialDetails;
	/**
	 * An int, unlike the boolean flags around it; this class puts no range on it and gives none of
	 * its values a meaning, so it is 0 until set.
	 */
	private int showGarments;
	private String emailAddress;
	/**
	 * java.sql.Timestamp is mutable and the accessors pass the same object in and out, so changing
	 * a returned timestamp changes this user's stored value.
	 */
	private Timestamp lastinLogTimestamp;
	private Timestamp passwordChanged;
	/**
	 * Stored as a plain count of days; this class does not combine it with passwordChanged, so a
	 * caller that needs an expiry moment adds the days itself.
	 */
	private int passwordExpiresDays;
	private boolean changePasswordNextLogin;
	private boolean showGarmentGrade;
	private boolean showGarmentIssueDate;
	private boolean showGarmentStay;
	private boolean showGarmentWashesIssue;
	private boolean showGarmentWashesTotal;
	private boolean showGarmentRepairsIssue;
	private boolean showGarmentRepairsTotal;
	private boolean showGarmentRewashesIssue;
	/**
	 * Each display flag is independent; turning on a total flag does not turn on the matching
	 * issue flag, or the other way round.
	 */
	private boolean showGarmentRewashesTotal;
	private boolean showParentProduct;
	private boolean showGarmentWeeksInUseIssue;
	private boolean showGarmentWeeksInUseTotal;
	private boolean showGarmentFreeOfCharge;
	private boolean productDescriptionOnly;
	private boolean allowSales;
	private boolean showResidentialInscanDate;
	private int webReportPreviewer;
	private boolean laundryRepresent;
	private boolean customInfoAccess;
	private boolean userFolderAccess;
	private boolean secureFolderAccess;
	private Timestamp lastLogoutTimestamp;
	private String phoneID;
	/**
	 * A byte holds -128 to 127 and the setter takes a byte, so a caller with an int must cast, and
	 * casting 200 gives -56.
	 */
	private byte allowCreateBudgetTransactions;
	private String convertedPassword;
	/**
	 * These int settings are plain numbers with no allowed range in this class; each is 0 until
	 * set.
	 */
	private int wearerAccess;
	private int emblemTemplateAccess;
	private int extendedWearerSearch;
	private int sizeSelection;
	private int webReportCustomerSelection;
	private int allowMoveWearer;
	private int allowMoveClient;
	/**
	 * Two independent flags; nothing here stops both from being true at once.
	 */
	private boolean itemDispenseInUse;
	private boolean itemDispenseInquiryOnly;
	private DistributionPoint distributionPoint;
	/**
	 * The three item dispense rules are free strings stored as given; this class does not check
	 * them against any list of values.
	 */
	private String itemDispenseSizeRule;
	private String itemDispenseOverIssueRule;
	private String itemDispenseSoiledScanType;
	/**
	 * Like the other int settings, these are stored without a range and default to 0.
	 */
	private int allowChangePassword;
	private int allowChangeEmail;
	private int autoConfirmWebOrders;
	/**
	 * Only stored here: nothing in this class counts attempts, so the caller writes the whole new
	 * total, for example reading 2 and writing 3.
	 */
	private int failedLogins;
	private boolean payInvoices;
	private int allowCreateContacts;
	private int allowCloseContacts;
	/**
	 * Stored and returned as given, with no transformation in this class.
	 */
	private String twoFactorAuthSecret;
	private String textMultiple;
	private String encryptedPassword;
	/**
	 * Null until set; as with the other timestamps, the stored object is shared with the caller.
	 */
	private Timestamp lockedOutTimestamp;
	private String plainPassword;
	/**
	 * Raw List with no element type, so reads need a cast; it stays null until setAllCustomers is
	 * called.
	 */
	private List allCustomers;
	/**
	 * Starts as an empty list and has no setter, so callers fill it through the reference
	 * getMenuDialogs returns, and that reference is never null.
	 */
	private List menuDialogs = new ArrayList<>();

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public Plant getPlant() {
		return plant;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPasswordEncryption(String passwordEncryption) {
		this.passwordEncryption = passwordEncryption;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public boolean isAccessGarments() {
		return accessGarments;
	}

	public void setAccessGarments(boolean accessGarments) {
		this.accessGarments = accessGarments;
	}

	public boolean isAccessNonGarments() {
		return accessNonGarments;
	}

	public void setAccessNonGarments(boolean accessNonGarments) {
		this.accessNonGarments = accessNonGarments;
	}

	public boolean isAccessSalesItems() {
		return accessSalesItems;
	}

	public void setAccessSalesItems(boolean accessSalesItems) {
		this.accessSalesItems = accessSalesItems;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public String getWelcomeMessage() {
		return welcomeMessage;
	}

	public void setWelcomeMessage(String welcomeMessage) {
		this.welcomeMessage = welcomeMessage;
	}

	public boolean isAllowDeliveryRealoc() {
		return allowDeliveryRealoc;
	}

	public void setAllowDeliveryRealoc(boolean allowDeliveryRealoc) {
		this.allowDeliveryRealoc = allowDeliveryRealoc;
	}

	public boolean isAllowPatientDayEntry() {
		return allowPatientDayEntry;
	}

	public void setAllowPatientDayEntry(boolean allowPatientDayEntry) {
		this.allowPatientDayEntry = allowPatientDayEntry;
	}

	public boolean isAllowBudgetEntry() {
		return allowBudgetEntry;
	}

	public void setAllowBudgetEntry(boolean allowBudgetEntry) {
		this.allowBudgetEntry = allowBudgetEntry;
	}

	public boolean isAllowCostReports() {
		return allowCostReports;
	}

	public void setAllowCostReports(boolean allowCostReports) {
		this.allowCostReports = allowCostReports;
	}

	public boolean isAllowLockerEntry() {
		return allowLockerEntry;
	}

	public void setAllowLockerEntry(boolean allowLockerEntry) {
		this.allowLockerEntry = allowLockerEntry;
	}

	public boolean isAccessFinancialDetails() {
		return accessFinancialDetails;
	}

	public void setAccessFinancialDetails(boolean accessFinancialDetails) {
		this.accessFinancialDetails = accessFinancialDetails;
	}

	public int getShowGarments() {
		return showGarments;
	}

	public void setShowGarments(int showGarments) {
		this.showGarments = showGarments;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public Timestamp getLastinLogTimestamp() {
		return lastinLogTimestamp;
	}

	public void setLastinLogTimestamp(Timestamp lastinLogTimestamp) {
		this.lastinLogTimestamp = lastinLogTimestamp;
	}

	public Timestamp getPasswordChanged() {
		return passwordChanged;
	}

	public void setPasswordChanged(Timestamp passwordChanged) {
		this.passwordChanged = passwordChanged;
	}

	public int getPasswordExpiresDays() {
		return passwordExpiresDays;
	}

	public void setPasswordExpiresDays(int passwordExpiresDays) {
		this.passwordExpiresDays = passwordExpiresDays;
	}

	public boolean isChangePasswordNextLogin() {
		return changePasswordNextLogin;
	}

	public void setChangePasswordNextLogin(boolean changePasswordNextLogin) {
		this.changePasswordNextLogin = changePasswordNextLogin;
	}

	public boolean isShowGarmentGrade() {
		return showGarmentGrade;
	}

	public void setShowGarmentGrade(boolean showGarmentGrade) {
		this.showGarmentGrade = showGarmentGrade;
	}

	public boolean isShowGarmentIssueDate() {
		return showGarmentIssueDate;
	}

	public void setShowGarmentIssueDate(boolean showGarmentIssueDate) {
		this.showGarmentIssueDate = showGarmentIssueDate;
	}

	public boolean isShowGarmentStay() {
		return showGarmentStay;
	}

	public void setShowGarmentStay(boolean showGarmentStay) {
		this.showGarmentStay = showGarmentStay;
	}

	public boolean isShowGarmentWashesIssue() {
		return showGarmentWashesIssue;
	}

	public void setShowGarmentWashesIssue(boolean showGarmentWashesIssue) {
		this.showGarmentWashesIssue = showGarmentWashesIssue;
	}

	public boolean isShowGarmentWashesTotal() {
		return showGarmentWashesTotal;
	}

	public void setShowGarmentWashesTotal(boolean showGarmentWashesTotal) {
		this.showGarmentWashesTotal = showGarmentWashesTotal;
	}

	public boolean isShowGarmentRepairsIssue() {
		return showGarmentRepairsIssue;
	}

	public void setShowGarmentRepairsIssue(boolean showGarmentRepairsIssue) {
		this.showGarmentRepairsIssue = showGarmentRepairsIssue;
	}

	public boolean isShowGarmentRepairsTotal() {
		return showGarmentRepairsTotal;
	}

	public void setShowGarmentRepairsTotal(boolean showGarmentRepairsTotal) {
		this.showGarmentRepairsTotal = showGarmentRepairsTotal;
	}

	public boolean isShowGarmentRewashesIssue() {
		return showGarmentRewashesIssue;
	}

	public void setShowGarmentRewashesIssue(boolean showGarmentRewashesIssue) {
		this.showGarmentRewashesIssue = showGarmentRewashesIssue;
	}

	public boolean isShowGarmentRewashesTotal() {
		return showGarmentRewashesTotal;
	}

	public void setShowGarmentRewashesTotal(boolean showGarmentRewashesTotal) {
		this.showGarmentRewashesTotal = showGarmentRewashesTotal;
	}

	public boolean isShowParentProduct() {
		return showParentProduct;
	}

	public void setShowParentProduct(boolean showParentProduct) {
		this.showParentProduct = showParentProduct;
	}

	public boolean isShowGarmentWeeksInUseIssue() {
		return showGarmentWeeksInUseIssue;
	}

	public void setShowGarmentWeeksInUseIssue(boolean showGarmentWeeksInUseIssue) {
		this.showGarmentWeeksInUseIssue = showGarmentWeeksInUseIssue;
	}

	public boolean isShowGarmentWeeksInUseTotal() {
		return showGarmentWeeksInUseTotal;
	}

	public void setShowGarmentWeeksInUseTotal(boolean showGarmentWeeksInUseTotal) {
		this.showGarmentWeeksInUseTotal = showGarmentWeeksInUseTotal;
	}

	public boolean isShowGarmentFreeOfCharge() {
		return showGarmentFreeOfCharge;
	}

	public void setShowGarmentFreeOfCharge(boolean showGarmentFreeOfCharge) {
		this.showGarmentFreeOfCharge = showGarmentFreeOfCharge;
	}

	public boolean isProductDescriptionOnly() {
		return productDescriptionOnly;
	}

	public void setProductDescriptionOnly(boolean productDescriptionOnly) {
		this.productDescriptionOnly = productDescriptionOnly;
	}

	public boolean isAllowSales() {
		return allowSales;
	}

	public void setAllowSales(boolean allowSales) {
		this.allowSales = allowSales;
	}

	public boolean isShowResidentialInscanDate() {
		return showResidentialInscanDate;
	}

	public void setShowResidentialInscanDate(boolean showResidentialInscanDate) {
		this.showResidentialInscanDate = showResidentialInscanDate;
	}

	public int getWebReportPreviewer() {
		return webReportPreviewer;
	}

	public void setWebReportPreviewer(int webReportPreviewer) {
		this.webReportPreviewer = webReportPreviewer;
	}

	public boolean isLaundryRepresent() {
		return laundryRepresent;
	}

	public void setLaundryRepresent(boolean laundryRepresent) {
		this.laundryRepresent = laundryRepresent;
	}

	public boolean isCustomInfoAccess() {
		return customInfoAccess;
	}

	public void setCustomInfoAccess(boolean customInfoAccess) {
		this.customInfoAccess = customInfoAccess;
	}

	public boolean isUserFolderAccess() {
		return userFolderAccess;
	}

	public void setUserFolderAccess(boolean userFolderAccess) {
		this.userFolderAccess = userFolderAccess;
	}

	public boolean isSecureFolderAccess() {
		return secureFolderAccess;
	}

	public void setSecureFolderAccess(boolean secureFolderAccess) {
		this.secureFolderAccess = secureFolderAccess;
	}

	public Timestamp getLastLogoutTimestamp() {
		return lastLogoutTimestamp;
	}

	public void setLastLogoutTimestamp(Timestamp lastLogoutTimestamp) {
		this.lastLogoutTimestamp = lastLogoutTimestamp;
	}

	public String getPhoneID() {
		return phoneID;
	}

	public void setPhoneID(String phoneID) {
		this.phoneID = phoneID;
	}

	public byte getAllowCreateBudgetTransactions() {
		return allowCreateBudgetTransactions;
	}

	public void setAllowCreateBudgetTransactions(byte allowCreateBudgetTransactions) {
		this.allowCreateBudgetTransactions = allowCreateBudgetTransactions;
	}

	public String getConvertedPassword() {
		return convertedPassword;
	}

	public void setConvertedPassword(String convertedPassword) {
		this.convertedPassword = convertedPassword;
	}

	public int getWearerAccess() {
		return wearerAccess;
	}

	public void setWearerAccess(int wearerAccess) {
		this.wearerAccess = wearerAccess;
	}

	public int getEmblemTemplateAccess() {
		return emblemTemplateAccess;
	}

	public void setEmblemTemplateAccess(int emblemTemplateAccess) {
		this.emblemTemplateAccess = emblemTemplateAccess;
	}

	public int getExtendedWearerSearch() {
		return extendedWearerSearch;
	}

	public void setExtendedWearerSearch(int extendedWearerSearch) {
		this.extendedWearerSearch = extendedWearerSearch;
	}

	public int getSizeSelection() {
		return sizeSelection;
	}

	public void setSizeSelection(int sizeSelection) {
		this.sizeSelection = sizeSelection;
	}

	public int getWebReportCustomerSelection() {
		return webReportCustomerSelection;
	}

	public void setWebReportCustomerSelection(int webReportCustomerSelection) {
		this.webReportCustomerSelection = webReportCustomerSelection;
	}

	public int getAllowMoveWearer() {
		return allowMoveWearer;
	}

	public void setAllowMoveWearer(int allowMoveWearer) {
		this.allowMoveWearer = allowMoveWearer;
	}

	public int getAllowMoveClient() {
		return allowMoveClient;
	}

	public void setAllowMoveClient(int allowMoveClient) {
		this.allowMoveClient = allowMoveClient;
	}

	public boolean isItemDispenseInUse() {
		return itemDispenseInUse;
	}

	public void setItemDispenseInUse(boolean itemDispenseInUse) {
		this.itemDispenseInUse = itemDispenseInUse;
	}

	public boolean isItemDispenseInquiryOnly() {
		return itemDispenseInquiryOnly;
	}

	public void setItemDispenseInquiryOnly(boolean itemDispenseInquiryOnly) {
		this.itemDispenseInquiryOnly = itemDispenseInquiryOnly;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public String getItemDispenseSizeRule() {
		return itemDispenseSizeRule;
	}

	public void setItemDispenseSizeRule(String itemDispenseSizeRule) {
		this.itemDispenseSizeRule = itemDispenseSizeRule;
	}

	public String getItemDispenseOverIssueRule() {
		return itemDispenseOverIssueRule;
	}

	public void setItemDispenseOverIssueRule(String itemDispenseOverIssueRule) {
		this.itemDispenseOverIssueRule = itemDispenseOverIssueRule;
	}

	public String getItemDispenseSoiledScanType() {
		return itemDispenseSoiledScanType;
	}

	public void setItemDispenseSoiledScanType(String itemDispenseSoiledScanType) {
		this.itemDispenseSoiledScanType = itemDispenseSoiledScanType;
	}

	public int getAllowChangePassword() {
		return allowChangePassword;
	}

	public void setAllowChangePassword(int allowChangePassword) {
		this.allowChangePassword = allowChangePassword;
	}

	public int getAllowChangeEmail() {
		return allowChangeEmail;
	}

	public void setAllowChangeEmail(int allowChangeEmail) {
		this.allowChangeEmail = allowChangeEmail;
	}

	public int getAutoConfirmWebOrders() {
		return autoConfirmWebOrders;
	}

	public void setAutoConfirmWebOrders(int autoConfirmWebOrders) {
		this.autoConfirmWebOrders = autoConfirmWebOrders;
	}

	public int getFailedLogins() {
		return failedLogins;
	}

	public void setFailedLogins(int failedLogins) {
		this.failedLogins = failedLogins;
	}

	public boolean isPayInvoices() {
		return payInvoices;
	}

	public void setPayInvoices(boolean payInvoices) {
		this.payInvoices = payInvoices;
	}

	public int getAllowCreateContacts() {
		return allowCreateContacts;
	}

	public void setAllowCreateContacts(int allowCreateContacts) {
		this.allowCreateContacts = allowCreateContacts;
	}

	public int getAllowCloseContacts() {
		return allowCloseContacts;
	}

	public void setAllowCloseContacts(int allowCloseContacts) {
		this.allowCloseContacts = allowCloseContacts;
	}

	public String getTwoFactorAuthSecret() {
		return twoFactorAuthSecret;
	}

	public void setTwoFactorAuthSecret(String twoFactorAuthSecret) {
		this.twoFactorAuthSecret = twoFactorAuthSecret;
	}

	public void setTextMultiple(String textMultiple) {
		this.textMultiple = textMultiple;
	}

	public void setEncryptedPassword(String encryptedPassword) {
		this.encryptedPassword = encryptedPassword;
	}

	public Timestamp getLockedOutTimestamp() {
		return lockedOutTimestamp;
	}

	public void setLockedOutTimestamp(Timestamp lockedOutTimestamp) {
		this.lockedOutTimestamp = lockedOutTimestamp;
	}

	public String getPlainPassword() {
		return plainPassword;
	}

	public List getAllCustomers() {
		// Returns the stored reference itself, so it may be null, and changes made through it show
		// up in this user.
		return allCustomers;
	}

	public void setAllCustomers(List allCustomers) {
		// Keeps the caller's list object, not a copy, so later changes the caller makes to that
		// list show here too.
		this.allCustomers = allCustomers;
	}

	public List getMenuDialogs() {
		// The same list object on every call; adding to it changes this user's menu dialogs.
		return menuDialogs;
	}

	/**
	 * @return the login name cut to at most the length
	 */
	public String getTruncatedLoginName(int length) {
		// A null name comes back as null for any limit, and a name no longer than the limit is
		// returned whole, for example "clerk" with limit 8.
		if (loginName == null || loginName.length() <= length) {
			return loginName;
		}
		// Example: "warehouse" with limit 4 gives "ware"; a limit of 0 gives the empty string, and
		// a negative limit makes substring throw StringIndexOutOfBoundsException.
		return loginName.substring(0, length);
	}
}
