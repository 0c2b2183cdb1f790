/*
 * Links a customer product and a locker to a text of unique items built up in a StringBuilder.
 */
package obvatia.dto.ga;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class GAUniqueItemDTO implements Serializable {

    private long customerProductID;
    private long lockerID;
    private StringBuilder uniqueItemsSB;

    public long getCustomerProductID() {
        return customerProductID;
    }

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public void setLockerID(long lockerID) {
        this.lockerID = lockerID;
    }

    /**
     * Returns the builder itself, so appending to the result changes this DTO directly; it stays
     * null until setUniqueItemsSB is called.
     */
    public StringBuilder getUniqueItemsSB() {
        return uniqueItemsSB;
    }

    public void setUniqueItemsSB(StringBuilder uniqueItemsSB) {
        this.uniqueItemsSB = uniqueItemsSB;
    }
}
