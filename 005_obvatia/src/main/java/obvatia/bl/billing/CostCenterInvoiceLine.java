/*
 * An invoice line that adds a whole-number delivered quantity and a fractional quantity to its
 * parent's fields.
 */
package obvatia.bl.billing;

public class CostCenterInvoiceLine extends InvoiceLine {
    /**
     * An int, while quantity is a double, so a value such as 2.5 fits only the latter.
     */
    private int deliveredQuantity;
    private double quantity;

    public CostCenterInvoiceLine() {
        this(-1);
    }

    public CostCenterInvoiceLine(long id) {
        super(id);
        fillDefaultValues();
    }

    public int getDeliveredQuantity() {
        return deliveredQuantity;
    }

    public void setDeliveredQuantity(int deliveredQuantity) {
        this.deliveredQuantity = deliveredQuantity;
    }

    public double getQuantity() {
        return quantity;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    /**
     * Resets the parent's fields first, then these two.
     */
    public void fillDefaultValues() {
        super.fillDefaultValues();
        deliveredQuantity = 0;
        quantity = 0;
    }
}
