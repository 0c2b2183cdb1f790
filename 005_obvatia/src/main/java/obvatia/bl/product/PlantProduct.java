package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class PlantProduct extends PersistentObject {

    public PlantProduct() {
        this(-1);
    }

    public PlantProduct(long id) {
        super(id);
    }
}
