package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

public class ClientDeliveryNoteSpecCharge extends PersistentObject {

    private ClientDeliveryNote clientDeliveryNote;
    private CostCenter costCenter;
    private InvoiceLine invoiceLine;
    private double price;
    private Double priceOnDelNote;
    private int quantity;
    private ClientInvoiceCategoryCharge specialCharge;

    public ClientDeliveryNoteSpecCharge() {
        this(-1);
    }

    public ClientDeliveryNoteSpecCharge(long id) {
        super(id);
    }

    public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
        this.clientDeliveryNote = clientDeliveryNote;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public double getPrice() {
        return price;
    }

    public Double getPriceOnDelNote() {
        return priceOnDelNote;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public ClientInvoiceCategoryCharge getSpecialCharge() {
        return specialCharge;
    }

    public void setSpecialCharge(ClientInvoiceCategoryCharge specialCharge) {
        this.specialCharge = specialCharge;
    }
}
