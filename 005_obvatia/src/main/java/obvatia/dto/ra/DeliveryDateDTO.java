/*
 * Holds a delivery date as a long and a raw ArrayList of wearer accountability entries. The list
 * has no element type, so Jackson turns JSON objects inside it into generic maps rather than typed
 * objects.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class DeliveryDateDTO implements Serializable {

    private long deliveryDate;
    private ArrayList wearerAccountabilityList;

    public long getDeliveryDate() {
        return deliveryDate;
    }

    public void setDeliveryDate(long deliveryDate) {
        this.deliveryDate = deliveryDate;
    }

    public ArrayList getWearerAccountabilityList() {
        return wearerAccountabilityList;
    }

    /**
     * The setter stores the caller's list itself, not a copy.
     */
    public void setWearerAccountabilityList(ArrayList wearerAccountabilityList) {
        this.wearerAccountabilityList = wearerAccountabilityList;
    }
}
