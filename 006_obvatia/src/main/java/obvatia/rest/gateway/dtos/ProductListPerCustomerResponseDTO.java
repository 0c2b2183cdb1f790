/*
 * Holds one row of a per-customer product list as returned through the gateway, with the settings
 * the request bean carries plus description text for the product, finishing method and size
 * definition, a row id and a type of merchandise. Every field is private with a getter and setter
 * that only read or assign it, so fields are independent and can be filled in any order. Numbers
 * and flags are primitives that start at 0, 0L, 0.0f or false. Strings and the single nested
 * price, discount, delivery-day and mat color objects start null.
 */
package obvatia.rest.gateway.dtos;

/**
 * Unlike the two request classes it extends nothing; with no constructor declared Java supplies
 * the no-argument one, so a new row reports zero or false for every numeric and flag field that is
 * never set.
 */
public class ProductListPerCustomerResponseDTO {

    private boolean autoReplAfterLifeTime;
    private boolean autoReplacementDifference;
    private boolean automaticSales;
    /**
     * A primitive int, so it cannot be null; copying from the request bean's Integer needs a null
     * check or a default, because unboxing null throws NullPointerException.
     */
    private int billingMethod;
    private boolean budgetRelevant;
    private boolean changesPerWeek;
    private boolean chargeOveruse;
    private boolean chargeRentInActiveSeason;
    private boolean chargeResValueNewOnly;
    private int chargeWashOnlyForCOG;
    private int chargeWashesPack;
    private boolean cleanCount;
    private boolean codeUniquely;
    /**
     * Integer-valued settings such as this one are ints here, so each reads 0 rather than null
     * when the source had no value.
     */
    private int customBundleQuantity;
    private String customCode;
    private String customDescription;
    private boolean customerRelated;
    /**
     * Both dates are primitive longs, so an absent date reads as 0 and cannot be told from a
     * stored 0.
     */
    private long dateActive;
    private long dateInactive;
    private String deeDeliverySchemeCode;
    private int delayedEvenExchange;
    private boolean deliverReplacementQty;
    /**
     * Primitive here, while the request bean uses a Boolean wrapper; a null there has to become
     * true or false before it can be stored, and false is what this field shows when nothing is
     * set.
     */
    private boolean depositStockAllowed;
    private int depositStockChargePercentage;
    private String depositStockLocation;
    /**
     * A long, so a row without a number reports 0, and leading zeros of a written code are not
     * kept.
     */
    private long eanNumber;
    private String emblemTemplateCode;
    private String finishingCode;
    private String finishingMethodCode;
    /**
     * Description text with no field in the request class, like productDesc and sizeDefinitionDesc
     * below; it stays null unless its setter is called.
     */
    private String finishingMethodDesc;
    private int freeQtyFrequency;
    private String gainCompetitorCode;
    private String gainReasonCode;
    private int imageCare;
    /**
     * A float where the request bean uses Double, so values narrow to about seven significant
     * digits: 1234567.89 is kept as 1234567.875.
     */
    private float imageCarePrice;
    private boolean invWashOnSoilCount;
    private int inventoryBillingType;
    private boolean invoiceFrequencyRelatedRentPrice;
    private String location;
    private String lossCompetitorCode;
    private String lossReasonCode;
    /**
     * Mat dimensions, backing, border width, shape and thickness are plain ints with no unit fixed
     * here, each 0 until set.
     */
    private int matActualLength;
    private int matActualWidth;
    private int matBacking;
    private String matBorderMaterial;
    private int matBorderWidth;
    private String matColorPaletteBackground;
    private String matColorPaletteLogo;
    /**
     * One MatColorTypeDTO instead of the list the request carries, so a row holds at most one
     * color entry, and null when none is set.
     */
    private MatColorTypeDTO matColorType;
    private int matCustomizationReason;
    private int matDirection;
    private String matGradeCode;
    private String matLogoFilePathOriginal;
    private String matLogoFilePathProduction;
    private int matOrderingInfoType;
    private int matShape;
    private long matSupplierNumber;
    private int matThickness;
    /**
     * The limits from maxWashes to minimumQuantity are unrelated ints; nothing checks that a
     * minimum is not above a maximum.
     */
    private int maxWashes;
    private int minTurnAround;
    private int minimumFrequency;
    private int minimumQuantity;
    private int numberWashesSpecialTreatment;
    private boolean onSiteInventoryCount;
    private int percAfterDepreciation;
    private int priceUsage;
    private String productCode;
    /**
     * A single delivery-day object, against a list in the request bean; null when absent.
     */
    private ProductDeliveryDayTypeDTO productDeliveryDayType;
    private String productDesc;
    /**
     * Row identifier with no field of this name in either request class; as a primitive long it
     * reads 0 when never set, so a stored 0 and an unset id look the same.
     */
    private long productListPerCustomerID;
    private int qtyFreeOfCharge;
    private String remark;
    /**
     * Rent discount, rent price, replacement price and sales price are each one nested object
     * here, each null until set.
     */
    private RentDiscountTypeDTO rentDiscountType;
    private boolean rentPricePerFrequency;
    private RentPriceTypeDTO rentPriceType;
    private ReplacementPriceTypeDTO replacementPriceType;
    private String residualValueSchemeCode;
    private boolean returnStockAllowed;
    /**
     * A long, so values above the int limit of 2147483647 fit; it reads 0L when unset.
     */
    private long salesEmployeeNumber;
    private SalesPriceTypeDTO salesPriceType;
    private String seasonTypeCode;
    private int seasonalRent;
    private String sizeDefinitionCode;
    /**
     * Kept alongside sizeDefinitionCode; the class does not check that the text belongs to the
     * code.
     */
    private String sizeDefinitionDesc;
    private int soilCountMethod;
    /**
     * soilWeight and the two src percentages are floats, so fractions fit but exact decimals may
     * not: 0.1f == 0.1 is false in Java because the nearest float and nearest double to 0.1
     * differ.
     */
    private float soilWeight;
    private int specificPutUpType;
    private int srcChargeRent;
    private int srcFrequency;
    private int srcMethod;
    private float srcPercInventory;
    private float srcPercSoilCount;
    private int srcQuantity;
    private boolean straightEvenExchange;
    /**
     * An int here but an Integer in ProductListPerCustomerRequestParamDTO, so a null filter value
     * there has no direct counterpart in a row.
     */
    private int typeOfMerchandise;
    /**
     * Wash discount and wash price are single nested objects, null until set.
     */
    private WashDiscountTypeDTO washDiscountType;
    private WashPriceTypeDTO washPriceType;
    private String washingProcessCode;
    private int wearerGarmentsBudgetValue;
    private int weeklyUsage;

