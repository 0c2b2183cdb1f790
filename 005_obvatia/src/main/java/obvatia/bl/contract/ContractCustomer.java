/*
 * Persistent record of one customer's part in a contract. It carries the contract and the customer
 * both as ids and as loaded objects, two date ranges, purchase-order data, quantity-control flags,
 * brand and qm codes, and linked employees and user groups. Every accessor reads or writes its
 * field directly with no checks. Nothing here keeps the id fields matched to their object fields
 * or keeps a date range ordered, so callers must set both sides of each pair themselves.
 */
package obvatia.bl.contract;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import java.sql.Date;
import obvatia.bl.plant.Employee;
import java.util.List;

public class ContractCustomer extends PersistentObject implements IPOChild {

	public ContractCustomer() {
		// Delegates to the id constructor, so every instance made without arguments starts from
		// the same id value, -1.
		this(-1);
	}

	public ContractCustomer(long id) {
		super(id);
	}

	/**
	 * Numeric link to the contract, kept apart from the contract object; setting either one leaves
	 * the other untouched.
	 */
	private long contractID;
	/**
	 * Customer-contract end date, separate from endDate; its start counterpart is
	 * startDateCustomerContract.
	 */
	private Date endDateCustomerContract;
	/**
	 * Char flag stored and returned unchanged; before any set it holds the char zero, Java's
	 * default.
	 */
	private char dbFlag;
	private ContractCustomerGainLoss contractCustomerGainLoss;
	private Customer customer;
	private Contract contract;
	/**
	 * Numeric customer link, independent of the customer object in the same way that contractID is
	 * independent of contract.
	 */
	private long customerID;
	private Date startDate;
	private Date endDate;
	private String code;
	private String description;
	private int purchaseOrderType;
	private Date startDateCustomerContract;
	private String owner;
	private String contactPersonName;
	private Date signDate;
	private Date terminationDate;
	/**
	 * duration, termOfNotice and autExtensionPeriod are shorts, so only -32768 to 32767 fit. An
	 * int cast down to reach these setters wraps silently; for example, 40000 becomes -25536.
	 */
	private short duration;
	private short termOfNotice;
	private short autExtensionPeriod;
	private String purchaseOrder;
	private ContractType contractType;
	private int pricelistsInContract;
	private int pricelistsAssignedToCustomert;
	private String purchaseOrderNumber;
	/**
	 * Whole numbers only, so a caller holding 12.5 must round it before calling setPOValue.
	 */
	private int poValue;
	private Date expirationDate;
	private Date poStartDate;
	private int category;
	private Date installDate;
	/**
	 * The same two quantity-control flags that ContractComponentQtyCtrl carries, held here as a
	 * separate copy that nothing keeps in sync.
	 */
	private boolean wearerQtyControl;
	private boolean cplQtyControl;
	private String brandCode;
	private String brandDescription;
	private String qmCode;
	private String qmDescription;
	private Employee accountManager;
	private List<ContractUserGroup> contractUserGroup;
	private Employee salesEmployee;
	private boolean customerEnded;

	public long getContractID() {
		return contractID;
	}

	/**
	 * Does not touch contract; call setContract as well if the object must match.
	 */
	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public Date getEndDateCustomerContract() {
		return endDateCustomerContract;
	}

	/**
	 * java.sql.Date is mutable, and this setter, like every date setter here, keeps the caller's
	 * object. Changing that object later also changes what the getter returns.
	 */
	public void setEndDateCustomerContract(Date endDateCustomerContract) {
		this.endDateCustomerContract = endDateCustomerContract;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public ContractCustomerGainLoss getContractCustomerGainLoss() {
		return contractCustomerGainLoss;
	}

	public void setContractCustomerGainLoss(ContractCustomerGainLoss contractCustomerGainLoss) {
		this.contractCustomerGainLoss = contractCustomerGainLoss;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public long getCustomerID() {
		return customerID;
	}

	/**
	 * Does not update customer; pair it with setCustomer when switching customers.
	 */
	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPurchaseOrderType(int purchaseOrderType) {
		this.purchaseOrderType = purchaseOrderType;
	}

	public Date getStartDateCustomerContract() {
		return startDateCustomerContract;
	}

	public void setStartDateCustomerContract(Date startDateCustomerContract) {
		this.startDateCustomerContract = startDateCustomerContract;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	public void setDuration(short duration) {
		this.duration = duration;
	}

	public void setTermOfNotice(short termOfNotice) {
		this.termOfNotice = termOfNotice;
	}

	public void setAutExtensionPeriod(short autExtensionPeriod) {
		this.autExtensionPeriod = autExtensionPeriod;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public ContractType getContractType() {
		return contractType;
	}

	public void setContractType(ContractType contractType) {
		this.contractType = contractType;
	}

	public void setPricelistsInContract(int pricelistsInContract) {
		this.pricelistsInContract = pricelistsInContract;
	}

	public void setPricelistsAssignedToCustomert(int pricelistsAssignedToCustomert) {
		this.pricelistsAssignedToCustomert = pricelistsAssignedToCustomert;
	}

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}

	public void setPurchaseOrderNumber(String purchaseOrderNumber) {
		this.purchaseOrderNumber = purchaseOrderNumber;
	}

	/**
	 * The accessors spell PO in capitals while the field is poValue, so name-based lookups must
	 * use getPOValue and setPOValue.
	 */
	public int getPOValue() {
		return poValue;
	}

	public void setPOValue(int poValue) {
		this.poValue = poValue;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public Date getPOStartDate() {
		return poStartDate;
	}

	public void setPOStartDate(Date poStartDate) {
		this.poStartDate = poStartDate;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public Date getInstallDate() {
		return installDate;
	}

	public void setInstallDate(Date installDate) {
		this.installDate = installDate;
	}

	public boolean isWearerQtyControl() {
		return wearerQtyControl;
	}

	public void setWearerQtyControl(boolean wearerQtyControl) {
		this.wearerQtyControl = wearerQtyControl;
	}

	public boolean isCplQtyControl() {
		return cplQtyControl;
	}

	public void setCplQtyControl(boolean cplQtyControl) {
		this.cplQtyControl = cplQtyControl;
	}

	public void setBrandCode(String brandCode) {
		this.brandCode = brandCode;
	}

	public void setBrandDescription(String brandDescription) {
		this.brandDescription = brandDescription;
	}

	public void setQmCode(String qmCode) {
		this.qmCode = qmCode;
	}

	public void setQmDescription(String qmDescription) {
		this.qmDescription = qmDescription;
	}

	public Employee getAccountManager() {
		return accountManager;
	}

	public void setAccountManager(Employee accountManager) {
		this.accountManager = accountManager;
	}

	/**
	 * Keeps the given list itself, not a copy, so later adds or removes made through the caller's
	 * reference show here; null is stored as is.
	 */
	public void setContractUserGroup(List<ContractUserGroup> contractUserGroup) {
		this.contractUserGroup = contractUserGroup;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public boolean isCustomerEnded() {
		return customerEnded;
	}
}
