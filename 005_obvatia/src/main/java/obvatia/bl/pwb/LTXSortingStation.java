package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingStation extends PersistentObject {

    public LTXSortingStation() {
        this(-1);
    }

    public LTXSortingStation(long id) {
        super(id);
    }
}
