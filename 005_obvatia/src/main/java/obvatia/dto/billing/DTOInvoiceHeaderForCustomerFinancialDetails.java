/*
 * Holds the financial details of an invoice header for a customer: paying and bill-to customer,
 * payment discount and terms, split-up and several integer codes. Both constructors end in
 * fillDefaultValues, which gives every field declared here a known value before any setter runs.
 */
package obvatia.dto.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOInvoiceHeaderForCustomerFinancialDetails extends PersistentObject {
    private String cityAddress;
    private long parentInvoiceHeaderID;
    /**
     * The paying customer comes as ID, name and number, while the bill-to customer below has only
     * an ID.
     */
    private long payByCustomerID;
    private String payByCustomerName;
    private long payByCustomerNumber;
    /**
     * Stored as given; nothing here relates it to paymentDiscountDays or the due date.
     */
    private double paymentDiscount;
    private int paymentDiscountDays;
    private Date paymentTermsDueDate;
    private String splitUpCode;
    private String splitUpDesc;
    private long billToCustomerID;
    /**
     * These three are plain int codes; their values are not defined in this class.
     */
    private int documentType;
    private int invoiceFrequency;
    private int taxStatus;

    /**
     * Delegates with ID -1.
     */
    public DTOInvoiceHeaderForCustomerFinancialDetails() {
        this(-1);
    }

    public DTOInvoiceHeaderForCustomerFinancialDetails(long id) {
        super(id);
        // Runs after super(id), so the defaults cover only the fields declared here and the ID
        // passed in is kept.
        fillDefaultValues();
    }

    public String getCityAddress() {
        return cityAddress;
    }

    public void setCityAddress(String cityAddress) {
        this.cityAddress = cityAddress;
    }

    public long getParentInvoiceHeaderID() {
        return parentInvoiceHeaderID;
    }

    public void setParentInvoiceHeaderID(long parentInvoiceHeaderID) {
        this.parentInvoiceHeaderID = parentInvoiceHeaderID;
    }

    public long getPayByCustomerID() {
        return payByCustomerID;
    }

    public void setPayByCustomerID(long payByCustomerID) {
        this.payByCustomerID = payByCustomerID;
    }

    public String getPayByCustomerName() {
        return payByCustomerName;
    }

    public void setPayByCustomerName(String payByCustomerName) {
        this.payByCustomerName = payByCustomerName;
    }

    public long getPayByCustomerNumber() {
        return payByCustomerNumber;
    }

    public void setPayByCustomerNumber(long payByCustomerNumber) {
        this.payByCustomerNumber = payByCustomerNumber;
    }

    public double getPaymentDiscount() {
        return paymentDiscount;
    }

    public void setPaymentDiscount(double paymentDiscount) {
        this.paymentDiscount = paymentDiscount;
    }

    public int getPaymentDiscountDays() {
        return paymentDiscountDays;
    }

    public void setPaymentDiscountDays(int paymentDiscountDays) {
        this.paymentDiscountDays = paymentDiscountDays;
    }

    public Date getPaymentTermsDueDate() {
        return paymentTermsDueDate;
    }

    public void setPaymentTermsDueDate(Date paymentTermsDueDate) {
        this.paymentTermsDueDate = paymentTermsDueDate;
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

    public int getTaxStatus() {
        return taxStatus;
    }

    public void setTaxStatus(int taxStatus) {
        this.taxStatus = taxStatus;
    }

    /**
     * Resets all fourteen fields declared here but not the ID; being public, calling it on a
     * filled object clears everything the setters put in.
     */
    public void fillDefaultValues() {
        // Strings default to an empty string rather than null, so they can be shown or
        // concatenated without a null check.
        cityAddress = "";
        parentInvoiceHeaderID = 0;
        payByCustomerID = 0;
        payByCustomerName = "";
        payByCustomerNumber = 0;
        paymentDiscount = 0;
        paymentDiscountDays = 0;
        // The only field left null; code reading the due date has to check for it.
        paymentTermsDueDate = null;
        splitUpCode = "";
        splitUpDesc = "";
        billToCustomerID = 0;
        documentType = 0;
        invoiceFrequency = 0;
        taxStatus = 0;
    }
}
