/*
 * Stores one int appendix type for a customer invoice; both constructors reset it to zero.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class CustomerInvoiceAppendix extends PersistentObject {
    private int invoiceAppendixType;

    public CustomerInvoiceAppendix() {
        this(-1);
    }

    public CustomerInvoiceAppendix(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getInvoiceAppendixType() {
        return invoiceAppendixType;
    }

    public void setInvoiceAppendixType(int invoiceAppendixType) {
        this.invoiceAppendixType = invoiceAppendixType;
    }

    /**
     * Resets only this class's field and does not call the parent's version.
     */
    public void fillDefaultValues() {
        invoiceAppendixType = 0;
    }
}
