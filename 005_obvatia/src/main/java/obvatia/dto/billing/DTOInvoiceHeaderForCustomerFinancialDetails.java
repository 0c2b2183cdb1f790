package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForCustomerFinancialDetails extends PersistentObject {
    private String cityAddress;
    private long parentInvoiceHeaderID;
    private long payByCustomerID;
    private String payByCustomerName;
    private long payByCustomerNumber;
    private double paymentDiscount;
    private int paymentDiscountDays;
    private String splitUpCode;
    private String splitUpDesc;
    private long billToCustomerID;
    private int documentType;
    private int invoiceFrequency;
    private Date paymentTermsDueDate;
    private int taxStatus;

    public DTOInvoiceHeaderForCustomerFinancialDetails() {
        this(-1);
    }

    public DTOInvoiceHeaderForCustomerFinancialDetails(long id) {
        super(id);
        fillDefaultValues();
    }

    public void setCityAddress(String cityAddress) {
        this.cityAddress = cityAddress;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    public void setPayByCustomerID(long payByCustomerID) {
        this.payByCustomerID = payByCustomerID;
    }

    public void setPayByCustomerName(String payByCustomerName) {
        this.payByCustomerName = payByCustomerName;
    }

    public void setPayByCustomerNumber(long payByCustomerNumber) {
        this.payByCustomerNumber = payByCustomerNumber;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public void setPaymentDiscountDays(int paymentDiscountDays) {
        this.paymentDiscountDays = paymentDiscountDays;
    }

    public void setSplitUpCode(String splitUpCode) {
        this.splitUpCode = splitUpCode;
    }

    public void setSplitUpDesc(String splitUpDesc) {
        this.splitUpDesc = splitUpDesc;
    }

    public long getBillToCustomerID() {
        return billToCustomerID;
    }

    public void setBillToCustomerID(long billToCustomerID) {
        this.billToCustomerID = billToCustomerID;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(int documentType) {
        this.documentType = documentType;
    }

    public int getInvoiceFrequency() {
        return invoiceFrequency;
    }

    public void setInvoiceFrequency(int invoiceFrequency) {
        this.invoiceFrequency = invoiceFrequency;
    }

    public Date getPaymentTermsDueDate() {
        return paymentTermsDueDate;
    }

    public void setPaymentTermsDueDate(Date paymentTermsDueDate) {
        this.paymentTermsDueDate = paymentTermsDueDate;
    }

    public int getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(int taxStatus) {
        this.taxStatus = taxStatus;
    }

    public void fillDefaultValues() {
        cityAddress = "";
        parentInvoiceHeaderID = 0;
        payByCustomerID = 0;
        payByCustomerName = "";
        payByCustomerNumber = 0;
        paymentDiscount = 0;
        paymentDiscountDays = 0;
        splitUpCode = "";
        splitUpDesc = "";
        billToCustomerID = 0;
        documentType = 0;
        invoiceFrequency = 0;
        paymentTermsDueDate = null;
        taxStatus = 0;
    }
}