    /**
     * Flag getters return false until the matching setter is called with true.
     */
    public boolean isAutoReplAfterLifeTime() {

        return autoReplAfterLifeTime;
    } //method closure

    public void setAutoReplAfterLifeTime(final boolean autoReplAfterLifeTime) {

        this.autoReplAfterLifeTime = autoReplAfterLifeTime;
    } //method closure

    public boolean isAutoReplacementDifference() {

        return autoReplacementDifference;
    } //method closure

    public void setAutoReplacementDifference(final boolean autoReplacementDifference) {

        this.autoReplacementDifference = autoReplacementDifference;
    } //method closure

    public boolean isAutomaticSales() {

        return automaticSales;
    } //method closure

    public void setAutomaticSales(final boolean automaticSales) {

        this.automaticSales = automaticSales;
    } //method closure

    /**
     * Returns 0 when no value was set; callers cannot tell that case from a stored 0.
     */
    public int getBillingMethod() {

        return billingMethod;
    } //method closure

    public void setBillingMethod(final int billingMethod) {

        this.billingMethod = billingMethod;
    } //method closure

    public boolean isBudgetRelevant() {

        return budgetRelevant;
    } //method closure

    public void setBudgetRelevant(final boolean budgetRelevant) {

        this.budgetRelevant = budgetRelevant;
    } //method closure

