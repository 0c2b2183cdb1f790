/*
 * Connects a StockTransaction to the WorkOrderLine it concerns, with a quantity held as a long. An
 * instance can be built empty, with an id, or directly from the two references.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WorkOrderStockTransaction extends PersistentObject {

    /**
     * Zero until setQuantity is called. There is no sign or range check, and the value is not read
     * from the stock transaction.
     */
    private long quantity;
    private StockTransaction stockTransaction;
    private WorkOrderLine workOrderLine;

    public WorkOrderStockTransaction() {
        this(-1);
    }

    public WorkOrderStockTransaction(long id) {
        super(id);
    }

    /**
     * Uses -1 as the id, like the no-argument constructor, then stores both references as given.
     * Either may be null, and quantity stays 0.
     */
    public WorkOrderStockTransaction(StockTransaction stockTransaction, WorkOrderLine workOrderLine) {
        this(-1);
        this.stockTransaction = stockTransaction;
        this.workOrderLine = workOrderLine;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public StockTransaction getStockTransaction() {
        return stockTransaction;
    }

    public void setStockTransaction(StockTransaction stockTransaction) {
        this.stockTransaction = stockTransaction;
    }

    public WorkOrderLine getWorkOrderLine() {
        return workOrderLine;
    }

    public void setWorkOrderLine(WorkOrderLine workOrderLine) {
        this.workOrderLine = workOrderLine;
    }
}
