/*
 * Joins a SupplierModel to a SupplierProduct under one persistent id and adds an active switch;
 * both references are null until set.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProduct extends PersistentObject {

    /**
     * Set separately from supplierProduct; nothing here checks that the two belong together.
     */
    private SupplierModel supplierModel;
    private SupplierProduct supplierProduct;
    /**
     * A primitive, so a new link starts inactive (false) until setActive(true) is called.
     */
    private boolean active;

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

    public SupplierProduct getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(SupplierProduct supplierProduct) {
        this.supplierProduct = supplierProduct;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
