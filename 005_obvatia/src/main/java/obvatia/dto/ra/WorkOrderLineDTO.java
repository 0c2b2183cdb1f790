/*
 * Carries one work order line: its id, its work order, the product, size, finishing method and
 * reason code, and the ordered, cancelled and filled quantities; it has setters only and is
 * serialized through its private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderLineDTO implements Serializable {

    private long id;
    private long workOrderID;
    private long productID;
    private long sizeID;
    private long finishingMethodID;
    private long reasonCodeID;
    /**
     * The three quantities are kept apart and never checked against each other; 10 ordered, 2
     * cancelled and 5 filled are stored exactly as given, with no open balance computed.
     */
    private int qtyOrdered;
    private int qtyCancelled;
    private int qtyFilled;

    public void setId(long id) {
        this.id = id;
    }

    public void setWorkOrderID(long workOrderID) {
        this.workOrderID = workOrderID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public void setReasonCodeID(long reasonCodeID) {
        this.reasonCodeID = reasonCodeID;
    }

    public void setQtyOrdered(int qtyOrdered) {
        this.qtyOrdered = qtyOrdered;
    }

    public void setQtyCancelled(int qtyCancelled) {
        this.qtyCancelled = qtyCancelled;
    }

    public void setQtyFilled(int qtyFilled) {
        this.qtyFilled = qtyFilled;
    }
}
