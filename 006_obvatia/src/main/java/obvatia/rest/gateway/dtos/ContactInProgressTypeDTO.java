/*
 * Holds the in-progress state of a contact as a date and a user name, each kept through a plain
 * getter and setter with no validation.
 */
package obvatia.rest.gateway.dtos;

public class ContactInProgressTypeDTO {

    /**
     * Boxed Long, so null marks a date that was never set, apart from an explicit 0.
     */
    private Long inProgressDate;
    private String inProgressUserName;

    public Long getInProgressDate() {

        return inProgressDate;
    } //method closure

    public void setInProgressDate(final Long inProgressDate) {

        this.inProgressDate = inProgressDate;
    } //method closure

    public String getInProgressUserName() {

        return inProgressUserName;
    } //method closure

    public void setInProgressUserName(final String inProgressUserName) {

        this.inProgressUserName = inProgressUserName;
    } //method closure
}//class closure
