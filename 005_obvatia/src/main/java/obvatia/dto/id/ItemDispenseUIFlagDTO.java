/*
 * Ties a flag id to a unique item id with a raised date held as a long, for JSON transfer; Jackson
 * reads the private fields through field visibility ANY, since only setters exist.
 */
package obvatia.dto.id;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.Date;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ItemDispenseUIFlagDTO implements Serializable {

    private long uniqueItemId;
    private long flagId;
    private long raisedDate;

    public void setUniqueItemId(long uniqueItemId) {
        this.uniqueItemId = uniqueItemId;
    }

    public void setFlagId(long flagId) {
        this.flagId = flagId;
    }

    public void setRaisedDate(long raisedDate) {
        this.raisedDate = raisedDate;
    }
}
