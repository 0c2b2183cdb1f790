/*
 * Has no fields of its own; its state is only what PersistentObject holds, set from the id given
 * to the constructor.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class AccessRightsViolation extends PersistentObject {

    public AccessRightsViolation() {
        this(-1);
    }

    public AccessRightsViolation(long id) {
        super(id);
    }
}
