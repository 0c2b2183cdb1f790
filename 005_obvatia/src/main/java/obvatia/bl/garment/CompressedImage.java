package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CompressedImage extends PersistentObject {

    public CompressedImage() {
        this(-1);
    }

    public CompressedImage(long id) {
        super(id);
    }
}
