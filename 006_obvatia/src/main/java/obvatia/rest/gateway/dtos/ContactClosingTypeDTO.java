/*
 * The closing part of a contact: the closing date and the user name of whoever closed it. Both are
 * reference types, so either may be null when not given.
 */
package obvatia.rest.gateway.dtos;

public class ContactClosingTypeDTO {

    private Long closingDate;
    private String closingUserName;

    public Long getClosingDate() {

        return closingDate;
    } //method closure

    public void setClosingDate(final Long closingDate) {

        this.closingDate = closingDate;
    } //method closure

    public String getClosingUserName() {

        return closingUserName;
    } //method closure

    public void setClosingUserName(final String closingUserName) {

        this.closingUserName = closingUserName;
    } //method closure
}//class closure