    public boolean isChangesPerWeek() {

        return changesPerWeek;
    } //method closure

    public void setChangesPerWeek(final boolean changesPerWeek) {

        this.changesPerWeek = changesPerWeek;
    } //method closure

    public boolean isChargeOveruse() {

        return chargeOveruse;
    } //method closure

    public void setChargeOveruse(final boolean chargeOveruse) {

        this.chargeOveruse = chargeOveruse;
    } //method closure

    public boolean isChargeRentInActiveSeason() {

        return chargeRentInActiveSeason;
    } //method closure

    public void setChargeRentInActiveSeason(final boolean chargeRentInActiveSeason) {

        this.chargeRentInActiveSeason = chargeRentInActiveSeason;
    } //method closure

    public boolean isChargeResValueNewOnly() {

        return chargeResValueNewOnly;
    } //method closure

    public void setChargeResValueNewOnly(final boolean chargeResValueNewOnly) {

        this.chargeResValueNewOnly = chargeResValueNewOnly;
    } //method closure

    /**
     * Returns an int that is not limited to 0 and 1, whatever the name suggests.
     */
    public int getChargeWashOnlyForCOG() {

        return chargeWashOnlyForCOG;
    } //method closure

    public void setChargeWashOnlyForCOG(final int chargeWashOnlyForCOG) {

        this.chargeWashOnlyForCOG = chargeWashOnlyForCOG;
    } //method closure

    public int getChargeWashesPack() {

        return chargeWashesPack;
    } //method closure

    public void setChargeWashesPack(final int chargeWashesPack) {

        this.chargeWashesPack = chargeWashesPack;
    } //method closure

    public boolean isCleanCount() {

        return cleanCount;
    } //method closure

    public void setCleanCount(final boolean cleanCount) {

        this.cleanCount = cleanCount;
    } //method closure

    public boolean isCodeUniquely() {

        return codeUniquely;
    } //method closure

    public void setCodeUniquely(final boolean codeUniquely) {

        this.codeUniquely = codeUniquely;
    } //method closure

    public int getCustomBundleQuantity() {

        return customBundleQuantity;
    } //method closure

    public void setCustomBundleQuantity(final int customBundleQuantity) {

        this.customBundleQuantity = customBundleQuantity;
    } //method closure

    public String getCustomCode() {

        return customCode;
    } //method closure

    public void setCustomCode(final String customCode) {

        this.customCode = customCode;
    } //method closure

    public String getCustomDescription() {

        return customDescription;
    } //method closure

    public void setCustomDescription(final String customDescription) {

        this.customDescription = customDescription;
    } //method closure

    public boolean isCustomerRelated() {

        return customerRelated;
    } //method closure

    public void setCustomerRelated(final boolean customerRelated) {

        this.customerRelated = customerRelated;
    } //method closure

    /**
     * Returns 0L when no date was set.
     */
    public long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public String getDeeDeliverySchemeCode() {

        return deeDeliverySchemeCode;
    } //method closure

    public void setDeeDeliverySchemeCode(final String deeDeliverySchemeCode) {

        this.deeDeliverySchemeCode = deeDeliverySchemeCode;
    } //method closure

    public int getDelayedEvenExchange() {

        return delayedEvenExchange;
    } //method closure

    public void setDelayedEvenExchange(final int delayedEvenExchange) {

        this.delayedEvenExchange = delayedEvenExchange;
    } //method closure

    public boolean isDeliverReplacementQty() {

        return deliverReplacementQty;
    } //method closure

    public void setDeliverReplacementQty(final boolean deliverReplacementQty) {

        this.deliverReplacementQty = deliverReplacementQty;
    } //method closure

