/*
 * Holds one customer as a persistent object: over two hundred plain fields for identity,
 * addresses, invoicing, delivery, charging and scanning settings, with accessors that store and
 * return values unchecked. Many related objects are held twice, as a full object such as debtor
 * and as a DTO form such as dtoDebtor, and nothing here keeps such pairs in step;
 * setFieldsOnCustomer fills the DTO forms and a set of own columns in one call. The private hasDay
 * matches the garment and linen delivery day lists against a day of the week for the delivery
 * checks, and a separate date list answers non-billed garment deliveries by calendar day.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import java.util.ArrayList;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.billing.CityCounty;
import obvatia.bl.contract.Competitor;
import obvatia.bl.contract.ContractComponentGrmCharges;
import obvatia.bl.billing.CustomerBillingComment;
import obvatia.bl.pwb.CustomerResidentialSettings;
import obvatia.dto.DTOCode;
import obvatia.dto.customer.DTOCustomerBillIingInfo;
import obvatia.dto.DTONumber;
import obvatia.dto.customer.DTORouteInfo;
import java.sql.Date;
import obvatia.bl.delivery.DeliveryTerm;
import obvatia.bl.plant.Employee;
import obvatia.bl.plant.FormLayout;
import obvatia.bl.billing.InvoiceFrequency;
import obvatia.bl.garment.LabelLayout;
import java.util.List;
import obvatia.bl.scan.LossGraceScheme;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.plant.ServiceTeam;
import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.billing.States;
import obvatia.bl.garment.StockRoom;
import obvatia.util.ABSDateUtils;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dto.customer.DTOAddress;
import obvatia.dto.customer.DTOMasterAccount;

public class Customer extends PersistentObject {

	public Customer() {
		// Chains to Customer(long) with -1 as the id, like the other no-argument constructors in
		// these classes.
		this(-1);
	}

	public Customer(long id) {
		super(id);
	}

	/**
	 * These two are java.sql.Date through the import of that name, as are the other Date fields
	 * without a package; mainOrderCutOffDate, mainOrderExpectedDeliveryDate and certifRecDate
	 * below are java.util.Date by full name, so a plain java.util.Date cannot be passed to
	 * setDateActive without conversion.
	 */
	private Date dateInactive;
	private Date dateActive;
	private Language language;
	/**
	 * The customer number, separate from the persistent id. Customer(long, long) and
	 * Customer(long, long, String) set both, while setFieldsOnCustomer replaces the id and leaves
	 * this number as it was.
	 */
	private long number;
	/**
	 * The full business unit object. dtoDefaultBU holds a code form, filled by setFieldsOnCustomer
	 * and setDTODefaultBU and never derived from this field, so the two can disagree after either
	 * is changed.
	 */
	private BusinessUnit defaultBU;
	private String name;
	/**
	 * A boolean of its own; nothing here derives it from dateActive or dateInactive, so all three
	 * are stored as given, as setFieldsOnCustomer does with its arguments.
	 */
	private boolean active;
	private LabelLayout codeLabelLayout;
	private LabelLayout nameLabelLayout;
	private boolean lockerManagement;
	private boolean usesGarmentDispenser;
	private boolean wearerGarmentsBudget;
	private String searchName;
	private Address visitAddress;
	private int consignmentNoteLevel;
	private int paymentMethod;
	/**
	 * Kept apart from dtoDeliveryNoteLayout and the other delivery note settings; each has its own
	 * accessors.
	 */
	private boolean exportDelNoteInfo;
	/**
	 * masterAccount and dtoMasterAccount, like debtor and dtoDebtor, are separate fields:
	 * setMasterAccount and setDebtor write only the objects, setFieldsOnCustomer only the
	 * DTOMasterAccount forms.
	 */
	private MasterAccount masterAccount;
	private int masterAccountRelation;
	private int ownedContainer;
	private Debtor debtor;
	private int customerRelated;
	private boolean inscanBasedForecast;
	private CommunicationMethod communicationMethod;
	private CustomerInternetOptions customerInternetOptions;
	private PlantDepartment plantDepartment;
	/**
	 * A string, distinct from the long number field, so it can hold leading zeros or letters that
	 * number cannot.
	 */
	private String legacyCustomerNumber;
	private int contractUsage;
	private int standardsBasedOn;
	/**
	 * commonCustomer, otherCustomer, relatedCustomer, sortCustomer and bonusCustomer refer to
	 * other Customer objects by reference. Their setters accept any customer, this one included,
	 * so code that follows these links repeatedly has to stop on its own.
	 */
	private Customer commonCustomer;
	private Customer otherCustomer;
	private Country country;
	private States states;
	private CustomerBillingInfo customerBillingInfo;
	/**
	 * One of three Currency fields, with invoiceCurrency and plantCurrency; each is its own
	 * object, and setFieldsOnCustomer writes only the code form dtoCurrency.
	 */
	private Currency currency;
	private int invoiceCopies;
	/**
	 * The code form dtoInvoiceFrequency is a DTONumber, not the DTOCode used for most other
	 * related objects, and is set by its own setter with no link to this field.
	 */
	private InvoiceFrequency invoiceFrequency;
	private boolean directInvAllServices;
	private BusinessUnit defaultInvoiceBU;
	private int rentPeriod;
	private String pnNumber;
	/**
	 * invoiceAddress, visitAddress and mailAddress are independent Address objects; no setter
	 * copies one into another, and setFieldsOnCustomer fills dtoVisitAddress, not visitAddress.
	 */
	private Address invoiceAddress;
	private boolean ownMasterAccount;
	private int contractPurchaseOrderType;
	private CustomerGeneral customerGeneral;
	private CustomerResidentialSettings customerResidentialSettings;
	private Customer relatedCustomer;
	private int mainCustomerType;
	private int associationType;
	private Chain chain;
	private Date lostDate;
	private String loadingProgram;
	/**
	 * Separate from the sicCode string: setSicCodeId writes this long, while setSicCode and
	 * setFieldsOnCustomer write only the string.
	 */
	private long sicCodeId;
	private Date insuranceStartDate;
	private int outScanSort;
	private ServiceTeam serviceTeam;
	private boolean chargePreCharge;
	private boolean returnedToStockItems;
	private int returnRentWeeks;
	private int allowChargeMinRent;
	private int minRentWeeks;
	private int returnGarments;
	private int returnLinen;
	/**
	 * Read through hasDay by isDeliveredGarmOnDate, isBilledGarmOnDate, isDeliveredPWBOnDate and
	 * isDelivered. A null list means no garment delivery day at all, and null entries are skipped.
	 */
	private ArrayList<DeliveryDay> garmentDeliveryDays;
	/**
	 * Linen counterpart of garmentDeliveryDays, read the same way by isDeliveredLinenOnDate,
	 * isBilledLinenOnDate, isDeliveredPWBOnDate and isDelivered.
	 */
	private ArrayList<DeliveryDay> linenDeliveryDays;
	private int variableServices;
	private int garmentInsurance;
	private int chargeRepairCog;
	private int chargeRepairs;
	private boolean chargeRestockingFee;
	private int scansOnDeliveryNote;
	private boolean taxable;
	private int paymentType;
	private SalesArea salesArea;
	private String extraname1;
	private String extraname2;
	private int ediMethod;
	/**
	 * A raw ArrayList with no element type, as is transportArticles, so elements come back as
	 * Object and the compiler checks nothing that is put in.
	 */
	private ArrayList allDeliverySchemes;
	private int useMasterAccount;
	/**
	 * Read by isInheritMAPriceList and written by setInheritMAPriceList. The similarly named
	 * inheritMaPriceList further down is a separate boolean written by setInheritMaPriceList, so
	 * each setter leaves the other field untouched.
	 */
	private boolean inheritMAPriceList;
	private int splitInvoices;
	private boolean splitInvoicesPerActivity;
	private boolean restrictOnMAProducts;
	private boolean depositStockAllowed;
	private boolean codeGarmentsUniquely;
	private boolean allowAutomaticSales;
	private boolean chargeLossCharge;
	private boolean soilCount;
	private Address mailAddress;
	private String phoneNo;
	private String faxNo;
	private MarketSegment marketSegment;
	private String remark;
	private String vatNumber;
	private String legalName;
	private boolean chargeResidualValue;
	private boolean usesBundles;
	private boolean bulkDelivery;
	private int allocationMethod;
	private boolean correctShortages;
	private boolean correctOverDeliveries;
	private int delnoteForBulkputupItems;
	private boolean suppressPrintDelNote;
	private int standardQtyDefinition;
	private int linenReduceFactor;
	private CustomerBudgetProtection customerBudgetProtection;
	private ArrayList<CustomerActivities> allCustomerActivities;
	private CityCounty cityTaxAuthority;
	private CityCounty countyTaxAuthority;
	private Currency invoiceCurrency;
	private boolean customerBudgetDef;
	private int garmentRentSpecification;
	private String emblemSpecification;
	private int insurancePriceType;
	/**
	 * Returned by both getMinimumInvoiceAmount methods; 0.0 until set.
	 */
	private double minimumInvoiceAmount;
	private boolean directInvDeliveries;
	/**
	 * An object separate from the lockerManagement flag; setting either one leaves the other
	 * unchanged.
	 */
	private CustomerLockerManagement customerLockerManagement;
	/**
	 * Also returned, unfiltered, by getAllSpecialChargesForManualIH; null until
	 * setAllSpecialCharges is called.
	 */
	private ArrayList<SpecialCharge> allSpecialCharges;
	private boolean useProdSizeSurchargePricing;
	private String eMail;
	private Date exportDateFin;
	private CustomerBillingComment invoiceComment;
	private Cluster invoiceCluster;
	private int sendInvoiceTo;
	private boolean customerUsedForStatementGeneration;
	private DTOCode dtoInvoiceAddress;
	private double internalCalcPercentageLog;
	private double internalCalcPercentageCog;
	/**
	 * A byte: setPrintLoadOptimizerDocument takes a byte, so an int needs an explicit cast, which
	 * keeps only the low eight bits, e.g. 300 becomes 44.
	 */
	private byte printLoadOptimizerDocument;
	/**
	 * daysNoPrepCharge and daysSpecialGrade are shorts, taken and returned as short, so an int
	 * value needs a cast and only -32768 to 32767 fit.
	 */
	private short daysNoPrepCharge;
	private short daysSpecialGrade;
	private boolean internetOrdering;
	/**
	 * Code form of the billing info, separate from customerBillingInfo; getDTOCustomerBillingInfo
	 * and setDTOCustomerBillingInfo reach only this field.
	 */
	private DTOCustomerBillIingInfo dtoCustomerBillingInfo;
	private Employee serviceEmployee;
	private Employee salesEmployee1;
	private Employee salesEmployee2;
	private DTOCode dtoDefaultBU;
	private DeliveryTerm deliveryTerm;
	private ArrayList transportArticles;
	private Customer sortCustomer;
	private LossGraceScheme lossGraceScheme;
	private Customer bonusCustomer;
	private Language secondLanguage;
	private EDIInfo ediInfo;
	/**
	 * Typed as Competitor from the contract package, not as Customer.
	 */
	private Competitor subcontractPartner;
	private DTOCode dtoDefaultInvoiceBU;
	private DTOCode dtoInternalBU;
	private String routeStopCode;
	private double contractCoefficient;
	/**
	 * firstDaysGrade, firstIssueGrade and qualityGrade are three independent QualityGrade objects;
	 * their code forms dtoFirstDaysGrade, dtoFirstIssueGrade and dtoQualityGrade have separate
	 * setters and are not derived from them.
	 */
	private QualityGrade firstDaysGrade;
	private QualityGrade firstIssueGrade;
	private QualityGrade qualityGrade;
	private boolean allowWearerTotalPrice;
	private StockRoom orderingStockRoom;
	private Date contractEndDate;
	private boolean swingSuitDelivery;
	private boolean chargeWashFirstIssue;
	private boolean outscanconfirmwearerchng;
	private boolean flatRatedTypeCharge;
	private boolean showReasonCodeOutscan;
	private boolean useDispenserObligated;
	private boolean allowOtherContracts;
	private int phasedDeliveryWO;
	private CustomerRanking customerRanking;
	private int preWashForGarments;
	private boolean directInvSalesNotes;
	private int customerType;
	private String markingGarment;
	private boolean autoLoadPacking;
	private boolean signatureRequired;
	private boolean suppressPrintDelNoteBatch;
	private boolean consignmentnoteToEmail;
	private int directInvSalesNotesType;
	private boolean cashDelayCharge;
	private int invWearerBreakdown;
	private boolean depreciationLossCharge;
	private int chargeLossForPoolItems;
	private boolean customGarmentCharge;
	private CustomerExtraInfo customerExtraInfo;
	private boolean directInvCleanWeights;
	private boolean directInvSoilWeights;
	/**
	 * One of three minimum amounts, with minimumInvoiceAmount and minInvoiceAmountToBeReached;
	 * each has its own accessors and none is derived from another.
	 */
	private double directInvMinimumAmount;
	private int garmentBatchSorting;
	private int allowChargeReturnRent;
	/**
	 * A long, unlike string numbers such as vatNumber and cocNumber, so leading zeros are not
	 * kept.
	 */
	private long ilnNumber;
	private String sicCode;
	private ArrayList<CustomerPrepCharge> allPrepChargePrices;
	private CustomerBillingComment statementComment;
	private boolean deliveryNoteWithPrices;
	private Date addFlagStartDate;
	private boolean boxDeliveryDocument;
	private boolean invoiceFrequencyDirectCustomer;
	private int linenOrderingMethod;
	private boolean minInvoicePerSplitGroup;
	private double minInvoiceAmountToBeReached;
	private boolean weeklyMinInvAmount;
	private ContractComponentGrmCharges customerGarmentCharges;
	private int repairSpecifOnInvoice;
	private Currency plantCurrency;
	private String invoiceCouplingCode;
	private boolean useCoverPage;
	private int poRequired;
	/**
	 * allFANotDepOnInvAmtSpecialCharges and allFADepOnInvAmtSpecialCharges start as empty lists
	 * rather than null and have getters only; each getter returns the list itself, so adding to it
	 * changes the customer.
	 */
	private ArrayList allFANotDepOnInvAmtSpecialCharges = new ArrayList<>();
	private ArrayList allFADepOnInvAmtSpecialCharges = new ArrayList<>();
	private String contactPersonName;
	private boolean passerByCustomer;
	private boolean hasRagReasons;
	private boolean hasReasonCodes;
	private DTORouteInfo customerRouteInfo;
	private boolean routeAssistantOnSiteSoilScan;
	/**
	 * Code forms that sit next to full objects held elsewhere, such as serviceTeam, invoiceLayout
	 * and plantDepartment; each dto field here has its own setter and none is derived from the
	 * matching object.
	 */
	private DTOCode dtoConsignmentNoteLayout;
	private DTOCode dtoFirstDaysGrade;
	private DTOCode dtoFirstIssueGrade;
	private DTOCode dtoQualityGrade;
	private DTOCode dtoServiceTeam;
	private DTOCode dtoInvoiceLayout;
	private DTONumber dtoInvoiceFrequency;
	private DTOCode dtoCodeLabelLayout;
	private DTOCode dtoNameLabelLayout;
	private boolean allowPrepChargePerTemplate;
	private boolean allowNegativeStockCount;
	private DTOCode dtoInvoiceCluster;
	private DTOCode dtomisTurnoverSegment;
	private boolean seasonAutoflagAllowed;
	private boolean chargeStockCharge;
	private DTOCode dtoPlantDepartment;
	/**
	 * Separate from inheritMAPriceList and written only by setInheritMaPriceList, so
	 * isInheritMAPriceList never reflects it.
	 */
	private boolean inheritMaPriceList;
	private boolean completnessCheckContainer;
	private boolean cogAllowedOnlyPLPC;
	private String cocNumber;
	private String soldToCustomer;
	private String billToCustomer;
	private String crmCustomerNumber;
	private String taxExemptCode;
	private String labelColor;
	private boolean allowPartialInvoicing;
	/**
	 * java.util.Date, written by full name because Date in this class means java.sql.Date; the
	 * same holds for mainOrderExpectedDeliveryDate and certifRecDate.
	 */
	private java.util.Date mainOrderCutOffDate;
	private java.util.Date mainOrderExpectedDeliveryDate;
	private boolean targetAccount;
	private String certificate;
	private java.util.Date certifRecDate;
	private int chargeLossUniquePoolDays;
	/**
	 * A string stored as given, not read from lossGraceScheme, so the two can disagree after
	 * either changes.
	 */
	private String lossGraceSchemeCurrentLanguageDesc;
	private int lossChargeTrigger;
	private int bonusPaidTo;
	private String ediValue1;
	private String ediValue2;
	private String ediValue3;
	private String ediValue4;
	private int subcontractor;
	private boolean receiveFromLaundryScan;
	private boolean sendToLaundryScan;
	private int allowRecalcPlannedData;
	private String deliverySchemeAndRoute;
	private FormLayout deliveryNoteLayout;
	/**
	 * A List of delivery days set by setPwbDeliveryDays; isDeliveredPWBOnDate does not read it and
	 * checks the garment and linen lists instead.
	 */
	private List<DeliveryDay> pwbDeliveryDays;
	private boolean importOccupancyHHT;
	private NationalAccount nationalAccount;
	private boolean cleanReturnFreeOfCharge;
	private FormLayout invoiceLayout;
	private boolean occupancyFromStockCount;

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Language getLanguage() {
		return language;
	}

	public void setLanguage(Language language) {
		this.language = language;
	}

	public long getNumber() {
		return number;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public BusinessUnit getDefaultBU() {
		return defaultBU;
	}

	public void setDefaultBU(BusinessUnit defaultBU) {
		this.defaultBU = defaultBU;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public LabelLayout getCodeLabelLayout() {
		return codeLabelLayout;
	}

	public void setCodeLabelLayout(LabelLayout codeLabelLayout) {
		this.codeLabelLayout = codeLabelLayout;
	}

	public LabelLayout getNameLabelLayout() {
		return nameLabelLayout;
	}

	public boolean isLockerManagement() {
		return lockerManagement;
	}

	public void setLockerManagement(boolean lockerManagement) {
		this.lockerManagement = lockerManagement;
	}

	public boolean isUsesGarmentDispenser() {
		return usesGarmentDispenser;
	}

	public void setUsesGarmentDispenser(boolean usesGarmentDispenser) {
		this.usesGarmentDispenser = usesGarmentDispenser;
	}

	public boolean isWearerGarmentsBudget() {
		return wearerGarmentsBudget;
	}

	public void setWearerGarmentsBudget(boolean wearerGarmentsBudget) {
		this.wearerGarmentsBudget = wearerGarmentsBudget;
	}

	public String getSearchName() {
		return searchName;
	}

	public void setSearchName(String searchName) {
		this.searchName = searchName;
	}

	public Address getVisitAddress() {
		return visitAddress;
	}

	public void setVisitAddress(Address visitAddress) {
		this.visitAddress = visitAddress;
	}

	public int getConsignmentNoteLevel() {
		return consignmentNoteLevel;
	}

	public void setConsignmentNoteLevel(int consignmentNoteLevel) {
		this.consignmentNoteLevel = consignmentNoteLevel;
	}

	public int getPaymentMethod() {
		return paymentMethod;
	}

	public void setPaymentMethod(int paymentMethod) {
		this.paymentMethod = paymentMethod;
	}

	public boolean isExportDelNoteInfo() {
		return exportDelNoteInfo;
	}

	public void setExportDelNoteInfo(boolean exportDelNoteInfo) {
		this.exportDelNoteInfo = exportDelNoteInfo;
	}

	public MasterAccount getMasterAccount() {
		return masterAccount;
	}

	public void setMasterAccount(MasterAccount masterAccount) {
		this.masterAccount = masterAccount;
	}

	public int getMasterAccountRelation() {
		return masterAccountRelation;
	}

	public void setMasterAccountRelation(int masterAccountRelation) {
		this.masterAccountRelation = masterAccountRelation;
	}

	public int getOwnedContainer() {
		return ownedContainer;
	}

	public void setOwnedContainer(int ownedContainer) {
		this.ownedContainer = ownedContainer;
	}

	public Debtor getDebtor() {
		return debtor;
	}

	public void setDebtor(Debtor debtor) {
		this.debtor = debtor;
	}

	public int getCustomerRelated() {
		return customerRelated;
	}

	public void setCustomerRelated(int customerRelated) {
		this.customerRelated = customerRelated;
	}

	public boolean isInscanBasedForecast() {
		return inscanBasedForecast;
	}

	public void setInscanBasedForecast(boolean inscanBasedForecast) {
		this.inscanBasedForecast = inscanBasedForecast;
	}

	public CommunicationMethod getCommunicationMethod() {
		return communicationMethod;
	}

	public CustomerInternetOptions getCustomerInternetOptions() {
		return customerInternetOptions;
	}

	public void setCustomerInternetOptions(CustomerInternetOptions customerInternetOptions) {
		this.customerInternetOptions = customerInternetOptions;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public String getLegacyCustomerNumber() {
		return legacyCustomerNumber;
	}

	public void setLegacyCustomerNumber(String legacyCustomerNumber) {
		this.legacyCustomerNumber = legacyCustomerNumber;
	}

	public int getContractUsage() {
		return contractUsage;
	}

	public void setContractUsage(int contractUsage) {
		this.contractUsage = contractUsage;
	}

	public int getStandardsBasedOn() {
		return standardsBasedOn;
	}

	public void setStandardsBasedOn(int standardsBasedOn) {
		this.standardsBasedOn = standardsBasedOn;
	}

	public Customer getCommonCustomer() {
		return commonCustomer;
	}

	public void setCommonCustomer(Customer commonCustomer) {
		this.commonCustomer = commonCustomer;
	}

	public Customer getOtherCustomer() {
		return otherCustomer;
	}

	public void setOtherCustomer(Customer otherCustomer) {
		this.otherCustomer = otherCustomer;
	}

	public Country getCountry() {
		return country;
	}

	public void setCountry(Country country) {
		this.country = country;
	}

	public States getStates() {
		return states;
	}

	public void setStates(States states) {
		this.states = states;
	}

	public CustomerBillingInfo getCustomerBillingInfo() {
		return customerBillingInfo;
	}

	public void setCustomerBillingInfo(CustomerBillingInfo customerBillingInfo) {
		this.customerBillingInfo = customerBillingInfo;
	}

	public Currency getCurrency() {
		return currency;
	}

	public void setCurrency(Currency currency) {
		this.currency = currency;
	}

	public int getInvoiceCopies() {
		return invoiceCopies;
	}

	public void setInvoiceCopies(int invoiceCopies) {
		this.invoiceCopies = invoiceCopies;
	}

	public InvoiceFrequency getInvoiceFrequency() {
		return invoiceFrequency;
	}

	public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
		this.invoiceFrequency = invoiceFrequency;
	}

	public boolean isDirectInvAllServices() {
		return directInvAllServices;
	}

	public void setDirectInvAllServices(boolean directInvAllServices) {
		this.directInvAllServices = directInvAllServices;
	}

	public BusinessUnit getDefaultInvoiceBU() {
		return defaultInvoiceBU;
	}

	public void setDefaultInvoiceBU(BusinessUnit defaultInvoiceBU) {
		this.defaultInvoiceBU = defaultInvoiceBU;
	}

	public int getRentPeriod() {
		return rentPeriod;
	}

	public void setRentPeriod(int rentPeriod) {
		this.rentPeriod = rentPeriod;
	}

	public void setPnNumber(String pnNumber) {
		this.pnNumber = pnNumber;
	}

	public Address getInvoiceAddress() {
		return invoiceAddress;
	}

	public void setInvoiceAddress(Address invoiceAddress) {
		this.invoiceAddress = invoiceAddress;
	}

	public boolean isOwnMasterAccount() {
		return ownMasterAccount;
	}

	public int getContractPurchaseOrderType() {
		return contractPurchaseOrderType;
	}

	public void setContractPurchaseOrderType(int contractPurchaseOrderType) {
		this.contractPurchaseOrderType = contractPurchaseOrderType;
	}

	public CustomerGeneral getCustomerGeneral() {
		return customerGeneral;
	}

	public void setCustomerGeneral(CustomerGeneral customerGeneral) {
		this.customerGeneral = customerGeneral;
	}

	public CustomerResidentialSettings getCustomerResidentialSettings() {
		return customerResidentialSettings;
	}

	public void setCustomerResidentialSettings(CustomerResidentialSettings customerResidentialSettings) {
		this.customerResidentialSettings = customerResidentialSettings;
	}

	public Customer getRelatedCustomer() {
		return relatedCustomer;
	}

	public int getMainCustomerType() {
		return mainCustomerType;
	}

	public void setMainCustomerType(int mainCustomerType) {
		this.mainCustomerType = mainCustomerType;
	}

	public int getAssociationType() {
		return associationType;
	}

	public void setAssociationType(int associationType) {
		this.associationType = associationType;
	}

	public Chain getChain() {
		return chain;
	}

	public void setChain(Chain chain) {
		this.chain = chain;
	}

	public void setLostDate(Date lostDate) {
		this.lostDate = lostDate;
	}

	public void setLoadingProgram(String loadingProgram) {
		this.loadingProgram = loadingProgram;
	}

	public void setSicCodeId(long sicCodeId) {
		this.sicCodeId = sicCodeId;
	}

	public Date getInsuranceStartDate() {
		return insuranceStartDate;
	}

	public void setInsuranceStartDate(Date insuranceStartDate) {
		this.insuranceStartDate = insuranceStartDate;
	}

	public int getOutScanSort() {
		return outScanSort;
	}

	public void setOutScanSort(int outScanSort) {
		this.outScanSort = outScanSort;
	}

	public ServiceTeam getServiceTeam() {
		return serviceTeam;
	}

	public void setServiceTeam(ServiceTeam serviceTeam) {
		this.serviceTeam = serviceTeam;
	}

	public boolean isChargePreCharge() {
		return chargePreCharge;
	}

	public void setChargePreCharge(boolean chargePreCharge) {
		this.chargePreCharge = chargePreCharge;
	}

	public boolean isReturnedToStockItems() {
		return returnedToStockItems;
	}

	public int getReturnRentWeeks() {
		return returnRentWeeks;
	}

	public void setReturnRentWeeks(int returnRentWeeks) {
		this.returnRentWeeks = returnRentWeeks;
	}

	public int getAllowChargeMinRent() {
		return allowChargeMinRent;
	}

	public void setAllowChargeMinRent(int allowChargeMinRent) {
		this.allowChargeMinRent = allowChargeMinRent;
	}

	public int getMinRentWeeks() {
		return minRentWeeks;
	}

	public void setMinRentWeeks(int minRentWeeks) {
		this.minRentWeeks = minRentWeeks;
	}

	public int getReturnGarments() {
		return returnGarments;
	}

	public void setReturnGarments(int returnGarments) {
		this.returnGarments = returnGarments;
	}

	public int getReturnLinen() {
		return returnLinen;
	}

	public void setReturnLinen(int returnLinen) {
		this.returnLinen = returnLinen;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it affect the delivery
	 * checks at once.
	 */
	public ArrayList<DeliveryDay> getGarmentDeliveryDays() {
		return garmentDeliveryDays;
	}

	/**
	 * Replacing the list changes what isDeliveredGarmOnDate, isBilledGarmOnDate,
	 * isDeliveredPWBOnDate and isDelivered return; null is accepted and makes them find no garment
	 * day.
	 */
	public void setGarmentDeliveryDays(ArrayList<DeliveryDay> garmentDeliveryDays) {
		this.garmentDeliveryDays = garmentDeliveryDays;
	}

	public ArrayList<DeliveryDay> getLinenDeliveryDays() {
		return linenDeliveryDays;
	}

	/**
	 * Same as setGarmentDeliveryDays, for the linen checks.
	 */
	public void setLinenDeliveryDays(ArrayList<DeliveryDay> linenDeliveryDays) {
		this.linenDeliveryDays = linenDeliveryDays;
	}

	public int getVariableServices() {
		return variableServices;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	public int getGarmentInsurance() {
		return garmentInsurance;
	}

	public void setGarmentInsurance(int garmentInsurance) {
		this.garmentInsurance = garmentInsurance;
	}

	public int getChargeRepairCog() {
		return chargeRepairCog;
	}

	public void setChargeRepairCog(int chargeRepairCog) {
		this.chargeRepairCog = chargeRepairCog;
	}

	public int getChargeRepairs() {
		return chargeRepairs;
	}

	public void setChargeRepairs(int chargeRepairs) {
		this.chargeRepairs = chargeRepairs;
	}

	public boolean isChargeRestockingFee() {
		return chargeRestockingFee;
	}

	public void setChargeRestockingFee(boolean chargeRestockingFee) {
		this.chargeRestockingFee = chargeRestockingFee;
	}

	public int getScansOnDeliveryNote() {
		return scansOnDeliveryNote;
	}

	public void setScansOnDeliveryNote(int scansOnDeliveryNote) {
		this.scansOnDeliveryNote = scansOnDeliveryNote;
	}

	public boolean isTaxable() {
		return taxable;
	}

	public void setTaxable(boolean taxable) {
		this.taxable = taxable;
	}

	public int getPaymentType() {
		return paymentType;
	}

	public void setPaymentType(int paymentType) {
		this.paymentType = paymentType;
	}

	public SalesArea getSalesArea() {
		return salesArea;
	}

	public void setSalesArea(SalesArea salesArea) {
		this.salesArea = salesArea;
	}

	public String getExtraname1() {
		return extraname1;
	}

	public void setExtraname1(String extraname1) {
		this.extraname1 = extraname1;
	}

	public String getExtraname2() {
		return extraname2;
	}

	public void setExtraname2(String extraname2) {
		this.extraname2 = extraname2;
	}

	public int getEdiMethod() {
		return ediMethod;
	}

	public void setEdiMethod(int ediMethod) {
		this.ediMethod = ediMethod;
	}

	public ArrayList getAllDeliverySchemes() {
		return allDeliverySchemes;
	}

	public void setAllDeliverySchemes(ArrayList allDeliverySchemes) {
		this.allDeliverySchemes = allDeliverySchemes;
	}

	public int getUseMasterAccount() {
		return useMasterAccount;
	}

	public void setUseMasterAccount(int useMasterAccount) {
		this.useMasterAccount = useMasterAccount;
	}

	/**
	 * Reads inheritMAPriceList only; a call to setInheritMaPriceList does not change this result.
	 */
	public boolean isInheritMAPriceList() {
		return inheritMAPriceList;
	}

	public int getSplitInvoices() {
		return splitInvoices;
	}

	public void setSplitInvoices(int splitInvoices) {
		this.splitInvoices = splitInvoices;
	}

	public boolean isSplitInvoicesPerActivity() {
		return splitInvoicesPerActivity;
	}

	public void setSplitInvoicesPerActivity(boolean splitInvoicesPerActivity) {
		this.splitInvoicesPerActivity = splitInvoicesPerActivity;
	}

	public boolean isRestrictOnMAProducts() {
		return restrictOnMAProducts;
	}

	public void setRestrictOnMAProducts(boolean restrictOnMAProducts) {
		this.restrictOnMAProducts = restrictOnMAProducts;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public void setDepositStockAllowed(boolean depositStockAllowed) {
		this.depositStockAllowed = depositStockAllowed;
	}

	public boolean isCodeGarmentsUniquely() {
		return codeGarmentsUniquely;
	}

	public void setCodeGarmentsUniquely(boolean codeGarmentsUniquely) {
		this.codeGarmentsUniquely = codeGarmentsUniquely;
	}

	public boolean isAllowAutomaticSales() {
		return allowAutomaticSales;
	}

	public void setAllowAutomaticSales(boolean allowAutomaticSales) {
		this.allowAutomaticSales = allowAutomaticSales;
	}

	public boolean isChargeLossCharge() {
		return chargeLossCharge;
	}

	public void setChargeLossCharge(boolean chargeLossCharge) {
		this.chargeLossCharge = chargeLossCharge;
	}

	public boolean isSoilCount() {
		return soilCount;
	}

	public void setSoilCount(boolean soilCount) {
		this.soilCount = soilCount;
	}

	public Address getMailAddress() {
		return mailAddress;
	}

	public String getPhoneNo() {
		return phoneNo;
	}

	public void setPhoneNo(String phoneNo) {
		this.phoneNo = phoneNo;
	}

	public String getFaxNo() {
		return faxNo;
	}

	public void setFaxNo(String faxNo) {
		this.faxNo = faxNo;
	}

	public MarketSegment getMarketSegment() {
		return marketSegment;
	}

	public void setMarketSegment(MarketSegment marketSegment) {
		this.marketSegment = marketSegment;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getVatNumber() {
		return vatNumber;
	}

	public void setVatNumber(String vatNumber) {
		this.vatNumber = vatNumber;
	}

	public String getLegalName() {
		return legalName;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	public boolean isChargeResidualValue() {
		return chargeResidualValue;
	}

	public void setChargeResidualValue(boolean chargeResidualValue) {
		this.chargeResidualValue = chargeResidualValue;
	}

	public boolean isUsesBundles() {
		return usesBundles;
	}

	public void setUsesBundles(boolean usesBundles) {
		this.usesBundles = usesBundles;
	}

	public boolean isBulkDelivery() {
		return bulkDelivery;
	}

	public void setBulkDelivery(boolean bulkDelivery) {
		this.bulkDelivery = bulkDelivery;
	}

	public int getAllocationMethod() {
		return allocationMethod;
	}

	public void setAllocationMethod(int allocationMethod) {
		this.allocationMethod = allocationMethod;
	}

	public boolean isCorrectShortages() {
		return correctShortages;
	}

	public void setCorrectShortages(boolean correctShortages) {
		this.correctShortages = correctShortages;
	}

	public boolean isCorrectOverDeliveries() {
		return correctOverDeliveries;
	}

	public void setCorrectOverDeliveries(boolean correctOverDeliveries) {
		this.correctOverDeliveries = correctOverDeliveries;
	}

	public int getDelnoteForBulkputupItems() {
		return delnoteForBulkputupItems;
	}

	public void setDelnoteForBulkputupItems(int delnoteForBulkputupItems) {
		this.delnoteForBulkputupItems = delnoteForBulkputupItems;
	}

	public boolean isSuppressPrintDelNote() {
		return suppressPrintDelNote;
	}

	public void setSuppressPrintDelNote(boolean suppressPrintDelNote) {
		this.suppressPrintDelNote = suppressPrintDelNote;
	}

	public int getStandardQtyDefinition() {
		return standardQtyDefinition;
	}

	public void setStandardQtyDefinition(int standardQtyDefinition) {
		this.standardQtyDefinition = standardQtyDefinition;
	}

	public int getLinenReduceFactor() {
		return linenReduceFactor;
	}

	public CustomerBudgetProtection getCustomerBudgetProtection() {
		return customerBudgetProtection;
	}

	public void setCustomerBudgetProtection(CustomerBudgetProtection customerBudgetProtection) {
		this.customerBudgetProtection = customerBudgetProtection;
	}

	public ArrayList<CustomerActivities> getAllCustomerActivities() {
		return allCustomerActivities;
	}

	public void setAllCustomerActivities(ArrayList<CustomerActivities> allCustomerActivities) {
		this.allCustomerActivities = allCustomerActivities;
	}

	public CityCounty getCityTaxAuthority() {
		return cityTaxAuthority;
	}

	public void setCityTaxAuthority(CityCounty cityTaxAuthority) {
		this.cityTaxAuthority = cityTaxAuthority;
	}

	public CityCounty getCountyTaxAuthority() {
		return countyTaxAuthority;
	}

	public void setCountyTaxAuthority(CityCounty countyTaxAuthority) {
		this.countyTaxAuthority = countyTaxAuthority;
	}

	public Currency getInvoiceCurrency() {
		return invoiceCurrency;
	}

	public boolean isCustomerBudgetDef() {
		return customerBudgetDef;
	}

	public void setCustomerBudgetDef(boolean customerBudgetDef) {
		this.customerBudgetDef = customerBudgetDef;
	}

	public int getGarmentRentSpecification() {
		return garmentRentSpecification;
	}

	public void setGarmentRentSpecification(int garmentRentSpecification) {
		this.garmentRentSpecification = garmentRentSpecification;
	}

	public String getEmblemSpecification() {
		return emblemSpecification;
	}

	public void setEmblemSpecification(String emblemSpecification) {
		this.emblemSpecification = emblemSpecification;
	}

	/**
	 * Overload that stores the decimal text of the number, e.g. 12 becomes "12" and -3 becomes
	 * "-3"; getEmblemSpecification then returns that string.
	 */
	public void setEmblemSpecification(int emblemSpecification) {
		this.emblemSpecification = String.valueOf(emblemSpecification);
	}

	public int getInsurancePriceType() {
		return insurancePriceType;
	}

	public void setInsurancePriceType(int insurancePriceType) {
		this.insurancePriceType = insurancePriceType;
	}

	public double getMinimumInvoiceAmount() {
		return minimumInvoiceAmount;
	}

	public void setMinimumInvoiceAmount(double minimumInvoiceAmount) {
		this.minimumInvoiceAmount = minimumInvoiceAmount;
	}

	public boolean isDirectInvDeliveries() {
		return directInvDeliveries;
	}

	public void setDirectInvDeliveries(boolean directInvDeliveries) {
		this.directInvDeliveries = directInvDeliveries;
	}

	public CustomerLockerManagement getCustomerLockerManagement() {
		return customerLockerManagement;
	}

	public void setCustomerLockerManagement(CustomerLockerManagement customerLockerManagement) {
		this.customerLockerManagement = customerLockerManagement;
	}

	public ArrayList<SpecialCharge> getAllSpecialCharges() {
		return allSpecialCharges;
	}

	public void setAllSpecialCharges(ArrayList<SpecialCharge> allSpecialCharges) {
		this.allSpecialCharges = allSpecialCharges;
	}

	public boolean isUseProdSizeSurchargePricing() {
		return useProdSizeSurchargePricing;
	}

	public void setUseProdSizeSurchargePricing(boolean useProdSizeSurchargePricing) {
		this.useProdSizeSurchargePricing = useProdSizeSurchargePricing;
	}

	public String getEMail() {
		return eMail;
	}

	public void setEMail(String eMail) {
		this.eMail = eMail;
	}

	public Date getExportDateFin() {
		return exportDateFin;
	}

	public CustomerBillingComment getInvoiceComment() {
		return invoiceComment;
	}

	public void setInvoiceComment(CustomerBillingComment invoiceComment) {
		this.invoiceComment = invoiceComment;
	}

	public Cluster getInvoiceCluster() {
		return invoiceCluster;
	}

	public int getSendInvoiceTo() {
		return sendInvoiceTo;
	}

	public void setSendInvoiceTo(int sendInvoiceTo) {
		this.sendInvoiceTo = sendInvoiceTo;
	}

	public void setCustomerUsedForStatementGeneration(boolean customerUsedForStatementGeneration) {
		this.customerUsedForStatementGeneration = customerUsedForStatementGeneration;
	}

	public void setDTOInvoiceAddress(DTOCode dtoInvoiceAddress) {
		this.dtoInvoiceAddress = dtoInvoiceAddress;
	}

	public void setInternalCalcPercentageLog(double internalCalcPercentageLog) {
		this.internalCalcPercentageLog = internalCalcPercentageLog;
	}

	public void setInternalCalcPercentageCog(double internalCalcPercentageCog) {
		this.internalCalcPercentageCog = internalCalcPercentageCog;
	}

	public byte getPrintLoadOptimizerDocument() {
		return printLoadOptimizerDocument;
	}

	public void setPrintLoadOptimizerDocument(byte printLoadOptimizerDocument) {
		this.printLoadOptimizerDocument = printLoadOptimizerDocument;
	}

	public void setDaysNoPrepCharge(short daysNoPrepCharge) {
		this.daysNoPrepCharge = daysNoPrepCharge;
	}

	public void setDaysSpecialGrade(short daysSpecialGrade) {
		this.daysSpecialGrade = daysSpecialGrade;
	}

	public boolean isInternetOrdering() {
		return internetOrdering;
	}

	public void setInternetOrdering(boolean internetOrdering) {
		this.internetOrdering = internetOrdering;
	}

	public DTOCustomerBillIingInfo getDTOCustomerBillingInfo() {
		return dtoCustomerBillingInfo;
	}

	public void setDTOCustomerBillingInfo(DTOCustomerBillIingInfo dtoCustomerBillingInfo) {
		this.dtoCustomerBillingInfo = dtoCustomerBillingInfo;
	}

	public Employee getServiceEmployee() {
		return serviceEmployee;
	}

	public void setServiceEmployee(Employee serviceEmployee) {
		this.serviceEmployee = serviceEmployee;
	}

	public Employee getSalesEmployee1() {
		return salesEmployee1;
	}

	public void setSalesEmployee1(Employee salesEmployee1) {
		this.salesEmployee1 = salesEmployee1;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public DTOCode getDTODefaultBU() {
		return dtoDefaultBU;
	}

	public void setDTODefaultBU(DTOCode dtoDefaultBU) {
		this.dtoDefaultBU = dtoDefaultBU;
	}

	public DeliveryTerm getDeliveryTerm() {
		return deliveryTerm;
	}

	public void setDeliveryTerm(DeliveryTerm deliveryTerm) {
		this.deliveryTerm = deliveryTerm;
	}

	public ArrayList getTransportArticles() {
		return transportArticles;
	}

	public void setTransportArticles(ArrayList transportArticles) {
		this.transportArticles = transportArticles;
	}

	public Customer getSortCustomer() {
		return sortCustomer;
	}

	public void setSortCustomer(Customer sortCustomer) {
		this.sortCustomer = sortCustomer;
	}

	public LossGraceScheme getLossGraceScheme() {
		return lossGraceScheme;
	}

	public void setLossGraceScheme(LossGraceScheme lossGraceScheme) {
		this.lossGraceScheme = lossGraceScheme;
	}

	public void setBonusCustomer(Customer bonusCustomer) {
		this.bonusCustomer = bonusCustomer;
	}

	public void setSecondLanguage(Language secondLanguage) {
		this.secondLanguage = secondLanguage;
	}

	public EDIInfo getEdiInfo() {
		return ediInfo;
	}

	public void setEdiInfo(EDIInfo ediInfo) {
		this.ediInfo = ediInfo;
	}

	public Competitor getSubcontractPartner() {
		return subcontractPartner;
	}

	public void setSubcontractPartner(Competitor subcontractPartner) {
		this.subcontractPartner = subcontractPartner;
	}

	public DTOCode getDTODefaultInvoiceBU() {
		return dtoDefaultInvoiceBU;
	}

	public void setDTODefaultInvoiceBU(DTOCode dtoDefaultInvoiceBU) {
		this.dtoDefaultInvoiceBU = dtoDefaultInvoiceBU;
	}

	/**
	 * Returns what setFieldsOnCustomer received as defaultProcessingBU, or what setDtoInternalBU
	 * stored, whichever ran last.
	 */
	public DTOCode getDtoInternalBU() {
		return dtoInternalBU;
	}

	public void setDtoInternalBU(DTOCode dtoInternalBU) {
		this.dtoInternalBU = dtoInternalBU;
	}

	public void setRouteStopCode(String routeStopCode) {
		this.routeStopCode = routeStopCode;
	}

	public double getContractCoefficient() {
		return contractCoefficient;
	}

	public void setContractCoefficient(double contractCoefficient) {
		this.contractCoefficient = contractCoefficient;
	}

	public QualityGrade getFirstDaysGrade() {
		return firstDaysGrade;
	}

	public void setFirstDaysGrade(QualityGrade firstDaysGrade) {
		this.firstDaysGrade = firstDaysGrade;
	}

	public QualityGrade getFirstIssueGrade() {
		return firstIssueGrade;
	}

	public void setFirstIssueGrade(QualityGrade firstIssueGrade) {
		this.firstIssueGrade = firstIssueGrade;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isAllowWearerTotalPrice() {
		return allowWearerTotalPrice;
	}

	public StockRoom getOrderingStockRoom() {
		return orderingStockRoom;
	}

	public void setOrderingStockRoom(StockRoom orderingStockRoom) {
		this.orderingStockRoom = orderingStockRoom;
	}

	public Date getContractEndDate() {
		return contractEndDate;
	}

	public boolean isSwingSuitDelivery() {
		return swingSuitDelivery;
	}

	public void setSwingSuitDelivery(boolean swingSuitDelivery) {
		this.swingSuitDelivery = swingSuitDelivery;
	}

	public boolean isChargeWashFirstIssue() {
		return chargeWashFirstIssue;
	}

	public void setChargeWashFirstIssue(boolean chargeWashFirstIssue) {
		this.chargeWashFirstIssue = chargeWashFirstIssue;
	}

	public boolean isOutscanconfirmwearerchng() {
		return outscanconfirmwearerchng;
	}

	public void setOutscanconfirmwearerchng(boolean outscanconfirmwearerchng) {
		this.outscanconfirmwearerchng = outscanconfirmwearerchng;
	}

	public boolean isFlatRatedTypeCharge() {
		return flatRatedTypeCharge;
	}

	public void setFlatRatedTypeCharge(boolean flatRatedTypeCharge) {
		this.flatRatedTypeCharge = flatRatedTypeCharge;
	}

	public boolean isShowReasonCodeOutscan() {
		return showReasonCodeOutscan;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan) {
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public void setUseDispenserObligated(boolean useDispenserObligated) {
		this.useDispenserObligated = useDispenserObligated;
	}

	public void setAllowOtherContracts(boolean allowOtherContracts) {
		this.allowOtherContracts = allowOtherContracts;
	}

	public int getPhasedDeliveryWO() {
		return phasedDeliveryWO;
	}

	public void setPhasedDeliveryWO(int phasedDeliveryWO) {
		this.phasedDeliveryWO = phasedDeliveryWO;
	}

	public CustomerRanking getCustomerRanking() {
		return customerRanking;
	}

	public void setCustomerRanking(CustomerRanking customerRanking) {
		this.customerRanking = customerRanking;
	}

	public void setPreWashForGarments(int preWashForGarments) {
		this.preWashForGarments = preWashForGarments;
	}

	public boolean isDirectInvSalesNotes() {
		return directInvSalesNotes;
	}

	public void setDirectInvSalesNotes(boolean directInvSalesNotes) {
		this.directInvSalesNotes = directInvSalesNotes;
	}

	public int getCustomerType() {
		return customerType;
	}

	public void setCustomerType(int customerType) {
		this.customerType = customerType;
	}

	public void setMarkingGarment(String markingGarment) {
		this.markingGarment = markingGarment;
	}

	public boolean isAutoLoadPacking() {
		return autoLoadPacking;
	}

	public void setAutoLoadPacking(boolean autoLoadPacking) {
		this.autoLoadPacking = autoLoadPacking;
	}

	public boolean isSignatureRequired() {
		return signatureRequired;
	}

	public void setSignatureRequired(boolean signatureRequired) {
		this.signatureRequired = signatureRequired;
	}

	public boolean isSuppressPrintDelNoteBatch() {
		return suppressPrintDelNoteBatch;
	}

	public void setSuppressPrintDelNoteBatch(boolean suppressPrintDelNoteBatch) {
		this.suppressPrintDelNoteBatch = suppressPrintDelNoteBatch;
	}

	public boolean isConsignmentnoteToEmail() {
		return consignmentnoteToEmail;
	}

	public void setConsignmentnoteToEmail(boolean consignmentnoteToEmail) {
		this.consignmentnoteToEmail = consignmentnoteToEmail;
	}

	public int getDirectInvSalesNotesType() {
		return directInvSalesNotesType;
	}

	public void setDirectInvSalesNotesType(int directInvSalesNotesType) {
		this.directInvSalesNotesType = directInvSalesNotesType;
	}

	public void setCashDelayCharge(boolean cashDelayCharge) {
		this.cashDelayCharge = cashDelayCharge;
	}

	public void setInvWearerBreakdown(int invWearerBreakdown) {
		this.invWearerBreakdown = invWearerBreakdown;
	}

	public boolean isDepreciationLossCharge() {
		return depreciationLossCharge;
	}

	public void setDepreciationLossCharge(boolean depreciationLossCharge) {
		this.depreciationLossCharge = depreciationLossCharge;
	}

	public void setChargeLossForPoolItems(int chargeLossForPoolItems) {
		this.chargeLossForPoolItems = chargeLossForPoolItems;
	}

	public boolean isCustomGarmentCharge() {
		return customGarmentCharge;
	}

	public void setCustomGarmentCharge(boolean customGarmentCharge) {
		this.customGarmentCharge = customGarmentCharge;
	}

	public CustomerExtraInfo getCustomerExtraInfo() {
		return customerExtraInfo;
	}

	public void setCustomerExtraInfo(CustomerExtraInfo customerExtraInfo) {
		this.customerExtraInfo = customerExtraInfo;
	}

	public void setDirectInvCleanWeights(boolean directInvCleanWeights) {
		this.directInvCleanWeights = directInvCleanWeights;
	}

	public void setDirectInvSoilWeights(boolean directInvSoilWeights) {
		this.directInvSoilWeights = directInvSoilWeights;
	}

	public void setDirectInvMinimumAmount(double directInvMinimumAmount) {
		this.directInvMinimumAmount = directInvMinimumAmount;
	}

	public int getGarmentBatchSorting() {
		return garmentBatchSorting;
	}

	public void setGarmentBatchSorting(int garmentBatchSorting) {
		this.garmentBatchSorting = garmentBatchSorting;
	}

	public int getAllowChargeReturnRent() {
		return allowChargeReturnRent;
	}

	public void setAllowChargeReturnRent(int allowChargeReturnRent) {
		this.allowChargeReturnRent = allowChargeReturnRent;
	}

	public long getIlnNumber() {
		return ilnNumber;
	}

	public void setIlnNumber(long ilnNumber) {
		this.ilnNumber = ilnNumber;
	}

	public String getSicCode() {
		return sicCode;
	}

	public void setSicCode(String sicCode) {
		this.sicCode = sicCode;
	}

	public ArrayList<CustomerPrepCharge> getAllPrepChargePrices() {
		return allPrepChargePrices;
	}

	public void setAllPrepChargePrices(ArrayList<CustomerPrepCharge> allPrepChargePrices) {
		this.allPrepChargePrices = allPrepChargePrices;
	}

	public CustomerBillingComment getStatementComment() {
		return statementComment;
	}

	public void setStatementComment(CustomerBillingComment statementComment) {
		this.statementComment = statementComment;
	}

	public boolean isDeliveryNoteWithPrices() {
		return deliveryNoteWithPrices;
	}

	public void setDeliveryNoteWithPrices(boolean deliveryNoteWithPrices) {
		this.deliveryNoteWithPrices = deliveryNoteWithPrices;
	}

	public void setAddFlagStartDate(Date addFlagStartDate) {
		this.addFlagStartDate = addFlagStartDate;
	}

	public boolean isBoxDeliveryDocument() {
		return boxDeliveryDocument;
	}

	public void setBoxDeliveryDocument(boolean boxDeliveryDocument) {
		this.boxDeliveryDocument = boxDeliveryDocument;
	}

	public boolean isInvoiceFrequencyDirectCustomer() {
		return invoiceFrequencyDirectCustomer;
	}

	public int getLinenOrderingMethod() {
		return linenOrderingMethod;
	}

	public boolean isMinInvoicePerSplitGroup() {
		return minInvoicePerSplitGroup;
	}

	public double getMinInvoiceAmountToBeReached() {
		return minInvoiceAmountToBeReached;
	}

	public void setMinInvoiceAmountToBeReached(double minInvoiceAmountToBeReached) {
		this.minInvoiceAmountToBeReached = minInvoiceAmountToBeReached;
	}

	public boolean isWeeklyMinInvAmount() {
		return weeklyMinInvAmount;
	}

	public void setWeeklyMinInvAmount(boolean weeklyMinInvAmount) {
		this.weeklyMinInvAmount = weeklyMinInvAmount;
	}

	public ContractComponentGrmCharges getCustomerGarmentCharges() {
		return customerGarmentCharges;
	}

	public int getRepairSpecifOnInvoice() {
		return repairSpecifOnInvoice;
	}

	public Currency getPlantCurrency() {
		return plantCurrency;
	}

	public void setInvoiceCouplingCode(String invoiceCouplingCode) {
		this.invoiceCouplingCode = invoiceCouplingCode;
	}

	public void setUseCoverPage(boolean useCoverPage) {
		this.useCoverPage = useCoverPage;
	}

	public int getPoRequired() {
		return poRequired;
	}

	/**
	 * Returns the live list created with the customer; it is never null, since no code here
	 * assigns the field again.
	 */
	public ArrayList getAllFANotDepOnInvAmtSpecialCharges() {
		return allFANotDepOnInvAmtSpecialCharges;
	}

	public ArrayList getAllFADepOnInvAmtSpecialCharges() {
		return allFADepOnInvAmtSpecialCharges;
	}

	public String getContactPersonName() {
		return contactPersonName;
	}

	public void setContactPersonName(String contactPersonName) {
		this.contactPersonName = contactPersonName;
	}

	public boolean isPasserByCustomer() {
		return passerByCustomer;
	}

	public void setPasserByCustomer(boolean passerByCustomer) {
		this.passerByCustomer = passerByCustomer;
	}

	public void setHasRagReasons(boolean hasRagReasons) {
		this.hasRagReasons = hasRagReasons;
	}

	public void setHasReasonCodes(boolean hasReasonCodes) {
		this.hasReasonCodes = hasReasonCodes;
	}

	public DTORouteInfo getCustomerRouteInfo() {
		return customerRouteInfo;
	}

	public void setCustomerRouteInfo(DTORouteInfo customerRouteInfo) {
		this.customerRouteInfo = customerRouteInfo;
	}

	public boolean isRouteAssistantOnSiteSoilScan() {
		return routeAssistantOnSiteSoilScan;
	}

	public void setDTOConsignmentNoteLayout(DTOCode dtoConsignmentNoteLayout) {
		this.dtoConsignmentNoteLayout = dtoConsignmentNoteLayout;
	}

	public void setDTOFirstDaysGrade(DTOCode dtoFirstDaysGrade) {
		this.dtoFirstDaysGrade = dtoFirstDaysGrade;
	}

	public void setDTOFirstIssueGrade(DTOCode dtoFirstIssueGrade) {
		this.dtoFirstIssueGrade = dtoFirstIssueGrade;
	}

	public void setDTOQualityGrade(DTOCode dtoQualityGrade) {
		this.dtoQualityGrade = dtoQualityGrade;
	}

	public void setDTOServiceTeam(DTOCode dtoServiceTeam) {
		this.dtoServiceTeam = dtoServiceTeam;
	}

	public void setDTOInvoiceLayout(DTOCode dtoInvoiceLayout) {
		this.dtoInvoiceLayout = dtoInvoiceLayout;
	}

	public void setDTOInvoiceFrequency(DTONumber dtoInvoiceFrequency) {
		this.dtoInvoiceFrequency = dtoInvoiceFrequency;
	}

	public void setDTOCodeLabelLayout(DTOCode dtoCodeLabelLayout) {
		this.dtoCodeLabelLayout = dtoCodeLabelLayout;
	}

	public void setDTONameLabelLayout(DTOCode dtoNameLabelLayout) {
		this.dtoNameLabelLayout = dtoNameLabelLayout;
	}

	public void setAllowPrepChargePerTemplate(boolean allowPrepChargePerTemplate) {
		this.allowPrepChargePerTemplate = allowPrepChargePerTemplate;
	}

	public void setAllowNegativeStockCount(boolean allowNegativeStockCount) {
		this.allowNegativeStockCount = allowNegativeStockCount;
	}

	public void setDTOInvoiceCluster(DTOCode dtoInvoiceCluster) {
		this.dtoInvoiceCluster = dtoInvoiceCluster;
	}

	public void setDTOMISTurnoverSegment(DTOCode dtomisTurnoverSegment) {
		this.dtomisTurnoverSegment = dtomisTurnoverSegment;
	}

	public void setSeasonAutoflagAllowed(boolean seasonAutoflagAllowed) {
		this.seasonAutoflagAllowed = seasonAutoflagAllowed;
	}

	public void setChargeStockCharge(boolean chargeStockCharge) {
		this.chargeStockCharge = chargeStockCharge;
	}

	public void setDTOPlantDepartment(DTOCode dtoPlantDepartment) {
		this.dtoPlantDepartment = dtoPlantDepartment;
	}

	/**
	 * Writes inheritMaPriceList only, not the field that isInheritMAPriceList reads.
	 */
	public void setInheritMaPriceList(boolean inheritMaPriceList) {
		this.inheritMaPriceList = inheritMaPriceList;
	}

	public void setCompletnessCheckContainer(boolean completnessCheckContainer) {
		this.completnessCheckContainer = completnessCheckContainer;
	}

	public void setCOGAllowedOnlyPLPC(boolean cogAllowedOnlyPLPC) {
		this.cogAllowedOnlyPLPC = cogAllowedOnlyPLPC;
	}

	public void setCocNumber(String cocNumber) {
		this.cocNumber = cocNumber;
	}

	public void setSoldToCustomer(String soldToCustomer) {
		this.soldToCustomer = soldToCustomer;
	}

	public void setBillToCustomer(String billToCustomer) {
		this.billToCustomer = billToCustomer;
	}

	public void setCrmCustomerNumber(String crmCustomerNumber) {
		this.crmCustomerNumber = crmCustomerNumber;
	}

	public void setTaxExemptCode(String taxExemptCode) {
		this.taxExemptCode = taxExemptCode;
	}

	public void setLabelColor(String labelColor) {
		this.labelColor = labelColor;
	}

	public void setAllowPartialInvoicing(boolean allowPartialInvoicing) {
		this.allowPartialInvoicing = allowPartialInvoicing;
	}

	public void setMainOrderCutOffDate(java.util.Date mainOrderCutOffDate) {
		this.mainOrderCutOffDate = mainOrderCutOffDate;
	}

	public void setMainOrderExpectedDeliveryDate(java.util.Date mainOrderExpectedDeliveryDate) {
		this.mainOrderExpectedDeliveryDate = mainOrderExpectedDeliveryDate;
	}

	public void setTargetAccount(boolean targetAccount) {
		this.targetAccount = targetAccount;
	}

	public void setCertificate(String certificate) {
		this.certificate = certificate;
	}

	public void setCertifRecDate(java.util.Date certifRecDate) {
		this.certifRecDate = certifRecDate;
	}

	public void setChargeLossUniquePoolDays(int chargeLossUniquePoolDays) {
		this.chargeLossUniquePoolDays = chargeLossUniquePoolDays;
	}

	public void setLossGraceSchemeCurrentLanguageDesc(String lossGraceSchemeCurrentLanguageDesc) {
		this.lossGraceSchemeCurrentLanguageDesc = lossGraceSchemeCurrentLanguageDesc;
	}

	public void setLossChargeTrigger(int lossChargeTrigger) {
		this.lossChargeTrigger = lossChargeTrigger;
	}

	public void setBonusPaidTo(int bonusPaidTo) {
		this.bonusPaidTo = bonusPaidTo;
	}

	public void setEdiValue1(String ediValue1) {
		this.ediValue1 = ediValue1;
	}

	public void setEdiValue2(String ediValue2) {
		this.ediValue2 = ediValue2;
	}

	public void setEdiValue3(String ediValue3) {
		this.ediValue3 = ediValue3;
	}

	public void setEdiValue4(String ediValue4) {
		this.ediValue4 = ediValue4;
	}

	public void setSubcontractor(int subcontractor) {
		this.subcontractor = subcontractor;
	}

	public void setReceiveFromLaundryScan(boolean receiveFromLaundryScan) {
		this.receiveFromLaundryScan = receiveFromLaundryScan;
	}

	public void setSendToLaundryScan(boolean sendToLaundryScan) {
		this.sendToLaundryScan = sendToLaundryScan;
	}

	public void setAllowRecalcPlannedData(int allowRecalcPlannedData) {
		this.allowRecalcPlannedData = allowRecalcPlannedData;
	}

	public void setDeliverySchemeAndRoute(String deliverySchemeAndRoute) {
		this.deliverySchemeAndRoute = deliverySchemeAndRoute;
	}

	public void setDeliveryNoteLayout(FormLayout deliveryNoteLayout) {
		this.deliveryNoteLayout = deliveryNoteLayout;
	}

	public void setPwbDeliveryDays(List<DeliveryDay> pwbDeliveryDays) {
		this.pwbDeliveryDays = pwbDeliveryDays;
	}

	public void setImportOccupancyHHT(boolean importOccupancyHHT) {
		this.importOccupancyHHT = importOccupancyHHT;
	}

	public void setNationalAccount(NationalAccount nationalAccount) {
		this.nationalAccount = nationalAccount;
	}

	public void setCleanReturnFreeOfCharge(boolean cleanReturnFreeOfCharge) {
		this.cleanReturnFreeOfCharge = cleanReturnFreeOfCharge;
	}

	public FormLayout getInvoiceLayout() {
		return invoiceLayout;
	}

	public void setInvoiceLayout(FormLayout invoiceLayout) {
		this.invoiceLayout = invoiceLayout;
	}

	public boolean isOccupancyFromStockCount() {
		return occupancyFromStockCount;
	}

	public void setOccupancyFromStockCount(boolean occupancyFromStockCount) {
		this.occupancyFromStockCount = occupancyFromStockCount;
	}

	/**
	 * Sets the id and the customer number; every other field keeps its initializer or Java
	 * default, so the two special charge lists start empty and the delivery day lists start null.
	 */
	public Customer(long id, long number) {
		super(id);
		this.number = number;
	}

	public Customer(long id, long number, String name) {
		// Runs Customer(long, long) first, so the name is set after the id and number.
		this(id, number);
		this.name = name;
	}

	/**
	 * @return true when the days hold the day of the week of the date with one of the delivery types
	 */
	private static boolean hasDay(List<DeliveryDay> days, int dayOfWeek, String types) {
		// A null list counts as no delivery and returns false without looking at types.
		if (days != null) {
			for (DeliveryDay day : days) {
				// A day matches when its number equals dayOfWeek exactly and its delivery type
				// occurs in types; null entries are skipped and the first match returns. Example:
				// for a list holding a day numbered 3 of type D, dayOfWeek 3 with types "BDP"
				// gives true, with "B" gives false, and dayOfWeek 4 gives false.
				if (day != null && day.getDayNumber() == dayOfWeek && types.indexOf(day.getDeliveryType()) >= 0) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Delivery day types: 'B' delivered and billed, 'D' delivered only, 'P' delivered to a
	 * distribution point.
	 */
	public boolean isDeliveredGarmOnDate(Date date) {
		// A null date returns false before getABSDayOfWeek is called; the number it returns must
		// follow the same numbering as DeliveryDay.getDayNumber for any day to match.
		return date != null && hasDay(garmentDeliveryDays, ABSDateUtils.getABSDayOfWeek(date), "BDP");
	}

	public boolean isDeliveredLinenOnDate(Date date) {
		// Same as isDeliveredGarmOnDate, over linenDeliveryDays.
		return date != null && hasDay(linenDeliveryDays, ABSDateUtils.getABSDayOfWeek(date), "BDP");
	}

	/**
	 * Personal wear is delivered with the garments or with the linen.
	 */
	public boolean isDeliveredPWBOnDate(Date date) {
		// The garment check runs first and the linen check only when it is false; a null date is
		// false in both, so the result is false.
		return isDeliveredGarmOnDate(date) || isDeliveredLinenOnDate(date);
	}

	public boolean isBilledGarmOnDate(Date date) {
		// Only type B counts, so a day of type D or P is delivered but not billed: a garment day
		// of type D gives true from isDeliveredGarmOnDate and false here.
		return date != null && hasDay(garmentDeliveryDays, ABSDateUtils.getABSDayOfWeek(date), "B");
	}

	public boolean isBilledLinenOnDate(Date date) {
		return date != null && hasDay(linenDeliveryDays, ABSDateUtils.getABSDayOfWeek(date), "B");
	}

	/**
	 * @param typeOfMerchandise 1 linen, 2 garments, any other value either
	 */
	public boolean isDelivered(int dayOfWeek, int typeOfMerchandise) {
		// Both lists are searched before the switch, whichever type is asked for. dayOfWeek is
		// compared as given, with no conversion from a date, so it must already use the numbering
		// of DeliveryDay.getDayNumber.
		boolean linen = hasDay(linenDeliveryDays, dayOfWeek, "BDP");
		boolean garments = hasDay(garmentDeliveryDays, dayOfWeek, "BDP");
		switch (typeOfMerchandise) {
		case 1:
			return linen;
		case 2:
			return garments;
		default:
			// Example: with linen delivered on the day and garments not, typeOfMerchandise 1 gives
			// true, 2 gives false, and 0 or 3 gives true.
			return linen || garments;
		}
	}

	/**
	 * @return the customer's special charges that a manual invoice of the date can carry
	 */
	public ArrayList<SpecialCharge> getAllSpecialChargesForManualIH(Date invoiceDate) {
		// The date is not read; the whole stored list is returned as is, or null if no list was
		// set.
		return allSpecialCharges;
	}

	/**
	 * @return the minimum invoice amount of the customer, the same for every invoice
	 */
	public double getMinimumInvoiceAmount(InvoiceHeader invoiceHeader) {
		// The header is not read, so null is accepted; the result equals that of
		// getMinimumInvoiceAmount().
		return minimumInvoiceAmount;
	}

	/**
	 * These DTO fields through dtoDeliveryNoteLayout, and consignmentNoteContactPerson after them,
	 * are written only by setFieldsOnCustomer; they stay apart from the full objects such as
	 * debtor, masterAccount, currency and country.
	 */
	private DTOMasterAccount dtoDebtor;
	private DTOMasterAccount dtoMasterAccount;
	private DTOCode dtoMarketSegment;
	private DTOCode dtoSalesArea;
	private DTOCode dtoCurrency;
	private DTOCode dtoCountry;
	private DTOCode dtoLanguage;
	private DTOAddress dtoVisitAddress;
	private DTOCode dtoCommunicationMethod;
	private DTOCode dtoDeliveryNoteLayout;
	private ContactPerson consignmentNoteContactPerson;
	/**
	 * java.sql.Date values; isDeliveredNonBillingGarmOnDate compares only the calendar day of each
	 * one.
	 */
	private List<Date> nonBillingGarmDeliveryDates;

	/**
	 * Fills the customer as shown in the customer table: its own columns and the codes of the
	 * objects it refers to.
	 */
	public void setFieldsOnCustomer(long id, String name, String phoneNo, String legalName, String faxNo, String eMail,
			Date dateActive, Date dateInactive, boolean active, String remark, String sicCode, String searchName,
			String legacyCustomerNumber, boolean occupancyFromStockCount, DTOMasterAccount debtor, DTOCode defaultBU,
			DTOMasterAccount masterAccount, int useMasterAccount, DTOCode marketSegment, DTOCode salesArea,
			DTOCode currency, DTOCode country, DTOCode language, DTOAddress visitAddress, boolean lockerManagement,
			boolean usesGarmentDispenser, DTOCode communicationMethod, boolean soilCount, DTOCode deliveryNoteLayout,
			boolean correctShortages, int standardQtyDefinition, DTOCode defaultInvoiceBU,
			ContactPerson consignmentNoteContactPerson, boolean consignmentnoteToEmail, DTOCode defaultProcessingBU) {
		// Through the inherited setID, the id passed here replaces the one given to the
		// constructor; number is not a parameter and keeps its value.
		setID(id);
		this.name = name;
		this.phoneNo = phoneNo;
		this.legalName = legalName;
		this.faxNo = faxNo;
		this.eMail = eMail;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.active = active;
		this.remark = remark;
		this.sicCode = sicCode;
		this.searchName = searchName;
		this.legacyCustomerNumber = legacyCustomerNumber;
		this.occupancyFromStockCount = occupancyFromStockCount;
		// Each DTO argument goes to its dto field only, so debtor, defaultBU, masterAccount,
		// marketSegment, salesArea, currency, country, language, visitAddress, communicationMethod
		// and deliveryNoteLayout keep whatever objects they held before the call.
		this.dtoDebtor = debtor;
		this.dtoDefaultBU = defaultBU;
		this.dtoMasterAccount = masterAccount;
		this.useMasterAccount = useMasterAccount;
		this.dtoMarketSegment = marketSegment;
		this.dtoSalesArea = salesArea;
		this.dtoCurrency = currency;
		this.dtoCountry = country;
		this.dtoLanguage = language;
		this.dtoVisitAddress = visitAddress;
		this.lockerManagement = lockerManagement;
		this.usesGarmentDispenser = usesGarmentDispenser;
		this.dtoCommunicationMethod = communicationMethod;
		this.soilCount = soilCount;
		this.dtoDeliveryNoteLayout = deliveryNoteLayout;
		this.correctShortages = correctShortages;
		this.standardQtyDefinition = standardQtyDefinition;
		// Read back through getDTODefaultInvoiceBU; the BusinessUnit in defaultInvoiceBU is left
		// as it was.
		this.dtoDefaultInvoiceBU = defaultInvoiceBU;
		this.consignmentNoteContactPerson = consignmentNoteContactPerson;
		this.consignmentnoteToEmail = consignmentnoteToEmail;
		// defaultProcessingBU is stored in dtoInternalBU, so getDtoInternalBU returns it.
		this.dtoInternalBU = defaultProcessingBU;
	}

	public Language getSecondLanguage() {
		return secondLanguage;
	}

	public void setNameLabelLayout(LabelLayout nameLabelLayout) {
		this.nameLabelLayout = nameLabelLayout;
	}

	public void setMailAddress(Address mailAddress) {
		this.mailAddress = mailAddress;
	}

	public void setCommunicationMethod(CommunicationMethod communicationMethod) {
		this.communicationMethod = communicationMethod;
	}

	public void setRelatedCustomer(Customer relatedCustomer) {
		this.relatedCustomer = relatedCustomer;
	}

	public Customer getBonusCustomer() {
		return bonusCustomer;
	}

	public String getPnNumber() {
		return pnNumber;
	}

	public String getLoadingProgram() {
		return loadingProgram;
	}

	public void setLinenReduceFactor(int linenReduceFactor) {
		this.linenReduceFactor = linenReduceFactor;
	}

	public short getDaysNoPrepCharge() {
		return daysNoPrepCharge;
	}

	public short getDaysSpecialGrade() {
		return daysSpecialGrade;
	}

	public int getPreWashForGarments() {
		return preWashForGarments;
	}

	public String getMarkingGarment() {
		return markingGarment;
	}

	public boolean isCashDelayCharge() {
		return cashDelayCharge;
	}

	public int getInvWearerBreakdown() {
		return invWearerBreakdown;
	}

	public int getChargeLossForPoolItems() {
		return chargeLossForPoolItems;
	}

	public boolean isDirectInvCleanWeights() {
		return directInvCleanWeights;
	}

	public boolean isDirectInvSoilWeights() {
		return directInvSoilWeights;
	}

	public double getDirectInvMinimumAmount() {
		return directInvMinimumAmount;
	}

	public String getInvoiceCouplingCode() {
		return invoiceCouplingCode;
	}

	public boolean isUseCoverPage() {
		return useCoverPage;
	}

	public void setPoRequired(int poRequired) {
		this.poRequired = poRequired;
	}

	public boolean isAllowPrepChargePerTemplate() {
		return allowPrepChargePerTemplate;
	}

	public boolean isAllowNegativeStockCount() {
		return allowNegativeStockCount;
	}

	public boolean isSeasonAutoflagAllowed() {
		return seasonAutoflagAllowed;
	}

	public boolean isChargeStockCharge() {
		return chargeStockCharge;
	}

	/**
	 * Writes inheritMAPriceList, the field that isInheritMAPriceList reads.
	 */
	public void setInheritMAPriceList(boolean inheritMAPriceList) {
		this.inheritMAPriceList = inheritMAPriceList;
	}

	public boolean isCompletnessCheckContainer() {
		return completnessCheckContainer;
	}

	public String getCocNumber() {
		return cocNumber;
	}

	public String getSoldToCustomer() {
		return soldToCustomer;
	}

	public String getBillToCustomer() {
		return billToCustomer;
	}

	public String getCrmCustomerNumber() {
		return crmCustomerNumber;
	}

	public String getTaxExemptCode() {
		return taxExemptCode;
	}

	public String getLabelColor() {
		return labelColor;
	}

	public boolean isAllowPartialInvoicing() {
		return allowPartialInvoicing;
	}

	public boolean isTargetAccount() {
		return targetAccount;
	}

	public int getChargeLossUniquePoolDays() {
		return chargeLossUniquePoolDays;
	}

	public int getLossChargeTrigger() {
		return lossChargeTrigger;
	}

	public int getBonusPaidTo() {
		return bonusPaidTo;
	}

	public String getEdiValue1() {
		return ediValue1;
	}

	public String getEdiValue2() {
		return ediValue2;
	}

	public String getEdiValue3() {
		return ediValue3;
	}

	public String getEdiValue4() {
		return ediValue4;
	}

	public int getSubcontractor() {
		return subcontractor;
	}

	public boolean isReceiveFromLaundryScan() {
		return receiveFromLaundryScan;
	}

	public boolean isSendToLaundryScan() {
		return sendToLaundryScan;
	}

	public int getAllowRecalcPlannedData() {
		return allowRecalcPlannedData;
	}

	public FormLayout getDeliveryNoteLayout() {
		return deliveryNoteLayout;
	}

	public boolean isImportOccupancyHHT() {
		return importOccupancyHHT;
	}

	public NationalAccount getNationalAccount() {
		return nationalAccount;
	}

	public boolean isCleanReturnFreeOfCharge() {
		return cleanReturnFreeOfCharge;
	}

	public void setRouteAssistantOnSiteSoilScan(boolean routeAssistantOnSiteSoilScan) {
		this.routeAssistantOnSiteSoilScan = routeAssistantOnSiteSoilScan;
	}


	/**
	 * Kept as given, with no copy; a null list makes isDeliveredNonBillingGarmOnDate return false
	 * for every date.
	 */
	public void setNonBillingGarmDeliveryDates(List<Date> nonBillingGarmDeliveryDates) {
		this.nonBillingGarmDeliveryDates = nonBillingGarmDeliveryDates;
	}

	/**
	 * Whether garments that are not billed were delivered to the customer on the date (of the
	 * delivery dates loaded with the customer).
	 */
	public boolean isDeliveredNonBillingGarmOnDate(java.util.Date date) {
		// A null date or an unset list gives false, and an empty list also gives false through
		// anyMatch.
		if (date == null || nonBillingGarmDeliveryDates == null) {
			return false;
		}
		// The instant is wrapped in a java.sql.Date only to call toLocalDate, which takes year,
		// month and day in the JVM default time zone, so the time of day drops out.
		java.time.LocalDate day = new Date(date.getTime()).toLocalDate();
		// Each stored date is reduced the same way, so 08:00 and 17:30 on the same local day
		// match; entries must not be null, since each is converted with toLocalDate.
		return nonBillingGarmDeliveryDates.stream().anyMatch(d -> d.toLocalDate().equals(day));
	}
}
