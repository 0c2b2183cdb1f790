/*
 * Pairs a customer product ID with a StringBuilder of unique-item text. The builder can be
 * replaced through the setter or, since the getter returns the same instance, appended to in
 * place.
 */
package obvatia.dto.la;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class LAUniqueItemDTO implements Serializable {

    private long customerProductID;
    /**
     * Null until set, so it must be set before anything appends to it through the getter.
     */
    private StringBuilder uniqueItemsSB;

    public void setCustomerProductID(long customerProductID) {
        this.customerProductID = customerProductID;
    }

    public StringBuilder getUniqueItemsSB() {
        return uniqueItemsSB;
    }

    public void setUniqueItemsSB(StringBuilder uniqueItemsSB) {
        this.uniqueItemsSB = uniqueItemsSB;
    }
}
