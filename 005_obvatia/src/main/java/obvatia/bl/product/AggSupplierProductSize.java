/*
 * Ties one AggSupplierProduct to a SizeDefinition and records the supplier's own code for that
 * size, with an active switch, forming a size level below the supplier product link.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class AggSupplierProductSize extends PersistentObject {

    private AggSupplierProduct aggSupplierProduct;
    private SizeDefinition sizeDefinition;
    /**
     * Free text stored as given; nothing here ties it to the code of the referenced
     * SizeDefinition.
     */
    private String supplierSizeCode;
    /**
     * Defaults to false for a new object.
     */
    private boolean active;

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

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public String getSupplierSizeCode() {
        return supplierSizeCode;
    }

    public void setSupplierSizeCode(String supplierSizeCode) {
        this.supplierSizeCode = supplierSizeCode;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
