/*
 * A Product subtype that adds no fields or behaviour of its own.
 */
package obvatia.bl.product;

public class BundleProduct extends Product {

    public BundleProduct() {
        this(-1);
    }

    public BundleProduct(long id) {
        super(id);
    }
}
