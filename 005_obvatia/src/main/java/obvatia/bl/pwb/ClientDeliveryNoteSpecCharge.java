/*
 * Holds one special charge applied on a client delivery note. It stores the note, the
 * ClientInvoiceCategoryCharge the charge comes from, a quantity, a price, the price shown on the
 * note, and the cost center and invoice line it is billed through. Fields are only stored and
 * returned, and no total such as price times quantity is computed here.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;

public class ClientDeliveryNoteSpecCharge extends PersistentObject {

    private ClientDeliveryNote clientDeliveryNote;
    private CostCenter costCenter;
    private InvoiceLine invoiceLine;
    /**
     * Primitive, so it reads 0.0 when unset and cannot be null, unlike price on
     * ClientDeliveryNoteLine. priceOnDelNote below stays nullable.
     */
    private double price;
    private Double priceOnDelNote;
    private int quantity;
    private ClientInvoiceCategoryCharge specialCharge;

    /**
     * Delegates with id -1, the same way the sibling entities do.
     */
    public ClientDeliveryNoteSpecCharge() {
        this(-1);
    }

    public ClientDeliveryNoteSpecCharge(long id) {
        super(id);
    }

    public ClientDeliveryNote getClientDeliveryNote() {
        return clientDeliveryNote;
    }

    public void setClientDeliveryNote(ClientDeliveryNote clientDeliveryNote) {
        this.clientDeliveryNote = clientDeliveryNote;
    }

    public CostCenter getCostCenter() {
        return costCenter;
    }

    public void setCostCenter(CostCenter costCenter) {
        this.costCenter = costCenter;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public Double getPriceOnDelNote() {
        return priceOnDelNote;
    }

    public void setPriceOnDelNote(Double priceOnDelNote) {
        this.priceOnDelNote = priceOnDelNote;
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
