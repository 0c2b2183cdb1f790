/*
 * Carries one transport item's id, container type id and id code; it has setters only, so Jackson,
 * set to see fields of any visibility, reads the values from the private fields.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class TransportItemDTO implements Serializable {

    private long iD;
    private long containerTypeID;
    private String idCode;

    public void setID(long iD) {
        this.iD = iD;
    }

    public void setContainerTypeID(long containerTypeID) {
        this.containerTypeID = containerTypeID;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }
}
