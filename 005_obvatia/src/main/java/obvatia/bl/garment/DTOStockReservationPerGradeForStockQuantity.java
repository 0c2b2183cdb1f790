/*
 * Bundles the keys of a stock reservation per quality grade: the customer, default supplier,
 * managing business unit, product, size definition and quality grade ids, plus a customerOwned
 * string. It is a serializable holder with one getter and one setter per field and no logic
 * between them.
 */
package obvatia.bl.garment;

import java.io.Serializable;

public class DTOStockReservationPerGradeForStockQuantity implements Serializable {

    private long customerID;
    /**
     * customerOwned is a String rather than a boolean, and its value is never checked here. It is
     * null until set.
     */
    private String customerOwned;
    private long defaultSupplierId;
    private long managedByBUID;
    private long productID;
    /**
     * qualityGradeID is an int, unlike the long ids around it, so a value above 2147483647 cannot
     * be stored in it.
     */
    private int qualityGradeID;
    private long sizeDefinitionID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public String getCustomerOwned() {
        return customerOwned;
    }

    public void setCustomerOwned(String customerOwned) {
        this.customerOwned = customerOwned;
    }

    public long getDefaultSupplierId() {
        return defaultSupplierId;
    }

    public void setDefaultSupplierId(long defaultSupplierId) {
        this.defaultSupplierId = defaultSupplierId;
    }

    public long getManagedByBUID() {
        return managedByBUID;
    }

    public void setManagedByBUID(long managedByBUID) {
        this.managedByBUID = managedByBUID;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public int getQualityGradeID() {
        return qualityGradeID;
    }

    public void setQualityGradeID(int qualityGradeID) {
        this.qualityGradeID = qualityGradeID;
    }

    public long getSizeDefinitionID() {
        return sizeDefinitionID;
    }

    public void setSizeDefinitionID(long sizeDefinitionID) {
        this.sizeDefinitionID = sizeDefinitionID;
    }
}
