package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject {

    private AggSupplierProduct aggSupplierProduct;

    public AggSupplierProductSize() {
        this(-1);
    }

    public AggSupplierProductSize(long id) {
        super(id);
    }

    public AggSupplierProduct getAggSupplierProduct() {
        return aggSupplierProduct;
    }

    public void setAggSupplierProduct(AggSupplierProduct aggSupplierProduct) {
        this.aggSupplierProduct = aggSupplierProduct;
    }
}
