/*
 * Value key that combines product id, size definition id, price and woleId. equals and hashCode
 * cover all four fields, so it can group entries or look them up in hash-based collections. Unlike
 * the other classes here, it does not extend PersistentObject and has no id and no no-arg
 * constructor.
 */
package obvatia.bl.garment;

import java.io.Serializable;
import java.util.Objects;

public class ProductSizePriceWole implements Serializable {

    private long productId;
    private long sizeDefinitionId;
    private double price;
    private long woleId;

    public ProductSizePriceWole(long productId, long sizeDefinitionId, double price, long woleId) {
        this.productId = productId;
        this.sizeDefinitionId = sizeDefinitionId;
        this.price = price;
        this.woleId = woleId;
    }

    public long getProductId() {
        return productId;
    }

    /**
     * Changing any field while the object sits in a HashMap or HashSet changes its hash, and the
     * entry can then no longer be found there.
     */
    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getSizeDefinitionId() {
        return sizeDefinitionId;
    }

    public void setSizeDefinitionId(long sizeDefinitionId) {
        this.sizeDefinitionId = sizeDefinitionId;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public long getWoleId() {
        return woleId;
    }

    public void setWoleId(long woleId) {
        this.woleId = woleId;
    }

    /**
     * Used as a map key: equal when product, size, price and work order line emblem are equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProductSizePriceWole)) {
            return false;
        }
        ProductSizePriceWole other = (ProductSizePriceWole) obj;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, so prices 0.0
        // and -0.0 give two distinct keys.
        return productId == other.productId && sizeDefinitionId == other.sizeDefinitionId
                && Double.compare(price, other.price) == 0 && woleId == other.woleId;
    }

    @Override
    public int hashCode() {
        // Boxes the four fields, which keeps hashCode consistent with equals, including for NaN
        // and signed zero.
        return Objects.hash(productId, sizeDefinitionId, price, woleId);
    }
}