    /**
     * Returns a primitive, so there is no null here even when the source value was unknown.
     */
    public boolean isDepositStockAllowed() {

        return depositStockAllowed;
    } //method closure

    /**
     * Takes a primitive boolean; passing the request bean's Boolean straight in auto-unboxes it
     * and throws NullPointerException if it is null.
     */
    public void setDepositStockAllowed(final boolean depositStockAllowed) {

        this.depositStockAllowed = depositStockAllowed;
    } //method closure

    public int getDepositStockChargePercentage() {

        return depositStockChargePercentage;
    } //method closure

    public void setDepositStockChargePercentage(final int depositStockChargePercentage) {

        this.depositStockChargePercentage = depositStockChargePercentage;
    } //method closure

    public String getDepositStockLocation() {

        return depositStockLocation;
    } //method closure

    public void setDepositStockLocation(final String depositStockLocation) {

        this.depositStockLocation = depositStockLocation;
    } //method closure

    /**
     * Returns the number as a long; formatting it back to a fixed-width code is left to the
     * caller.
     */
    public long getEanNumber() {

        return eanNumber;
    } //method closure

    public void setEanNumber(final long eanNumber) {

        this.eanNumber = eanNumber;
    } //method closure

    public String getEmblemTemplateCode() {

        return emblemTemplateCode;
    } //method closure

    public void setEmblemTemplateCode(final String emblemTemplateCode) {

        this.emblemTemplateCode = emblemTemplateCode;
    } //method closure

    public String getFinishingCode() {

        return finishingCode;
    } //method closure

    public void setFinishingCode(final String finishingCode) {

        this.finishingCode = finishingCode;
    } //method closure

    public String getFinishingMethodCode() {

        return finishingMethodCode;
    } //method closure

    public void setFinishingMethodCode(final String finishingMethodCode) {

        this.finishingMethodCode = finishingMethodCode;
    } //method closure

    /**
     * Returns null unless setFinishingMethodDesc was called.
     */
    public String getFinishingMethodDesc() {

        return finishingMethodDesc;
    } //method closure

    public void setFinishingMethodDesc(final String finishingMethodDesc) {

        this.finishingMethodDesc = finishingMethodDesc;
    } //method closure

    public int getFreeQtyFrequency() {

        return freeQtyFrequency;
    } //method closure

    public void setFreeQtyFrequency(final int freeQtyFrequency) {

        this.freeQtyFrequency = freeQtyFrequency;
    } //method closure

    public String getGainCompetitorCode() {

        return gainCompetitorCode;
    } //method closure

    public void setGainCompetitorCode(final String gainCompetitorCode) {

        this.gainCompetitorCode = gainCompetitorCode;
    } //method closure

    public String getGainReasonCode() {

        return gainReasonCode;
    } //method closure

    public void setGainReasonCode(final String gainReasonCode) {

        this.gainReasonCode = gainReasonCode;
    } //method closure

    public int getImageCare() {

        return imageCare;
    } //method closure

    public void setImageCare(final int imageCare) {

        this.imageCare = imageCare;
    } //method closure

    /**
     * Returns the float as stored; widening it shows the binary value, so (double) 0.1f is
     * 0.10000000149011612.
     */
    public float getImageCarePrice() {

        return imageCarePrice;
    } //method closure

    /**
     * Accepts any float, including negative values and NaN; a Double from the request needs
     * floatValue() and a prior null check.
     */
    public void setImageCarePrice(final float imageCarePrice) {

        this.imageCarePrice = imageCarePrice;
    } //method closure

    public boolean isInvWashOnSoilCount() {

        return invWashOnSoilCount;
    } //method closure

    public void setInvWashOnSoilCount(final boolean invWashOnSoilCount) {

        this.invWashOnSoilCount = invWashOnSoilCount;
    } //method closure

    public int getInventoryBillingType() {

        return inventoryBillingType;
    } //method closure

