/*
 * Persistent object with no fields of its own; only an id reaches the superclass.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class WearerInvoiceCategory extends PersistentObject {

    public WearerInvoiceCategory() {
        this(-1);
    }

    public WearerInvoiceCategory(long id) {
        super(id);
    }
}
