/*
 * Wraps a list of contact changes for one request; the list reference is stored and returned as
 * given, never copied.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

public class ModifyContactRequestDTO {

    private List<ModifyContactTypeDTO> contacts;

    public List<ModifyContactTypeDTO> getContacts() {

        return contacts;
    } //method closure

    public void setContacts(final List<ModifyContactTypeDTO> contacts) {

        this.contacts = contacts;
    } //method closure
}//class closure
