package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class BatchColor extends PersistentObject {

    public BatchColor() {
        this(-1);
    }

    public BatchColor(long id) {
        super(id);
    }
}
