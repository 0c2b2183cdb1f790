package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductTransportArticle extends PersistentObject {

    public ProductTransportArticle() {
        this(-1);
    }

    public ProductTransportArticle(long id) {
        super(id);
    }
}
