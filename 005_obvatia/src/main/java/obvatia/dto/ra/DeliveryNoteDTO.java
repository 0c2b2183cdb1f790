/*
 * Describes one delivery note: its own ID, a stop ID, a distribution point ID, a delivery ID code,
 * a note number, an origin code and a number of colli. Setters are the only accessors, so it is
 * built in code and read only by Jackson from its fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryNoteDTO implements Serializable {

    private long deliveryNoteID;
    private long stopID;
    private long distributionPointID;
    private String deliveryIdCode;
    private long noteNumber;
    /**
     * origin is a plain int, and this class defines no constants or checks for it.
     */
    private int origin;
    /**
     * numberOfColli reads as 0 when never set, like every other numeric field here.
     */
    private long numberOfColli;

    public void setDeliveryNoteID(long deliveryNoteID) {
        this.deliveryNoteID = deliveryNoteID;
    }

    public void setStopID(long stopID) {
        this.stopID = stopID;
    }

    public void setDistributionPointID(long distributionPointID) {
        this.distributionPointID = distributionPointID;
    }

    public void setDeliveryIdCode(String deliveryIdCode) {
        this.deliveryIdCode = deliveryIdCode;
    }

    public void setNoteNumber(long noteNumber) {
        this.noteNumber = noteNumber;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setNumberOfColli(long numberOfColli) {
        this.numberOfColli = numberOfColli;
    }
}
