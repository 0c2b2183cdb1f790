package obvatia.bl.pwb;

import obvatia.bl.PersistentObject;

public class InventoryCategory extends PersistentObject {

    private String categoryCode;
    private double clientCategoryInventoryInvoiceTo;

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
}
