/*
 * One open invoice entry for a customer, with a second customer id in delToCustomerID, a
 * description, a transaction date, a debit or credit marker, the open amount and three flags.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class OpenInvoiceDTO implements Serializable {

    private long id;
    private long customerID;
    private long delToCustomerID;
    private String description;
    /**
     * Stored as a long, not a Date, so JSON carries a bare number; any conversion to a calendar
     * date happens outside this class.
     */
    private long transactionDate;
    /**
     * Free text with the only getter in the class; nothing here restricts its values.
     */
    private String debitCredit;
    /**
     * Primitive double: never null, 0.0 when unset, and subject to binary rounding like any double
     * amount.
     */
    private double openAmount;
    private boolean invoiceYN;
    private boolean overPayment;
    private boolean miscellaneousTransaction;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setDelToCustomerID(long delToCustomerID) {
        this.delToCustomerID = delToCustomerID;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTransactionDate(long transactionDate) {
        this.transactionDate = transactionDate;
    }

    public String getDebitCredit() {
        return debitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        this.debitCredit = debitCredit;
    }

    public void setOpenAmount(double openAmount) {
        this.openAmount = openAmount;
    }

    public void setInvoiceYN(boolean invoiceYN) {
        this.invoiceYN = invoiceYN;
    }

    public void setOverPayment(boolean overPayment) {
        this.overPayment = overPayment;
    }

    public void setMiscellaneousTransaction(boolean miscellaneousTransaction) {
        this.miscellaneousTransaction = miscellaneousTransaction;
    }
}
