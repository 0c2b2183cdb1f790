/*
 * Keeps the three keys of a purchase requisition, the product, size and requested grade, as a
 * persistent record with plain accessors; no constructor sets them, so each is null until its
 * setter runs.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class PurchaseRequisition extends PersistentObject {

    private Product product;
    private QualityGrade requestedGrade;
    private SizeDefinition sizeDefinition;

    /**
     * Passes id -1 through the id constructor to PersistentObject.
     */
    public PurchaseRequisition() {
        this(-1);
    }

    public PurchaseRequisition(long id) {
        super(id);
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public QualityGrade getRequestedGrade() {
        return requestedGrade;
    }

    public void setRequestedGrade(QualityGrade requestedGrade) {
        this.requestedGrade = requestedGrade;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
