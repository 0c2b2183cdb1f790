/*
 * Holds an image as a PersistentObject bean made of its raw bytes, a size int and a code string.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Image extends PersistentObject {

    /**
     * The setter keeps the caller's array and the getter returns that same array, so changes
     * through either reference show in both.
     */
    private byte[] internalImageData;
    /**
     * Set separately, and nothing here ties it to the array length.
     */
    private int internalImageSize;
    private String code;

    public Image() {
        this(-1);
    }

    public Image(long id) {
        super(id);
    }

    public byte[] getInternalImageData() {
        return internalImageData;
    }

    public void setInternalImageData(byte[] internalImageData) {
        this.internalImageData = internalImageData;
    }

    public int getInternalImageSize() {
        return internalImageSize;
    }

    public void setInternalImageSize(int internalImageSize) {
        this.internalImageSize = internalImageSize;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
