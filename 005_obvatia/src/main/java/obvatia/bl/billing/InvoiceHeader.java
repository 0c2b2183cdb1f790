/*
 * Holds one invoice header as a persistent record: billing, address, payment, period, routing and
 * status values, each reached through a direct getter and setter with no checks and no side
 * effects. Construction passes the id up to PersistentObject and then, unless the caller opts out,
 * runs fillDefaultValues. That method sets text to empty strings, numbers to zero, flags to false,
 * and references, dates and lists to null. The invoice line list is the only state the closing
 * methods read. getInvoiceLine searches it for a matching product line. makeCreditCopy clones the
 * header and each line, points the cloned lines at the clone and points the clone back at this
 * header.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Address;
import obvatia.bl.customer.Cluster;
import obvatia.bl.customer.ContactPerson;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.customer.Currency;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Debtor;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.Status;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.contract.DTOContractPONumber;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Setters store the object they are given, and getters return that same instance, so lists and
 * referenced objects are shared with whoever set or reads them; nothing in this class copies,
 * validates or cross-checks values between fields.
 */
public class InvoiceHeader extends PersistentObject {
    private String acceptGiroCodeLine;
    private String acceptGiroReference;
    private String accountingString;
    private String accountingStringFromBillTo;
    private String activityReference;
    /**
     * The Address object and the loose street1, street2, houseNumber, zipCode and city fields are
     * stored separately, so setting one never updates the others; code that reads the address has
     * to know which of the two was filled.
     */
    private Address address;
    private boolean addtoConsolidatedInv;
    private ReasonCode adjustmentReason;
    /**
     * Declared as ArrayList rather than List, so its setter accepts only an ArrayList; the int
     * costCenterHistInvDataStatus further down is a separate field and is not derived from this
     * list.
     */
    private ArrayList<CostCenterHistInvData> allCostCenterHistInvData;
    private List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies;
    private boolean alreadyPaid;
    private String bankAccount;
    private Customer billToCustomer;
    private String billToEANNumber;
    /**
     * Money values here are binary doubles, so sums of them can carry rounding error (0.1 + 0.2
     * gives 0.30000000000000004). Only paidAmount is boxed, and only reference is a BigDecimal.
     */
    private double cashCollected;
    private String checkNumber;
    private String city;
    private Cluster cluster;
    private ContactPerson contactPerson;
    private int containResidentialService;
    private String contractCode;
    private Date contractEndDate;
    private List<DTOContractPONumber> contractPOList;
    private Date contractStartDate;
    private boolean convertedFromLegacy;
    private CostCenter costCenter;
    private int costCenterHistInvDataStatus;
    private double creditLimitAmount;
    private double creditLimitPerc;
    private int credited;
    /**
     * A reference to another header of the same type; makeCreditCopy sets it on the copy it builds
     * to point at the header it was copied from, and fillDefaultValues clears it to null.
     */
    private InvoiceHeader creditedInvoiceHeader;
    private Currency currency;
    private Customer customer;
    /**
     * Raw ArrayList with no element type, so the compiler checks nothing about what is added, and
     * readers must cast each element themselves.
     */
    private ArrayList customerActivitiesInvoiced;
    private String customerMarkingGarment;
    /**
     * These code and description holders sit beside the routeControl and routeStop objects, and
     * the two pairs are kept independently; setting one does not fill the other.
     */
    private DTOCodeDesc dtoRouteControl;
    private DTOCodeDesc dtoRouteStop;
    /**
     * Returned both by getDebtor and by getDTODebtor; the two getters hand back the same object.
     */
    private Debtor debtor;
    /**
     * Held as a bare long id rather than as a Customer object like customer, billToCustomer and
     * payByCustomer; fillDefaultValues sets it to 0.
     */
    private long delToCustomerID;
    private String delToEANNumber;
    private Address deliveryAddress;
    private String deltoCustVATNumber;
    private int discountdays2;
    private int documentType;
    private double dummyDouble;
    private String dummyPurchaseOrder;
    private ContactPerson ediContactPerson;
    private Date ediDate;
    private int ediMethod;
    private String emailAddress;
    private int emailStatus;
    private Date endDate;
    private int endMonth;
    private int endWeek;
    private int endYear;
    /**
     * Holds an exception object as plain data; nothing in this class throws it, and it is only
     * stored and returned.
     */
    private ClientNotFoundException exception;
    private Date exportDocuware;
    private boolean exported;
    private Date externalPrintDate;
    private String extraName1;
    private String extraName2;
    private String formLayoutCode;
    private long houseNumber;
    private String internalRemark;
    private BusinessUnit invoiceBusinessUnit;
    private String invoiceComments;
    private int invoiceCopies;
    private Date invoiceDate;
    private InvoiceFrequency invoiceFrequency;
    private InvoiceHeaderClient invoiceHeaderClient;
    private InvoiceHeaderReason invoiceHeaderReason;
    private InvoiceHeaderUS invoiceHeaderUS;
    private InvoiceJobSchedule invoiceJobSchedule;
    private List<InvoiceLine> invoiceLines;
    /**
     * Separate from the persistent id passed to the constructor; setting one does not change the
     * other, and this one starts at 0.
     */
    private long invoiceNumber;
    private int invoiceType;
    private BankInstitution laundryBankInstitution;
    private boolean lockAndAutoSettleOnRA;
    private int netPaymentDays;
    private Date nextPeriodEndDate;
    private int nextPeriodEndWeek;
    private int nextPeriodNoWeeks;
    private Date nextPeriodStartDate;
    private int nextPeriodStartWeek;
    private boolean notLastFinalInvoice;
    private String ogm;
    private double openPaymentValueUsed;
    private int originalCollectionType;
    /**
     * Boxed Double, unlike the other amounts, so it can be null, and fillDefaultValues makes it
     * null rather than 0; unboxing the getter's result into a double while it is null throws a
     * NullPointerException.
     */
    private Double paidAmount;
    /**
     * The parent header is kept as two plain numbers, not as an InvoiceHeader reference like
     * creditedInvoiceHeader, so nothing here keeps them in step with any actual header; both start
     * at 0.
     */
    private long parentInvoiceHeaderID;
    private long parentInvoiceHeaderNumber;
    private Customer payByCustomer;
    private double payThisAmount;
    private double paymentDiscount;
    private double paymentDiscount2;
    private int paymentDiscountDays;
    private String paymentTermsDescription;
    private Date paymentTermsDueDate;
    private int paymentTermsType;
    private int paymentType;
    private double preBilledAmount;
    private Date printDate;
    private String purchaseOrder;
    private int realCollectionType;
    /**
     * BigDecimal rather than a string or long, and null after fillDefaultValues, so callers must
     * check for null before calling methods on it.
     */
    private BigDecimal reference;
    private Date rentStopEndDate;
    private Date rentStopStartDate;
    private String requisitionNumber;
    private double roundingAmount;
    private RouteControl routeControl;
    private int routeNumber;
    private RouteStop routeStop;
    private int sendInvoiceBy;
    private int settlementRejectReason;
    private boolean shouldGetInAdvanceLines;
    private int showOnWeb;
    private long showOnWebSystemUserId;
    /**
     * A java.sql.Timestamp keeps the time of day, whereas the java.sql.Date fields in this class
     * hold dates only.
     */
    private Timestamp showOnWebTimestamp;
    private boolean special;
    private int splitLevel;
    private String splitUpCode;
    private String splitUpDesc;
    private Date startDate;
    private int startMonth;
    private int startWeek;
    private int startYear;
    private boolean statementGenerated;
    private Status status;
    private Stop stop;
    private String street1;
    private String street2;
    private int taxStatus;
    private double totalAmountExclVAT;
    private double totalMinusAdjustment;
    private double totalPlusAdjustment;
    private double underUseAmount;
    private String zipCode;
    /**
     * Read by both getToReBill and hasToReBill, which return the same value.
     */
    private boolean toReBill;

