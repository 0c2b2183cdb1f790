/*
 * A persistent object with only an id; it adds no fields, and its fillDefaultValues does nothing.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class LedgerAccount extends PersistentObject {
    public LedgerAccount() {
        this(-1);
    }

    public LedgerAccount(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
