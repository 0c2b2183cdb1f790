/*
 * Pairs a client with a rented quantity. The id constructor clears both through fillDefaultValues,
 * leaving a null client and a zero quantity, and the no-argument constructor passes -1 as the id.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

public class InvoiceLineClientRent extends PersistentObject {
    private Client client;
    private double quantity;

    public InvoiceLineClientRent() {
        this(-1);
    }

    public InvoiceLineClientRent(long id) {
        super(id);
        fillDefaultValues();
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void fillDefaultValues() {
        client = null;
        quantity = 0;
    }
}