    public void setInventoryBillingType(final int inventoryBillingType) {

        this.inventoryBillingType = inventoryBillingType;
    } //method closure

    public boolean isInvoiceFrequencyRelatedRentPrice() {

        return invoiceFrequencyRelatedRentPrice;
    } //method closure

    public void setInvoiceFrequencyRelatedRentPrice(final boolean invoiceFrequencyRelatedRentPrice) {

        this.invoiceFrequencyRelatedRentPrice = invoiceFrequencyRelatedRentPrice;
    } //method closure

    public String getLocation() {

        return location;
    } //method closure

    public void setLocation(final String location) {

        this.location = location;
    } //method closure

    public String getLossCompetitorCode() {

        return lossCompetitorCode;
    } //method closure

    public void setLossCompetitorCode(final String lossCompetitorCode) {

        this.lossCompetitorCode = lossCompetitorCode;
    } //method closure

    public String getLossReasonCode() {

        return lossReasonCode;
    } //method closure

    public void setLossReasonCode(final String lossReasonCode) {

        this.lossReasonCode = lossReasonCode;
    } //method closure

    /**
     * Returns 0 until set; no unit or lower bound is applied.
     */
    public int getMatActualLength() {

        return matActualLength;
    } //method closure

    public void setMatActualLength(final int matActualLength) {

        this.matActualLength = matActualLength;
    } //method closure

    public int getMatActualWidth() {

        return matActualWidth;
    } //method closure

    public void setMatActualWidth(final int matActualWidth) {

        this.matActualWidth = matActualWidth;
    } //method closure

    public int getMatBacking() {

        return matBacking;
    } //method closure

    public void setMatBacking(final int matBacking) {

        this.matBacking = matBacking;
    } //method closure

    public String getMatBorderMaterial() {

        return matBorderMaterial;
    } //method closure

    public void setMatBorderMaterial(final String matBorderMaterial) {

        this.matBorderMaterial = matBorderMaterial;
    } //method closure

    public int getMatBorderWidth() {

        return matBorderWidth;
    } //method closure

    public void setMatBorderWidth(final int matBorderWidth) {

        this.matBorderWidth = matBorderWidth;
    } //method closure

    public String getMatColorPaletteBackground() {

        return matColorPaletteBackground;
    } //method closure

    public void setMatColorPaletteBackground(final String matColorPaletteBackground) {

        this.matColorPaletteBackground = matColorPaletteBackground;
    } //method closure

    public String getMatColorPaletteLogo() {

        return matColorPaletteLogo;
    } //method closure

    public void setMatColorPaletteLogo(final String matColorPaletteLogo) {

        this.matColorPaletteLogo = matColorPaletteLogo;
    } //method closure

    /**
     * Returns the stored object itself, not a copy, so changes made through it alter this row.
     */
    public MatColorTypeDTO getMatColorType() {

        return matColorType;
    } //method closure

    /**
     * Keeps the reference passed in, so the caller and this row then share one MatColorTypeDTO.
     */
    public void setMatColorType(final MatColorTypeDTO matColorType) {

        this.matColorType = matColorType;
    } //method closure

    public int getMatCustomizationReason() {

        return matCustomizationReason;
    } //method closure

    public void setMatCustomizationReason(final int matCustomizationReason) {

        this.matCustomizationReason = matCustomizationReason;
    } //method closure

    public int getMatDirection() {

        return matDirection;
    } //method closure

    public void setMatDirection(final int matDirection) {

        this.matDirection = matDirection;
    } //method closure

    public String getMatGradeCode() {

        return matGradeCode;
    } //method closure

    public void setMatGradeCode(final String matGradeCode) {

        this.matGradeCode = matGradeCode;
    } //method closure

    public String getMatLogoFilePathOriginal() {

        return matLogoFilePathOriginal;
    } //method closure

