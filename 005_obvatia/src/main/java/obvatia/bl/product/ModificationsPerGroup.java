/*
 * A persistent record with only an id and no fields of its own.
 */
package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class ModificationsPerGroup extends PersistentObject {

    public ModificationsPerGroup() {
        this(-1);
    }

    public ModificationsPerGroup(long id) {
        super(id);
    }
}
