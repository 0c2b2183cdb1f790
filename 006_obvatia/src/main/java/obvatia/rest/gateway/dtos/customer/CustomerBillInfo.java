/*
 * Holds a customer's billing settings as one flat mutable bean of booleans, ints, longs, floats
 * and strings. Each field is read by a get or is method and written by a set method that stores
 * the argument unchanged. No method checks ranges or formats, or how fields relate, so codes held
 * as int or String reach the caller exactly as they were set, and an unset field reads as false,
 * 0, 0.0f or null. No constructor is declared, so callers create the object empty and can fill it
 * through the setters in any order.
 */
package obvatia.rest.gateway.dtos.customer;

public class CustomerBillInfo {

    /**
     * Starts false, like every boolean here, so an object whose setters were never called reports
     * each option as switched off.
     */
    private boolean attachInvoiceCopies;
    /**
     * The bank account, bank institution code and ibanNr are plain strings with no format or
     * checksum check; any value, including an empty string or null, is kept as passed.
     */
    private String bankAccount;
    private String bankInstitutionIDCode;
    private String cityTaxAuthorityName;
    /**
     * Held as a long that reads 0 until set; nothing here ties it to any other number in the
     * object.
     */
    private long collectionResponsibleEmployeeNumber;
    /**
     * This flag and consolidatedInvoiceLayoutCode are independent. Setting the layout code does
     * not set the flag, and setting the flag back to false leaves the code in place.
     */
    private boolean consolidatedInvoice;
    private String consolidatedInvoiceLayoutCode;
    private String countyTaxAuthorityName;
    /**
     * A whole-number int, while the other amount fields here are float. Passing 1500 stores
     * exactly 1500, and negative values are accepted just as readily.
     */
    private int creditLimit;
    /**
     * A float stores the nearest binary value, so 0.1f is held as an approximation of 0.1. Nothing
     * restricts the range.
     */
    private float creditSqueeze;
    /**
     * An int that reads 0 until set; no unit or bound is enforced here.
     */
    private int delinquentMarkAfter;
    private boolean directInvCleanWeights;
    /**
     * The four directInv flags are each stored on their own, and setting one leaves the others and
     * directInvMinimumAmount unchanged.
     */
    private boolean directInvDeliveries;
    private float directInvMinimumAmount;
    private boolean directInvSalesNotes;
    private boolean directInvSoilWeights;
    /**
     * An int code stored as given, with no mapping to named values in this class.
     */
    private int ediMethod;
    /**
     * extraName1 and extraName2 are two independent strings; setting one does not move or clear
     * the other.
     */
    private String extraName1;
    private String extraName2;
    /**
     * financeChargeDays and financeChargePutOn are separate ints; neither is computed from the
     * other.
     */
    private int financeChargeDays;
    private int financeChargePutOn;
    private String ibanNr;
    private String ilnNumber;
    /**
     * An int count with no lower bound, so a negative value is stored as given. It reads 0 until
     * set.
     */
    private int invoiceCopies;
    /**
     * invoiceFrequencyNumber and statementFrequencyNumber are kept apart, so invoices and
     * statements can carry different values.
     */
    private int invoiceFrequencyNumber;
    /**
     * invoiceLayoutCode, consolidatedInvoiceLayoutCode and statementLayoutCode are three separate
     * strings; none falls back to another when it is null.
     */
    private String invoiceLayoutCode;
    private String laundryBankIDCode;
    /**
     * minInvAmountToBeReached, minimumInvoiceAmount and directInvMinimumAmount are three unrelated
     * floats; none is derived from another, and weeklyMinInvAmount is a separate boolean.
     */
    private float minInvAmountToBeReached;
    private float minimumInvoiceAmount;
    /**
     * payByCustomer is an int and payByCustomerNumber is a long held separately, so setting one
     * leaves the other at its earlier value, or at 0 if it was never set.
     */
    private int payByCustomer;
    private long payByCustomerNumber;
    private String paymentTermsCode;
    /**
     * paymentType, printInvoice, rentPeriod, sendInvoiceTo and sendStatement are int codes stored
     * exactly as set, with no range check.
     */
    private int paymentType;
    private int printInvoice;
    private int rentPeriod;
    private int sendInvoiceTo;
    private int sendStatement;
    /**
     * An int that sits beside the boolean splitInvoicesPerActivity; the two are set independently.
     */
    private int splitInvoices;
    private boolean splitInvoicesPerActivity;
    private String stateCode;
    private int statementCopies;
    private int statementFrequencyNumber;
    private String statementLayoutCode;
    /**
     * taxExemptCode and the taxable flag are not kept in step, so a tax-exempt code can be present
     * while taxable is true.
     */
    private String taxExemptCode;
    private boolean taxable;
    private boolean useCoverPage;
    /**
     * stateCode, vatNumber and ilnNumber are free strings; their length and content are not
     * checked.
     */
    private String vatNumber;
    private boolean weeklyMinInvAmount;

