/*
 * One row of delivery or pick-up data: stop and consumption point IDs, a type code, a source, a
 * delivery note ID, product, size, finishing method and delivery scheme references, a tube text
 * and the quantities to deliver and to pick up. getDeliveryNoteId is the only getter, so other
 * Java code can read back just that value, while Jackson reaches the rest through the fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryPickUpDTO implements Serializable {

    /**
     * ID fields mix suffix styles, such as stopId and sourceID. JSON keys follow the field names
     * exactly, so renaming a field changes the wire format.
     */
    private long stopId;
    private long consPointId;
    private int deliverPickUpType;
    private int sourceID;
    private long deliveryNoteId;
    private long productId;
    private long sizeId;
    private long finMethodId;
    private long deliverySchemeId;
    private String deliverySchemeCode;
    private String tube;
    /**
     * Both quantities are Strings rather than numbers. They serialize as JSON strings and are
     * null, not zero, when never set.
     */
    private String toDeliverQty;
    private String toPickUpQty;

    public void setStopId(long stopId) {
        this.stopId = stopId;
    }

    public void setConsPointId(long consPointId) {
        this.consPointId = consPointId;
    }

    public void setDeliverPickUpType(int deliverPickUpType) {
        this.deliverPickUpType = deliverPickUpType;
    }

    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
    }

    public long getDeliveryNoteId() {
        return deliveryNoteId;
    }

    public void setDeliveryNoteId(long deliveryNoteId) {
        this.deliveryNoteId = deliveryNoteId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public void setSizeId(long sizeId) {
        this.sizeId = sizeId;
    }

    public void setFinMethodId(long finMethodId) {
        this.finMethodId = finMethodId;
    }

    public void setDeliverySchemeId(long deliverySchemeId) {
        this.deliverySchemeId = deliverySchemeId;
    }

    public void setDeliverySchemeCode(String deliverySchemeCode) {
        this.deliverySchemeCode = deliverySchemeCode;
    }

    public void setTube(String tube) {
        this.tube = tube;
    }

    public void setToDeliverQty(String toDeliverQty) {
        this.toDeliverQty = toDeliverQty;
    }

    public void setToPickUpQty(String toPickUpQty) {
        this.toPickUpQty = toPickUpQty;
    }
}
