/*
 * Wraps a list of contact entries; getter and setter share the same list object, which is null
 * until set.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class RemoveContactRequestDTO {

    private List<RetrieveOrRemoveContactTypeDTO> contacts;

    public List<RetrieveOrRemoveContactTypeDTO> getContacts() {

        return contacts;
    } //method closure

    public void setContacts(final List<RetrieveOrRemoveContactTypeDTO> contacts) {

        this.contacts = contacts;
    } //method closure
}//class closure
