package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductSizePerSupProduct extends PersistentObject {

    public ProductSizePerSupProduct() {
        this(-1);
    }

    public ProductSizePerSupProduct(long id) {
        super(id);
    }
}
