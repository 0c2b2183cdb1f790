/*
 * Holds the values of a payment as a serializable bean: amount, surcharge, total paid, an int
 * status, a message, a transaction reference, an e-mail address and an invoice decimals count.
 * Values are set one by one after the no-arg constructor and read back unchanged.
 */
package obvatia.bl.billing;

import java.io.Serializable;

public class DTOPaymentInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * amount, surcharge and totalPaidAmount are stored independently. The class never derives the
     * total from the other two, so any relation between them is kept by the code calling the
     * setters.
     */
    private double amount;
    private String emailAddress;
    private int invoiceAmountDecimals;
    private String message;
    /**
     * A bare int that reads 0 when unset; its meaning comes only from the code that sets it.
     */
    private int status;
    private double surcharge;
    private double totalPaidAmount;
    private String transRefNumber;

    public DTOPaymentInfo() {
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public int getInvoiceAmountDecimals() {
        return invoiceAmountDecimals;
    }

    public void setInvoiceAmountDecimals(int invoiceAmountDecimals) {
        this.invoiceAmountDecimals = invoiceAmountDecimals;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getSurcharge() {
        return surcharge;
    }

    public void setSurcharge(double surcharge) {
        this.surcharge = surcharge;
    }

    public double getTotalPaidAmount() {
        return totalPaidAmount;
    }

    public void setTotalPaidAmount(double totalPaidAmount) {
        this.totalPaidAmount = totalPaidAmount;
    }

    public String getTransRefNumber() {
        return transRefNumber;
    }

    public void setTransRefNumber(String transRefNumber) {
        this.transRefNumber = transRefNumber;
    }
}
