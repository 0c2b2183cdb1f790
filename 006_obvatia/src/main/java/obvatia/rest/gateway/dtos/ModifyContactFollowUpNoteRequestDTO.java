package obvatia.rest.gateway.dtos;

public class ModifyContactFollowUpNoteRequestDTO {

    private Integer contactFollowUpID;
    private String note;

    public Integer getContactFollowUpID() {

        return contactFollowUpID;
    } //method closure

    public void setContactFollowUpID(final Integer contactFollowUpID) {

        this.contactFollowUpID = contactFollowUpID;
    } //method closure

    public String getNote() {

        return note;
    } //method closure

    public void setNote(final String note) {

        this.note = note;
    } //method closure
}//class closure
