package obvatia.dto.billing;

import java.io.Serializable;

public class DTORebillSalesNote implements Serializable {
    private static final long serialVersionUID = 1L;

    private long adjustmentBilledQty;
    private long fullCredit;
    private long garmentSalesHistoryId;
    private long invoiceHeaderId;
    private long invoiceLineId;
    private long packingNoteId;
    private long packingNoteLineId;
    private double price;
    private long routeTransactionId;
    private boolean salesWearer;
    private long workOrderId;
    private long workOrderLineEmblemId;

    public DTORebillSalesNote() {
    }

    public void setAdjustmentBilledQty(long adjustmentBilledQty) {
        this.adjustmentBilledQty = adjustmentBilledQty;
    }

    public void setFullCredit(long fullCredit) {
        this.fullCredit = fullCredit;
    }

    public void setGarmentSalesHistoryId(long garmentSalesHistoryId) {
        this.garmentSalesHistoryId = garmentSalesHistoryId;
    }

    public void setInvoiceHeaderId(long invoiceHeaderId) {
        this.invoiceHeaderId = invoiceHeaderId;
    }

    public void setInvoiceLineId(long invoiceLineId) {
        this.invoiceLineId = invoiceLineId;
    }

    public void setPackingNoteId(long packingNoteId) {
        this.packingNoteId = packingNoteId;
    }

    public void setPackingNoteLineId(long packingNoteLineId) {
        this.packingNoteLineId = packingNoteLineId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setRouteTransactionId(long routeTransactionId) {
        this.routeTransactionId = routeTransactionId;
    }

    public void setSalesWearer(boolean salesWearer) {
        this.salesWearer = salesWearer;
    }

    public void setWorkOrderId(long workOrderId) {
        this.workOrderId = workOrderId;
    }

    public void setWorkOrderLineEmblemId(long workOrderLineEmblemId) {
        this.workOrderLineEmblemId = workOrderLineEmblemId;
    }
}