    public boolean isAttachInvoiceCopies() {

        return attachInvoiceCopies;
    } //method closure

    public void setAttachInvoiceCopies(final boolean attachInvoiceCopies) {

        this.attachInvoiceCopies = attachInvoiceCopies;
    } //method closure

    public String getBankAccount() {

        return bankAccount;
    } //method closure

    public void setBankAccount(final String bankAccount) {

        this.bankAccount = bankAccount;
    } //method closure

    public String getBankInstitutionIDCode() {

        return bankInstitutionIDCode;
    } //method closure

    public void setBankInstitutionIDCode(final String bankInstitutionIDCode) {

        this.bankInstitutionIDCode = bankInstitutionIDCode;
    } //method closure

    public String getCityTaxAuthorityName() {

        return cityTaxAuthorityName;
    } //method closure

    public void setCityTaxAuthorityName(final String cityTaxAuthorityName) {

        this.cityTaxAuthorityName = cityTaxAuthorityName;
    } //method closure

    public long getCollectionResponsibleEmployeeNumber() {

        return collectionResponsibleEmployeeNumber;
    } //method closure

    public void setCollectionResponsibleEmployeeNumber(final long collectionResponsibleEmployeeNumber) {

        this.collectionResponsibleEmployeeNumber = collectionResponsibleEmployeeNumber;
    } //method closure

    public boolean isConsolidatedInvoice() {

        return consolidatedInvoice;
    } //method closure

    public void setConsolidatedInvoice(final boolean consolidatedInvoice) {

        this.consolidatedInvoice = consolidatedInvoice;
    } //method closure

    public String getConsolidatedInvoiceLayoutCode() {

        return consolidatedInvoiceLayoutCode;
    } //method closure

    public void setConsolidatedInvoiceLayoutCode(final String consolidatedInvoiceLayoutCode) {

        this.consolidatedInvoiceLayoutCode = consolidatedInvoiceLayoutCode;
    } //method closure

    public String getCountyTaxAuthorityName() {

        return countyTaxAuthorityName;
    } //method closure

    public void setCountyTaxAuthorityName(final String countyTaxAuthorityName) {

        this.countyTaxAuthorityName = countyTaxAuthorityName;
    } //method closure

    public int getCreditLimit() {

        return creditLimit;
    } //method closure

    public void setCreditLimit(final int creditLimit) {

        this.creditLimit = creditLimit;
    } //method closure

    public float getCreditSqueeze() {

        return creditSqueeze;
    } //method closure

    /**
     * Any float is stored as is, including negative values, NaN and the infinities.
     */
    public void setCreditSqueeze(final float creditSqueeze) {

        this.creditSqueeze = creditSqueeze;
    } //method closure

    public int getDelinquentMarkAfter() {

        return delinquentMarkAfter;
    } //method closure

    public void setDelinquentMarkAfter(final int delinquentMarkAfter) {

        this.delinquentMarkAfter = delinquentMarkAfter;
    } //method closure

    public boolean isDirectInvCleanWeights() {

        return directInvCleanWeights;
    } //method closure

    public void setDirectInvCleanWeights(final boolean directInvCleanWeights) {

        this.directInvCleanWeights = directInvCleanWeights;
    } //method closure

