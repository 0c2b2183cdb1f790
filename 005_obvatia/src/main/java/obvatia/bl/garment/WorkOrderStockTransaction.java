package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderStockTransaction extends PersistentObject {

    private long quantity;
    private StockTransaction stockTransaction;
    private WorkOrderLine workOrderLine;

    public WorkOrderStockTransaction() {
        this(-1);
    }

    public WorkOrderStockTransaction(long id) {
        super(id);
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public void setStockTransaction(StockTransaction stockTransaction) {
        this.stockTransaction = stockTransaction;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }
}
