/*
 * Carries the inputs for one item as plain values: an id code, a product-assign switch and long
 * ids for client, delivery note, product, size, color, finishing method and washing process.
 * Because every field is a primitive or a String, the whole object can go through Java
 * serialization without pulling in any entity graph.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

public class UniqueResidentialItemDTO implements Serializable {

    /**
     * Defaults to false when never set.
     */
    private boolean assignProduct;
    /**
     * Unset ids stay 0, since long fields default to zero; nothing here tells 0 apart from an id
     * that was deliberately set to 0.
     */
    private long clientDeliveryNoteID;
    private long clientID;
    private long colorID;
    private long finMethID;
    private String idCode;
    private long productID;
    private long sizeDefID;
    private long washProcessID;

    public boolean isAssignProduct() {
        return assignProduct;
    }

    public void setAssignProduct(boolean assignProduct) {
        this.assignProduct = assignProduct;
    }

    public long getClientDeliveryNoteID() {
        return clientDeliveryNoteID;
    }

    public void setClientDeliveryNoteID(long clientDeliveryNoteID) {
        this.clientDeliveryNoteID = clientDeliveryNoteID;
    }

    public long getClientID() {
        return clientID;
    }

    public void setClientID(long clientID) {
        this.clientID = clientID;
    }

    public long getColorID() {
        return colorID;
    }

    public void setColorID(long colorID) {
        this.colorID = colorID;
    }

    public long getFinMethID() {
        return finMethID;
    }

    public void setFinMethID(long finMethID) {
        this.finMethID = finMethID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeDefID() {
        return sizeDefID;
    }

    public void setSizeDefID(long sizeDefID) {
        this.sizeDefID = sizeDefID;
    }

    public long getWashProcessID() {
        return washProcessID;
    }

    public void setWashProcessID(long washProcessID) {
        this.washProcessID = washProcessID;
    }
}
