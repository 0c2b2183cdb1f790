/*
 * A persistent object with no fields of its own; construction only hands the id, -1 by default, to
 * the parent.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class ARTransactionShadow extends PersistentObject {
    public ARTransactionShadow() {
        this(-1);
    }

    public ARTransactionShadow(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
