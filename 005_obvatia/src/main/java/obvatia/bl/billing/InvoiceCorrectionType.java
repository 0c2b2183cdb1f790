package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class InvoiceCorrectionType extends PersistentObject {
    public InvoiceCorrectionType() {
        this(-1);
    }

    public InvoiceCorrectionType(long id) {
        super(id);
        fillDefaultValues();
    }

    public void fillDefaultValues() {
    }
}
