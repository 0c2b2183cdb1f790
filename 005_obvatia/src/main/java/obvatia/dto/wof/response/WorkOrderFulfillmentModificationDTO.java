/*
 * Carries one modification by ID and description, with a sequence number; it has setters only, and
 * Jackson serializes the private fields.
 */
package obvatia.dto.wof.response;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class WorkOrderFulfillmentModificationDTO implements Serializable {

    private long modificationID;
    private String modificationDescription;
    /**
     * A short, so values are limited to -32768 through 32767; a caller holding an int must cast it
     * first.
     */
    private short sequenceNumber;

    public void setModificationID(long modificationID) {
        this.modificationID = modificationID;
    }

    public void setModificationDescription(String modificationDescription) {
        this.modificationDescription = modificationDescription;
    }

    public void setSequenceNumber(short sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
