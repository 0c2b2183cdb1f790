/*
 * Answers a contact data sync with an error code, a flat list of follow-up notes and a list of
 * contacts, all null until set.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;
import java.util.List;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ContactDataSyncResponse implements Serializable {

    private String errorCode;
    /**
     * Each ContactDTO also holds its own followUpNotesList, so follow-up notes can travel both
     * here and inside the contacts.
     */
    private List<ContactFollowUpNoteDTO> contactFollowUpNotes;
    private List<ContactDTO> contacts;

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public void setContactFollowUpNotes(List<ContactFollowUpNoteDTO> contactFollowUpNotes) {
        this.contactFollowUpNotes = contactFollowUpNotes;
    }

    public void setContacts(List<ContactDTO> contacts) {
        this.contacts = contacts;
    }

    public List<ContactFollowUpNoteDTO> getContactFollowUpNotes() {
        return contactFollowUpNotes;
    }

    public List<ContactDTO> getContacts() {
        return contacts;
    }
}
