/*
 * The contact person of a contact, given by number and name. The number is a boxed Long, so it may
 * be null when only a name is sent, and nothing here checks that the number and the name agree.
 */
package obvatia.rest.gateway.dtos;

public class ContactContactPersonTypeDTO {

    private Long contactPersonNumber;
    private String contactPersonName;

    public Long getContactPersonNumber() {

        return contactPersonNumber;
    } //method closure

    public void setContactPersonNumber(final Long contactPersonNumber) {

        this.contactPersonNumber = contactPersonNumber;
    } //method closure

    public String getContactPersonName() {

        return contactPersonName;
    } //method closure

    public void setContactPersonName(final String contactPersonName) {

        this.contactPersonName = contactPersonName;
    } //method closure
}//class closure
