/*
 * Links one StockRoom to one Supplier as a persistent pairing; both references are null until set,
 * and nothing here stops the same pair from being held by two objects with different ids.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Supplier;

public class StockRoomSupplier extends PersistentObject {

    private StockRoom stockroom;
    private Supplier supplier;

    public StockRoomSupplier() {
        this(-1);
    }

    public StockRoomSupplier(long id) {
        super(id);
    }

    public StockRoom getStockroom() {
        return stockroom;
    }

    public void setStockroom(StockRoom stockroom) {
        this.stockroom = stockroom;
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }
}
