/*
 * A subtype of InvoiceLine that adds no fields; its constructors pass -1 when no id is given.
 */
package obvatia.bl.billing;

public class InvoiceLineExcessAmount extends InvoiceLine {
    public InvoiceLineExcessAmount() {
        this(-1);
    }

    public InvoiceLineExcessAmount(long id) {
        super(id);
        fillDefaultValues();
    }
}
