/*
 * Carries only an id for the superclass; the no-argument constructor passes -1.
 */
package obvatia.bl.enhancedcleanroom;

import obvatia.bl.PersistentObject;

public class CleanroomCustomerType extends PersistentObject {

    public CleanroomCustomerType() {
        this(-1);
    }

    public CleanroomCustomerType(long id) {
        super(id);
    }
}
