package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchPickUp extends PersistentObject {

    public BatchPickUp() {
        this(-1);
    }

    public BatchPickUp(long id) {
        super(id);
    }
}
