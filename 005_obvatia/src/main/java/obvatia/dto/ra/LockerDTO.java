/*
 * Describes one locker record tied to a customer by customerID, with bank and locker text and an
 * active flag, all set through setters and serialized from the private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LockerDTO implements Serializable {

    private long id;
    private long customerID;
    private String bank;
    private String locker;
    /**
     * Primitive, so a JSON document without this key deserializes as false rather than as an
     * unknown state.
     */
    private boolean activeYN;

    public void setId(long id) {
        this.id = id;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public void setLocker(String locker) {
        this.locker = locker;
    }

    public void setActiveYN(boolean activeYN) {
        this.activeYN = activeYN;
    }
}
