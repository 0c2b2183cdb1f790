package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class TouchScreenButton extends PersistentObject {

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

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public Product getProduct() {
        return product;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }
}
