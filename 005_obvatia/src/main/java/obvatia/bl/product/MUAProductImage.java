/*
 * Holds raw image bytes with a size value that is set separately, so nothing here keeps size equal
 * to data.length.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class MUAProductImage extends PersistentObject {

    /**
     * The getter and setter pass this array itself, not a copy.
     */
    private byte[] data;
    private long size;

    public MUAProductImage() {
        this(-1);
    }

    public MUAProductImage(long id) {
        super(id);
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }
}
