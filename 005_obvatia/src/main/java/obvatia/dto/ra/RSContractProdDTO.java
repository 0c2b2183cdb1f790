/*
 * One product line of a route service contract as a flat record: product, finishing method and
 * size ids, a description, the contract id, four optional prices, and many int codes and flags for
 * billing and handling. Only product_id and the four prices have getters; Jackson serializes every
 * private field because field visibility is ANY. No method computes anything, so every rule about
 * these values lives in the code that fills and reads them.
 */
package obvatia.dto.ra;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import java.io.Serializable;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class RSContractProdDTO implements Serializable {

    private long contractProduct_id;
    private long product_id;
    private long finishingMethod_id;
    private long sizeDefinition_id;
    private String productDescription;
    private long rsContract_id;
    /**
     * Spelled as it stands; the JSON key is minimumTurnararound, and renaming the field or its
     * setter changes it.
     */
    private int minimumTurnararound;
    /**
     * Primitive double, unlike the prices below, so it cannot signal absence and reads 0.0 when
     * unset.
     */
    private double src;
    /**
     * The four prices are boxed Double, so null can mean no price was given; unboxing a null one,
     * as in double r = getRentPrice(), throws NullPointerException, so check before doing
     * arithmetic.
     */
    private Double rentPrice;
    private Double washPrice;
    private Double salesPrice;
    private Double replacementPrice;
    private boolean sizeBillingGroup;
    private boolean mountedProduct;
    private boolean straightEvenReturnYN;
    private int delayedEvenExchange;
    private int typeOfMerchandise;
    private int billingMethod;
    private int inventoryBillingType;
    private boolean changesPerWeek;
    private boolean rentPriceFrequency;
    private int priceUsage;
    /**
     * An int, not a boolean, so it can carry more than two states; its codes are defined outside
     * this class.
     */
    private int chargeWashesOnlyForCOG;
    private boolean uniquelyCoded;
    /**
     * Primitive long, so 0 when unset rather than null.
     */
    private long seasonTypeID;
    private int uniqueItemServiceType;

    public void setContractProduct_id(long contractProduct_id) {
        this.contractProduct_id = contractProduct_id;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public void setFinishingMethod_id(long finishingMethod_id) {
        this.finishingMethod_id = finishingMethod_id;
    }

    public void setSizeDefinition_id(long sizeDefinition_id) {
        this.sizeDefinition_id = sizeDefinition_id;
    }

    public void setProductDescription(String productDescription) {
        this.productDescription = productDescription;
    }

    public void setRsContract_id(long rsContract_id) {
        this.rsContract_id = rsContract_id;
    }

    public void setMinimumTurnararound(int minimumTurnararound) {
        this.minimumTurnararound = minimumTurnararound;
    }

    public void setSrc(double src) {
        this.src = src;
    }

    public Double getRentPrice() {
        return rentPrice;
    }

    public void setRentPrice(Double rentPrice) {
        this.rentPrice = rentPrice;
    }

    public Double getWashPrice() {
        return washPrice;
    }

    public void setWashPrice(Double washPrice) {
        this.washPrice = washPrice;
    }

    public Double getSalesPrice() {
        return salesPrice;
    }

    public void setSalesPrice(Double salesPrice) {
        this.salesPrice = salesPrice;
    }

    public Double getReplacementPrice() {
        return replacementPrice;
    }

    public void setReplacementPrice(Double replacementPrice) {
        this.replacementPrice = replacementPrice;
    }

    public void setSizeBillingGroup(boolean sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public void setMountedProduct(boolean mountedProduct) {
        this.mountedProduct = mountedProduct;
    }

    public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
        this.straightEvenReturnYN = straightEvenReturnYN;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public void setChangesPerWeek(boolean changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public void setRentPriceFrequency(boolean rentPriceFrequency) {
        this.rentPriceFrequency = rentPriceFrequency;
    }

    public void setPriceUsage(int priceUsage) {
        this.priceUsage = priceUsage;
    }

    public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
        this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
    }

    public void setUniquelyCoded(boolean uniquelyCoded) {
        this.uniquelyCoded = uniquelyCoded;
    }

    public void setSeasonTypeID(long seasonTypeID) {
        this.seasonTypeID = seasonTypeID;
    }

    public void setUniqueItemServiceType(int uniqueItemServiceType) {
        this.uniqueItemServiceType = uniqueItemServiceType;
    }
}
