/*
 * Stores an inventory category for one customer: its code, a numeric invoice-to value and an
 * invoicing setting, with the customer kept as a bare long id. It has accessors only.
 */
package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class InventoryCategory extends PersistentObject {

    private String categoryCode;
    /**
     * A double, so fractional values are kept but with binary rounding: for example, 0.1 + 0.2
     * gives 0.30000000000000004.
     */
    private double clientCategoryInventoryInvoiceTo;
    private long customerID;
    /**
     * An int, not a boolean, and any value is accepted.
     */
    private int useForInvoicing;

    public InventoryCategory() {
        this(-1);
    }

    public InventoryCategory(long id) {
        super(id);
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    public double getClientCategoryInventoryInvoiceTo() {
        return clientCategoryInventoryInvoiceTo;
    }

    public void setClientCategoryInventoryInvoiceTo(double clientCategoryInventoryInvoiceTo) {
        this.clientCategoryInventoryInvoiceTo = clientCategoryInventoryInvoiceTo;
    }

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public int getUseForInvoicing() {
        return useForInvoicing;
    }

    public void setUseForInvoicing(int useForInvoicing) {
        this.useForInvoicing = useForInvoicing;
    }
}
