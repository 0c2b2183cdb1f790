/*
 * Stand-in for the eBizCharge SOAP service binding type Payment (generated client code, not
 * available here); called members only.
 */
package soap.servicemodel.ebizcharge;

/**
 * This stub has getters only, unlike generated bindings with setters, so every field here reads
 * null.
 */
public class Payment {
    protected String merchantId;
    protected String currency;
    protected String refNum;
    protected String last4;
    protected String paymentMethod;
    protected String datePaid;
    protected String paidAmount;
    protected String invoiceNumber;

    public String getMerchantId() {
        return merchantId;
    }

    public String getCurrency() {
        return currency;
    }

    public String getRefNum() {
        return refNum;
    }

    public String getLast4() {
        return last4;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public String getDatePaid() {
        return datePaid;
    }

    public String getPaidAmount() {
        return paidAmount;
    }

    public String getInvoiceNumber() {
        return invoiceNumber;
    }
}
