package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Image extends PersistentObject {

    public Image() {
        this(-1);
    }

    public Image(long id) {
        super(id);
    }
}
