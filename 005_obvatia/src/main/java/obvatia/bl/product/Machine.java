package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class Machine extends PersistentObject {

    public Machine() {
        this(-1);
    }

    public Machine(long id) {
        super(id);
    }
}
