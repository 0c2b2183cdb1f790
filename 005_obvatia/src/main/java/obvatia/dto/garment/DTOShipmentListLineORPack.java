/*
 * Wraps a single shipment list line ID in a serializable holder; the ID stays 0 until set.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOShipmentListLineORPack implements Serializable {

    private long shipmentListLineID;

    public long getShipmentListLineID() {
        return shipmentListLineID;
    }

    public void setShipmentListLineID(long shipmentListLineID) {
        this.shipmentListLineID = shipmentListLineID;
    }
}
