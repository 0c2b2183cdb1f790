/*
 * Stand-in for the eBizCharge SOAP service binding type EbizWebForm (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

/**
 * Only the declined URL can be read back here; generated bindings have a getter for every field.
 */
public class EbizWebForm {
    protected String customerId;
    protected String custFullName;
    protected String countryCode;
    protected String clerk;
    protected String description;
    protected String currencyCode;
    protected String invoiceNumber;
    protected String emailAddress;
    protected String poNum;
    protected double totalAmount;
    protected double amountDue;
    protected double taxAmount;
    protected String payByType;
    protected String transactionLookupKey;
    protected String approvedURL;
    protected String declinedURL;
    protected String errorURL;

    public void setCustomerId(String value) {
        this.customerId = value;
    }

    public void setCustFullName(String value) {
        this.custFullName = value;
    }

    public void setCountryCode(String value) {
        this.countryCode = value;
    }

    public void setClerk(String value) {
        this.clerk = value;
    }

    public void setDescription(String value) {
        this.description = value;
    }

    public void setCurrencyCode(String value) {
        this.currencyCode = value;
    }

    public void setInvoiceNumber(String value) {
        this.invoiceNumber = value;
    }

    public void setEmailAddress(String value) {
        this.emailAddress = value;
    }

    public void setPoNum(String value) {
        this.poNum = value;
    }

    public void setTotalAmount(double value) {
        this.totalAmount = value;
    }

    public void setAmountDue(double value) {
        this.amountDue = value;
    }

    public void setTaxAmount(double value) {
        this.taxAmount = value;
    }

    public void setPayByType(String value) {
        this.payByType = value;
    }

    public void setTransactionLookupKey(String value) {
        this.transactionLookupKey = value;
    }

    public void setApprovedURL(String value) {
        this.approvedURL = value;
    }

    public String getDeclinedURL() {
        return declinedURL;
    }

    public void setDeclinedURL(String value) {
        this.declinedURL = value;
    }

    public void setErrorURL(String value) {
        this.errorURL = value;
    }
}