    public void setMatLogoFilePathOriginal(final String matLogoFilePathOriginal) {

        this.matLogoFilePathOriginal = matLogoFilePathOriginal;
    } //method closure

    public String getMatLogoFilePathProduction() {

        return matLogoFilePathProduction;
    } //method closure

    public void setMatLogoFilePathProduction(final String matLogoFilePathProduction) {

        this.matLogoFilePathProduction = matLogoFilePathProduction;
    } //method closure

    public int getMatOrderingInfoType() {

        return matOrderingInfoType;
    } //method closure

    public void setMatOrderingInfoType(final int matOrderingInfoType) {

        this.matOrderingInfoType = matOrderingInfoType;
    } //method closure

    public int getMatShape() {

        return matShape;
    } //method closure

    public void setMatShape(final int matShape) {

        this.matShape = matShape;
    } //method closure

    /**
     * Returns 0L when no supplier number was set.
     */
    public long getMatSupplierNumber() {

        return matSupplierNumber;
    } //method closure

    public void setMatSupplierNumber(final long matSupplierNumber) {

        this.matSupplierNumber = matSupplierNumber;
    } //method closure

    public int getMatThickness() {

        return matThickness;
    } //method closure

    public void setMatThickness(final int matThickness) {

        this.matThickness = matThickness;
    } //method closure

    public int getMaxWashes() {

        return maxWashes;
    } //method closure

    public void setMaxWashes(final int maxWashes) {

        this.maxWashes = maxWashes;
    } //method closure

    public int getMinTurnAround() {

        return minTurnAround;
    } //method closure

    public void setMinTurnAround(final int minTurnAround) {

        this.minTurnAround = minTurnAround;
    } //method closure

    public int getMinimumFrequency() {

        return minimumFrequency;
    } //method closure

    public void setMinimumFrequency(final int minimumFrequency) {

        this.minimumFrequency = minimumFrequency;
    } //method closure

    public int getMinimumQuantity() {

        return minimumQuantity;
    } //method closure

    public void setMinimumQuantity(final int minimumQuantity) {

        this.minimumQuantity = minimumQuantity;
    } //method closure

    public int getNumberWashesSpecialTreatment() {

        return numberWashesSpecialTreatment;
    } //method closure

    public void setNumberWashesSpecialTreatment(final int numberWashesSpecialTreatment) {

        this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
    } //method closure

    public boolean isOnSiteInventoryCount() {

        return onSiteInventoryCount;
    } //method closure

    public void setOnSiteInventoryCount(final boolean onSiteInventoryCount) {

        this.onSiteInventoryCount = onSiteInventoryCount;
    } //method closure

    public int getPercAfterDepreciation() {

        return percAfterDepreciation;
    } //method closure

    public void setPercAfterDepreciation(final int percAfterDepreciation) {

        this.percAfterDepreciation = percAfterDepreciation;
    } //method closure

    public int getPriceUsage() {

        return priceUsage;
    } //method closure

    public void setPriceUsage(final int priceUsage) {

        this.priceUsage = priceUsage;
    } //method closure

    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public ProductDeliveryDayTypeDTO getProductDeliveryDayType() {

        return productDeliveryDayType;
    } //method closure

    public void setProductDeliveryDayType(final ProductDeliveryDayTypeDTO productDeliveryDayType) {

        this.productDeliveryDayType = productDeliveryDayType;
    } //method closure

    /**
     * Returns null unless a product description was set.
     */
    public String getProductDesc() {

        return productDesc;
    } //method closure

    public void setProductDesc(final String productDesc) {

        this.productDesc = productDesc;
    } //method closure

    /**
     * Returns 0 when the id was never set.
     */
    public long getProductListPerCustomerID() {

        return productListPerCustomerID;
    } //method closure

    /**
     * Any long is accepted, including 0 and negative values.
     */
    public void setProductListPerCustomerID(final long productListPerCustomerID) {

        this.productListPerCustomerID = productListPerCustomerID;
    } //method closure

