/*
 * Persistent link between a PickListLine and a StockTransaction, together with the int quantity
 * recorded for that pair.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PickListStockTransaction extends PersistentObject {

    private PickListLine pickListLine;
    /**
     * This quantity is an int, while PurchaseOrderStockTransaction keeps its quantity as a long,
     * so a value copied from there needs a cast that wraps anything above 2147483647.
     */
    private int quantity;
    private StockTransaction stockTransaction;

    public PickListStockTransaction() {
        this(-1);
    }

    public PickListStockTransaction(long id) {
        super(id);
    }

    public PickListLine getPickListLine() {
        return pickListLine;
    }

    public void setPickListLine(PickListLine pickListLine) {
        this.pickListLine = pickListLine;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public StockTransaction getStockTransaction() {
        return stockTransaction;
    }

    public void setStockTransaction(StockTransaction stockTransaction) {
        this.stockTransaction = stockTransaction;
    }
}