    public boolean isDirectInvDeliveries() {

        return directInvDeliveries;
    } //method closure

    public void setDirectInvDeliveries(final boolean directInvDeliveries) {

        this.directInvDeliveries = directInvDeliveries;
    } //method closure

    public float getDirectInvMinimumAmount() {

        return directInvMinimumAmount;
    } //method closure

    public void setDirectInvMinimumAmount(final float directInvMinimumAmount) {

        this.directInvMinimumAmount = directInvMinimumAmount;
    } //method closure

    public boolean isDirectInvSalesNotes() {

        return directInvSalesNotes;
    } //method closure

    public void setDirectInvSalesNotes(final boolean directInvSalesNotes) {

        this.directInvSalesNotes = directInvSalesNotes;
    } //method closure

    public boolean isDirectInvSoilWeights() {

        return directInvSoilWeights;
    } //method closure

    public void setDirectInvSoilWeights(final boolean directInvSoilWeights) {

        this.directInvSoilWeights = directInvSoilWeights;
    } //method closure

    public int getEdiMethod() {

        return ediMethod;
    } //method closure

    public void setEdiMethod(final int ediMethod) {

        this.ediMethod = ediMethod;
    } //method closure

    public String getExtraName1() {

        return extraName1;
    } //method closure

    public void setExtraName1(final String extraName1) {

        this.extraName1 = extraName1;
    } //method closure

    public String getExtraName2() {

        return extraName2;
    } //method closure

    public void setExtraName2(final String extraName2) {

        this.extraName2 = extraName2;
    } //method closure

    public int getFinanceChargeDays() {

        return financeChargeDays;
    } //method closure

    public void setFinanceChargeDays(final int financeChargeDays) {

        this.financeChargeDays = financeChargeDays;
    } //method closure

    public int getFinanceChargePutOn() {

        return financeChargePutOn;
    } //method closure

    public void setFinanceChargePutOn(final int financeChargePutOn) {

        this.financeChargePutOn = financeChargePutOn;
    } //method closure

    public String getIbanNr() {

        return ibanNr;
    } //method closure

    public void setIbanNr(final String ibanNr) {

        this.ibanNr = ibanNr;
    } //method closure

    public String getIlnNumber() {

        return ilnNumber;
    } //method closure

    public void setIlnNumber(final String ilnNumber) {

        this.ilnNumber = ilnNumber;
    } //method closure

    public int getInvoiceCopies() {

        return invoiceCopies;
    } //method closure

    public void setInvoiceCopies(final int invoiceCopies) {

        this.invoiceCopies = invoiceCopies;
    } //method closure

    public int getInvoiceFrequencyNumber() {

        return invoiceFrequencyNumber;
    } //method closure

    public void setInvoiceFrequencyNumber(final int invoiceFrequencyNumber) {

        this.invoiceFrequencyNumber = invoiceFrequencyNumber;
    } //method closure

    public String getInvoiceLayoutCode() {

        return invoiceLayoutCode;
    } //method closure

    public void setInvoiceLayoutCode(final String invoiceLayoutCode) {

        this.invoiceLayoutCode = invoiceLayoutCode;
    } //method closure

    public String getLaundryBankIDCode() {

        return laundryBankIDCode;
    } //method closure

    public void setLaundryBankIDCode(final String laundryBankIDCode) {

        this.laundryBankIDCode = laundryBankIDCode;
    } //method closure

    public float getMinInvAmountToBeReached() {

        return minInvAmountToBeReached;
    } //method closure

    public void setMinInvAmountToBeReached(final float minInvAmountToBeReached) {

        this.minInvAmountToBeReached = minInvAmountToBeReached;
    } //method closure

    public float getMinimumInvoiceAmount() {

        return minimumInvoiceAmount;
    } //method closure

    public void setMinimumInvoiceAmount(final float minimumInvoiceAmount) {

        this.minimumInvoiceAmount = minimumInvoiceAmount;
    } //method closure

    public int getPayByCustomer() {

        return payByCustomer;
    } //method closure

    public void setPayByCustomer(final int payByCustomer) {

        this.payByCustomer = payByCustomer;
    } //method closure

