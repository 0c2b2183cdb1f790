package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierPriceTerms extends PersistentObject {

    public AggSupplierPriceTerms() {
        this(-1);
    }

    public AggSupplierPriceTerms(long id) {
        super(id);
    }
}
