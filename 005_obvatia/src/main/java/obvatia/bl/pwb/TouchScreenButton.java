/*
 * Persistent touch-screen button tied to a product in a given size and finishing method, with a
 * long count.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class TouchScreenButton extends PersistentObject {

    /**
     * Starts at 0 and is replaced as a whole by setCount; with no increment method, a caller must
     * read, add and write the value back.
     */
    private long count;
    private FinishingMethod finishingMethod;
    private Product product;
    private SizeDefinition sizeDefinition;

    public TouchScreenButton() {
        this(-1);
    }

    public TouchScreenButton(long id) {
        super(id);
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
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

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }
}
