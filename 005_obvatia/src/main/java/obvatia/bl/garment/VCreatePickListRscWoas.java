/*
 * Carries pick-list data for a work order: the order, the IDs of its lines, a product with its
 * size and finishing method, a quantity and a codeUniquely switch. Every field is stored and
 * returned as set, with no validation or derived value.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.util.ArrayList;

public class VCreatePickListRscWoas extends PersistentObject {

    private boolean codeUniquely;
    private FinishingMethod finishingMethod;
    private Product product;
    private int quantity;
    private SizeDefinition sizeDefinition;
    private WorkOrder workOrder;
    /**
     * Untyped ArrayList shared by reference through its getter and setter, so callers must cast
     * its elements and any change they make to the list is visible here.
     */
    private ArrayList workOrderLineIDs;

    /**
     * Passes -1 to the id constructor, which hands it on to PersistentObject.
     */
    public VCreatePickListRscWoas() {
        this(-1);
    }

    public VCreatePickListRscWoas(long id) {
        super(id);
    }

    public boolean isCodeUniquely() {
        return codeUniquely;
    }

    public void setCodeUniquely(boolean codeUniquely) {
        this.codeUniquely = codeUniquely;
    }

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public WorkOrder getWorkOrder() {
        return workOrder;
    }

    public void setWorkOrder(WorkOrder workOrder) {
        this.workOrder = workOrder;
    }

    public ArrayList getWorkOrderLineIDs() {
        return workOrderLineIDs;
    }

    public void setWorkOrderLineIDs(ArrayList workOrderLineIDs) {
        this.workOrderLineIDs = workOrderLineIDs;
    }
}
