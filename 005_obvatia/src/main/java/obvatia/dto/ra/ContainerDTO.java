/*
 * Links a container identification code to a customer ID and a container type ID. Setters fill it,
 * and it is serialized from its fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContainerDTO implements Serializable {

    /**
     * Both IDs are primitive longs, so they read as 0 until set.
     */
    private long customerID;
    private long containerTypeID;
    private String iDCode;

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public void setContainerTypeID(long containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public void setIDCode(String iDCode) {
        this.iDCode = iDCode;
    }
}
