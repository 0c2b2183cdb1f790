package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class ClientInvoiceCategory extends PersistentObject {

    private int invoiceTo;
    private double minimumInvoiceWeight;

    public ClientInvoiceCategory() {
        this(-1);
    }

    public ClientInvoiceCategory(long id) {
        super(id);
    }

    public int getInvoiceTo() {
        return invoiceTo;
    }

    public void setInvoiceTo(int invoiceTo) {
        this.invoiceTo = invoiceTo;
    }

    public double getMinimumInvoiceWeight() {
        return minimumInvoiceWeight;
    }

    public void setMinimumInvoiceWeight(double minimumInvoiceWeight) {
        this.minimumInvoiceWeight = minimumInvoiceWeight;
    }
}