    /**
     * Uses -1 as the id for a header that has not been given one yet, and fills the defaults
     * through the chain below.
     */
    public InvoiceHeader() {
        this(-1);
    }

    public InvoiceHeader(long id) {
        this(id, true);
    }

    /**
     * With useFillDefault false, fields keep Java's own defaults instead of those from
     * fillDefaultValues, so text fields are null, not "". For example, getCity() returns null here
     * but "" after the default path. Callers that skip the defaults must set every field they
     * later read.
     */
    public InvoiceHeader(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public String getAcceptGiroCodeLine() {
        return acceptGiroCodeLine;
    }

    public void setAcceptGiroCodeLine(String acceptGiroCodeLine) {
        this.acceptGiroCodeLine = acceptGiroCodeLine;
    }

    public String getAcceptGiroReference() {
        return acceptGiroReference;
    }

    public void setAcceptGiroReference(String acceptGiroReference) {
        this.acceptGiroReference = acceptGiroReference;
    }

    public String getAccountingString() {
        return accountingString;
    }

    public void setAccountingString(String accountingString) {
        this.accountingString = accountingString;
    }

    public String getAccountingStringFromBillTo() {
        return accountingStringFromBillTo;
    }

    public void setAccountingStringFromBillTo(String accountingStringFromBillTo) {
        this.accountingStringFromBillTo = accountingStringFromBillTo;
    }

    public String getActivityReference() {
        return activityReference;
    }

    public void setActivityReference(String activityReference) {
        this.activityReference = activityReference;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }

    public boolean isAddtoConsolidatedInv() {
        return addtoConsolidatedInv;
    }

    public void setAddtoConsolidatedInv(boolean addtoConsolidatedInv) {
        this.addtoConsolidatedInv = addtoConsolidatedInv;
    }

    public ReasonCode getAdjustmentReason() {
        return adjustmentReason;
    }

    public void setAdjustmentReason(ReasonCode adjustmentReason) {
        this.adjustmentReason = adjustmentReason;
    }

    /**
     * Returns the stored list itself, so a caller that adds to or removes from it changes this
     * header's data.
     */
    public ArrayList<CostCenterHistInvData> getAllCostCenterHistInvData() {
        return allCostCenterHistInvData;
    }

    public void setAllCostCenterHistInvData(ArrayList<CostCenterHistInvData> allCostCenterHistInvData) {
        this.allCostCenterHistInvData = allCostCenterHistInvData;
    }

    public List<InvoiceHeaderCurrency> getAllInvoiceHeaderCurrencies() {
        return allInvoiceHeaderCurrencies;
    }

    public void setAllInvoiceHeaderCurrencies(List<InvoiceHeaderCurrency> allInvoiceHeaderCurrencies) {
        this.allInvoiceHeaderCurrencies = allInvoiceHeaderCurrencies;
    }

    public boolean getAlreadyPaid() {
        return alreadyPaid;
    }

    public void setAlreadyPaid(boolean alreadyPaid) {
        this.alreadyPaid = alreadyPaid;
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public Customer getBillToCustomer() {
        return billToCustomer;
    }

    public void setBillToCustomer(Customer billToCustomer) {
        this.billToCustomer = billToCustomer;
    }

    public String getBillToEANNumber() {
        return billToEANNumber;
    }

    public void setBillToEANNumber(String billToEANNumber) {
        this.billToEANNumber = billToEANNumber;
    }

    public double getCashCollected() {
        return cashCollected;
    }

    public void setCashCollected(double cashCollected) {
        this.cashCollected = cashCollected;
    }

    public String getCheckNumber() {
        return checkNumber;
    }

    public void setCheckNumber(String checkNumber) {
        this.checkNumber = checkNumber;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public Cluster getCluster() {
        return cluster;
    }

    public void setCluster(Cluster cluster) {
        this.cluster = cluster;
    }

    public ContactPerson getContactPerson() {
        return contactPerson;
    }

    public void setContactPerson(ContactPerson contactPerson) {
        this.contactPerson = contactPerson;
    }

    public int getContainResidentialService() {
        return containResidentialService;
    }

    public void setContainResidentialService(int containResidentialService) {
        this.containResidentialService = containResidentialService;
    }

    public String getContractCode() {
        return contractCode;
    }

    public void setContractCode(String contractCode) {
        this.contractCode = contractCode;
    }

    public Date getContractEndDate() {
        return contractEndDate;
    }

    public void setContractEndDate(Date contractEndDate) {
        this.contractEndDate = contractEndDate;
    }

    public List<DTOContractPONumber> getContractPOList() {
        return contractPOList;
    }

    public void setContractPOList(List<DTOContractPONumber> contractPOList) {
        this.contractPOList = contractPOList;
    }

    public Date getContractStartDate() {
        return contractStartDate;
    }

    public void setContractStartDate(Date contractStartDate) {
        this.contractStartDate = contractStartDate;
    }

    public boolean isConvertedFromLegacy() {
        return convertedFromLegacy;
    }

    public void setConvertedFromLegacy(boolean convertedFromLegacy) {
        this.convertedFromLegacy = convertedFromLegacy;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public int getCostCenterHistInvDataStatus() {
        return costCenterHistInvDataStatus;
    }

    public void setCostCenterHistInvDataStatus(int costCenterHistInvDataStatus) {
        this.costCenterHistInvDataStatus = costCenterHistInvDataStatus;
    }

    public double getCreditLimitAmount() {
        return creditLimitAmount;
    }

    public void setCreditLimitAmount(double creditLimitAmount) {
        this.creditLimitAmount = creditLimitAmount;
    }

    public double getCreditLimitPerc() {
        return creditLimitPerc;
    }

    public void setCreditLimitPerc(double creditLimitPerc) {
        this.creditLimitPerc = creditLimitPerc;
    }

    public int getCredited() {
        return credited;
    }

    public void setCredited(int credited) {
        this.credited = credited;
    }

    /**
     * Null unless a setter or makeCreditCopy has linked this header to another one.
     */
    public InvoiceHeader getCreditedInvoiceHeader() {
        return creditedInvoiceHeader;
    }

    public void setCreditedInvoiceHeader(InvoiceHeader creditedInvoiceHeader) {
        this.creditedInvoiceHeader = creditedInvoiceHeader;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public ArrayList getCustomerActivitiesInvoiced() {
        return customerActivitiesInvoiced;
    }

    public void setCustomerActivitiesInvoiced(ArrayList customerActivitiesInvoiced) {
        this.customerActivitiesInvoiced = customerActivitiesInvoiced;
    }

    public String getCustomerMarkingGarment() {
        return customerMarkingGarment;
    }

    public void setCustomerMarkingGarment(String customerMarkingGarment) {
        this.customerMarkingGarment = customerMarkingGarment;
    }

    public DTOCodeDesc getDTORouteControl() {
        return dtoRouteControl;
    }

    public void setDTORouteControl(DTOCodeDesc dtoRouteControl) {
        this.dtoRouteControl = dtoRouteControl;
    }

    public DTOCodeDesc getDTORouteStop() {
        return dtoRouteStop;
    }

    public void setDTORouteStop(DTOCodeDesc dtoRouteStop) {
        this.dtoRouteStop = dtoRouteStop;
    }

    public Debtor getDebtor() {
        return debtor;
    }

    public void setDebtor(Debtor debtor) {
        this.debtor = debtor;
    }

    public long getDelToCustomerID() {
        return delToCustomerID;
    }

    public void setDelToCustomerID(long delToCustomerID) {
        this.delToCustomerID = delToCustomerID;
    }

    public String getDelToEANNumber() {
        return delToEANNumber;
    }

    public void setDelToEANNumber(String delToEANNumber) {
        this.delToEANNumber = delToEANNumber;
    }

    public Address getDeliveryAddress() {
        return deliveryAddress;
    }

    public void setDeliveryAddress(Address deliveryAddress) {
        this.deliveryAddress = deliveryAddress;
    }

    public String getDeltoCustVATNumber() {
        return deltoCustVATNumber;
    }

    public void setDeltoCustVATNumber(String deltoCustVATNumber) {
        this.deltoCustVATNumber = deltoCustVATNumber;
    }

    public int getDiscountdays2() {
        return discountdays2;
    }

    public void setDiscountdays2(int discountdays2) {
        this.discountdays2 = discountdays2;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public double getDummyDouble() {
        return dummyDouble;
    }

    public void setDummyDouble(double dummyDouble) {
        this.dummyDouble = dummyDouble;
    }

    public String getDummyPurchaseOrder() {
        return dummyPurchaseOrder;
    }

    public void setDummyPurchaseOrder(String dummyPurchaseOrder) {
        this.dummyPurchaseOrder = dummyPurchaseOrder;
    }

    public ContactPerson getEDIContactPerson() {
        return ediContactPerson;
    }

    public void setEDIContactPerson(ContactPerson ediContactPerson) {
        this.ediContactPerson = ediContactPerson;
    }

    public Date getEDIDate() {
        return ediDate;
    }

    public void setEDIDate(Date ediDate) {
        this.ediDate = ediDate;
    }

    public int getEDIMethod() {
        return ediMethod;
    }

    public void setEDIMethod(int ediMethod) {
        this.ediMethod = ediMethod;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getEmailStatus() {
        return emailStatus;
    }

    public void setEmailStatus(int emailStatus) {
        this.emailStatus = emailStatus;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getEndMonth() {
        return endMonth;
    }

    public void setEndMonth(int endMonth) {
        this.endMonth = endMonth;
    }

    public int getEndWeek() {
        return endWeek;
    }

    public void setEndWeek(int endWeek) {
        this.endWeek = endWeek;
    }

    public int getEndYear() {
        return endYear;
    }

    public void setEndYear(int endYear) {
        this.endYear = endYear;
    }

    public ClientNotFoundException getException() {
        return exception;
    }

    public void setException(ClientNotFoundException exception) {
        this.exception = exception;
    }

    public Date getExportDocuware() {
        return exportDocuware;
    }

    public void setExportDocuware(Date exportDocuware) {
        this.exportDocuware = exportDocuware;
    }

    public boolean getExported() {
        return exported;
    }

    public void setExported(boolean exported) {
        this.exported = exported;
    }

    public Date getExternalPrintDate() {
        return externalPrintDate;
    }

    public void setExternalPrintDate(Date externalPrintDate) {
        this.externalPrintDate = externalPrintDate;
    }

    public String getExtraName1() {
        return extraName1;
    }

    public void setExtraName1(String extraName1) {
        this.extraName1 = extraName1;
    }

    public String getExtraName2() {
        return extraName2;
    }

    public void setExtraName2(String extraName2) {
        this.extraName2 = extraName2;
    }

    public String getFormLayoutCode() {
        return formLayoutCode;
    }

    public void setFormLayoutCode(String formLayoutCode) {
        this.formLayoutCode = formLayoutCode;
    }

    public long getHouseNumber() {
        return houseNumber;
    }

    public void setHouseNumber(long houseNumber) {
        this.houseNumber = houseNumber;
    }

    public String getInternalRemark() {
        return internalRemark;
    }

    public void setInternalRemark(String internalRemark) {
        this.internalRemark = internalRemark;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }

    public String getInvoiceComments() {
        return invoiceComments;
    }

    public void setInvoiceComments(String invoiceComments) {
        this.invoiceComments = invoiceComments;
    }

    public int getInvoiceCopies() {
        return invoiceCopies;
    }

    public void setInvoiceCopies(int invoiceCopies) {
        this.invoiceCopies = invoiceCopies;
    }

    public Date getInvoiceDate() {
        return invoiceDate;
    }

    public void setInvoiceDate(Date invoiceDate) {
        this.invoiceDate = invoiceDate;
    }

    public InvoiceFrequency getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(InvoiceFrequency invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public InvoiceHeaderClient getInvoiceHeaderClient() {
        return invoiceHeaderClient;
    }

    public void setInvoiceHeaderClient(InvoiceHeaderClient invoiceHeaderClient) {
        this.invoiceHeaderClient = invoiceHeaderClient;
    }

    public InvoiceHeaderReason getInvoiceHeaderReason() {
        return invoiceHeaderReason;
    }

    public void setInvoiceHeaderReason(InvoiceHeaderReason invoiceHeaderReason) {
        this.invoiceHeaderReason = invoiceHeaderReason;
    }

    public InvoiceHeaderUS getInvoiceHeaderUS() {
        return invoiceHeaderUS;
    }

    public void setInvoiceHeaderUS(InvoiceHeaderUS invoiceHeaderUS) {
        this.invoiceHeaderUS = invoiceHeaderUS;
    }

    public InvoiceJobSchedule getInvoiceJobSchedule() {
        return invoiceJobSchedule;
    }

    public void setInvoiceJobSchedule(InvoiceJobSchedule invoiceJobSchedule) {
        this.invoiceJobSchedule = invoiceJobSchedule;
    }

    /**
     * The same live list that getInvoiceLine searches and makeCreditCopy copies; it is null until
     * set, because fillDefaultValues clears it.
     */
    public List<InvoiceLine> getInvoiceLines() {
        return invoiceLines;
    }

    /**
     * Replacing the list changes what later getInvoiceLine and makeCreditCopy calls see. The lines
     * are stored as given, and their own header references are not updated here.
     */
    public void setInvoiceLines(List<InvoiceLine> invoiceLines) {
        this.invoiceLines = invoiceLines;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public int getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(int invoiceType) {
        this.invoiceType = invoiceType;
    }

    public BankInstitution getLaundryBankInstitution() {
        return laundryBankInstitution;
    }

    public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
        this.laundryBankInstitution = laundryBankInstitution;
    }

    public boolean isLockAndAutoSettleOnRA() {
        return lockAndAutoSettleOnRA;
    }

    public void setLockAndAutoSettleOnRA(boolean lockAndAutoSettleOnRA) {
        this.lockAndAutoSettleOnRA = lockAndAutoSettleOnRA;
    }

    public int getNetPaymentDays() {
        return netPaymentDays;
    }

    public void setNetPaymentDays(int netPaymentDays) {
        this.netPaymentDays = netPaymentDays;
    }

    public Date getNextPeriodEndDate() {
        return nextPeriodEndDate;
    }

    public void setNextPeriodEndDate(Date nextPeriodEndDate) {
        this.nextPeriodEndDate = nextPeriodEndDate;
    }

    public int getNextPeriodEndWeek() {
        return nextPeriodEndWeek;
    }

    public void setNextPeriodEndWeek(int nextPeriodEndWeek) {
        this.nextPeriodEndWeek = nextPeriodEndWeek;
    }

    public int getNextPeriodNoWeeks() {
        return nextPeriodNoWeeks;
    }

    public void setNextPeriodNoWeeks(int nextPeriodNoWeeks) {
        this.nextPeriodNoWeeks = nextPeriodNoWeeks;
    }

    public Date getNextPeriodStartDate() {
        return nextPeriodStartDate;
    }

    public void setNextPeriodStartDate(Date nextPeriodStartDate) {
        this.nextPeriodStartDate = nextPeriodStartDate;
    }

    public int getNextPeriodStartWeek() {
        return nextPeriodStartWeek;
    }

    public void setNextPeriodStartWeek(int nextPeriodStartWeek) {
        this.nextPeriodStartWeek = nextPeriodStartWeek;
    }

    public boolean getNotLastFinalInvoice() {
        return notLastFinalInvoice;
    }

    public void setNotLastFinalInvoice(boolean notLastFinalInvoice) {
        this.notLastFinalInvoice = notLastFinalInvoice;
    }

    public String getOgm() {
        return ogm;
    }

    public void setOgm(String ogm) {
        this.ogm = ogm;
    }

    public double getOpenPaymentValueUsed() {
        return openPaymentValueUsed;
    }

    public void setOpenPaymentValueUsed(double openPaymentValueUsed) {
        this.openPaymentValueUsed = openPaymentValueUsed;
    }

    public int getOriginalCollectionType() {
        return originalCollectionType;
    }

    public void setOriginalCollectionType(int originalCollectionType) {
        this.originalCollectionType = originalCollectionType;
    }

    /**
     * May return null, because the field is boxed and defaults to null.
     */
    public Double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(Double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public long getParentInvoiceHeaderID() {
        return parentInvoiceHeaderID;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    public long getParentInvoiceHeaderNumber() {
        return parentInvoiceHeaderNumber;
    }

    public void setParentInvoiceHeaderNumber(long parentInvoiceHeaderNumber) {
        this.parentInvoiceHeaderNumber = parentInvoiceHeaderNumber;
    }

    public Customer getPayByCustomer() {
        return payByCustomer;
    }

    public void setPayByCustomer(Customer payByCustomer) {
        this.payByCustomer = payByCustomer;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }

    public double getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public double getPaymentDiscount2() {
        return paymentDiscount2;
    }

    public void setPaymentDiscount2(double paymentDiscount2) {
        this.paymentDiscount2 = paymentDiscount2;
    }

    public int getPaymentDiscountDays() {
        return paymentDiscountDays;
    }

    public void setPaymentDiscountDays(int paymentDiscountDays) {
        this.paymentDiscountDays = paymentDiscountDays;
    }

    public String getPaymentTermsDescription() {
        return paymentTermsDescription;
    }

    public void setPaymentTermsDescription(String paymentTermsDescription) {
        this.paymentTermsDescription = paymentTermsDescription;
    }

    public Date getPaymentTermsDueDate() {
        return paymentTermsDueDate;
    }

    public void setPaymentTermsDueDate(Date paymentTermsDueDate) {
        this.paymentTermsDueDate = paymentTermsDueDate;
    }

    public int getPaymentTermsType() {
        return paymentTermsType;
    }

    public void setPaymentTermsType(int paymentTermsType) {
        this.paymentTermsType = paymentTermsType;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public double getPreBilledAmount() {
        return preBilledAmount;
    }

    public void setPreBilledAmount(double preBilledAmount) {
        this.preBilledAmount = preBilledAmount;
    }

    public Date getPrintDate() {
        return printDate;
    }

    public void setPrintDate(Date printDate) {
        this.printDate = printDate;
    }

    public String getPurchaseOrder() {
        return purchaseOrder;
    }

    public void setPurchaseOrder(String purchaseOrder) {
        this.purchaseOrder = purchaseOrder;
    }

    public int getRealCollectionType() {
        return realCollectionType;
    }

    public void setRealCollectionType(int realCollectionType) {
        this.realCollectionType = realCollectionType;
    }

    /**
     * Null after fillDefaultValues.
     */
    public BigDecimal getReference() {
        return reference;
    }

    public void setReference(BigDecimal reference) {
        this.reference = reference;
    }

    public Date getRentStopEndDate() {
        return rentStopEndDate;
    }

    public void setRentStopEndDate(Date rentStopEndDate) {
        this.rentStopEndDate = rentStopEndDate;
    }

    public Date getRentStopStartDate() {
        return rentStopStartDate;
    }

    public void setRentStopStartDate(Date rentStopStartDate) {
        this.rentStopStartDate = rentStopStartDate;
    }

    public String getRequisitionNumber() {
        return requisitionNumber;
    }

    public void setRequisitionNumber(String requisitionNumber) {
        this.requisitionNumber = requisitionNumber;
    }

    public double getRoundingAmount() {
        return roundingAmount;
    }

    public void setRoundingAmount(double roundingAmount) {
        this.roundingAmount = roundingAmount;
    }

    public RouteControl getRouteControl() {
        return routeControl;
    }

    public void setRouteControl(RouteControl routeControl) {
        this.routeControl = routeControl;
    }

    public int getRouteNumber() {
        return routeNumber;
    }

    public void setRouteNumber(int routeNumber) {
        this.routeNumber = routeNumber;
    }

    public RouteStop getRouteStop() {
        return routeStop;
    }

    public void setRouteStop(RouteStop routeStop) {
        this.routeStop = routeStop;
    }

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(int sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public int getSettlementRejectReason() {
        return settlementRejectReason;
    }

    public void setSettlementRejectReason(int settlementRejectReason) {
        this.settlementRejectReason = settlementRejectReason;
    }

    public boolean isShouldGetInAdvanceLines() {
        return shouldGetInAdvanceLines;
    }

    public void setShouldGetInAdvanceLines(boolean shouldGetInAdvanceLines) {
        this.shouldGetInAdvanceLines = shouldGetInAdvanceLines;
    }

    public int getShowOnWeb() {
        return showOnWeb;
    }

    public void setShowOnWeb(int showOnWeb) {
        this.showOnWeb = showOnWeb;
    }

    public long getShowOnWebSystemUserId() {
        return showOnWebSystemUserId;
    }

    public void setShowOnWebSystemUserId(long showOnWebSystemUserId) {
        this.showOnWebSystemUserId = showOnWebSystemUserId;
    }

    public Timestamp getShowOnWebTimestamp() {
        return showOnWebTimestamp;
    }

    public void setShowOnWebTimestamp(Timestamp showOnWebTimestamp) {
        this.showOnWebTimestamp = showOnWebTimestamp;
    }

    public boolean getSpecial() {
        return special;
    }

    public void setSpecial(boolean special) {
        this.special = special;
    }

    public int getSplitLevel() {
        return splitLevel;
    }

    public void setSplitLevel(int splitLevel) {
        this.splitLevel = splitLevel;
    }

    public String getSplitUpCode() {
        return splitUpCode;
    }

    public void setSplitUpCode(String splitUpCode) {
        this.splitUpCode = splitUpCode;
    }

    public String getSplitUpDesc() {
        return splitUpDesc;
    }

    public void setSplitUpDesc(String splitUpDesc) {
        this.splitUpDesc = splitUpDesc;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public void setStartMonth(int startMonth) {
        this.startMonth = startMonth;
    }

    public int getStartWeek() {
        return startWeek;
    }

    public void setStartWeek(int startWeek) {
        this.startWeek = startWeek;
    }

    public int getStartYear() {
        return startYear;
    }

    public void setStartYear(int startYear) {
        this.startYear = startYear;
    }

    public boolean isStatementGenerated() {
        return statementGenerated;
    }

    public void setStatementGenerated(boolean statementGenerated) {
        this.statementGenerated = statementGenerated;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    /**
     * Stop is a different type from the RouteStop held in routeStop, and the two fields are set
     * independently.
     */
    public Stop getStop() {
        return stop;
    }

    public void setStop(Stop stop) {
        this.stop = stop;
    }

    public String getStreet1() {
        return street1;
    }

    public void setStreet1(String street1) {
        this.street1 = street1;
    }

    public String getStreet2() {
        return street2;
    }

    public void setStreet2(String street2) {
        this.street2 = street2;
    }

    public int getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(int taxStatus) {
        this.taxStatus = taxStatus;
    }

    public double getTotalAmountExclVAT() {
        return totalAmountExclVAT;
    }

    public void setTotalAmountExclVAT(double totalAmountExclVAT) {
        this.totalAmountExclVAT = totalAmountExclVAT;
    }

    public double getTotalMinusAdjustment() {
        return totalMinusAdjustment;
    }

    public void setTotalMinusAdjustment(double totalMinusAdjustment) {
        this.totalMinusAdjustment = totalMinusAdjustment;
    }

    public double getTotalPlusAdjustment() {
        return totalPlusAdjustment;
    }

    public void setTotalPlusAdjustment(double totalPlusAdjustment) {
        this.totalPlusAdjustment = totalPlusAdjustment;
    }

    public double getUnderUseAmount() {
        return underUseAmount;
    }

    public void setUnderUseAmount(double underUseAmount) {
        this.underUseAmount = underUseAmount;
    }

    public String getZipCode() {
        return zipCode;
    }

    public void setZipCode(String zipCode) {
        this.zipCode = zipCode;
    }

    /**
     * Same field and result as hasToReBill.
     */
    public boolean getToReBill() {
        return toReBill;
    }

    public void setToReBill(boolean toReBill) {
        this.toReBill = toReBill;
    }

    /**
     * Public, so calling it on a header that is already filled wipes every field listed here,
     * including the invoice lines and the credited-header link. It assigns nothing inherited from
     * PersistentObject, so the id given to the constructor survives. After a call, getInvoiceLine
     * returns null until a new list is set.
     */
    public void fillDefaultValues() {
        acceptGiroCodeLine = "";
        acceptGiroReference = "";
        accountingString = "";
        accountingStringFromBillTo = "";
        activityReference = "";
        // Object references, dates and lists go to null, not to empty instances, so readers must
        // check for null.
        address = null;
        addtoConsolidatedInv = false;
        adjustmentReason = null;
        allCostCenterHistInvData = null;
        allInvoiceHeaderCurrencies = null;
        alreadyPaid = false;
        bankAccount = "";
        billToCustomer = null;
        billToEANNumber = "";
        cashCollected = 0;
        checkNumber = "";
        city = "";
        cluster = null;
        contactPerson = null;
        containResidentialService = 0;
        contractCode = "";
        contractEndDate = null;
        contractPOList = null;
        contractStartDate = null;
        convertedFromLegacy = false;
        costCenter = null;
        costCenterHistInvDataStatus = 0;
        creditLimitAmount = 0;
        creditLimitPerc = 0;
        credited = 0;
        creditedInvoiceHeader = null;
        currency = null;
        customer = null;
        customerActivitiesInvoiced = null;
        customerMarkingGarment = "";
        dtoRouteControl = null;
        dtoRouteStop = null;
        debtor = null;
        delToCustomerID = 0;
        delToEANNumber = "";
        deliveryAddress = null;
        deltoCustVATNumber = "";
        discountdays2 = 0;
        documentType = 0;
        dummyDouble = 0;
        dummyPurchaseOrder = "";
        ediContactPerson = null;
        ediDate = null;
        ediMethod = 0;
        emailAddress = "";
        emailStatus = 0;
        endDate = null;
        endMonth = 0;
        endWeek = 0;
        endYear = 0;
        exception = null;
        exportDocuware = null;
        exported = false;
        externalPrintDate = null;
        extraName1 = "";
        extraName2 = "";
        formLayoutCode = "";
        houseNumber = 0;
        internalRemark = "";
        invoiceBusinessUnit = null;
        invoiceComments = "";
        invoiceCopies = 0;
        invoiceDate = null;
        invoiceFrequency = null;
        invoiceHeaderClient = null;
        invoiceHeaderReason = null;
        invoiceHeaderUS = null;
        invoiceJobSchedule = null;
        // Clearing the lines makes getInvoiceLine return null and makes makeCreditCopy skip line
        // copying until a new list is set.
        invoiceLines = null;
        invoiceNumber = 0;
        invoiceType = 0;
        laundryBankInstitution = null;
        lockAndAutoSettleOnRA = false;
        netPaymentDays = 0;
        nextPeriodEndDate = null;
        nextPeriodEndWeek = 0;
        nextPeriodNoWeeks = 0;
        nextPeriodStartDate = null;
        nextPeriodStartWeek = 0;
        notLastFinalInvoice = false;
        ogm = "";
        openPaymentValueUsed = 0;
        originalCollectionType = 0;
        // Null rather than 0, which keeps "no paid amount recorded" apart from a paid amount of
        // zero.
        paidAmount = null;
        parentInvoiceHeaderID = 0;
        parentInvoiceHeaderNumber = 0;
        payByCustomer = null;
        payThisAmount = 0;
        paymentDiscount = 0;
        paymentDiscount2 = 0;
        paymentDiscountDays = 0;
        paymentTermsDescription = "";
        paymentTermsDueDate = null;
        paymentTermsType = 0;
        paymentType = 0;
        preBilledAmount = 0;
        printDate = null;
        purchaseOrder = "";
        realCollectionType = 0;
        reference = null;
        rentStopEndDate = null;
        rentStopStartDate = null;
        requisitionNumber = "";
        roundingAmount = 0;
        routeControl = null;
        routeNumber = 0;
        routeStop = null;
        sendInvoiceBy = 0;
        settlementRejectReason = 0;
        shouldGetInAdvanceLines = false;
        showOnWeb = 0;
        showOnWebSystemUserId = 0;
        showOnWebTimestamp = null;
        special = false;
        splitLevel = 0;
        splitUpCode = "";
        splitUpDesc = "";
        startDate = null;
        startMonth = 0;
        startWeek = 0;
        startYear = 0;
        statementGenerated = false;
        status = null;
        stop = null;
        street1 = "";
        street2 = "";
        taxStatus = 0;
        totalAmountExclVAT = 0;
        totalMinusAdjustment = 0;
        totalPlusAdjustment = 0;
        underUseAmount = 0;
        zipCode = "";
        // Last default; any field added to the class has to be added to this list too, or the
        // default path leaves it at its Java default.
        toReBill = false;
    }

    /**
     * Returns the debtor field itself, the same object getDebtor returns, not a separate transfer
     * copy.
     */
    public Debtor getDTODebtor() {
        return debtor;
    }

    /**
     * Same field and result as getToReBill.
     */
    public boolean hasToReBill() {
        return toReBill;
    }

    /**
     * Finds the product line of this invoice for the given product, size and finishing method that
     * was billed with the given number of changes per week; null when there is none.
     */
    public InvoiceLine getInvoiceLine(Product product, SizeDefinition sizeDefinition, FinishingMethod finishingMethod, int changesPerWeek) {
        // A header whose lines were never set, or were cleared by fillDefaultValues, yields null
        // instead of throwing.
        if (invoiceLines == null) {
            return null;
        }
        // Lines are checked in list order and the first match is returned, so if two lines match,
        // the later one is never found.
        for (InvoiceLine line : invoiceLines) {
            // Lines of any other InvoiceLine type are skipped. For example, with product id 7, a
            // size of null, finishing id 3 and 2 changes per week, a product line with product 7,
            // no size, finishing 3 and frequency 2 matches. The same line with frequency 1 does
            // not.
            if (line instanceof InvoiceLineProduct ilp
                    && sameID(ilp.getProduct(), product)
                    && sameID(ilp.getSizeDefinition(), sizeDefinition)
                    && sameID(ilp.getFinishingMethod(), finishingMethod)
                    && ilp.getDeliverySchemeFrequency() == changesPerWeek) {
                return ilp;
            }
        }
        return null;
    }

    /**
     * Matches by id, not by object identity, so two separately loaded objects with equal ids count
     * as the same. When both are null they match, and when only one is null they do not. Example:
     * ids 5 and 5 match, null and null match, null and id 5 do not.
     */
    private static boolean sameID(PersistentObject a, PersistentObject b) {
        return a == null ? b == null : b != null && a.getID() == b.getID();
    }

    /**
     * A copy of this invoice to be turned into its credit invoice: it points back at this invoice
     * and holds copies of this invoice's lines, which still carry the original line IDs.
     */
    public PersistentObject makeCreditCopy() {
        // The cast requires makeCopy to return an InvoiceHeader for this object; otherwise a
        // ClassCastException is thrown here.
        InvoiceHeader credit = (InvoiceHeader) makeCopy();
        // The copy's link points at this header itself, not at another copy.
        credit.setCreditedInvoiceHeader(this);
        // With no lines on this header, no new list is built, and the copy keeps whatever lines
        // makeCopy gave it.
        if (invoiceLines != null) {
            // A fresh list, so adding or removing lines on the credit copy later does not change
            // this header's list.
            List<InvoiceLine> lines = new ArrayList<InvoiceLine>();
            for (InvoiceLine line : invoiceLines) {
                InvoiceLine copy = (InvoiceLine) line.makeCopy();
                // Each copied line is pointed at the credit header, so the copied lines belong to
                // the copy rather than to this header.
                copy.setInvoiceHeader(credit);
                lines.add(copy);
            }
            credit.setInvoiceLines(lines);
        }
        // Declared to return PersistentObject, so callers must cast back to InvoiceHeader to use
        // the copy's invoice methods.
        return credit;
    }
}
