/*
 * Persistent entity with no state of its own; the no-argument constructor passes id -1.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class LTXSortingMethod extends PersistentObject {

    public LTXSortingMethod() {
        this(-1);
    }

    public LTXSortingMethod(long id) {
        super(id);
    }
}
