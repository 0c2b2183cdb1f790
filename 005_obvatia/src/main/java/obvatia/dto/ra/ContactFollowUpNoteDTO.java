/*
 * Wraps a single follow-up note ID, and ContactDTO and ContactDataSyncResponse hold lists of
 * these.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactFollowUpNoteDTO implements Serializable {

    /**
     * This is a primitive long, so it reads as 0 when never set.
     */
    private long contactFollowUpNoteID;

    public long getContactFollowUpNoteID() {
        return contactFollowUpNoteID;
    }

    public void setContactFollowUpNoteID(long contactFollowUpNoteID) {
        this.contactFollowUpNoteID = contactFollowUpNoteID;
    }
}
