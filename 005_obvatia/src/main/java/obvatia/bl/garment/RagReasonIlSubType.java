/*
 * Persistent record holding one invoice line subtype id as a bare long rather than an object, 0
 * until set.
 */
package obvatia.bl.garment;

import obvatia.bl.PersistentObject;

public class RagReasonIlSubType extends PersistentObject {

    private long invoiceLineSubtypeID;

    public RagReasonIlSubType() {
        this(-1);
    }

    public RagReasonIlSubType(long id) {
        super(id);
    }

    public long getInvoiceLineSubtypeID() {
        return invoiceLineSubtypeID;
    }

    public void setInvoiceLineSubtypeID(long invoiceLineSubtypeID) {
        this.invoiceLineSubtypeID = invoiceLineSubtypeID;
    }
}
