package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class Subcontractor extends PersistentObject {

    public Subcontractor() {
        this(-1);
    }

    public Subcontractor(long id) {
        super(id);
    }
}
