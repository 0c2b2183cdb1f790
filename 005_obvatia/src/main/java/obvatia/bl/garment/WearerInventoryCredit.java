/*
 * Holds one credit booked against a wearer inventory entry as plain stored state: an amount and a
 * quantity, a return date, and links to a cost center, an invoice header and a loss-charge invoice
 * line. The wearer inventory is held by its numeric ID, not by an object reference. No method
 * computes or checks anything; each setter stores its argument as given, and null is accepted for
 * every reference.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

import java.sql.Date;

public class WearerInventoryCredit extends PersistentObject {

    private double amount;
    private CostCenter costCenter;
    private InvoiceHeader invoiceHeader;
    /**
     * Kept apart from invoiceHeader, with its own setter, so setting one leaves the other
     * unchanged.
     */
    private InvoiceLine lossChargeInvoiceLine;
    private int quantity;
    private Date returnDate;
    /**
     * A plain long link that starts at 0 until set; nothing here checks that a wearer inventory
     * with this ID exists.
     */
    private long wearerInventoryID;

    /**
     * A new credit gets id -1 through the long constructor, so both constructors reach the
     * superclass by the same path.
     */
    public WearerInventoryCredit() {
        this(-1);
    }

    public WearerInventoryCredit(long id) {
        super(id);
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceHeader getInvoiceHeader() {
        return invoiceHeader;
    }

    public void setInvoiceHeader(InvoiceHeader invoiceHeader) {
        this.invoiceHeader = invoiceHeader;
    }

    public InvoiceLine getLossChargeInvoiceLine() {
        return lossChargeInvoiceLine;
    }

    public void setLossChargeInvoiceLine(InvoiceLine lossChargeInvoiceLine) {
        this.lossChargeInvoiceLine = lossChargeInvoiceLine;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public Date getReturnDate() {
        return returnDate;
    }

    public void setReturnDate(Date returnDate) {
        this.returnDate = returnDate;
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }
}
