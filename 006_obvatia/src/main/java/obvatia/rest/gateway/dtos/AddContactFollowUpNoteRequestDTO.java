package obvatia.rest.gateway.dtos;

/**
 * Pairs a contact number with a note text. Both fields are reference types, so an absent value
 * arrives as null.
 */
public class AddContactFollowUpNoteRequestDTO {

    private Long contactNumber;
    private String note;

    public Long getContactNumber() {

        return contactNumber;
    } //method closure

    public void setContactNumber(final Long contactNumber) {

        this.contactNumber = contactNumber;
    } //method closure

    public String getNote() {

        return note;
    } //method closure

    public void setNote(final String note) {

        this.note = note;
    } //method closure
}//class closure
