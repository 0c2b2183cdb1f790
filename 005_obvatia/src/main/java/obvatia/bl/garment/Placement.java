/*
 * Persistent placement entity with no state beyond the id it passes to PersistentObject.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class Placement extends PersistentObject {

    public Placement() {
        this(-1);
    }

    public Placement(long id) {
        super(id);
    }
}
