/*
 * Holds the two values of a request to change a contact follow-up's note, with plain accessors
 * that store and return them without checks.
 */
package obvatia.rest.gateway.dtos;

public class ModifyContactFollowUpNoteRequestDTO {

    /**
     * Boxed, so it is null when never set rather than 0.
     */
    private Long contactFollowUpID;
    private String note;

    public Long getContactFollowUpID() {

        return contactFollowUpID;
    } //method closure

    public void setContactFollowUpID(final Long contactFollowUpID) {

        this.contactFollowUpID = contactFollowUpID;
    } //method closure

    public String getNote() {

        return note;
    } //method closure

    public void setNote(final String note) {

        this.note = note;
    } //method closure
}//class closure
