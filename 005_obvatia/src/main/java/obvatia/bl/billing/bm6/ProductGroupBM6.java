package obvatia.bl.billing.bm6;

import obvatia.bl.PersistentObject;

public class ProductGroupBM6 extends PersistentObject {
    public ProductGroupBM6() {
        this(-1);
    }

    public ProductGroupBM6(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
