package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactDTO implements Serializable {

    private long originalID;

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }
}
