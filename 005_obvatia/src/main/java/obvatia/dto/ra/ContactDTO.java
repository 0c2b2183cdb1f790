/*
 * Holds a contact's original and current IDs together with its follow-up notes. The notes list
 * starts as an empty ArrayList, so a new instance returns a non-null list until
 * setFollowUpNotesList replaces it, possibly with null.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactDTO implements Serializable {

    private long originalID;
    private long contactID;
    private List<ContactFollowUpNoteDTO> followUpNotesList = new ArrayList<>();

    public void setOriginalID(long originalID) {
        this.originalID = originalID;
    }

    public long getContactID() {
        return contactID;
    }

    public void setContactID(long contactID) {
        this.contactID = contactID;
    }

    public List<ContactFollowUpNoteDTO> getFollowUpNotesList() {
        return followUpNotesList;
    }

    /**
     * The setter keeps the caller's list reference, so later changes to that list show through
     * getFollowUpNotesList.
     */
    public void setFollowUpNotesList(List<ContactFollowUpNoteDTO> followUpNotesList) {
        this.followUpNotesList = followUpNotesList;
    }
}
