/*
 * Describes one locker: its customer and locker ids, a tracking id, a bank locker string, the
 * wearer's name and an active flag. All fields are only set here and reach JSON through the field
 * visibility annotation.
 */
package obvatia.dto.ga;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GALockerDTO implements Serializable {

    private long customerID;
    private long lockerID;
    private String lockerTrackingID;
    private String bankLocker;
    private String wearerName;
    /**
     * False until setActive(true) is called.
     */
    private boolean active;

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setLockerID(long lockerID) {
        this.lockerID = lockerID;
    }

    public void setLockerTrackingID(String lockerTrackingID) {
        this.lockerTrackingID = lockerTrackingID;
    }

    public void setBankLocker(String bankLocker) {
        this.bankLocker = bankLocker;
    }

    public void setWearerName(String wearerName) {
        this.wearerName = wearerName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
