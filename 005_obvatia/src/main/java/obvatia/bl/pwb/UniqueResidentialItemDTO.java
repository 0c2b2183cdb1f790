package obvatia.bl.pwb;

import java.io.Serializable;

public class UniqueResidentialItemDTO implements Serializable {

    private boolean assignProduct;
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

    public long getClientDeliveryNoteID() {
        return clientDeliveryNoteID;
    }

    public long getClientID() {
        return clientID;
    }

    public long getColorID() {
        return colorID;
    }

    public long getFinMethID() {
        return finMethID;
    }

    public String getIdCode() {
        return idCode;
    }

    public long getProductID() {
        return productID;
    }

    public long getSizeDefID() {
        return sizeDefID;
    }

    public long getWashProcessID() {
        return washProcessID;
    }
}
