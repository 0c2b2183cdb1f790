package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public abstract class SupplierCommon extends PersistentObject {

    public SupplierCommon() {
        this(-1);
    }

    public SupplierCommon(long id) {
        super(id);
    }
}
