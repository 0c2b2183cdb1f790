/*
 * Carries in and out quantities for one wearer inventory line; it has setters only, so Jackson
 * serializes the values through its private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WearerAccountabilityDTO implements Serializable {

    private long wearerInventoryID;
    private int qtyIn;
    private int qtyOut;

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public void setQtyIn(int qtyIn) {
        this.qtyIn = qtyIn;
    }

    public void setQtyOut(int qtyOut) {
        this.qtyOut = qtyOut;
    }
}
