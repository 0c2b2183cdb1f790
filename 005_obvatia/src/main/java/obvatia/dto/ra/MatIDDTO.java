/*
 * Carries the identity data of one item as JSON under short Jackson keys: item, product, size and
 * related customer ids, two id codes, a status, a weight and a finishing method id. Its getters
 * and setters store and return values unchecked.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class MatIDDTO implements Serializable {

    public static final int MAT_CLEAN_IN_TRANSPORT = 0;
    public static final int MAT_AT_CUSTOMER = 1;

    @JsonProperty("UI")
    private long uniqueItemID;
    @JsonProperty("PR")
    private long productID;
    @JsonProperty("SZ")
    private long sizeID;
    @JsonProperty("RC")
    private long relatedCustomerID;
    /**
     * "ID" here carries a String code, while CustomerProductDTO uses the same key for its long
     * plpc_id, so JSON with this key is read differently depending on the target class.
     */
    @JsonProperty("ID")
    private String idCode;
    @JsonProperty("SID")
    private String secondaryIdCode;
    /**
     * Plain int with no range check in setStatus; any value is stored.
     */
    @JsonProperty("ST")
    private int status;
    /**
     * Primitive double, so an unset weight reads as 0.0 and cannot be told apart from a real zero
     * weight.
     */
    @JsonProperty("WG")
    private double weight;
    @JsonProperty("FI")
    private long finishingMethodID;

    public long getUniqueItemID() {
        return uniqueItemID;
    }

    public void setUniqueItemID(long uniqueItemID) {
        this.uniqueItemID = uniqueItemID;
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

    public long getRelatedCustomerID() {
        return relatedCustomerID;
    }

    public void setRelatedCustomerID(long relatedCustomerID) {
        this.relatedCustomerID = relatedCustomerID;
    }

    public String getIdCode() {
        return idCode;
    }

    public void setIdCode(String idCode) {
        this.idCode = idCode;
    }

    public String getSecondaryIdCode() {
        return secondaryIdCode;
    }

    public void setSecondaryIdCode(String secondaryIdCode) {
        this.secondaryIdCode = secondaryIdCode;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public long getFinishingMethodID() {
        return finishingMethodID;
    }

    public void setFinishingMethodID(long finishingMethodID) {
        this.finishingMethodID = finishingMethodID;
    }
}
