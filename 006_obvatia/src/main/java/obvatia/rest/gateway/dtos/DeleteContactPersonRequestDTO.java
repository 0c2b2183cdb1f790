/*
 * Wraps a list of DeleteContactPersonTypeDTO entries, each naming one contact person by number.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class DeleteContactPersonRequestDTO {

    /**
     * The setter keeps the caller's list reference, and a null list stays null.
     */
    private List<DeleteContactPersonTypeDTO> contactPerson;

    public List<DeleteContactPersonTypeDTO> getContactPerson() {

        return contactPerson;
    } //method closure

    public void setContactPerson(final List<DeleteContactPersonTypeDTO> contactPerson) {

        this.contactPerson = contactPerson;
    } //method closure
}//class closure
