/*
 * Identifies a wearer by record ID, customer ID and wearer number. Every field is a long that
 * defaults to 0, and the class holds no status flag of its own.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class InactiveWearerDTO implements Serializable {

    private long id;
    private long customerID;
    private long wearerNumber;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setWearerNumber(long wearerNumber) {
        this.wearerNumber = wearerNumber;
    }
}