    public long getPayByCustomerNumber() {

        return payByCustomerNumber;
    } //method closure

    /**
     * A long setter, so a value that needs more than 32 bits is stored without narrowing.
     */
    public void setPayByCustomerNumber(final long payByCustomerNumber) {

        this.payByCustomerNumber = payByCustomerNumber;
    } //method closure

    public String getPaymentTermsCode() {

        return paymentTermsCode;
    } //method closure

    public void setPaymentTermsCode(final String paymentTermsCode) {

        this.paymentTermsCode = paymentTermsCode;
    } //method closure

    public int getPaymentType() {

        return paymentType;
    } //method closure

    public void setPaymentType(final int paymentType) {

        this.paymentType = paymentType;
    } //method closure

    public int getPrintInvoice() {

        return printInvoice;
    } //method closure

    public void setPrintInvoice(final int printInvoice) {

        this.printInvoice = printInvoice;
    } //method closure

    public int getRentPeriod() {

        return rentPeriod;
    } //method closure

    public void setRentPeriod(final int rentPeriod) {

        this.rentPeriod = rentPeriod;
    } //method closure

    public int getSendInvoiceTo() {

        return sendInvoiceTo;
    } //method closure

    public void setSendInvoiceTo(final int sendInvoiceTo) {

        this.sendInvoiceTo = sendInvoiceTo;
    } //method closure

    public int getSendStatement() {

        return sendStatement;
    } //method closure

    public void setSendStatement(final int sendStatement) {

        this.sendStatement = sendStatement;
    } //method closure

    public int getSplitInvoices() {

        return splitInvoices;
    } //method closure

    public void setSplitInvoices(final int splitInvoices) {

        this.splitInvoices = splitInvoices;
    } //method closure

    public boolean isSplitInvoicesPerActivity() {

        return splitInvoicesPerActivity;
    } //method closure

    public void setSplitInvoicesPerActivity(final boolean splitInvoicesPerActivity) {

        this.splitInvoicesPerActivity = splitInvoicesPerActivity;
    } //method closure

    public String getStateCode() {

        return stateCode;
    } //method closure

    public void setStateCode(final String stateCode) {

        this.stateCode = stateCode;
    } //method closure

    public int getStatementCopies() {

        return statementCopies;
    } //method closure

    public void setStatementCopies(final int statementCopies) {

        this.statementCopies = statementCopies;
    } //method closure

    public int getStatementFrequencyNumber() {

        return statementFrequencyNumber;
    } //method closure

    public void setStatementFrequencyNumber(final int statementFrequencyNumber) {

        this.statementFrequencyNumber = statementFrequencyNumber;
    } //method closure

    public String getStatementLayoutCode() {

        return statementLayoutCode;
    } //method closure

    public void setStatementLayoutCode(final String statementLayoutCode) {

        this.statementLayoutCode = statementLayoutCode;
    } //method closure

    public String getTaxExemptCode() {

        return taxExemptCode;
    } //method closure

    public void setTaxExemptCode(final String taxExemptCode) {

        this.taxExemptCode = taxExemptCode;
    } //method closure

    public boolean isTaxable() {

        return taxable;
    } //method closure

    public void setTaxable(final boolean taxable) {

        this.taxable = taxable;
    } //method closure

    public boolean isUseCoverPage() {

        return useCoverPage;
    } //method closure

    public void setUseCoverPage(final boolean useCoverPage) {

        this.useCoverPage = useCoverPage;
    } //method closure

    public String getVatNumber() {

        return vatNumber;
    } //method closure

    public void setVatNumber(final String vatNumber) {

        this.vatNumber = vatNumber;
    } //method closure

    public boolean isWeeklyMinInvAmount() {

        return weeklyMinInvAmount;
    } //method closure

    /**
     * The last field is set like all the others, by a direct assignment with no side effects on
     * any other field.
     */
    public void setWeeklyMinInvAmount(final boolean weeklyMinInvAmount) {

        this.weeklyMinInvAmount = weeklyMinInvAmount;
    } //method closure
}//class closure
