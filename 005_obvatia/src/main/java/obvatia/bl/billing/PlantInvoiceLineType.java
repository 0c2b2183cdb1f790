package obvatia.bl.billing;

import obvatia.bl.PersistentObject;

public class PlantInvoiceLineType extends PersistentObject {
    private InvoiceLineType invoiceLineType;
    private int sequenceNumber;

    public PlantInvoiceLineType() {
        this(-1);
    }

    public PlantInvoiceLineType(long id) {
        super(id);
        fillDefaultValues();
    }

    public InvoiceLineType getInvoiceLineType() {
        return invoiceLineType;
    }

    public void setInvoiceLineType(InvoiceLineType invoiceLineType) {
        this.invoiceLineType = invoiceLineType;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void fillDefaultValues() {
        invoiceLineType = null;
        sequenceNumber = 0;
    }
}
