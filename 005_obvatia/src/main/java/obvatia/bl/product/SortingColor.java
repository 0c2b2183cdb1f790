package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SortingColor extends PersistentObject {

    public SortingColor() {
        this(-1);
    }

    public SortingColor(long id) {
        super(id);
    }
}
