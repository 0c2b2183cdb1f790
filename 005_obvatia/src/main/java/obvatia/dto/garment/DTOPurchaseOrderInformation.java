/*
 * Holds only a purchase order's numeric ID in a serializable object.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOPurchaseOrderInformation implements Serializable {

    private long ID;

    public long getID() {
        return ID;
    }

    public void setID(long ID) {
        this.ID = ID;
    }
}
