package obvatia.rest.gateway.dtos;

public class AddContactFollowUpNoteRequestDTO {

    private Object contactNumber;
    private String note;

    public Object getContactNumber() {

        return contactNumber;
    } //method closure

    public void setContactNumber(final Object contactNumber) {

        this.contactNumber = contactNumber;
    } //method closure

    public String getNote() {

        return note;
    } //method closure

    public void setNote(final String note) {

        this.note = note;
    } //method closure
}//class closure
