package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class LocationType extends PersistentObject {

    public LocationType() {
        this(-1);
    }

    public LocationType(long id) {
        super(id);
    }
}
