/*
 * Holds one line of a client delivery note as a plain data object. It records which note the line
 * belongs to, what was delivered (product, size, finishing method) and how it is charged (price,
 * price on the note, self payment, cost center, invoice business unit, invoice line). It also
 * keeps four separate in and out quantities. Each accessor reads or writes only its own field, and
 * no method derives one value from another, so callers must keep quantities and prices consistent.
 * ClientDeliveryNoteLineScan points back to lines through separate inscan and outscan references.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ClientDeliveryNoteLine extends PersistentObject {

    private ClientDeliveryNote clientDeliveryNote;
    private CostCenter costCenter;
    private FinishingMethod finishingMethod;
    private InvoiceLine invoiceLine;
    private boolean noDepartmentBudget;
    private int origin;
    /**
     * Boxed so it can be null when no price has been set, unlike the primitive quantities, which
     * start at 0. Unboxing a null value into a double throws a NullPointerException.
     */
    private Double price;
    /**
     * Kept beside price as its own nullable value, and each setter changes only one of the two.
     */
    private Double priceOnDelNote;
    private Product product;
    /**
     * The counted and scanned quantities, in and out, are four independent ints that each start at
     * 0. Nothing here checks that they match or stay non-negative.
     */
    private int qtyCountedIn;
    private int qtyCountedOut;
    private int qtyScannedIn;
    private int qtyScannedOut;
    private double selfPayment;
    private SizeDefinition sizeDefinition;
    private BusinessUnit invoiceBusinessUnit;

    /**
     * Passes id -1 through the long constructor, so both constructors end in the same
     * PersistentObject(long) call.
     */
    public ClientDeliveryNoteLine() {
        this(-1);
    }

    public ClientDeliveryNoteLine(long id) {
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

    public FinishingMethod getFinishingMethod() {
        return finishingMethod;
    }

    public void setFinishingMethod(FinishingMethod finishingMethod) {
        this.finishingMethod = finishingMethod;
    }

    public InvoiceLine getInvoiceLine() {
        return invoiceLine;
    }

    public void setInvoiceLine(InvoiceLine invoiceLine) {
        this.invoiceLine = invoiceLine;
    }

    public boolean isNoDepartmentBudget() {
        return noDepartmentBudget;
    }

    public void setNoDepartmentBudget(boolean noDepartmentBudget) {
        this.noDepartmentBudget = noDepartmentBudget;
    }

    public int getOrigin() {
        return origin;
    }

    public void setOrigin(int origin) {
        this.origin = origin;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Double getPriceOnDelNote() {
        return priceOnDelNote;
    }

    public void setPriceOnDelNote(Double priceOnDelNote) {
        this.priceOnDelNote = priceOnDelNote;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public int getQtyCountedIn() {
        return qtyCountedIn;
    }

    public void setQtyCountedIn(int qtyCountedIn) {
        this.qtyCountedIn = qtyCountedIn;
    }

    public int getQtyCountedOut() {
        return qtyCountedOut;
    }

    public void setQtyCountedOut(int qtyCountedOut) {
        this.qtyCountedOut = qtyCountedOut;
    }

    public int getQtyScannedIn() {
        return qtyScannedIn;
    }

    public void setQtyScannedIn(int qtyScannedIn) {
        this.qtyScannedIn = qtyScannedIn;
    }

    public int getQtyScannedOut() {
        return qtyScannedOut;
    }

    public void setQtyScannedOut(int qtyScannedOut) {
        this.qtyScannedOut = qtyScannedOut;
    }

    public double getSelfPayment() {
        return selfPayment;
    }

    public void setSelfPayment(double selfPayment) {
        this.selfPayment = selfPayment;
    }

    public SizeDefinition getSizeDefinition() {
        return sizeDefinition;
    }

    public void setSizeDefinition(SizeDefinition sizeDefinition) {
        this.sizeDefinition = sizeDefinition;
    }

    public BusinessUnit getInvoiceBusinessUnit() {
        return invoiceBusinessUnit;
    }

    public void setInvoiceBusinessUnit(BusinessUnit invoiceBusinessUnit) {
        this.invoiceBusinessUnit = invoiceBusinessUnit;
    }
}
