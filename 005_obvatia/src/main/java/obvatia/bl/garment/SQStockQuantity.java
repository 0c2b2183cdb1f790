package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class SQStockQuantity extends PersistentObject {

    private long qtyAssignedNew;
    private long qtyAssignedUsed;
    private long qtyNew;
    private long qtyNewReserved;
    private long qtyOnStock;
    private long qtyOrdered;
    private long qtyRagFromStockNew;
    private long qtyRagFromStockUsed;
    private long qtyReceivedNew;
    private long qtyReceivedUsed;
    private long qtyReturnToSupplierNew;
    private long qtyReturnToSupplierUsed;
    private long qtyReturnedFromCircNew;
    private long qtyReturnedFromCircUsed;
    private long qtySaleNew;
    private long qtySaleUsed;
    private long qtyUniqueWithModif;
    private long qtyUsed;
    private long qtyUsedReserved;
    private StatusQuoHeader statusQuoHeader;
    private StockRoom stockRoom;
    private boolean stockUnique;

    public SQStockQuantity() {
        this(-1);
    }

    public SQStockQuantity(long id) {
        super(id);
    }

    public void setQtyAssignedNew(long qtyAssignedNew) {
        this.qtyAssignedNew = qtyAssignedNew;
    }

    public void setQtyAssignedUsed(long qtyAssignedUsed) {
        this.qtyAssignedUsed = qtyAssignedUsed;
    }

    public void setQtyNew(long qtyNew) {
        this.qtyNew = qtyNew;
    }

    public void setQtyNewReserved(long qtyNewReserved) {
        this.qtyNewReserved = qtyNewReserved;
    }

    public void setQtyOnStock(long qtyOnStock) {
        this.qtyOnStock = qtyOnStock;
    }

    public void setQtyOrdered(long qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public void setQtyRagFromStockNew(long qtyRagFromStockNew) {
        this.qtyRagFromStockNew = qtyRagFromStockNew;
    }

    public void setQtyRagFromStockUsed(long qtyRagFromStockUsed) {
        this.qtyRagFromStockUsed = qtyRagFromStockUsed;
    }

    public void setQtyReceivedNew(long qtyReceivedNew) {
        this.qtyReceivedNew = qtyReceivedNew;
    }

    public void setQtyReceivedUsed(long qtyReceivedUsed) {
        this.qtyReceivedUsed = qtyReceivedUsed;
    }

    public void setQtyReturnToSupplierNew(long qtyReturnToSupplierNew) {
        this.qtyReturnToSupplierNew = qtyReturnToSupplierNew;
    }

    public void setQtyReturnToSupplierUsed(long qtyReturnToSupplierUsed) {
        this.qtyReturnToSupplierUsed = qtyReturnToSupplierUsed;
    }

    public void setQtyReturnedFromCircNew(long qtyReturnedFromCircNew) {
        this.qtyReturnedFromCircNew = qtyReturnedFromCircNew;
    }

    public void setQtyReturnedFromCircUsed(long qtyReturnedFromCircUsed) {
        this.qtyReturnedFromCircUsed = qtyReturnedFromCircUsed;
    }

    public void setQtySaleNew(long qtySaleNew) {
        this.qtySaleNew = qtySaleNew;
    }

    public void setQtySaleUsed(long qtySaleUsed) {
        this.qtySaleUsed = qtySaleUsed;
    }

    public void setQtyUniqueWithModif(long qtyUniqueWithModif) {
        this.qtyUniqueWithModif = qtyUniqueWithModif;
    }

    public void setQtyUsed(long qtyUsed) {
        this.qtyUsed = qtyUsed;
    }

    public void setQtyUsedReserved(long qtyUsedReserved) {
        this.qtyUsedReserved = qtyUsedReserved;
    }

    public void setStatusQuoHeader(StatusQuoHeader statusQuoHeader) {
        this.statusQuoHeader = statusQuoHeader;
    }

    public void setStockRoom(StockRoom stockRoom) {
        this.stockRoom = stockRoom;
    }

    public void setStockUnique(boolean stockUnique) {
        this.stockUnique = stockUnique;
    }
}
