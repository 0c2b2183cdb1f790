/*
 * Refers to an image by imageID under its own persistent id; imageID is a plain long that reads 0
 * until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class CompressedImage extends PersistentObject {
    private long imageID;

    public CompressedImage() {
        this(-1);
    }

    public CompressedImage(long id) {
        super(id);
    }

    public long getImageID() {
        return imageID;
    }

    public void setImageID(long imageID) {
        this.imageID = imageID;
    }
}
