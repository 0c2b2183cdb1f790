/*
 * A persistent entity holding only an int appendix type. Both constructors reset it to 0 through
 * fillDefaultValues, and the no-arg one passes id -1.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceAppendix extends PersistentObject {
    private int invoiceAppendixType;

    public InvoiceAppendix() {
        this(-1);
    }

    public InvoiceAppendix(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    public void fillDefaultValues() {
        invoiceAppendixType = 0;
    }
}