    public int getQtyFreeOfCharge() {

        return qtyFreeOfCharge;
    } //method closure

    public void setQtyFreeOfCharge(final int qtyFreeOfCharge) {

        this.qtyFreeOfCharge = qtyFreeOfCharge;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    /**
     * Nested getters return the live object or null, so test for null before reading its fields.
     */
    public RentDiscountTypeDTO getRentDiscountType() {

        return rentDiscountType;
    } //method closure

    public void setRentDiscountType(final RentDiscountTypeDTO rentDiscountType) {

        this.rentDiscountType = rentDiscountType;
    } //method closure

    public boolean isRentPricePerFrequency() {

        return rentPricePerFrequency;
    } //method closure

    public void setRentPricePerFrequency(final boolean rentPricePerFrequency) {

        this.rentPricePerFrequency = rentPricePerFrequency;
    } //method closure

    /**
     * Returns the single rent price object, shared with whoever passed it to the setter.
     */
    public RentPriceTypeDTO getRentPriceType() {

        return rentPriceType;
    } //method closure

    public void setRentPriceType(final RentPriceTypeDTO rentPriceType) {

        this.rentPriceType = rentPriceType;
    } //method closure

    public ReplacementPriceTypeDTO getReplacementPriceType() {

        return replacementPriceType;
    } //method closure

    public void setReplacementPriceType(final ReplacementPriceTypeDTO replacementPriceType) {

        this.replacementPriceType = replacementPriceType;
    } //method closure

    public String getResidualValueSchemeCode() {

        return residualValueSchemeCode;
    } //method closure

    public void setResidualValueSchemeCode(final String residualValueSchemeCode) {

        this.residualValueSchemeCode = residualValueSchemeCode;
    } //method closure

    public boolean isReturnStockAllowed() {

        return returnStockAllowed;
    } //method closure

    public void setReturnStockAllowed(final boolean returnStockAllowed) {

        this.returnStockAllowed = returnStockAllowed;
    } //method closure

    public long getSalesEmployeeNumber() {

        return salesEmployeeNumber;
    } //method closure

    public void setSalesEmployeeNumber(final long salesEmployeeNumber) {

        this.salesEmployeeNumber = salesEmployeeNumber;
    } //method closure

    public SalesPriceTypeDTO getSalesPriceType() {

        return salesPriceType;
    } //method closure

    public void setSalesPriceType(final SalesPriceTypeDTO salesPriceType) {

        this.salesPriceType = salesPriceType;
    } //method closure

    public String getSeasonTypeCode() {

        return seasonTypeCode;
    } //method closure

    public void setSeasonTypeCode(final String seasonTypeCode) {

        this.seasonTypeCode = seasonTypeCode;
    } //method closure

    /**
     * Returns 0 when unset, the same as an explicit 0.
     */
    public int getSeasonalRent() {

        return seasonalRent;
    } //method closure

    public void setSeasonalRent(final int seasonalRent) {

        this.seasonalRent = seasonalRent;
    } //method closure

    public String getSizeDefinitionCode() {

        return sizeDefinitionCode;
    } //method closure

    public void setSizeDefinitionCode(final String sizeDefinitionCode) {

        this.sizeDefinitionCode = sizeDefinitionCode;
    } //method closure

    public String getSizeDefinitionDesc() {

        return sizeDefinitionDesc;
    } //method closure

    public void setSizeDefinitionDesc(final String sizeDefinitionDesc) {

        this.sizeDefinitionDesc = sizeDefinitionDesc;
    } //method closure

    public int getSoilCountMethod() {

        return soilCountMethod;
    } //method closure

    public void setSoilCountMethod(final int soilCountMethod) {

        this.soilCountMethod = soilCountMethod;
    } //method closure

    /**
     * Returns 0.0f when unset.
     */
    public float getSoilWeight() {

        return soilWeight;
    } //method closure

    public void setSoilWeight(final float soilWeight) {

        this.soilWeight = soilWeight;
    } //method closure

    public int getSpecificPutUpType() {

        return specificPutUpType;
    } //method closure

    public void setSpecificPutUpType(final int specificPutUpType) {

        this.specificPutUpType = specificPutUpType;
    } //method closure

    /**
     * Returns the stored int; it is not checked against srcMethod or any other src field.
     */
    public int getSrcChargeRent() {

        return srcChargeRent;
    } //method closure

    public void setSrcChargeRent(final int srcChargeRent) {

        this.srcChargeRent = srcChargeRent;
    } //method closure

    public int getSrcFrequency() {

        return srcFrequency;
    } //method closure

    public void setSrcFrequency(final int srcFrequency) {

        this.srcFrequency = srcFrequency;
    } //method closure

    public int getSrcMethod() {

        return srcMethod;
    } //method closure

    public void setSrcMethod(final int srcMethod) {

        this.srcMethod = srcMethod;
    } //method closure

    /**
     * Returns the float percentage as stored; no scaling between a 0 to 100 value and a fraction
     * happens here.
     */
    public float getSrcPercInventory() {

        return srcPercInventory;
    } //method closure

    public void setSrcPercInventory(final float srcPercInventory) {

        this.srcPercInventory = srcPercInventory;
    } //method closure

    public float getSrcPercSoilCount() {

        return srcPercSoilCount;
    } //method closure

    public void setSrcPercSoilCount(final float srcPercSoilCount) {

        this.srcPercSoilCount = srcPercSoilCount;
    } //method closure

    public int getSrcQuantity() {

        return srcQuantity;
    } //method closure

    public void setSrcQuantity(final int srcQuantity) {

        this.srcQuantity = srcQuantity;
    } //method closure

    /**
     * Returns false unless set to true; unlike the request's Integer delayedEvenExchange this has
     * only two states.
     */
    public boolean isStraightEvenExchange() {

        return straightEvenExchange;
    } //method closure

    public void setStraightEvenExchange(final boolean straightEvenExchange) {

        this.straightEvenExchange = straightEvenExchange;
    } //method closure

    /**
     * Returns 0 when unset, which callers cannot tell apart from a stored 0.
     */
    public int getTypeOfMerchandise() {

        return typeOfMerchandise;
    } //method closure

    public void setTypeOfMerchandise(final int typeOfMerchandise) {

        this.typeOfMerchandise = typeOfMerchandise;
    } //method closure

    public WashDiscountTypeDTO getWashDiscountType() {

        return washDiscountType;
    } //method closure

    public void setWashDiscountType(final WashDiscountTypeDTO washDiscountType) {

        this.washDiscountType = washDiscountType;
    } //method closure

    /**
     * Returns the single wash price object or null.
     */
    public WashPriceTypeDTO getWashPriceType() {

        return washPriceType;
    } //method closure

    public void setWashPriceType(final WashPriceTypeDTO washPriceType) {

        this.washPriceType = washPriceType;
    } //method closure

    public String getWashingProcessCode() {

        return washingProcessCode;
    } //method closure

    public void setWashingProcessCode(final String washingProcessCode) {

        this.washingProcessCode = washingProcessCode;
    } //method closure

    public int getWearerGarmentsBudgetValue() {

        return wearerGarmentsBudgetValue;
    } //method closure

    public void setWearerGarmentsBudgetValue(final int wearerGarmentsBudgetValue) {

        this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
    } //method closure

    /**
     * Returns 0 until set; the int range tops out at 2147483647, and the setter accepts negative
     * values too.
     */
    public int getWeeklyUsage() {

        return weeklyUsage;
    } //method closure

    /**
     * Like every setter in the class it only assigns, so a second call replaces the first value.
     */
    public void setWeeklyUsage(final int weeklyUsage) {

        this.weeklyUsage = weeklyUsage;
    } //method closure
}//class closure
