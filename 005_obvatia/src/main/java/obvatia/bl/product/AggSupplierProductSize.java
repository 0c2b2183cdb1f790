package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject {

    public AggSupplierProductSize() {
        this(-1);
    }

    public AggSupplierProductSize(long id) {
        super(id);
    }
}
