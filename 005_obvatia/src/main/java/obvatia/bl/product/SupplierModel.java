package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SupplierModel extends PersistentObject {

    public SupplierModel() {
        this(-1);
    }

    public SupplierModel(long id) {
        super(id);
    }
}
