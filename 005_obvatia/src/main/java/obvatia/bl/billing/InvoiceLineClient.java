/*
 * Holds a per-client breakdown of an invoice line: the client reference and number, the name and
 * room, and the quantity, weight and amount billed. Accessors read and write fields directly, and
 * no field is derived from another. The id constructor runs fillDefaultValues, so a new object
 * starts with zero numbers, null references and empty strings.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

public class InvoiceLineClient extends PersistentObject {
    private double amount;
    private Client client;
    /**
     * clientNumber is stored separately from client; setting one does not update the other, so
     * callers must keep the two consistent.
     */
    private long clientNumber;
    private String firstName;
    private InvoiceLine invoiceLine;
    private String name;
    private double quantity;
    private String roomNumber;
    private double weight;

    public InvoiceLineClient() {
        this(-1);
    }

    public InvoiceLineClient(long id) {
        super(id);
        fillDefaultValues();
    }

    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public long getClientNumber() {
        return clientNumber;
    }

    public void setClientNumber(long clientNumber) {
        this.clientNumber = clientNumber;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public void fillDefaultValues() {
        amount = 0;
        client = null;
        clientNumber = 0;
        // The name and room strings default to empty rather than null, so their getters return
        // non-null values until a setter is given null.
        firstName = "";
        invoiceLine = null;
        name = "";
        quantity = 0;
        roomNumber = "";
        weight = 0;
    }
}
