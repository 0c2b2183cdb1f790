/*
 * Persistent record with no fields of its own; everything it holds comes from PersistentObject.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ProvisionGroup extends PersistentObject {

    public ProvisionGroup() {
        this(-1);
    }

    public ProvisionGroup(long id) {
        super(id);
    }
}
