package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierOrderingTerms extends PersistentObject {

    public AggSupplierOrderingTerms() {
        this(-1);
    }

    public AggSupplierOrderingTerms(long id) {
        super(id);
    }
}
