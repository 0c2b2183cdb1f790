/*
 * Persistent record with no fields of its own; every constructor funnels into the two-argument
 * one, whose flag decides whether the empty, overridable fillDefaultValues is called.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARBalance extends PersistentObject {
    public ARBalance() {
        this(-1);
    }

    public ARBalance(long id) {
        this(id, true);
    }

    public ARBalance(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public void fillDefaultValues() {
    }
}
