package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceLineExcessAmount extends PersistentObject {
    public InvoiceLineExcessAmount() {
        this(-1);
    }

    public InvoiceLineExcessAmount(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
