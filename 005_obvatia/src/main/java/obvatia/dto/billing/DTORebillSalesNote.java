/*
 * Holds the data for one rebilled sales note line: links to the invoice header and line, packing
 * note and line, work order and emblem line, route transaction and garment sales history, plus a
 * price, an adjustment billed quantity and two flags. It is a mutable bean with paired getters and
 * setters and no logic.
 */
package obvatia.dto.billing;

import java.io.Serializable;

public class DTORebillSalesNote implements Serializable {
    /**
     * Fixed at 1L so serialized copies stay readable across compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Quantity is a long with no sign check, so a negative adjustment is stored as given.
     */
    private long adjustmentBilledQty;
    /**
     * Both flags read false until set.
     */
    private boolean fullCredit;
    private long garmentSalesHistoryId;
    private long invoiceHeaderId;
    private long invoiceLineId;
    private long packingNoteId;
    private long packingNoteLineId;
    /**
     * Price is a double stored without rounding.
     */
    private double price;
    private long routeTransactionId;
    private boolean salesWearer;
    private long workOrderId;
    private long workOrderLineEmblemId;

    /**
     * Leaves IDs and quantity at 0, price at 0.0 and flags false.
     */
    public DTORebillSalesNote() {
    }

    public long getAdjustmentBilledQty() {
        return adjustmentBilledQty;
    }

    public void setAdjustmentBilledQty(long adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public boolean isFullCredit() {
        return fullCredit;
    }

    public void setFullCredit(boolean fullCredit) {
        this.fullCredit = fullCredit;
    }

    public long getGarmentSalesHistoryId() {
        return garmentSalesHistoryId;
    }

    public void setGarmentSalesHistoryId(long garmentSalesHistoryId) {
        this.garmentSalesHistoryId = garmentSalesHistoryId;
    }

    public long getInvoiceHeaderId() {
        return invoiceHeaderId;
    }

    public void setInvoiceHeaderId(long invoiceHeaderId) {
        this.invoiceHeaderId = invoiceHeaderId;
    }

    public long getInvoiceLineId() {
        return invoiceLineId;
    }

    public void setInvoiceLineId(long invoiceLineId) {
        this.invoiceLineId = invoiceLineId;
    }

    public long getPackingNoteId() {
        return packingNoteId;
    }

    public void setPackingNoteId(long packingNoteId) {
        this.packingNoteId = packingNoteId;
    }

    public long getPackingNoteLineId() {
        return packingNoteLineId;
    }

    public void setPackingNoteLineId(long packingNoteLineId) {
        this.packingNoteLineId = packingNoteLineId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getRouteTransactionId() {
        return routeTransactionId;
    }

    public void setRouteTransactionId(long routeTransactionId) {
        this.routeTransactionId = routeTransactionId;
    }

    /**
     * This boolean accessor uses the get prefix rather than is, so callers must use getSalesWearer
     * to read the flag.
     */
    public boolean getSalesWearer() {
        return salesWearer;
    }

    public void setSalesWearer(boolean salesWearer) {
        this.salesWearer = salesWearer;
    }

    public long getWorkOrderId() {
        return workOrderId;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public long getWorkOrderLineEmblemId() {
        return workOrderLineEmblemId;
    }

    public void setWorkOrderLineEmblemId(long workOrderLineEmblemId) {
        this.workOrderLineEmblemId = workOrderLineEmblemId;
    }
}
