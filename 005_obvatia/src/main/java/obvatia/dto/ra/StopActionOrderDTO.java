package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

/**
 * The place of an action in the order of the actions at a stop.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class StopActionOrderDTO implements Serializable {

    private long id;
    private String action;
    /**
     * Nothing here keeps sequence numbers unique or gap-free across a stop's actions.
     */
    private int sequenceNumber;

    public void setId(long id) {
        this.id = id;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }
}
