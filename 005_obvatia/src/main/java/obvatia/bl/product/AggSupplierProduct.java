package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject {

    private SupplierModel supplierModel;

    public AggSupplierProduct() {
        this(-1);
    }

    public AggSupplierProduct(long id) {
        super(id);
    }

    public SupplierModel getSupplierModel() {
        return supplierModel;
    }

    public void setSupplierModel(SupplierModel supplierModel) {
        this.supplierModel = supplierModel;
    }
}
