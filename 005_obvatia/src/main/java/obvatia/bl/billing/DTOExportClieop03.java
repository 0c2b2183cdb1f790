/*
 * Holds per-invoice values as a serializable bean: three bank account strings, a bank institution
 * id, customer name, number and city, invoice ids and business unit code, originator, currency,
 * the amount to pay, a decimals count, a day sequence number and three flags. There is only a
 * no-arg constructor, so each value is set through its setter and read back unchanged. Nothing in
 * the class validates the fields or links them to each other.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DTOExportClieop03 implements Serializable {
    /**
     * A fixed id stops Java serialization from computing a new one from the class shape. If fields
     * are added or removed, older streams still load, and fields missing from the stream keep
     * their defaults.
     */
    private static final long serialVersionUID = 1L;

    /**
     * bankAccount, customerBillingInfoBankAccount and laundryBankAccount are three independent
     * strings. Each is stored as given, and all are null until set.
     */
    private String bankAccount;
    private String billToCustomerName;
    private long billToCustomerNumber;
    private boolean clientInvoice;
    private String currencyCode;
    private String customerBillingInfoBankAccount;
    /**
     * Held as a numeric id rather than an object, so serializing the bean writes only this number.
     */
    private long customerBillingInfoBankInstitutionID;
    private String customerCity;
    /**
     * Defaults to 0 until set, so a reader cannot tell an unset value from an explicit 0.
     */
    private int daySequenceNo;
    /**
     * Both flags are independent of the account fields. They are read through get-style getters,
     * while clientInvoice uses isClientInvoice, so callers must use these exact accessor names.
     */
    private boolean elevenProofBankInstitution;
    private boolean elevenProofCustomerBillInfo;
    /**
     * payThisAmount is returned exactly as set; this count is never applied to it inside the
     * class.
     */
    private int invoiceAmountDecimals;
    private String invoiceBUCode;
    /**
     * invoiceHeaderID and invoiceNumber are separate longs, and both read 0 when unset.
     */
    private long invoiceHeaderID;
    private long invoiceNumber;
    private String laundryBankAccount;
    private String originator;
    /**
     * A double holds decimal amounts such as 0.10 only as a binary approximation.
     */
    private double payThisAmount;

    public DTOExportClieop03() {
    }

    public String getBankAccount() {
        return bankAccount;
    }

    public void setBankAccount(String bankAccount) {
        this.bankAccount = bankAccount;
    }

    public String getBillToCustomerName() {
        return billToCustomerName;
    }

    public void setBillToCustomerName(String billToCustomerName) {
        this.billToCustomerName = billToCustomerName;
    }

    public long getBillToCustomerNumber() {
        return billToCustomerNumber;
    }

    public void setBillToCustomerNumber(long billToCustomerNumber) {
        this.billToCustomerNumber = billToCustomerNumber;
    }

    public boolean isClientInvoice() {
        return clientInvoice;
    }

    public void setClientInvoice(boolean clientInvoice) {
        this.clientInvoice = clientInvoice;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getCustomerBillingInfoBankAccount() {
        return customerBillingInfoBankAccount;
    }

    public void setCustomerBillingInfoBankAccount(String customerBillingInfoBankAccount) {
        this.customerBillingInfoBankAccount = customerBillingInfoBankAccount;
    }

    public long getCustomerBillingInfoBankInstitutionID() {
        return customerBillingInfoBankInstitutionID;
    }

    public void setCustomerBillingInfoBankInstitutionID(long customerBillingInfoBankInstitutionID) {
        this.customerBillingInfoBankInstitutionID = customerBillingInfoBankInstitutionID;
    }

    public String getCustomerCity() {
        return customerCity;
    }

    public void setCustomerCity(String customerCity) {
        this.customerCity = customerCity;
    }

    public int getDaySequenceNo() {
        return daySequenceNo;
    }

    public void setDaySequenceNo(int daySequenceNo) {
        this.daySequenceNo = daySequenceNo;
    }

    public boolean getElevenProofBankInstitution() {
        return elevenProofBankInstitution;
    }

    public void setElevenProofBankInstitution(boolean elevenProofBankInstitution) {
        this.elevenProofBankInstitution = elevenProofBankInstitution;
    }

    public boolean getElevenProofCustomerBillInfo() {
        return elevenProofCustomerBillInfo;
    }

    public void setElevenProofCustomerBillInfo(boolean elevenProofCustomerBillInfo) {
        this.elevenProofCustomerBillInfo = elevenProofCustomerBillInfo;
    }

    public int getInvoiceAmountDecimals() {
        return invoiceAmountDecimals;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }

    public String getInvoiceBUCode() {
        return invoiceBUCode;
    }

    public void setInvoiceBUCode(String invoiceBUCode) {
        this.invoiceBUCode = invoiceBUCode;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getLaundryBankAccount() {
        return laundryBankAccount;
    }

    public void setLaundryBankAccount(String laundryBankAccount) {
        this.laundryBankAccount = laundryBankAccount;
    }

    public String getOriginator() {
        return originator;
    }

    public void setOriginator(String originator) {
        this.originator = originator;
    }

    public double getPayThisAmount() {
        return payThisAmount;
    }

    public void setPayThisAmount(double payThisAmount) {
        this.payThisAmount = payThisAmount;
    }
}
