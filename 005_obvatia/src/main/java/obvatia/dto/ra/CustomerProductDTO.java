/*
 * Carries one customer-product record as JSON through Jackson. Each transported field is mapped to
 * a short wire key by @JsonProperty, while fields marked @JsonIgnore stay off the wire and live
 * only in the Java object. Four price fields are filled from GenericPrice objects by setters that
 * copy the numeric price out, whereas their getters hand back plain Double values. Three child
 * lists hold related change, delivery and insurance records and start empty. The class holds no
 * logic beyond storing and copying values, so callers own all validation.
 */
package obvatia.dto.ra;

import obvatia.bl.customer.GenericPrice;
import obvatia.bl.customer.PLPCBudgetProtection;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements Serializable, so Java serialization of an instance also needs PLPCBudgetProtection
 * and the three child DTO types to be serializable; otherwise writing the object fails with
 * NotSerializableException.
 */
public class CustomerProductDTO implements Serializable {

    /**
     * The JSON keys are the short codes in the annotations, not the field names, so a client must
     * send and read "ID", "CU", "PI" and so on; renaming a Java field leaves these keys unchanged,
     * but changing a code breaks clients that use the old key.
     */
    @JsonProperty("ID")
    private long plpc_id;
    @JsonProperty("CU")
    private long customer_id;
    @JsonProperty("PI")
    private long product_id;
    @JsonProperty("SI")
    private long size_id;
    @JsonProperty("FI")
    private long finMethod_id;
    /**
     * Boxed Long, unlike the other ids, so an unset season type stays null and can be told apart
     * from an id of 0; the primitive ids here default to 0 when never set.
     */
    @JsonProperty("STID")
    private Long seasonTypeID;
    /**
     * Both activity dates are held as raw long values; nothing in this class checks that
     * dateInactive follows dateActive.
     */
    @JsonProperty("DA")
    private long dateActive;
    @JsonProperty("DI")
    private long dateInactive;
    @JsonProperty("EI")
    private long emblemTemplate_id;
    @JsonProperty("CC")
    private String customCode;
    @JsonProperty("CD")
    private String customDescription;
    /**
     * These YN flags are primitive booleans, so they default to false when never set.
     */
    @JsonProperty("CP")
    private boolean confirmOnPDAYN;
    @JsonProperty("SR")
    private boolean straightEvenReturnYN;
    @JsonProperty("PQ")
    private boolean enterPickUpQtyYN;
    /**
     * The four prices are boxed Double so that null means no price was set; their setters only
     * ever write a value taken from a non-null GenericPrice.
     */
    @JsonProperty("RP")
    private Double rentPrice;
    @JsonProperty("WP")
    private Double washPrice;
    @JsonProperty("SP")
    private Double salesPrice;
    @JsonProperty("EP")
    private Double replacementPrice;
    /**
     * Unlike the four prices above, src has a plain Double setter, so it can be set to null
     * directly.
     */
    @JsonProperty("SRC")
    private Double src;
    @JsonProperty("MT")
    private int minimumTurnaroud;
    @JsonProperty("SB")
    private String sizeBillingGroup;
    @JsonProperty("BS")
    private int billingScreenID;
    @JsonProperty("DS")
    private int deliveryScreenID;
    @JsonProperty("MP")
    private boolean mountedProduct;
    @JsonProperty("RS")
    private int returnSchedule;
    @JsonProperty("IT")
    private int inventoryBillingType;
    @JsonProperty("MB")
    private boolean merchandiseBuyoutCharge;
    @JsonProperty("SN")
    private boolean shouldEnableIncreaseDecreaseBtn;
    @JsonProperty("DIS")
    private int damageInsurance;
    @JsonProperty("CR")
    private long contractProductId;
    @JsonProperty("DCT")
    private boolean damageChargeTax;
    @JsonProperty("LCT")
    private boolean lossChargeTax;
    @JsonProperty("LIS")
    private int lossInsurance;
    @JsonProperty("PC")
    private long productConvertedID;
    /**
     * Boxed and set directly as a Double, so a null passed in is kept as given.
     */
    @JsonProperty("OOP")
    private Double oneOffOrderingBM6Price;
    /**
     * Boxed Integer, so a missing weekly usage stays null instead of reading as 0.
     */
    @JsonProperty("WU")
    private Integer weeklyUsage;
    @JsonIgnore
    private boolean changesPerWeek;
    @JsonIgnore
    private int typeOfMerchandise;
    @JsonIgnore
    private boolean rentPriceFrequency;
    @JsonIgnore
    private int billingMethod;
    @JsonIgnore
    private int delayedEvenExchange;
    /**
     * The only object-typed ignored field; it starts null and stays null until setBudgetProtection
     * is called.
     */
    @JsonIgnore
    private PLPCBudgetProtection budgetProtection;
    @JsonIgnore
    private int imageCare;
    @JsonIgnore
    private int garmentInsurance;
    @JsonIgnore
    private int insurancePriceType;
    @JsonIgnore
    private int priceUsage;
    @JsonIgnore
    private int materialMaintenanceProtection;
    @JsonIgnore
    private int uniqueItemServiceType;
    @JsonIgnore
    private int materialLossProtection;
    @JsonIgnore
    private int srcMethod;
    @JsonIgnore
    private int chargeWashesOnlyForCOG;

