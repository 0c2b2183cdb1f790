/*
 * Carries one transaction record: its amount and amountPlantCurrency, applied and open figures,
 * dates, payment and remit data, and links to a balance, a transaction type, a parent transaction,
 * a RemitBatch, a GLExport and detail lines. billToCustomerLinK, delToCustomerLink, both business
 * units, the invoice header and the route are typed as PersistentObject, so each may hold objects
 * of different classes. The getDTO methods hand back the DTO form after an instanceof check, and
 * return null otherwise. Every constructor runs fillDefaultValues. updateInvoiceHeader copies
 * totalAppliedAmount into an InvoiceHeader when one is linked.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Currency;
import obvatia.bl.pwb.ClientLink;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.billing.DTOInvoiceHeaderForCustomerFinancialDetails;
import obvatia.dto.customer.DTOCustomer;
import obvatia.dto.delivery.DTORoute;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;

public class ARTransaction extends PersistentObject {
    private ARBalance arBalance;
    private ARTransactionExtendedInfo arTransactionExtendedInfo;
    private ARTransactionType arTransactionType;
    private DTOActivityPerInvoice activityPerInvoice;
    /**
     * Null until set or until the first addARTransactionDetail call creates the list, so callers
     * of the getter must handle null.
     */
    private List<ARTransactionDetail> allARTransactionDetails;
    private double amount;
    private double amountChildRecords;
    private double amountOpenDifference;
    /**
     * Stored as given: no code here multiplies amount by exchangeRate, so this value changes only
     * through its setter.
     */
    private double amountPlantCurrency;
    /**
     * Kept apart from totalAppliedAmount; only totalAppliedAmount is read by updateInvoiceHeader.
     */
    private double appliedAmount;
    private boolean appliedArtransaction;
    /**
     * Null until set; this class never fills it.
     */
    private List<ARTransaction> arTansactionsForPayments;
    private Date artransactionDate;
    /**
     * Typed PersistentObject so it can hold objects of different classes; getDTOBillToCustomerLinK
     * returns it only when it is a DTOCustomer.
     */
    private PersistentObject billToCustomerLinK;
    /**
     * getDTOBusinessUnit reads this field, not processBusinessUnit, and returns it only when it is
     * a DTOCodeDesc.
     */
    private PersistentObject businessUnit;
    private long cashApplicationID;
    private ClientLink clientLink;
    private boolean commissionCalculated;
    /**
     * A plain int, like exportStatus and origin; no constants or range are defined here, so any
     * int is accepted.
     */
    private int creditCardTransactionStatus;
    private Currency currency;
    private String debitCredit;
    private PersistentObject delToCustomerLink;
    private double discount;
    /**
     * 0 after fillDefaultValues; no method here divides by it or converts with it.
     */
    private double exchangeRate;
    private Date exchangeRateDate;
    private boolean existcreditcardtransaction;
    private int exportStatus;
    private GLExport glexport;
    /**
     * May hold an InvoiceHeader or a DTOInvoiceHeaderForCustomerFinancialDetails:
     * updateInvoiceHeader acts only on the first, and getDTOInvoiceHeader returns only the second.
     */
    private PersistentObject invoiceHeader;
    private boolean invoiceInEarlyPaymentTerm;
    private long invoiceNumber;
    private boolean isOpenArOnStatementLine;
    /**
     * Plain boolean, read through isIsOpen_YN and written through setIsOpen_YN.
     */
    private boolean isOpen_YN;
    private Date lastApplyDate;
    private long newDebtorID;
    /**
     * An ARTransactionType, not an amount; the matching amount sits in amountOpenDifference.
     */
    private ARTransactionType openDifference;
    private int origin;
    private String originalArtransTypeDesc;
    /**
     * Held as a long ID, 0 after fillDefaultValues, unlike parentARTransaction, which is an object
     * reference.
     */
    private long originalArtransaction;
    private Date originalArtransactionDate;
    /**
     * setParentARTransaction changes only this field; neither transaction gains an entry in
     * allARTransactionDetails or arTansactionsForPayments.
     */
    private ARTransaction parentARTransaction;
    private String paymentReference;
    private int paymenttype;
    private Currency plantCountryCurrency;
    /**
     * No DTO accessor reads this field.
     */
    private PersistentObject processBusinessUnit;
    private String remark;
    private RemitBatch remitBatch;
    private String remitIdentification;
    /**
     * getDTORoute returns it only when it is a DTORoute.
     */
    private PersistentObject route;
    /**
     * Passed to the invoice header's setPaidAmount by updateInvoiceHeader.
     */
    private double totalAppliedAmount;
    private double taxAmount;
    /**
     * Like openDifference, a transaction type rather than an amount.
     */
    private ARTransactionType writeOff;

    public ARBalance getARBalance() {
        return arBalance;
    }

    public void setARBalance(ARBalance arBalance) {
        this.arBalance = arBalance;
    }

    public ARTransactionExtendedInfo getARTransactionExtendedInfo() {
        return arTransactionExtendedInfo;
    }

    public void setARTransactionExtendedInfo(ARTransactionExtendedInfo arTransactionExtendedInfo) {
        this.arTransactionExtendedInfo = arTransactionExtendedInfo;
    }

    public ARTransactionType getARTransactionType() {
        return arTransactionType;
    }

    public void setARTransactionType(ARTransactionType arTransactionType) {
        this.arTransactionType = arTransactionType;
    }

    public DTOActivityPerInvoice getActivityPerInvoice() {
        return activityPerInvoice;
    }

    public void setActivityPerInvoice(DTOActivityPerInvoice activityPerInvoice) {
        this.activityPerInvoice = activityPerInvoice;
    }

    public List<ARTransactionDetail> getAllARTransactionDetails() {
        return allARTransactionDetails;
    }

    public void setAllARTransactionDetails(List<ARTransactionDetail> allARTransactionDetails) {
        this.allARTransactionDetails = allARTransactionDetails;
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public double getAmountChildRecords() {
        return amountChildRecords;
    }

    public void setAmountChildRecords(double amountChildRecords) {
        this.amountChildRecords = amountChildRecords;
    }

    public double getAmountOpenDifference() {
        return amountOpenDifference;
    }

    public void setAmountOpenDifference(double amountOpenDifference) {
        this.amountOpenDifference = amountOpenDifference;
    }

    public double getAmountPlantCurrency() {
        return amountPlantCurrency;
    }

    public void setAmountPlantCurrency(double amountPlantCurrency) {
        this.amountPlantCurrency = amountPlantCurrency;
    }

    public double getAppliedAmount() {
        return appliedAmount;
    }

    public void setAppliedAmount(double appliedAmount) {
        this.appliedAmount = appliedAmount;
    }

    public boolean getAppliedArtransaction() {
        return appliedArtransaction;
    }

    public void setAppliedArtransaction(boolean appliedArtransaction) {
        this.appliedArtransaction = appliedArtransaction;
    }

    public List<ARTransaction> getArTansactionsForPayments() {
        return arTansactionsForPayments;
    }

    public void setArTansactionsForPayments(List<ARTransaction> arTansactionsForPayments) {
        this.arTansactionsForPayments = arTansactionsForPayments;
    }

    public Date getArtransactionDate() {
        return artransactionDate;
    }

    public void setArtransactionDate(Date artransactionDate) {
        this.artransactionDate = artransactionDate;
    }

    public PersistentObject getBillToCustomerLinK() {
        return billToCustomerLinK;
    }

    public void setBillToCustomerLinK(PersistentObject billToCustomerLinK) {
        this.billToCustomerLinK = billToCustomerLinK;
    }

    public PersistentObject getBusinessUnit() {
        return businessUnit;
    }

    public void setBusinessUnit(PersistentObject businessUnit) {
        this.businessUnit = businessUnit;
    }

    public long getCashApplicationID() {
        return cashApplicationID;
    }

    public void setCashApplicationID(long cashApplicationID) {
        this.cashApplicationID = cashApplicationID;
    }

    public ClientLink getClientLink() {
        return clientLink;
    }

    public void setClientLink(ClientLink clientLink) {
        this.clientLink = clientLink;
    }

    public boolean isCommissionCalculated() {
        return commissionCalculated;
    }

    public void setCommissionCalculated(boolean commissionCalculated) {
        this.commissionCalculated = commissionCalculated;
    }

    public int getCreditCardTransactionStatus() {
        return creditCardTransactionStatus;
    }

    public void setCreditCardTransactionStatus(int creditCardTransactionStatus) {
        this.creditCardTransactionStatus = creditCardTransactionStatus;
    }

    public Currency getCurrency() {
        return currency;
    }

    public void setCurrency(Currency currency) {
        this.currency = currency;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public PersistentObject getDelToCustomerLink() {
        return delToCustomerLink;
    }

    public void setDelToCustomerLink(PersistentObject delToCustomerLink) {
        this.delToCustomerLink = delToCustomerLink;
    }

    public double getDiscount() {
        return discount;
    }

    public void setDiscount(double discount) {
        this.discount = discount;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    public Date getExchangeRateDate() {
        return exchangeRateDate;
    }

    public void setExchangeRateDate(Date exchangeRateDate) {
        this.exchangeRateDate = exchangeRateDate;
    }

    public boolean getExistcreditcardtransaction() {
        return existcreditcardtransaction;
    }

    public void setExistcreditcardtransaction(boolean existcreditcardtransaction) {
        this.existcreditcardtransaction = existcreditcardtransaction;
    }

    public int getExportStatus() {
        return exportStatus;
    }

    public void setExportStatus(int exportStatus) {
        this.exportStatus = exportStatus;
    }

    public GLExport getGlexport() {
        return glexport;
    }

    public void setGlexport(GLExport glexport) {
        this.glexport = glexport;
    }

    public PersistentObject getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(PersistentObject invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public boolean getInvoiceInEarlyPaymentTerm() {
        return invoiceInEarlyPaymentTerm;
    }

    public void setInvoiceInEarlyPaymentTerm(boolean invoiceInEarlyPaymentTerm) {
        this.invoiceInEarlyPaymentTerm = invoiceInEarlyPaymentTerm;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public boolean getIsOpenArOnStatementLine() {
        return isOpenArOnStatementLine;
    }

    public void setIsOpenArOnStatementLine(boolean isOpenArOnStatementLine) {
        this.isOpenArOnStatementLine = isOpenArOnStatementLine;
    }

    /**
     * The is prefix in front of the field name lets JavaBeans introspection pair this with
     * setIsOpen_YN as one property named isOpen_YN.
     */
    public boolean isIsOpen_YN() {
        return isOpen_YN;
    }

    public void setIsOpen_YN(boolean isOpen_YN) {
        this.isOpen_YN = isOpen_YN;
    }

    public Date getLastApplyDate() {
        return lastApplyDate;
    }

    public void setLastApplyDate(Date lastApplyDate) {
        this.lastApplyDate = lastApplyDate;
    }

    public long getNewDebtorID() {
        return newDebtorID;
    }

    public void setNewDebtorID(long newDebtorID) {
        this.newDebtorID = newDebtorID;
    }

    public ARTransactionType getOpenDifference() {
        return openDifference;
    }

    public void setOpenDifference(ARTransactionType openDifference) {
        this.openDifference = openDifference;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public String getOriginalArtransTypeDesc() {
        return originalArtransTypeDesc;
    }

    public void setOriginalArtransTypeDesc(String originalArtransTypeDesc) {
        this.originalArtransTypeDesc = originalArtransTypeDesc;
    }

    public long getOriginalArtransaction() {
        return originalArtransaction;
    }

    public void setOriginalArtransaction(long originalArtransaction) {
        this.originalArtransaction = originalArtransaction;
    }

    public Date getOriginalArtransactionDate() {
        return originalArtransactionDate;
    }

    public void setOriginalArtransactionDate(Date originalArtransactionDate) {
        this.originalArtransactionDate = originalArtransactionDate;
    }

    public ARTransaction getParentARTransaction() {
        return parentARTransaction;
    }

    public void setParentARTransaction(ARTransaction parentARTransaction) {
        this.parentARTransaction = parentARTransaction;
    }

    public String getPaymentReference() {
        return paymentReference;
    }

    public void setPaymentReference(String paymentReference) {
        this.paymentReference = paymentReference;
    }

    public int getPaymenttype() {
        return paymenttype;
    }

    public void setPaymenttype(int paymenttype) {
        this.paymenttype = paymenttype;
    }

    public Currency getPlantCountryCurrency() {
        return plantCountryCurrency;
    }

    public void setPlantCountryCurrency(Currency plantCountryCurrency) {
        this.plantCountryCurrency = plantCountryCurrency;
    }

    public PersistentObject getProcessBusinessUnit() {
        return processBusinessUnit;
    }

    public void setProcessBusinessUnit(PersistentObject processBusinessUnit) {
        this.processBusinessUnit = processBusinessUnit;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public RemitBatch getRemitBatch() {
        return remitBatch;
    }

    public void setRemitBatch(RemitBatch remitBatch) {
        this.remitBatch = remitBatch;
    }

    public String getRemitIdentification() {
        return remitIdentification;
    }

    public void setRemitIdentification(String remitIdentification) {
        this.remitIdentification = remitIdentification;
    }

    public PersistentObject getRoute() {
        return route;
    }

    public void setRoute(PersistentObject route) {
        this.route = route;
    }

    public double getTotalAppliedAmount() {
        return totalAppliedAmount;
    }

    public void setTotalAppliedAmount(double totalAppliedAmount) {
        this.totalAppliedAmount = totalAppliedAmount;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public ARTransactionType getWriteOff() {
        return writeOff;
    }

    public void setWriteOff(ARTransactionType writeOff) {
        this.writeOff = writeOff;
    }

    /**
     * Sets every field declared in this class: references and dates to null, numbers to 0, flags
     * to false and Strings to "". It touches no state of PersistentObject, so the id survives.
     * Calling it on a loaded transaction drops its links, details and amounts.
     */
    public void fillDefaultValues() {
        arBalance = null;
        arTransactionExtendedInfo = null;
        arTransactionType = null;
        activityPerInvoice = null;
        // Null, not an empty list; addARTransactionDetail creates the list on demand.
        allARTransactionDetails = null;
        amount = 0;
        amountChildRecords = 0;
        amountOpenDifference = 0;
        amountPlantCurrency = 0;
        appliedAmount = 0;
        appliedArtransaction = false;
        arTansactionsForPayments = null;
        artransactionDate = null;
        billToCustomerLinK = null;
        businessUnit = null;
        cashApplicationID = 0;
        clientLink = null;
        commissionCalculated = false;
        creditCardTransactionStatus = 0;
        currency = null;
        // The five String fields are set to "" rather than null, so their getters on a fresh
        // object return an empty string.
        debitCredit = "";
        delToCustomerLink = null;
        discount = 0;
        exchangeRate = 0;
        exchangeRateDate = null;
        existcreditcardtransaction = false;
        exportStatus = 0;
        glexport = null;
        invoiceHeader = null;
        invoiceInEarlyPaymentTerm = false;
        invoiceNumber = 0;
        isOpenArOnStatementLine = false;
        isOpen_YN = false;
        lastApplyDate = null;
        newDebtorID = 0;
        openDifference = null;
        origin = 0;
        originalArtransTypeDesc = "";
        originalArtransaction = 0;
        originalArtransactionDate = null;
        parentARTransaction = null;
        paymentReference = "";
        paymenttype = 0;
        plantCountryCurrency = null;
        processBusinessUnit = null;
        remark = "";
        remitBatch = null;
        remitIdentification = "";
        route = null;
        totalAppliedAmount = 0;
        taxAmount = 0;
        writeOff = null;
    }

    public ARTransaction() {
        // Delegates with id -1, so the defaults are filled here as well.
        this(-1);
    }

    public ARTransaction(long id) {
        super(id);
        // Runs after super(id), so every constructor leaves the object in the state that
        // fillDefaultValues sets.
        fillDefaultValues();
    }

    /**
     * Constructor for an existing transaction that already knows its invoice header (or its DTO).
     */
    public ARTransaction(long id, PersistentObject invoiceHeader) {
        // this(id) runs fillDefaultValues, which sets invoiceHeader to null, so the assignment
        // below must come after it or the passed header would be lost.
        this(id);
        this.invoiceHeader = invoiceHeader;
    }

    /**
     * Returns null when the field is null (instanceof is false for null) or holds any other class;
     * otherwise it returns the same object cast, not a copy.
     */
    public DTOCustomer getDTOBillToCustomerLinK() {
        return billToCustomerLinK instanceof DTOCustomer ? (DTOCustomer) billToCustomerLinK : null;
    }

    /**
     * Same pattern for delToCustomerLink: a DTOCustomer comes back cast, and anything else gives
     * null.
     */
    public DTOCustomer getDTODelToCustomerLink() {
        return delToCustomerLink instanceof DTOCustomer ? (DTOCustomer) delToCustomerLink : null;
    }

    /**
     * Gives null both when invoiceHeader is null and when it holds any other class, such as an
     * InvoiceHeader that is not this DTO type. A null result therefore does not show which case
     * applied.
     */
    public DTOInvoiceHeaderForCustomerFinancialDetails getDTOInvoiceHeader() {
        return invoiceHeader instanceof DTOInvoiceHeaderForCustomerFinancialDetails ? (DTOInvoiceHeaderForCustomerFinancialDetails) invoiceHeader : null;
    }

    /**
     * Null unless route holds a DTORoute.
     */
    public DTORoute getDTORoute() {
        return route instanceof DTORoute ? (DTORoute) route : null;
    }

    /**
     * Null unless businessUnit holds a DTOCodeDesc; processBusinessUnit is never consulted.
     */
    public DTOCodeDesc getDTOBusinessUnit() {
        return businessUnit instanceof DTOCodeDesc ? (DTOCodeDesc) businessUnit : null;
    }

    /**
     * Creates the ArrayList on first use and then appends, so two calls on a new object leave a
     * list of two entries. Duplicates and null are appended as given. A list passed in through
     * setAllARTransactionDetails must accept add.
     */
    public void addARTransactionDetail(ARTransactionDetail detail) {
        if (allARTransactionDetails == null) {
            allARTransactionDetails = new ArrayList<ARTransactionDetail>();
        }
        allARTransactionDetails.add(detail);
    }

    /**
     * Carries the applied state of this transaction over to its invoice header: the paid amount of
     * the invoice becomes the total applied on this transaction.
     */
    public void updateInvoiceHeader() {
        // Does nothing when invoiceHeader is null or a DTO. For an InvoiceHeader, a
        // totalAppliedAmount of 150.0 is passed as 150.0 to setPaidAmount, and appliedAmount and
        // amount are not consulted.
        if (invoiceHeader instanceof InvoiceHeader) {
            ((InvoiceHeader) invoiceHeader).setPaidAmount(totalAppliedAmount);
        }
    }
}
