/*
 * Persistent object with no fields of its own; the no-argument constructor passes ID -1 to
 * PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class DwhSettings extends PersistentObject {

    public DwhSettings() {
        this(-1);
    }

    public DwhSettings(long id) {
        super(id);
    }
}
