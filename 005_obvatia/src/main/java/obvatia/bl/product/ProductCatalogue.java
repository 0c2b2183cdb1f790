package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class ProductCatalogue extends PersistentObject implements IPOChild {

    public ProductCatalogue() {
        this(-1);
    }

    public ProductCatalogue(long id) {
        super(id);
    }
}