    /**
     * The three child lists start as empty ArrayLists, so a fresh instance has usable lists and
     * serializes them as empty arrays; their setters store the given reference itself, so passing
     * null replaces the empty default and later getter calls return null.
     */
    @JsonProperty("cpcList")
    private List<CustomerProdChngDTO> customerProdChngList = new ArrayList<>();
    @JsonProperty("cpdfList")
    private List<CustomerProdDelFDTO> customerProdDelFList = new ArrayList<>();
    @JsonProperty("cpipList")
    private List<CustomerProdInsPDTO> customerProdInsPList = new ArrayList<>();

    public void setPlpc_id(long plpc_id) {
        this.plpc_id = plpc_id;
    }

    public long getPlpc_id() {
        return plpc_id;
    }

    public void setCustomer_id(long customer_id) {
        this.customer_id = customer_id;
    }

    public long getCustomer_id() {
        return customer_id;
    }

    public void setProduct_id(long product_id) {
        this.product_id = product_id;
    }

    public long getProduct_id() {
        return product_id;
    }

    public void setSize_id(long size_id) {
        this.size_id = size_id;
    }

    public long getSize_id() {
        return size_id;
    }

    public void setFinMethod_id(long finMethod_id) {
        this.finMethod_id = finMethod_id;
    }

    public long getFinMethod_id() {
        return finMethod_id;
    }

    public Long getSeasonTypeID() {
        return seasonTypeID;
    }

    public void setSeasonTypeID(Long seasonTypeID) {
        this.seasonTypeID = seasonTypeID;
    }

    public void setDateActive(long dateActive) {
        this.dateActive = dateActive;
    }

    public long getDateActive() {
        return dateActive;
    }

    public void setDateInactive(long dateInactive) {
        this.dateInactive = dateInactive;
    }

    public long getDateInactive() {
        return dateInactive;
    }

    public void setEmblemTemplate_id(long emblemTemplate_id) {
        this.emblemTemplate_id = emblemTemplate_id;
    }

    public long getEmblemTemplate_id() {
        return emblemTemplate_id;
    }

    public void setCustomCode(String customCode) {
        this.customCode = customCode;
    }

    public String getCustomCode() {
        return customCode;
    }

    public void setCustomDescription(String customDescription) {
        this.customDescription = customDescription;
    }

    public String getCustomDescription() {
        return customDescription;
    }

    public void setConfirmOnPDAYN(boolean confirmOnPDAYN) {
        this.confirmOnPDAYN = confirmOnPDAYN;
    }

    public boolean isConfirmOnPDAYN() {
        return confirmOnPDAYN;
    }

    public void setStraightEvenReturnYN(boolean straightEvenReturnYN) {
        this.straightEvenReturnYN = straightEvenReturnYN;
    }

    public boolean isStraightEvenReturnYN() {
        return straightEvenReturnYN;
    }

    public void setEnterPickUpQtyYN(boolean enterPickUpQtyYN) {
        this.enterPickUpQtyYN = enterPickUpQtyYN;
    }

