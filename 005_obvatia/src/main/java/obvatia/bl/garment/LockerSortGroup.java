package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LockerSortGroup extends PersistentObject {

    public LockerSortGroup() {
        this(-1);
    }

    public LockerSortGroup(long id) {
        super(id);
    }
}
