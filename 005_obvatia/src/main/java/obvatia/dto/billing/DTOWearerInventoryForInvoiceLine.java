/*
 * Links a wearer inventory record to an invoice header and invoice line by their IDs, as a plain
 * mutable bean.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTOWearerInventoryForInvoiceLine implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Primitive longs, so an unset ID reads as 0.
     */
    private long wearerInventoryID;
    private long invoiceHeaderID;
    private long invoiceLineID;

    /**
     * Leaves all three IDs at 0 until the setters are called.
     */
    public DTOWearerInventoryForInvoiceLine() {
    }

    public long getWearerInventoryID() {
        return wearerInventoryID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public long getInvoiceHeaderID() {
        return invoiceHeaderID;
    }

    public void setInvoiceHeaderID(long invoiceHeaderID) {
        this.invoiceHeaderID = invoiceHeaderID;
    }

    public long getInvoiceLineID() {
        return invoiceLineID;
    }

    public void setInvoiceLineID(long invoiceLineID) {
        this.invoiceLineID = invoiceLineID;
    }
}
