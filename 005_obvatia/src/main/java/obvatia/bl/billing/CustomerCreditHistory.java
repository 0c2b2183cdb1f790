/*
 * Holds a customer's credit history summary: the last collected amount with a day count, and the
 * oldest open invoice with its amount and date. Both constructors run fillDefaultValues, so the
 * numbers start at zero and the date at null.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class CustomerCreditHistory extends PersistentObject {
    private double lastCollectedAmount;
    private long lastCollectedDays;
    /**
     * A long, unlike the double amount beside it, so it holds only a whole number; zero after
     * construction.
     */
    private long oldestOpenInvoice;
    private double oldestOpenInvoiceAmount;
    /**
     * A java.sql.Date that stays null until set, even though the other values start at zero.
     */
    private Date oldestOpenInvoiceDate;

    public CustomerCreditHistory() {
        this(-1);
    }

    public CustomerCreditHistory(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getLastCollectedAmount() {
        return lastCollectedAmount;
    }

    public void setLastCollectedAmount(double lastCollectedAmount) {
        this.lastCollectedAmount = lastCollectedAmount;
    }

    public long getLastCollectedDays() {
        return lastCollectedDays;
    }

    public void setLastCollectedDays(long lastCollectedDays) {
        this.lastCollectedDays = lastCollectedDays;
    }

    public long getOldestOpenInvoice() {
        return oldestOpenInvoice;
    }

    public void setOldestOpenInvoice(long oldestOpenInvoice) {
        this.oldestOpenInvoice = oldestOpenInvoice;
    }

    public double getOldestOpenInvoiceAmount() {
        return oldestOpenInvoiceAmount;
    }

    public void setOldestOpenInvoiceAmount(double oldestOpenInvoiceAmount) {
        this.oldestOpenInvoiceAmount = oldestOpenInvoiceAmount;
    }

    public Date getOldestOpenInvoiceDate() {
        return oldestOpenInvoiceDate;
    }

    public void setOldestOpenInvoiceDate(Date oldestOpenInvoiceDate) {
        this.oldestOpenInvoiceDate = oldestOpenInvoiceDate;
    }

    /**
     * Public, so a later call clears a loaded history back to zeros and null.
     */
    public void fillDefaultValues() {
        lastCollectedAmount = 0;
        lastCollectedDays = 0;
        oldestOpenInvoice = 0;
        oldestOpenInvoiceAmount = 0;
        oldestOpenInvoiceDate = null;
    }
}
