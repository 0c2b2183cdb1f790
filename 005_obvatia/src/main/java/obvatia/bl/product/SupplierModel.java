/*
 * Ties a model code and description to one Supplier.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SupplierModel extends PersistentObject {
    /**
     * Reference to the Supplier object, which many models can share; null until setSupplier.
     */
    private Supplier supplier;
    private String code;
    /**
     * A single plain string, since this class extends PersistentObject rather than
     * PersistentObjectDesc.
     */
    private String description;

    public SupplierModel() {
        this(-1);
    }

    public SupplierModel(long id) {
        super(id);
    }

    public Supplier getSupplier() {
        return supplier;
    }

    public void setSupplier(Supplier supplier) {
        this.supplier = supplier;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
