/*
 * Links one product, one size definition and one supplier product in a single persistent record
 * that also carries a dbFlag character.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductSizePerSupProduct extends PersistentObject implements IPOChild {

    /**
     * Starts as 'X' for every new instance; only setDbFlag changes it, and this class attaches no
     * behaviour to its value.
     */
    private char dbFlag = 'X';
    private Product product;
    private SizeDefinition sizeDefinition;
    private SupplierProduct supplierProduct;

    /**
     * Delegates to the id constructor with -1, so both constructors end in the same
     * PersistentObject constructor.
     */
    public ProductSizePerSupProduct() {
        this(-1);
    }

    public ProductSizePerSupProduct(long id) {
        super(id);
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public SupplierProduct getSupplierProduct() {
        return supplierProduct;
    }

    public void setSupplierProduct(SupplierProduct supplierProduct) {
        this.supplierProduct = supplierProduct;
    }
}
