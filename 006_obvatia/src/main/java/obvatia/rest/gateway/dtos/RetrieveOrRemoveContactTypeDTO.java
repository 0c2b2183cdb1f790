/*
 * One contact entry, the element type of RemoveContactRequestDTO's list, holding a boxed call
 * number and a user name; either may be null and neither is checked.
 */
package obvatia.rest.gateway.dtos;

public class RetrieveOrRemoveContactTypeDTO {

    private Long callNumber;
    private String userName;

    public Long getCallNumber() {

        return callNumber;
    } //method closure

    public void setCallNumber(final Long callNumber) {

        this.callNumber = callNumber;
    } //method closure

    public String getUserName() {

        return userName;
    } //method closure

    public void setUserName(final String userName) {

        this.userName = userName;
    } //method closure
}//class closure
