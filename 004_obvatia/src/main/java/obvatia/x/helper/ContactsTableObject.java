package obvatia.x.helper;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Contact;

/**
 * One row of the contacts tab of route check-in, wrapping a contact.
 */
public class ContactsTableObject extends PersistentObject {

    private static final long serialVersionUID = 1L;

    private final Contact ct;

    public ContactsTableObject(Contact ct) {
        // The contact must not be null: its ID is read here and becomes the row's ID.
        super(ct.getID());
        this.ct = ct;
    }

    public Contact getCt() {
        return ct;
    }
}
