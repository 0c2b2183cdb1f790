package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class ImagePurpose extends PersistentObject {

    public ImagePurpose() {
        this(-1);
    }

    public ImagePurpose(long id) {
        super(id);
    }
}