    public boolean isEnterPickUpQtyYN() {
        return enterPickUpQtyYN;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this DTO's
     * content.
     */
    public List<CustomerProdChngDTO> getCustomerProdChngList() {
        return customerProdChngList;
    }

    /**
     * Stores the caller's list itself; later changes the caller makes to that list show up here
     * too.
     */
    public void setCustomerProdChngList(List<CustomerProdChngDTO> customerProdChngList) {
        this.customerProdChngList = customerProdChngList;
    }

    public List<CustomerProdDelFDTO> getCustomerProdDelFList() {
        return customerProdDelFList;
    }

    public void setCustomerProdDelFList(List<CustomerProdDelFDTO> customerProdDelFList) {
        this.customerProdDelFList = customerProdDelFList;
    }

    public List<CustomerProdInsPDTO> getCustomerProdInsPList() {
        return customerProdInsPList;
    }

    public void setCustomerProdInsPList(List<CustomerProdInsPDTO> customerProdInsPList) {
        this.customerProdInsPList = customerProdInsPList;
    }

    public boolean isChangesPerWeek() {
        return changesPerWeek;
    }

    public void setChangesPerWeek(boolean changesPerWeek) {
        this.changesPerWeek = changesPerWeek;
    }

    public int getTypeOfMerchandise() {
        return typeOfMerchandise;
    }

    public void setTypeOfMerchandise(int typeOfMerchandise) {
        this.typeOfMerchandise = typeOfMerchandise;
    }

    public boolean isRentPriceFrequency() {
        return rentPriceFrequency;
    }

    public void setRentPriceFrequency(boolean rentPriceFrequency) {
        this.rentPriceFrequency = rentPriceFrequency;
    }

    public int getBillingMethod() {
        return billingMethod;
    }

    public void setBillingMethod(int billingMethod) {
        this.billingMethod = billingMethod;
    }

    /**
     * Returns null when no rent price was ever supplied through a non-null GenericPrice.
     */
    public Double getRentPrice() {
        return rentPrice;
    }

    /**
     * Copies only the number from GenericPrice; a null argument is ignored, leaving any earlier
     * rent price in place rather than clearing it. Example: setRentPrice(p) with p.getPrice()
     * 12.5, then setRentPrice(null), still leaves getRentPrice() at 12.5.
     */
    public void setRentPrice(GenericPrice rentPrice) {
        if (rentPrice != null) {
            this.rentPrice = rentPrice.getPrice();
        }
    }

    public Double getWashPrice() {
        return washPrice;
    }

    /**
     * Same copy rule as setRentPrice: null keeps the previous wash price, and this setter offers
     * no way to reset it to null.
     */
    public void setWashPrice(GenericPrice washPrice) {
        if (washPrice != null) {
            this.washPrice = washPrice.getPrice();
        }
    }

    public Double getSalesPrice() {
        return salesPrice;
    }

    /**
     * A null argument is skipped, so once set the sales price can only be replaced by another
     * GenericPrice's value, never cleared through this setter.
     */
    public void setSalesPrice(GenericPrice salesPrice) {
        if (salesPrice != null) {
            this.salesPrice = salesPrice.getPrice();
        }
    }

    public Double getReplacementPrice() {
        return replacementPrice;
    }

    /**
     * Follows the same null-skipping copy as the other price setters; the getter returns a Double
     * while the setter takes a GenericPrice.
     */
    public void setReplacementPrice(GenericPrice replacementPrice) {
        if (replacementPrice != null) {
            this.replacementPrice = replacementPrice.getPrice();
        }
    }

    public Double getSrc() {
        return src;
    }

    /**
     * Stores the value as given, null included, unlike the GenericPrice-based price setters.
     */
    public void setSrc(Double src) {
        this.src = src;
    }

    /**
     * The accessor names follow the field spelling minimumTurnaroud, so callers must use that
     * exact spelling.
     */
    public int getMinimumTurnaroud() {
        return minimumTurnaroud;
    }

    public void setMinimumTurnaroud(int minimumTurnaroud) {
        this.minimumTurnaroud = minimumTurnaroud;
    }

    public String getSizeBillingGroup() {
        return sizeBillingGroup;
    }

    public void setSizeBillingGroup(String sizeBillingGroup) {
        this.sizeBillingGroup = sizeBillingGroup;
    }

    public int getBillingScreenID() {
        return billingScreenID;
    }

    public void setBillingScreenID(int billingScreenID) {
        this.billingScreenID = billingScreenID;
    }

    public int getDeliveryScreenID() {
        return deliveryScreenID;
    }

    public void setDeliveryScreenID(int deliveryScreenID) {
        this.deliveryScreenID = deliveryScreenID;
    }

    public boolean isMountedProduct() {
        return mountedProduct;
    }

    public void setMountedProduct(boolean mountedProduct) {
        this.mountedProduct = mountedProduct;
    }

    public int getReturnSchedule() {
        return returnSchedule;
    }

    public void setReturnSchedule(int returnSchedule) {
        this.returnSchedule = returnSchedule;
    }

    public int getInventoryBillingType() {
        return inventoryBillingType;
    }

    public void setInventoryBillingType(int inventoryBillingType) {
        this.inventoryBillingType = inventoryBillingType;
    }

    public int getDelayedEvenExchange() {
        return delayedEvenExchange;
    }

    public void setDelayedEvenExchange(int delayedEvenExchange) {
        this.delayedEvenExchange = delayedEvenExchange;
    }

    /**
     * May return null, since no default budget protection object is created.
     */
    public PLPCBudgetProtection getBudgetProtection() {
        return budgetProtection;
    }

    public void setBudgetProtection(PLPCBudgetProtection budgetProtection) {
        this.budgetProtection = budgetProtection;
    }

    public int getImageCare() {
        return imageCare;
    }

    public void setImageCare(int imageCare) {
        this.imageCare = imageCare;
    }

    public int getGarmentInsurance() {
        return garmentInsurance;
    }

    public void setGarmentInsurance(int garmentInsurance) {
        this.garmentInsurance = garmentInsurance;
    }

    public int getInsurancePriceType() {
        return insurancePriceType;
    }

    public void setInsurancePriceType(int insurancePriceType) {
        this.insurancePriceType = insurancePriceType;
    }

    public int getPriceUsage() {
        return priceUsage;
    }

    public void setPriceUsage(int priceUsage) {
        this.priceUsage = priceUsage;
    }

    public int getMaterialMaintenanceProtection() {
        return materialMaintenanceProtection;
    }

    public void setMaterialMaintenanceProtection(int materialMaintenanceProtection) {
        this.materialMaintenanceProtection = materialMaintenanceProtection;
    }

    public boolean isMerchandiseBuyoutCharge() {
        return merchandiseBuyoutCharge;
    }

    public void setMerchandiseBuyoutCharge(boolean merchandiseBuyoutCharge) {
        this.merchandiseBuyoutCharge = merchandiseBuyoutCharge;
    }

    public boolean isShouldEnableIncreaseDecreaseBtn() {
        return shouldEnableIncreaseDecreaseBtn;
    }

    public void setShouldEnableIncreaseDecreaseBtn(boolean shouldEnableIncreaseDecreaseBtn) {
        this.shouldEnableIncreaseDecreaseBtn = shouldEnableIncreaseDecreaseBtn;
    }

    public int getDamageInsurance() {
        return damageInsurance;
    }

    public void setDamageInsurance(int damageInsurance) {
        this.damageInsurance = damageInsurance;
    }

    public long getContractProductId() {
        return contractProductId;
    }

    public void setContractProductId(long contractProductId) {
        this.contractProductId = contractProductId;
    }

    public boolean isDamageChargeTax() {
        return damageChargeTax;
    }

    public void setDamageChargeTax(boolean damageChargeTax) {
        this.damageChargeTax = damageChargeTax;
    }

    public boolean isLossChargeTax() {
        return lossChargeTax;
    }

    public void setLossChargeTax(boolean lossChargeTax) {
        this.lossChargeTax = lossChargeTax;
    }

    public int getLossInsurance() {
        return lossInsurance;
    }

    public void setLossInsurance(int lossInsurance) {
        this.lossInsurance = lossInsurance;
    }

    public long getProductConvertedID() {
        return productConvertedID;
    }

    public void setProductConvertedID(long productConvertedID) {
        this.productConvertedID = productConvertedID;
    }

    public int getMaterialLossProtection() {
        return materialLossProtection;
    }

    public void setMaterialLossProtection(int materialLossProtection) {
        this.materialLossProtection = materialLossProtection;
    }

    public int getUniqueItemServiceType() {
        return uniqueItemServiceType;
    }

    public void setUniqueItemServiceType(int uniqueItemServiceType) {
        this.uniqueItemServiceType = uniqueItemServiceType;
    }

    /**
     * Returns null when no one-off ordering price has been set.
     */
    public Double getOneOffOrderingBM6Price() {
        return oneOffOrderingBM6Price;
    }

    public void setOneOffOrderingBM6Price(Double oneOffOrderingBM6Price) {
        this.oneOffOrderingBM6Price = oneOffOrderingBM6Price;
    }

    /**
     * Returns null rather than 0 when weekly usage is unset, so a caller that unboxes the result
     * to int without a null check gets a NullPointerException.
     */
    public Integer getWeeklyUsage() {
        return weeklyUsage;
    }

    public void setWeeklyUsage(Integer weeklyUsage) {
        this.weeklyUsage = weeklyUsage;
    }

    public int getSrcMethod() {
        return srcMethod;
    }

    public void setSrcMethod(int srcMethod) {
        this.srcMethod = srcMethod;
    }

    public int getChargeWashesOnlyForCOG() {
        return chargeWashesOnlyForCOG;
    }

    /**
     * Takes an int, not a boolean, despite the flag-like name; any int value is stored unchecked.
     */
    public void setChargeWashesOnlyForCOG(int chargeWashesOnlyForCOG) {
        this.chargeWashesOnlyForCOG = chargeWashesOnlyForCOG;
    }
}
