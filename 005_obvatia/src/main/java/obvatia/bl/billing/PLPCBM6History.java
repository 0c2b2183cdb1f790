/*
 * Persistent history record with no fields of its own, so its fillDefaultValues has nothing to
 * reset.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class PLPCBM6History extends PersistentObject {
    public PLPCBM6History() {
        this(-1);
    }

    public PLPCBM6History(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
