package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class PurchaseOrderStockTransaction extends PersistentObject {

    private long quantity;
    private String supplierDelNoteNumber;

    public PurchaseOrderStockTransaction() {
        this(-1);
    }

    public PurchaseOrderStockTransaction(long id) {
        super(id);
    }

    public long getQuantity() {
        return quantity;
    }

    public void setQuantity(long quantity) {
        this.quantity = quantity;
    }

    public void setSupplierDelNoteNumber(String supplierDelNoteNumber) {
        this.supplierDelNoteNumber = supplierDelNoteNumber;
    }
}
