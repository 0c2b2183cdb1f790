/*
 * Ties an ID code string to a customer ID and a wearer inventory ID. Setters fill it, and Jackson
 * writes the three private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GarmentIDDTO implements Serializable {

    private long customerID;
    private long wearerInventoryID;
    /**
     * idCode is null until set and is then emitted unchanged.
     */
    private String idCode;

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setWearerInventoryID(long wearerInventoryID) {
        this.wearerInventoryID = wearerInventoryID;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }
}
