/*
 * Holds one follow-up entry of a contact as three independent properties: a date, notes and a user
 * name. Each is read and written through a plain getter and setter pair, and the setters do no
 * checks.
 */
package obvatia.rest.gateway.dtos;

public class ContactFollowUpTypeDTO {

    /**
     * Boxed Long, so a follow-up date that was never set stays null rather than reading as 0.
     */
    private Long followUpDate;
    private String followUpNotes;
    private String followUpUserName;

    public Long getFollowUpDate() {

        return followUpDate;
    } //method closure

    public void setFollowUpDate(final Long followUpDate) {

        this.followUpDate = followUpDate;
    } //method closure

    public String getFollowUpNotes() {

        return followUpNotes;
    } //method closure

    public void setFollowUpNotes(final String followUpNotes) {

        this.followUpNotes = followUpNotes;
    } //method closure

    public String getFollowUpUserName() {

        return followUpUserName;
    } //method closure

    public void setFollowUpUserName(final String followUpUserName) {

        this.followUpUserName = followUpUserName;
    } //method closure
}//class closure
