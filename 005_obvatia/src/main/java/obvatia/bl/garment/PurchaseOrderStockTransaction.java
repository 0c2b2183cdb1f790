/*
 * Persistent link between a StockTransaction and a PurchaseOrderLine, with a long quantity and the
 * supplier's delivery note number. It can be built empty, with an id, or directly with both links.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PurchaseOrderStockTransaction extends PersistentObject {

    /**
     * A long, while PurchaseOrderLine counts received units in ints, so adding this quantity to
     * quantityReceived needs a cast.
     */
    private long quantity;
    private String supplierDelNoteNumber;
    private StockTransaction stockTransaction;
    private PurchaseOrderLine purchaseOrderLine;

    public PurchaseOrderStockTransaction() {
        this(-1);
    }

    public PurchaseOrderStockTransaction(long id) {
        super(id);
    }

    /**
     * Sets both links with id -1; quantity stays 0 and the delivery note number stays null until
     * their setters run.
     */
    public PurchaseOrderStockTransaction(StockTransaction stockTransaction, PurchaseOrderLine purchaseOrderLine) {
        this(-1);
        this.stockTransaction = stockTransaction;
        this.purchaseOrderLine = purchaseOrderLine;
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public String getSupplierDelNoteNumber() {
        return supplierDelNoteNumber;
    }

    public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
        this.supplierDelNoteNumber = supplierDelNoteNumber;
    }

    public StockTransaction getStockTransaction() {
        return stockTransaction;
    }

    public void setStockTransaction(StockTransaction stockTransaction) {
        this.stockTransaction = stockTransaction;
    }

    public PurchaseOrderLine getPurchaseOrderLine() {
        return purchaseOrderLine;
    }

    public void setPurchaseOrderLine(PurchaseOrderLine purchaseOrderLine) {
        this.purchaseOrderLine = purchaseOrderLine;
    }
}
