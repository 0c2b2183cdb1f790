/*
 * Carries one product, size and finishing method combination as plain Serializable data. For each
 * of the three it holds an id with codes or descriptions beside it, plus a short code, and it
 * offers getters and setters only.
 */
package obvatia.bl.pwb;

import java.io.Serializable;

/**
 * Only Strings and longs are held, so serialization needs nothing more from other classes. With no
 * serialVersionUID declared, any field change alters the derived one.
 */
public class DTOSelectProductSizeFinMethod implements Serializable {

    private String finishingMethodCode;
    private String finishingMethodDescription;
    /**
     * The three ids are plain longs, not object references, so nothing here checks that they point
     * at existing records; each is 0 until set.
     */
    private long finishingMethodID;
    private String productCode;
    private String productDescription;
    private long productID;
    private String shortCode;
    /**
     * The size has only a code and an id, with no description field like those of the product and
     * finishing method.
     */
    private String sizeCode;
    private long sizeID;

    public String getFinishingMethodCode() {
        return finishingMethodCode;
    }

    public void setFinishingMethodCode(String finishingMethodCode) {
        this.finishingMethodCode = finishingMethodCode;
    }

    public String getFinishingMethodDescription() {
        return finishingMethodDescription;
    }

    public void setFinishingMethodDescription(String finishingMethodDescription) {
        this.finishingMethodDescription = finishingMethodDescription;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }

    public String getProductCode() {
        return productCode;
    }

    public void setProductCode(String productCode) {
        this.productCode = productCode;
    }

    public String getProductDescription() {
        return productDescription;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public long getProductID() {
        return productID;
    }

    public void setProductID(long productID) {
        this.productID = productID;
    }

    public String getShortCode() {
        return shortCode;
    }

    public void setShortCode(String shortCode) {
        this.shortCode = shortCode;
    }

    public String getSizeCode() {
        return sizeCode;
    }

    public void setSizeCode(String sizeCode) {
        this.sizeCode = sizeCode;
    }

    public long getSizeID() {
        return sizeID;
    }

    public void setSizeID(long sizeID) {
        this.sizeID = sizeID;
    }
}
