package obvatia.rest.gateway.dtos;

/**
 * A follow up note of a contact; its ID is what a modify request names.
 */
public class ContactFollowUpNoteDTO {

    /**
     * Primitive, so an unset ID reads as 0. A modify request built from a note whose ID was never
     * set names ID 0.
     */
    private long contactFollowUpID;
    private long contactNumber;
    private String note;
    /**
     * Also primitive, unlike the boxed dates of the other contact types, so a missing date shows
     * as 0, not null.
     */
    private long creationDate;
    private String createdByUserName;

    public long getContactFollowUpID() {

        return contactFollowUpID;
    } //method closure

    public void setContactFollowUpID(final long contactFollowUpID) {

        this.contactFollowUpID = contactFollowUpID;
    } //method closure

    public long getContactNumber() {

        return contactNumber;
    } //method closure

    public void setContactNumber(final long contactNumber) {

        this.contactNumber = contactNumber;
    } //method closure

    public String getNote() {

        return note;
    } //method closure

    public void setNote(final String note) {

        this.note = note;
    } //method closure

    public long getCreationDate() {

        return creationDate;
    } //method closure

    public void setCreationDate(final long creationDate) {

        this.creationDate = creationDate;
    } //method closure

    public String getCreatedByUserName() {

        return createdByUserName;
    } //method closure

    public void setCreatedByUserName(final String createdByUserName) {

        this.createdByUserName = createdByUserName;
    } //method closure
}//class closure
