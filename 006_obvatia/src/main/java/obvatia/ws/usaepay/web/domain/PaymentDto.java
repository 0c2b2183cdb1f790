/*
 * Holds one payment received through a web payment gateway in plain fields. Each value is stored
 * and returned exactly as given, with no checks, conversion or logic.
 */
package obvatia.ws.usaepay.web.domain;

import java.sql.Date;

/**
 * A payment received through a web payment gateway, in the application's terms.
 */
public class PaymentDto {
    private long merchantId;
    private long currency;
    private String refNum;
    private String last4;
    private String paymentMethod;
    /**
     * java.sql.Date is mutable, and the setter keeps the caller's object, so later changes to that
     * object show here.
     */
    private Date datePaid;
    /**
     * A double that defaults to 0.0, so a payment with no amount set cannot be told apart from a
     * zero payment.
     */
    private double paidAmount;
    /**
     * The single invoice number is a long that defaults to 0 when never set; the invoices in
     * multipleInvoices are kept as text of whatever form the caller supplies.
     */
    private long invoiceNumber;
    private String multipleInvoices;
    private String transRefNumber;

    public long getMerchantId() {
        return merchantId;
    }

    public void setMerchantId(long merchantId) {
        this.merchantId = merchantId;
    }

    public void setCurrency(long currency) {
        this.currency = currency;
    }

    public String getRefNum() {
        return refNum;
    }

    public void setRefNum(String refNum) {
        this.refNum = refNum;
    }

    public String getLast4() {
        return last4;
    }

    public void setLast4(String last4) {
        this.last4 = last4;
    }

    public String getPaymentMethod() {
        return paymentMethod;
    }

    public void setPaymentMethod(String paymentMethod) {
        this.paymentMethod = paymentMethod;
    }

    public Date getDatePaid() {
        return datePaid;
    }

    /**
     * Stores the reference itself rather than a copy, and null is accepted.
     */
    public void setDatePaid(Date datePaid) {
        this.datePaid = datePaid;
    }

    public double getPaidAmount() {
        return paidAmount;
    }

    public void setPaidAmount(double paidAmount) {
        this.paidAmount = paidAmount;
    }

    public long getInvoiceNumber() {
        return invoiceNumber;
    }

    public void setInvoiceNumber(long invoiceNumber) {
        this.invoiceNumber = invoiceNumber;
    }

    public String getMultipleInvoices() {
        return multipleInvoices;
    }

    public void setMultipleInvoices(String multipleInvoices) {
        this.multipleInvoices = multipleInvoices;
    }

    public String getTransRefNumber() {
        return transRefNumber;
    }

    /**
     * Kept as given, separate from refNum; no field ties the two reference numbers together.
     */
    public void setTransRefNumber(String transRefNumber) {
        this.transRefNumber = transRefNumber;
    }
}
