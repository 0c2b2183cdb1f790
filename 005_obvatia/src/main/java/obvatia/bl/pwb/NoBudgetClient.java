package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class NoBudgetClient extends PersistentObject {

    public NoBudgetClient() {
        this(-1);
    }

    public NoBudgetClient(long id) {
        super(id);
    }
}
