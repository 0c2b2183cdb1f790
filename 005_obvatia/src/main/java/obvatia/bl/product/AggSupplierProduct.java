package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject {

    public AggSupplierProduct() {
        this(-1);
    }

    public AggSupplierProduct(long id) {
        super(id);
    }
}
