/*
 * Wraps a list of contact person entries so that one request can carry several of them.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class ContactPersonRequestDTO {

    /**
     * The setter keeps the caller's list reference, and a null list stays null.
     */
    private List<ContactPersonContactPersonTypeDTO> contactPerson;

    public List<ContactPersonContactPersonTypeDTO> getContactPerson() {

        return contactPerson;
    } //method closure

    public void setContactPerson(final List<ContactPersonContactPersonTypeDTO> contactPerson) {

        this.contactPerson = contactPerson;
    } //method closure
}//class closure
