package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerFlag extends PersistentObject {

    public WearerFlag() {
        this(-1);
    }

    public WearerFlag(long id) {
        super(id);
    }
}
