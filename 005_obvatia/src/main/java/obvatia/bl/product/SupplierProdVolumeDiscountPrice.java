package obvatia.bl.product;

import obvatia.bl.PersistentObject;

public class SupplierProdVolumeDiscountPrice extends PersistentObject {

    private boolean active;
    private int quantity;

    public SupplierProdVolumeDiscountPrice() {
        this(-1);
    }

    public SupplierProdVolumeDiscountPrice(long id) {
        super(id);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
}
