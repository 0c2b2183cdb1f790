package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.BankInstitution;

public class ClientBillingInfo extends PersistentObject {

    private BankInstitution bankInstitution;
    private long debtorNr;
    private String ibanNumber;
    private String insuranceCompany;
    private String insurancePolicyNumber;
    private byte invoiceAppendExcessAmounts;
    private ClientInvoiceCategory invoiceCategory;
    private BankInstitution laundryBankInstitution;
    private int paymentType;
    private double selfPayment;
    private int sendInvoiceBy;
    private byte sendInvoiceTo;

    public ClientBillingInfo() {
        this(-1);
    }

    public ClientBillingInfo(long id) {
        super(id);
    }

    public BankInstitution getBankInstitution() {
        return bankInstitution;
    }

    public void setDebtorNr(long debtorNr) {
        this.debtorNr = debtorNr;
    }

    public String getIbanNumber() {
        return ibanNumber;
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

    public void setInvoiceCategory(ClientInvoiceCategory invoiceCategory) {
        this.invoiceCategory = invoiceCategory;
    }

    public BankInstitution getLaundryBankInstitution() {
        return laundryBankInstitution;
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

    public int getSendInvoiceBy() {
        return sendInvoiceBy;
    }

    public byte getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(byte sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }
}
