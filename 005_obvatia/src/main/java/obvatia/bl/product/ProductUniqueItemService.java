package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProductUniqueItemService extends PersistentObject {

    public ProductUniqueItemService() {
        this(-1);
    }

    public ProductUniqueItemService(long id) {
        super(id);
    }
}
