/*
 * Holds one contract's data as a persistent object: code and dates, customer, address and country
 * links, sales staff and commission flags, price-increase schedule, purchase-order details and
 * compliancy settings. Every method is a plain getter or setter, and none computes or validates,
 * so any rule linking two values must be kept by callers. Four collection fields start as empty
 * ArrayLists and their getters hand out those same lists, so callers extend the contract by
 * mutating them. contractUserGroup and the three customer charge price lists start null and change
 * only through their setters.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import java.util.ArrayList;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.Country;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import java.sql.Date;
import obvatia.bl.plant.Employee;
import obvatia.bl.customer.GainLostReason;
import obvatia.bl.customer.GeneralPriceList;
import java.util.List;
import obvatia.bl.customer.MasterAgreement;
import obvatia.bl.customer.PriceIndex;
import obvatia.bl.delivery.Status;
import obvatia.bl.scan.TransactionType;

public class Contract extends PersistentObject {

	/**
	 * The no-argument constructor passes -1 to the id constructor, so both paths reach
	 * PersistentObject through super(id).
	 */
	public Contract() {
		this(-1);
	}

	public Contract(long id) {
		super(id);
	}

	private String code;
	private String description;
	/**
	 * All dates are java.sql.Date objects held by reference: setters keep the caller's object, so
	 * changing that object later changes this contract's date too.
	 */
	private Date signDate;
	private Date startDate;
	/**
	 * Returned as stored; nothing in this class fills or refreshes it, so it stays null until
	 * setCustomerContractCache runs.
	 */
	private ContractCustomer customerContractCache;
	/**
	 * Separate from the flag of the same name on ContractComponentGrmCharges; setting one does not
	 * change the other.
	 */
	private boolean useProdSizeSurchargePricing;
	private Date endDate;
	private Customer customer;
	private Date terminationDate;
	/**
	 * Plain int with no range check; it is 0 until setCategory is called.
	 */
	private int category;
	private Address address;
	private Status status;
	/**
	 * Raw List with no setter. Callers add to it through getPlantsPerRSContractList, which returns
	 * this same list, so element types are not checked at compile time.
	 */
	private List plantsPerRSContractList = new ArrayList<>();
	/**
	 * Has no setter, so outside code can only read it; as a long field it starts at 0.
	 */
	private long primaryContractID;
	/**
	 * Starts as an empty ArrayList, but setContractGeneralPricelist can replace it with any list,
	 * including null.
	 */
	private List<GeneralPriceList> contractGeneralPricelist = new ArrayList<>();
	/**
	 * contractAmendments and contractPurchaseOrderList are assigned only here and have no setter,
	 * so they are never null; their getters return the live lists.
	 */
	private List<ContractAmendment> contractAmendments = new ArrayList<>();
	private List<ContractPurchaseOrder> contractPurchaseOrderList = new ArrayList<>();
	private Currency currency;
	private ContractType contractType;
	private String contractDocument;
	private Employee salesEmployee;
	/**
	 * Commission flags are kept apart from the employee links: assigning an employee leaves the
	 * matching flag false until it is set.
	 */
	private boolean commisionPayableSales;
	private Employee accountManager;
	private boolean commisionPayableAccMgr;
	private String owner;
	private Country country;
	private String cvrNumber;
	private String phoneNumber;
	/**
	 * duration, termOfNotice and the other short fields hold -32768 to 32767 only; a caller
	 * casting a larger int wraps silently, for example setDuration((short) 40000) stores -25536.
	 */
	private short duration;
	private short termOfNotice;
	private Date renegotiationDate;
	/**
	 * warnPriceIncrease and warnPriceIncreaseDays are set separately; nothing here requires a day
	 * count when the flag is true or clears it when the flag is false.
	 */
	private boolean warnPriceIncrease;
	private short warnPriceIncreaseDays;
	private short autExtensionPeriod;
	/**
	 * contactPerson and contactPersonName are stored independently, so the name is not taken from
	 * the ContactPerson object and can differ from it.
	 */
	private ContactPerson contactPerson;
	private String contactPersonName;
	/**
	 * Gain and lost reasons share the GainLostReason type and each has its own Competitor; all
	 * four start null.
	 */
	private GainLostReason gainReason;
	private Competitor gainCompetitor;
	private GainLostReason lostReason;
	private Competitor lostCompetitor;
	/**
	 * The price-increase schedule fields are stored as given; no method here works out
	 * nextSchedulePriceIncrease from previousPriceIncrease and updateEvery.
	 */
	private Date startDatePriceIncrease;
	private short updateEvery;
	private Date previousPriceIncrease;
	private Date nextSchedulePriceIncrease;
	/**
	 * agreedPriceIndex and notAgreedPriceIndex are separate references; nothing stops both from
	 * pointing at the same PriceIndex.
	 */
	private PriceIndex agreedPriceIndex;
	private PriceIndex notAgreedPriceIndex;
	private boolean allowNotAgreedPriceLists;
	private String purchaseOrder;
	/**
	 * An int, so the value cannot exceed 2147483647, and nothing rejects negative values.
	 */
	private int purchaseOrderValue;
	private Date purchaseOrderExpirationDate;
	private short estimatedweeklysales;
	private String remark;
	private MasterAgreement masterAgreement;
	private String email;
	private TransactionType transactionType;
	private CompliancyTemplate compliancyTemplate;
	private int garmentsContract;
	private boolean allowNonContractProducts;
	private Employee salesLeadEmployee;
	private Employee salesEmployee2;
	/**
	 * Both percentages are plain doubles; nothing checks their range or that they add up to any
	 * total.
	 */
	private double salesEmployee1Percentage;
	private double salesEmployee2Percentage;
	private int purchaseOrderType;
	private boolean allowNonContractEmbTemp;
	private boolean allowNonContractWearerFunc;
	private boolean branded;
	private boolean quantityManagement;
	private String contractDocumentURL;
	private Date renewalDate;
	/**
	 * Unlike the lists above, this one starts null and is assigned only by setContractUserGroup.
	 */
	private List<ContractUserGroup> contractUserGroup;
	private boolean allowNonContractSpecialCharges;
	private boolean nameLabelLayoutPresent;
	private String systemUserName;
	/**
	 * These three raw Lists start null and are written only through their setters, which keep the
	 * caller's list itself rather than a copy.
	 */
	private List customerPrepChargePrices;
	private List customerCashDelayChargePrices;
	private List customerExchangeChargePrices;
	/**
	 * Each of the three group flags sits beside a not-compliant info String; the setters do not
	 * keep a flag and its string consistent with each other.
	 */
	private boolean specialChargeGroup;
	private String notCompliantSpecialCharges;
	private boolean emblemTemplateGroup;
	private String notCompliantInfoEmblemTemplate;
	private boolean wearerFunctionGroup;
	private String notCompliantInfoWearerFunction;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getSignDate() {
		return signDate;
	}

	public void setSignDate(Date signDate) {
		this.signDate = signDate;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public ContractCustomer getCustomerContractCache() {
		return customerContractCache;
	}

	public void setCustomerContractCache(ContractCustomer customerContractCache) {
		this.customerContractCache = customerContractCache;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getTerminationDate() {
		return terminationDate;
	}

	public void setTerminationDate(Date terminationDate) {
		this.terminationDate = terminationDate;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public Address getAddress() {
		return address;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public Status getStatus() {
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	/**
	 * Returns the live list, so whatever the caller adds becomes part of this contract.
	 */
	public List getPlantsPerRSContractList() {
		return plantsPerRSContractList;
	}

	public long getPrimaryContractID() {
		return primaryContractID;
	}

	/**
	 * Returns whatever list was last stored, which is null after
	 * setContractGeneralPricelist(null).
	 */
	public List<GeneralPriceList> getContractGeneralPricelist() {
		return contractGeneralPricelist;
	}

	public List<ContractAmendment> getContractAmendments() {
		return contractAmendments;
	}

	public List<ContractPurchaseOrder> getContractPurchaseOrderList() {
		return contractPurchaseOrderList;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public ContractType getContractType() {
		return contractType;
	}

	public void setContractType(ContractType contractType) {
		this.contractType = contractType;
	}

	public String getContractDocument() {
		return contractDocument;
	}

	public void setContractDocument(String contractDocument) {
		this.contractDocument = contractDocument;
	}

	public Employee getSalesEmployee() {
		return salesEmployee;
	}

	public void setSalesEmployee(Employee salesEmployee) {
		this.salesEmployee = salesEmployee;
	}

	public boolean isCommisionPayableSales() {
		return commisionPayableSales;
	}

	public void setCommisionPayableSales(boolean commisionPayableSales) {
		this.commisionPayableSales = commisionPayableSales;
	}

	public Employee getAccountManager() {
		return accountManager;
	}

	public void setAccountManager(Employee accountManager) {
		this.accountManager = accountManager;
	}

	public boolean isCommisionPayableAccMgr() {
		return commisionPayableAccMgr;
	}

	public void setCommisionPayableAccMgr(boolean commisionPayableAccMgr) {
		this.commisionPayableAccMgr = commisionPayableAccMgr;
	}

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public String getCvrNumber() {
		return cvrNumber;
	}

	public void setCvrNumber(String cvrNumber) {
		this.cvrNumber = cvrNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public short getDuration() {
		return duration;
	}

	public void setDuration(short duration) {
		this.duration = duration;
	}

	public short getTermOfNotice() {
		return termOfNotice;
	}

	public void setTermOfNotice(short termOfNotice) {
		this.termOfNotice = termOfNotice;
	}

	public Date getRenegotiationDate() {
		return renegotiationDate;
	}

	public void setRenegotiationDate(Date renegotiationDate) {
		this.renegotiationDate = renegotiationDate;
	}

	public boolean isWarnPriceIncrease() {
		return warnPriceIncrease;
	}

	public void setWarnPriceIncrease(boolean warnPriceIncrease) {
		this.warnPriceIncrease = warnPriceIncrease;
	}

	public short getWarnPriceIncreaseDays() {
		return warnPriceIncreaseDays;
	}

	public void setWarnPriceIncreaseDays(short warnPriceIncreaseDays) {
		this.warnPriceIncreaseDays = warnPriceIncreaseDays;
	}

	public short getAutExtensionPeriod() {
		return autExtensionPeriod;
	}

	public void setAutExtensionPeriod(short autExtensionPeriod) {
		this.autExtensionPeriod = autExtensionPeriod;
	}

	public ContactPerson getContactPerson() {
		return contactPerson;
	}

	public void setContactPerson(ContactPerson contactPerson) {
		this.contactPerson = contactPerson;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public GainLostReason getGainReason() {
		return gainReason;
	}

	public void setGainReason(GainLostReason gainReason) {
		this.gainReason = gainReason;
	}

	public Competitor getGainCompetitor() {
		return gainCompetitor;
	}

	public void setGainCompetitor(Competitor gainCompetitor) {
		this.gainCompetitor = gainCompetitor;
	}

	public GainLostReason getLostReason() {
		return lostReason;
	}

	public void setLostReason(GainLostReason lostReason) {
		this.lostReason = lostReason;
	}

	public Competitor getLostCompetitor() {
		return lostCompetitor;
	}

	public void setLostCompetitor(Competitor lostCompetitor) {
		this.lostCompetitor = lostCompetitor;
	}

	public Date getStartDatePriceIncrease() {
		return startDatePriceIncrease;
	}

	public void setStartDatePriceIncrease(Date startDatePriceIncrease) {
		this.startDatePriceIncrease = startDatePriceIncrease;
	}

	public short getUpdateEvery() {
		return updateEvery;
	}

	public void setUpdateEvery(short updateEvery) {
		this.updateEvery = updateEvery;
	}

	public Date getPreviousPriceIncrease() {
		return previousPriceIncrease;
	}

	public void setPreviousPriceIncrease(Date previousPriceIncrease) {
		this.previousPriceIncrease = previousPriceIncrease;
	}

	public Date getNextSchedulePriceIncrease() {
		return nextSchedulePriceIncrease;
	}

	public void setNextSchedulePriceIncrease(Date nextSchedulePriceIncrease) {
		this.nextSchedulePriceIncrease = nextSchedulePriceIncrease;
	}

	public PriceIndex getAgreedPriceIndex() {
		return agreedPriceIndex;
	}

	public void setAgreedPriceIndex(PriceIndex agreedPriceIndex) {
		this.agreedPriceIndex = agreedPriceIndex;
	}

	public PriceIndex getNotAgreedPriceIndex() {
		return notAgreedPriceIndex;
	}

	public void setNotAgreedPriceIndex(PriceIndex notAgreedPriceIndex) {
		this.notAgreedPriceIndex = notAgreedPriceIndex;
	}

	public boolean isAllowNotAgreedPriceLists() {
		return allowNotAgreedPriceLists;
	}

	public void setAllowNotAgreedPriceLists(boolean allowNotAgreedPriceLists) {
		this.allowNotAgreedPriceLists = allowNotAgreedPriceLists;
	}

	public String getPurchaseOrder() {
		return purchaseOrder;
	}

	public void setPurchaseOrder(String purchaseOrder) {
		this.purchaseOrder = purchaseOrder;
	}

	public int getPurchaseOrderValue() {
		return purchaseOrderValue;
	}

	public void setPurchaseOrderValue(int purchaseOrderValue) {
		this.purchaseOrderValue = purchaseOrderValue;
	}

	public Date getPurchaseOrderExpirationDate() {
		return purchaseOrderExpirationDate;
	}

	public void setPurchaseOrderExpirationDate(Date purchaseOrderExpirationDate) {
		this.purchaseOrderExpirationDate = purchaseOrderExpirationDate;
	}

	public short getEstimatedweeklysales() {
		return estimatedweeklysales;
	}

	public void setEstimatedweeklysales(short estimatedweeklysales) {
		this.estimatedweeklysales = estimatedweeklysales;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public MasterAgreement getMasterAgreement() {
		return masterAgreement;
	}

	public void setMasterAgreement(MasterAgreement masterAgreement) {
		this.masterAgreement = masterAgreement;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public TransactionType getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionType transactionType) {
		this.transactionType = transactionType;
	}

	public CompliancyTemplate getCompliancyTemplate() {
		return compliancyTemplate;
	}

	public void setCompliancyTemplate(CompliancyTemplate compliancyTemplate) {
		this.compliancyTemplate = compliancyTemplate;
	}

	public int getGarmentsContract() {
		return garmentsContract;
	}

	public void setGarmentsContract(int garmentsContract) {
		this.garmentsContract = garmentsContract;
	}

	public boolean isAllowNonContractProducts() {
		return allowNonContractProducts;
	}

	public void setAllowNonContractProducts(boolean allowNonContractProducts) {
		this.allowNonContractProducts = allowNonContractProducts;
	}

	public Employee getSalesLeadEmployee() {
		return salesLeadEmployee;
	}

	public void setSalesLeadEmployee(Employee salesLeadEmployee) {
		this.salesLeadEmployee = salesLeadEmployee;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public double getSalesEmployee1Percentage() {
		return salesEmployee1Percentage;
	}

	public void setSalesEmployee1Percentage(double salesEmployee1Percentage) {
		this.salesEmployee1Percentage = salesEmployee1Percentage;
	}

	public double getSalesEmployee2Percentage() {
		return salesEmployee2Percentage;
	}

	public void setSalesEmployee2Percentage(double salesEmployee2Percentage) {
		this.salesEmployee2Percentage = salesEmployee2Percentage;
	}

	public int getPurchaseOrderType() {
		return purchaseOrderType;
	}

	public void setPurchaseOrderType(int purchaseOrderType) {
		this.purchaseOrderType = purchaseOrderType;
	}

	public boolean isAllowNonContractEmbTemp() {
		return allowNonContractEmbTemp;
	}

	public void setAllowNonContractEmbTemp(boolean allowNonContractEmbTemp) {
		this.allowNonContractEmbTemp = allowNonContractEmbTemp;
	}

	public boolean isAllowNonContractWearerFunc() {
		return allowNonContractWearerFunc;
	}

	public void setAllowNonContractWearerFunc(boolean allowNonContractWearerFunc) {
		this.allowNonContractWearerFunc = allowNonContractWearerFunc;
	}

	public boolean isBranded() {
		return branded;
	}

	public void setBranded(boolean branded) {
		this.branded = branded;
	}

	public boolean isQuantityManagement() {
		return quantityManagement;
	}

	public void setQuantityManagement(boolean quantityManagement) {
		this.quantityManagement = quantityManagement;
	}

	public String getContractDocumentURL() {
		return contractDocumentURL;
	}

	public void setContractDocumentURL(String contractDocumentURL) {
		this.contractDocumentURL = contractDocumentURL;
	}

	public Date getRenewalDate() {
		return renewalDate;
	}

	public void setRenewalDate(Date renewalDate) {
		this.renewalDate = renewalDate;
	}

	/**
	 * Returns null until setContractUserGroup has been called.
	 */
	public List<ContractUserGroup> getContractUserGroup() {
		return contractUserGroup;
	}

	/**
	 * Stores the caller's list itself, so later edits to that list show through this contract.
	 */
	public void setContractUserGroup(List<ContractUserGroup> contractUserGroup) {
		this.contractUserGroup = contractUserGroup;
	}

	public boolean isAllowNonContractSpecialCharges() {
		return allowNonContractSpecialCharges;
	}

	public void setAllowNonContractSpecialCharges(boolean allowNonContractSpecialCharges) {
		this.allowNonContractSpecialCharges = allowNonContractSpecialCharges;
	}

	public void setNameLabelLayoutPresent(boolean nameLabelLayoutPresent) {
		this.nameLabelLayoutPresent = nameLabelLayoutPresent;
	}

	public void setSystemUserName(String systemUserName) {
		this.systemUserName = systemUserName;
	}

	public void setCustomerPrepChargePrices(List customerPrepChargePrices) {
		this.customerPrepChargePrices = customerPrepChargePrices;
	}

	public void setCustomerCashDelayChargePrices(List customerCashDelayChargePrices) {
		this.customerCashDelayChargePrices = customerCashDelayChargePrices;
	}

	public void setCustomerExchangeChargePrices(List customerExchangeChargePrices) {
		this.customerExchangeChargePrices = customerExchangeChargePrices;
	}

	public void setSpecialChargeGroup(boolean specialChargeGroup) {
		this.specialChargeGroup = specialChargeGroup;
	}

	public void setNotCompliantSpecialCharges(String notCompliantSpecialCharges) {
		this.notCompliantSpecialCharges = notCompliantSpecialCharges;
	}

	public void setEmblemTemplateGroup(boolean emblemTemplateGroup) {
		this.emblemTemplateGroup = emblemTemplateGroup;
	}

	public void setNotCompliantInfoEmblemTemplate(String notCompliantInfoEmblemTemplate) {
		this.notCompliantInfoEmblemTemplate = notCompliantInfoEmblemTemplate;
	}

	public void setWearerFunctionGroup(boolean wearerFunctionGroup) {
		this.wearerFunctionGroup = wearerFunctionGroup;
	}

	public void setNotCompliantInfoWearerFunction(String notCompliantInfoWearerFunction) {
		this.notCompliantInfoWearerFunction = notCompliantInfoWearerFunction;
	}

	/**
	 * Replaces the current list with the caller's one. Lists obtained earlier from
	 * getContractGeneralPricelist no longer reflect this contract.
	 */
	public void setContractGeneralPricelist(List<GeneralPriceList> contractGeneralPricelist) {
		this.contractGeneralPricelist = contractGeneralPricelist;
	}
}
