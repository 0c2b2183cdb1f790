package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class IDCodeAndPrintQueue extends PersistentObject {

    public IDCodeAndPrintQueue() {
        this(-1);
    }

    public IDCodeAndPrintQueue(long id) {
        super(id);
    }
}
