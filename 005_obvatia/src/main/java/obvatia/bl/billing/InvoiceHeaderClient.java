/*
 * Holds the client side of an invoice header as a persistent object: the client, two int type
 * codes, a paid date, a room number and a send-to code. Each constructor chains to the
 * three-argument one, which hands the id to the superclass and then, unless told otherwise, calls
 * fillDefaultValues.
 */
package obvatia.bl.billing;

import obvatia.bl.PersistentObject;
import obvatia.bl.pwb.Client;

import java.sql.Date;

public class InvoiceHeaderClient extends PersistentObject {
    private Client client;
    private int clientInvoiceType;
    private int clientType;
    private Date paidDate;
    private String roomNumber;
    private int sendInvoiceTo;

    public InvoiceHeaderClient() {
        this(-1);
    }

    public InvoiceHeaderClient(long id) {
        this(id, true);
    }

    /**
     * Passing false skips fillDefaultValues, so the fields keep Java's own defaults. roomNumber is
     * then null rather than the empty string, which matters to any caller that calls a method on
     * it without a null check.
     */
    public InvoiceHeaderClient(long id, boolean useFillDefault) {
        super(id);
        if (useFillDefault) {
            fillDefaultValues();
        }
    }

    public Client getClient() {
        return client;
    }

    public void setClient(Client client) {
        this.client = client;
    }

    public int getClientInvoiceType() {
        return clientInvoiceType;
    }

    public void setClientInvoiceType(int clientInvoiceType) {
        this.clientInvoiceType = clientInvoiceType;
    }

    public int getClientType() {
        return clientType;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public Date getPaidDate() {
        return paidDate;
    }

    public void setPaidDate(Date paidDate) {
        this.paidDate = paidDate;
    }

    public String getRoomNumber() {
        return roomNumber;
    }

    public void setRoomNumber(String roomNumber) {
        this.roomNumber = roomNumber;
    }

    public int getSendInvoiceTo() {
        return sendInvoiceTo;
    }

    public void setSendInvoiceTo(int sendInvoiceTo) {
        this.sendInvoiceTo = sendInvoiceTo;
    }

    public void fillDefaultValues() {
        client = null;
        clientInvoiceType = 0;
        clientType = 0;
        paidDate = null;
        roomNumber = "";
        sendInvoiceTo = 0;
    }
}
