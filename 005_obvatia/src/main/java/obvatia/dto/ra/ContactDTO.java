package obvatia.dto.ra;

import java.io.Serializable;

public class ContactDTO implements Serializable {

    private long originalID;

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }
}
