/*
 * Request body wrapping a list of contacts to add; the list is stored by reference and is null
 * when not sent.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class AddContactRequestDTO {

    private List<AddContactTypeDTO> contacts;

    public List<AddContactTypeDTO> getContacts() {

        return contacts;
    } //method closure

    public void setContacts(final List<AddContactTypeDTO> contacts) {

        this.contacts = contacts;
    } //method closure
}//class closure
