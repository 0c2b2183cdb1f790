/*
 * Holds a client's billing settings over PersistentObject: two bank institution links, debtor and
 * IBAN numbers, insurance data, an invoice category, payment and sending codes, a self-payment
 * amount and a count of free labels. All accessors pass values through unchanged, and no field is
 * validated or derived from another.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;

public class ClientBillingInfo extends PersistentObject {

    /**
     * bankInstitution and laundryBankInstitution are independent references; setting one leaves
     * the other as it was.
     */
    private BankInstitution bankInstitution;
    private long debtorNr;
    /**
     * Kept as a String with no format or checksum test; whatever the setter receives is returned.
     */
    private String ibanNumber;
    private String insuranceCompany;
    private String insurancePolicyNumber;
    /**
     * A byte code, like sendInvoiceTo, while paymentType and sendInvoiceBy are ints. This class
     * assigns no meaning to any of their values.
     */
    private byte invoiceAppendExcessAmounts;
    private ClientInvoiceCategory invoiceCategory;
    private BankInstitution laundryBankInstitution;
    private int paymentType;
    /**
     * A double with no bounds, so negative amounts are accepted.
     */
    private double selfPayment;
    private int sendInvoiceBy;
    private byte sendInvoiceTo;
    private int labelsFreeOfCharge;

    public ClientBillingInfo() {
        this(-1);
    }

    public ClientBillingInfo(long id) {
        super(id);
    }

    public BankInstitution getBankInstitution() {
        return bankInstitution;
    }

    public void setBankInstitution(BankInstitution bankInstitution) {
        this.bankInstitution = bankInstitution;
    }

    public long getDebtorNr() {
        return debtorNr;
    }

    public void setDebtorNr(long debtorNr) {
        this.debtorNr = debtorNr;
    }

    public String getIbanNumber() {
        return ibanNumber;
    }

    public void setIbanNumber(String ibanNumber) {
        this.ibanNumber = ibanNumber;
    }

    public String getInsuranceCompany() {
        return insuranceCompany;
    }

    public void setInsuranceCompany(String insuranceCompany) {
        this.insuranceCompany = insuranceCompany;
    }

    public String getInsurancePolicyNumber() {
        return insurancePolicyNumber;
    }

    public void setInsurancePolicyNumber(String insurancePolicyNumber) {
        this.insurancePolicyNumber = insurancePolicyNumber;
    }

    public byte getInvoiceAppendExcessAmounts() {
        return invoiceAppendExcessAmounts;
    }

    public void setInvoiceAppendExcessAmounts(byte invoiceAppendExcessAmounts) {
        this.invoiceAppendExcessAmounts = invoiceAppendExcessAmounts;
    }

    public ClientInvoiceCategory getInvoiceCategory() {
        return invoiceCategory;
    }

    public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory) {
        this.invoiceCategory = invoiceCategory;
    }

    public BankInstitution getLaundryBankInstitution() {
        return laundryBankInstitution;
    }

    public void setLaundryBankInstitution(BankInstitution laundryBankInstitution) {
        this.laundryBankInstitution = laundryBankInstitution;
    }

    public int getPaymentType() {
        return paymentType;
    }

    public void setPaymentType(int paymentType) {
        this.paymentType = paymentType;
    }

    public double getSelfPayment() {
        return selfPayment;
    }

    public void setSelfPayment(double selfPayment) {
        this.selfPayment = selfPayment;
    }

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public void setSendInvoiceBy(int sendInvoiceBy) {
        this.sendInvoiceBy = sendInvoiceBy;
    }

    public byte getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(byte sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }

    public int getLabelsFreeOfCharge() {
        return labelsFreeOfCharge;
    }

    public void setLabelsFreeOfCharge(int labelsFreeOfCharge) {
        this.labelsFreeOfCharge = labelsFreeOfCharge;
    }
}
