/*
 * Holds the price for one combination of customer, product, size and finishing method, each
 * identified by a long id, through plain getters and setters.
 */
package obvatia.dto.garment;

import java.io.Serializable;

public class DTOCustomerProductSizeFinishingMethodPrice implements Serializable {

    private long customerID;
    private long finishingMethodID;
    /**
     * A double, so decimal amounts such as 0.10 are held only approximately and repeated sums can
     * drift by tiny amounts.
     */
    private double price;
    private long productID;
    private long sizeID;

    public long getCustomerID() {
        return customerID;
    }

    public void setCustomerID(long customerID) {
        this.customerID = customerID;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }
}
