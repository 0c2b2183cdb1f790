/*
 * Carries the data of one eBiz hosted payment form request in plain fields, each with a getter and
 * setter that store or return the value as given. EbizWebFormAdapter reads every field into the
 * web service's EbizWebForm, turning customerId and transactionLookupKey from numbers into text
 * and copying the rest unchanged. Nothing here is checked, so an unset text field reaches the form
 * as null and an unset number as zero.
 */
package obvatia.ws.usaepay.web.domain;

/**
 * Data of the eBiz hosted payment form requested for a web payment.
 */
public class EbizWebFormDto {
    /**
     * A long, so an id that was never set stays 0 and the adapter sends it as "0".
     */
    private long customerId;
    private String custFullName;
    private String countryCode;
    private String clerk;
    private String description;
    private String currencyCode;
    private String invoiceNumber;
    private String emailAddress;
    private String poNum;
    /**
     * The three amounts are doubles that default to 0.0; no field ties total, due and tax
     * together, so callers must keep them consistent.
     */
    private double totalAmount;
    private double amountDue;
    private double taxAmount;
    private String payByType;
    /**
     * Kept as a number; the adapter sends it as its decimal text, e.g. 77 becomes "77".
     */
    private long transactionLookupKey;
    /**
     * The three URLs are passed to the form as they stand, and null stays null.
     */
    private String approvedURL;
    private String declinedURL;
    private String errorURL;

    public long getCustomerId() {
        return customerId;
    }

    /**
     * Any long is accepted, including zero and negative values.
     */
    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getCustFullName() {
        return custFullName;
    }

    public void setCustFullName(String custFullName) {
        this.custFullName = custFullName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getClerk() {
        return clerk;
    }

    public void setClerk(String clerk) {
        this.clerk = clerk;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(String invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getPoNum() {
        return poNum;
    }

    public void setPoNum(String poNum) {
        this.poNum = poNum;
    }

    public double getTotalAmount() {
        return totalAmount;
    }

    /**
     * No check against amountDue or taxAmount is made when the total is set.
     */
    public void setTotalAmount(double totalAmount) {
        this.totalAmount = totalAmount;
    }

    public double getAmountDue() {
        return amountDue;
    }

    public void setAmountDue(double amountDue) {
        this.amountDue = amountDue;
    }

    public double getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(double taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getPayByType() {
        return payByType;
    }

    public void setPayByType(String payByType) {
        this.payByType = payByType;
    }

    public long getTransactionLookupKey() {
        return transactionLookupKey;
    }

    /**
     * Stored as given; the text form the service receives is made only in the adapter.
     */
    public void setTransactionLookupKey(long transactionLookupKey) {
        this.transactionLookupKey = transactionLookupKey;
    }

    public String getApprovedURL() {
        return approvedURL;
    }

    public void setApprovedURL(String approvedURL) {
        this.approvedURL = approvedURL;
    }

    public String getDeclinedURL() {
        return declinedURL;
    }

    public void setDeclinedURL(String declinedURL) {
        this.declinedURL = declinedURL;
    }

    public String getErrorURL() {
        return errorURL;
    }

    /**
     * Like the other URL setters, this one keeps the reference as given without checking its
     * format.
     */
    public void setErrorURL(String errorURL) {
        this.errorURL = errorURL;
    }
}
