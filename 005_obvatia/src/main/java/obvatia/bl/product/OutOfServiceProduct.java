package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class OutOfServiceProduct extends PersistentObject {

    public OutOfServiceProduct() {
        this(-1);
    }

    public OutOfServiceProduct(long id) {
        super(id);
    }
}
