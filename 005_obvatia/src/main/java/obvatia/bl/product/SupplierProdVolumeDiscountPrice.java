/*
 * Holds one volume discount step: a quantity, a price, an active flag and a dbFlag character that
 * starts at 'X'.
 */
package obvatia.bl.product;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

public class SupplierProdVolumeDiscountPrice extends PersistentObject implements IPOChild, IPOPrice {

    private boolean active;
    /**
     * Primitive int that reads 0 until set; no check ties it to price or to other steps.
     */
    private int quantity;
    /**
     * A double, so amounts such as 0.1 are stored in binary floating point and may not be exact.
     */
    private double price;
    private char dbFlag = 'X';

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

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public char getDbFlag() {
        return dbFlag;
    }

    public void setDbFlag(char dbFlag) {
        this.dbFlag = dbFlag;
    }
}
