/*
 * Holds the header of a stock transfer between a source and a target business unit, with the
 * related work order, purchase order header and stockroom kept as raw long ids, plus a received
 * quantity and a closed flag. Nothing here sums quantities from transfer lines or sets closed;
 * both are stored exactly as given.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;

public class StockTransferHeader extends PersistentObject {

    private BusinessUnit sourceBusinessUnit;
    private BusinessUnit targetBusinessUnit;
    /**
     * The three ids are bare longs, 0 until set; the class neither loads nor checks the records
     * they name.
     */
    private long workOrderID;
    private long purchaseOrderHeaderID;
    private long stockRoomID;
    /**
     * An int, while the quantities on StockTransferLine are longs.
     */
    private int quantityReceived;
    private boolean closed;

    public StockTransferHeader() {
        this(-1);
    }

    public StockTransferHeader(long id) {
        super(id);
    }

    public BusinessUnit getSourceBusinessUnit() {
        return sourceBusinessUnit;
    }

    public void setSourceBusinessUnit(BusinessUnit sourceBusinessUnit) {
        this.sourceBusinessUnit = sourceBusinessUnit;
    }

    public BusinessUnit getTargetBusinessUnit() {
        return targetBusinessUnit;
    }

    public void setTargetBusinessUnit(BusinessUnit targetBusinessUnit) {
        this.targetBusinessUnit = targetBusinessUnit;
    }

    public long getWorkOrderID() {
        return workOrderID;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public long getPurchaseOrderHeaderID() {
        return purchaseOrderHeaderID;
    }

    public void setPurchaseOrderHeaderID(long purchaseOrderHeaderID) {
        this.purchaseOrderHeaderID = purchaseOrderHeaderID;
    }

    public long getStockRoomID() {
        return stockRoomID;
    }

    public void setStockRoomID(long stockRoomID) {
        this.stockRoomID = stockRoomID;
    }

    public int getQuantityReceived() {
        return quantityReceived;
    }

    public void setQuantityReceived(int quantityReceived) {
        this.quantityReceived = quantityReceived;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }
}
