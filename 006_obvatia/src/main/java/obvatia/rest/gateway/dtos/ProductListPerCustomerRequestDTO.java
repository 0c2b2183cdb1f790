/*
 * Carries the fields of one per-customer product list entry as a plain bean, adding product,
 * pricing, mat and wash settings to whatever GatewayRequestDTO already holds. Every member is a
 * private field with a matching getter and setter, and no method reads any field but its own, so
 * values can be set in any order and no call depends on another. Numbers and most codes are
 * wrapper types or Strings that start as null. Price, discount, delivery-day and mat color data
 * are lists of nested DTOs. All flags but one are primitive booleans that start false, and nothing
 * is validated, converted or copied on the way in or out.
 */
package obvatia.rest.gateway.dtos;

import java.util.List;

/**
 * No constructor is declared, so Java supplies the no-argument one, and nothing here overrides or
 * calls a GatewayRequestDTO method; a new instance starts with every wrapper, String and list
 * field null and every primitive flag false.
 */
public class ProductListPerCustomerRequestDTO extends GatewayRequestDTO {

    /**
     * As an Integer this starts null and stays null until its setter runs, so a reader can tell a
     * value that was never supplied from an explicit 0, which a primitive int could not show.
     */
    private Integer billingMethod;
    /**
     * Typed Integer although it reads like a flag; the setter accepts any int or null, and nothing
     * in the class limits it to 0 and 1.
     */
    private Integer chargeWashOnlyForCOG;
    private Integer chargeWashesPack;
    private Integer customBundleQuantity;
    private String customCode;
    private String customDescription;
    /**
     * Both date fields are plain Long numbers with no unit or format fixed here; the class does
     * not compare them, so a pair whose dateInactive is lower than dateActive, or one left null,
     * is kept exactly as given.
     */
    private Long dateActive;
    private Long dateInactive;
    private String deeDeliverySchemeCode;
    /**
     * An Integer, while the related straightEvenExchange further down is a primitive boolean, so
     * this one can be null or any number and that one only true or false.
     */
    private Integer delayedEvenExchange;
    /**
     * Holds whole numbers only, so a rate such as 12.5 cannot be stored here, unlike the Float
     * percentages srcPercInventory and srcPercSoilCount below; no range such as 0 to 100 is
     * enforced.
     */
    private Integer depositStockChargePercentage;
    private String depositStockLocation;
    /**
     * Stored as a number, so leading zeros are not kept: a code written as 0123 comes back as 123.
     * A Long holds up to 19 decimal digits.
     */
    private Long eanNumber;
    private String emblemTemplateCode;
    private String finishingCode;
    private String finishingMethodCode;
    private Integer freeQtyFrequency;
    private String gainCompetitorCode;
    private String gainReasonCode;
    private Integer imageCare;
    /**
     * The one Double in the class; the response DTO keeps the same value as a float, so mapping
     * across needs a null check and floatValue(), and precision drops to about seven significant
     * digits.
     */
    private Double imageCarePrice;
    private Integer inventoryBillingType;
    private String location;
    private String lossCompetitorCode;
    private String lossReasonCode;
    private Integer matActualLength;
    private Integer matActualWidth;
    private Integer matBacking;
    private String matBorderMaterial;
    private Integer matBorderWidth;
    private String matColorPaletteBackground;
    private String matColorPaletteLogo;
    /**
     * Like the other List fields, this holds whatever list reference the setter receives, not a
     * copy; null and an empty list stay distinct, null meaning no list was set and an empty list
     * meaning one was set with no elements.
     */
    private List<MatColorTypeDTO> matColorType;
    private Integer matCustomizationReason;
    private Integer matDirection;
    private String matGradeCode;
    private String matLogoFilePathOriginal;
    private String matLogoFilePathProduction;
    private Integer matOrderingInfoType;
    private Integer matShape;
    private Long matSupplierNumber;
    private Integer matThickness;
    /**
     * The limits from maxWashes to minimumQuantity are independent Integers; nothing checks that a
     * minimum is below a maximum or that any of them is positive.
     */
    private Integer maxWashes;
    private Integer minTurnAround;
    private Integer minimumFrequency;
    private Integer minimumQuantity;
    private Integer numberWashesSpecialTreatment;
    private Integer percAfterDepreciation;
    private Integer priceUsage;
    private String productCode;
    /**
     * A list here but a single ProductDeliveryDayTypeDTO in the response DTO, so mapping from one
     * to the other has to pick an element, or build a list of one going the other way.
     */
    private List<ProductDeliveryDayTypeDTO> productDeliveryDayType;
    private Integer qtyFreeOfCharge;
    private String remark;
    /**
     * Rent discount, rent price and replacement price entries each travel as a separate list, and
     * nothing in this class keeps the three lists in step or checks them for duplicate entries.
     */
    private List<RentDiscountTypeDTO> rentDiscountType;
    private List<RentPriceTypeDTO> rentPriceType;
    private List<ReplacementPriceTypeDTO> replacementPriceType;
    private String residualValueSchemeCode;
    /**
     * A Long rather than an Integer, so values above 2147483647 fit, as they do for
     * matSupplierNumber.
     */
    private Long salesEmployeeNumber;
    /**
     * Sales prices follow the same list pattern, while the response DTO holds one
     * SalesPriceTypeDTO per row.
     */
    private List<SalesPriceTypeDTO> salesPriceType;
    private String seasonTypeCode;
    /**
     * seasonalRent is an Integer and seasonTypeCode a String; the class does not require either
     * one when the other is set.
     */
    private Integer seasonalRent;
    private String sizeDefinitionCode;
    private Integer soilCountMethod;
    /**
     * Float, not Double, so a weight keeps about seven significant digits; a value like 1234.5678
     * is stored as the nearest float, not exactly.
     */
    private Float soilWeight;
    private Integer specificPutUpType;
    private Integer srcChargeRent;
    private Integer srcFrequency;
    private Integer srcMethod;
    /**
     * Both src percentages are Floats and can carry fractions, unlike the Integer src quantity,
     * frequency, method and charge fields around them; the class does not tie any of these values
     * together.
     */
    private Float srcPercInventory;
    private Float srcPercSoilCount;
    private Integer srcQuantity;
    /**
     * Wash discounts and wash prices are separate lists here, while the response DTO holds one
     * WashDiscountTypeDTO and one WashPriceTypeDTO per row.
     */
    private List<WashDiscountTypeDTO> washDiscountType;
    private List<WashPriceTypeDTO> washPriceType;
    private String washingProcessCode;
    private Integer wearerGarmentsBudgetValue;
    private Integer weeklyUsage;
    /**
     * From here on the flags are primitive booleans: each starts false and cannot be null, so an
     * unset flag looks the same as one explicitly set to false.
     */
    private boolean autoReplAfterLifeTime;
    private boolean autoReplacementDifference;
    private boolean automaticSales;
    private boolean budgetRelevant;
    private boolean changesPerWeek;
    private boolean chargeOveruse;
    private boolean chargeRentInActiveSeason;
    private boolean chargeResValueNewOnly;
    private boolean cleanCount;
    private boolean codeUniquely;
    private boolean customerRelated;
    private boolean deliverReplacementQty;
    /**
     * The only flag declared as a Boolean wrapper, so of all the flags it alone can also be null,
     * standing for no value supplied, besides true and false.
     */
    private Boolean depositStockAllowed;
    private boolean invWashOnSoilCount;
    private boolean invoiceFrequencyRelatedRentPrice;
    private boolean onSiteInventoryCount;
    private boolean rentPricePerFrequency;
    private boolean returnStockAllowed;
    private boolean straightEvenExchange;

    /**
     * Returns the field as stored, possibly null; unboxing it into an int, as passing it to the
     * response DTO's setBillingMethod(int) would, throws NullPointerException when it was never
     * set.
     */
    public Integer getBillingMethod() {

        return billingMethod;
    } //method closure

    /**
     * Stores the argument as given, with no range check; passing null returns the field to its
     * unset state.
     */
    public void setBillingMethod(final Integer billingMethod) {

        this.billingMethod = billingMethod;
    } //method closure

    public Integer getChargeWashOnlyForCOG() {

        return chargeWashOnlyForCOG;
    } //method closure

    public void setChargeWashOnlyForCOG(final Integer chargeWashOnlyForCOG) {

        this.chargeWashOnlyForCOG = chargeWashOnlyForCOG;
    } //method closure

    public Integer getChargeWashesPack() {

        return chargeWashesPack;
    } //method closure

    public void setChargeWashesPack(final Integer chargeWashesPack) {

        this.chargeWashesPack = chargeWashesPack;
    } //method closure

    public Integer getCustomBundleQuantity() {

        return customBundleQuantity;
    } //method closure

    public void setCustomBundleQuantity(final Integer customBundleQuantity) {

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

    /**
     * Returns the raw Long, null when unset; no conversion to a date or time type happens here.
     */
    public Long getDateActive() {

        return dateActive;
    } //method closure

    public void setDateActive(final Long dateActive) {

        this.dateActive = dateActive;
    } //method closure

    public Long getDateInactive() {

        return dateInactive;
    } //method closure

    public void setDateInactive(final Long dateInactive) {

        this.dateInactive = dateInactive;
    } //method closure

    public String getDeeDeliverySchemeCode() {

        return deeDeliverySchemeCode;
    } //method closure

    public void setDeeDeliverySchemeCode(final String deeDeliverySchemeCode) {

        this.deeDeliverySchemeCode = deeDeliverySchemeCode;
    } //method closure

    public Integer getDelayedEvenExchange() {

        return delayedEvenExchange;
    } //method closure

    public void setDelayedEvenExchange(final Integer delayedEvenExchange) {

        this.delayedEvenExchange = delayedEvenExchange;
    } //method closure

    public Integer getDepositStockChargePercentage() {

        return depositStockChargePercentage;
    } //method closure

    public void setDepositStockChargePercentage(final Integer depositStockChargePercentage) {

        this.depositStockChargePercentage = depositStockChargePercentage;
    } //method closure

    public String getDepositStockLocation() {

        return depositStockLocation;
    } //method closure

    public void setDepositStockLocation(final String depositStockLocation) {

        this.depositStockLocation = depositStockLocation;
    } //method closure

    /**
     * Returns the Long unchanged; the number does not record how many digits it was written with,
     * so padding it back to a fixed width is left to the caller.
     */
    public Long getEanNumber() {

        return eanNumber;
    } //method closure

    public void setEanNumber(final Long eanNumber) {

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

    public Integer getFreeQtyFrequency() {

        return freeQtyFrequency;
    } //method closure

    public void setFreeQtyFrequency(final Integer freeQtyFrequency) {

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

    public Integer getImageCare() {

        return imageCare;
    } //method closure

    public void setImageCare(final Integer imageCare) {

        this.imageCare = imageCare;
    } //method closure

    /**
     * Returns the Double as set, which may be null; nothing rounds it to a fixed number of
     * decimals.
     */
    public Double getImageCarePrice() {

        return imageCarePrice;
    } //method closure

    /**
     * Accepts any Double, including null, NaN or negative values, since no check is made.
     */
    public void setImageCarePrice(final Double imageCarePrice) {

        this.imageCarePrice = imageCarePrice;
    } //method closure

    public Integer getInventoryBillingType() {

        return inventoryBillingType;
    } //method closure

    public void setInventoryBillingType(final Integer inventoryBillingType) {

        this.inventoryBillingType = inventoryBillingType;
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

    public Integer getMatActualLength() {

        return matActualLength;
    } //method closure

    public void setMatActualLength(final Integer matActualLength) {

        this.matActualLength = matActualLength;
    } //method closure

    public Integer getMatActualWidth() {

        return matActualWidth;
    } //method closure

    public void setMatActualWidth(final Integer matActualWidth) {

        this.matActualWidth = matActualWidth;
    } //method closure

    public Integer getMatBacking() {

        return matBacking;
    } //method closure

    public void setMatBacking(final Integer matBacking) {

        this.matBacking = matBacking;
    } //method closure

    public String getMatBorderMaterial() {

        return matBorderMaterial;
    } //method closure

    public void setMatBorderMaterial(final String matBorderMaterial) {

        this.matBorderMaterial = matBorderMaterial;
    } //method closure

    public Integer getMatBorderWidth() {

        return matBorderWidth;
    } //method closure

    public void setMatBorderWidth(final Integer matBorderWidth) {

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
     * Returns the stored list object itself, so adding or removing elements through the result
     * changes what this DTO holds; a null field yields null, not an empty list.
     */
    public List<MatColorTypeDTO> getMatColorType() {

        return matColorType;
    } //method closure

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show up in
     * this DTO too.
     */
    public void setMatColorType(final List<MatColorTypeDTO> matColorType) {

        this.matColorType = matColorType;
    } //method closure

    public Integer getMatCustomizationReason() {

        return matCustomizationReason;
    } //method closure

    public void setMatCustomizationReason(final Integer matCustomizationReason) {

        this.matCustomizationReason = matCustomizationReason;
    } //method closure

    public Integer getMatDirection() {

        return matDirection;
    } //method closure

    public void setMatDirection(final Integer matDirection) {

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

    public Integer getMatOrderingInfoType() {

        return matOrderingInfoType;
    } //method closure

    public void setMatOrderingInfoType(final Integer matOrderingInfoType) {

        this.matOrderingInfoType = matOrderingInfoType;
    } //method closure

    public Integer getMatShape() {

        return matShape;
    } //method closure

    public void setMatShape(final Integer matShape) {

        this.matShape = matShape;
    } //method closure

    public Long getMatSupplierNumber() {

        return matSupplierNumber;
    } //method closure

    public void setMatSupplierNumber(final Long matSupplierNumber) {

        this.matSupplierNumber = matSupplierNumber;
    } //method closure

    public Integer getMatThickness() {

        return matThickness;
    } //method closure

    public void setMatThickness(final Integer matThickness) {

        this.matThickness = matThickness;
    } //method closure

    public Integer getMaxWashes() {

        return maxWashes;
    } //method closure

    public void setMaxWashes(final Integer maxWashes) {

        this.maxWashes = maxWashes;
    } //method closure

    public Integer getMinTurnAround() {

        return minTurnAround;
    } //method closure

    public void setMinTurnAround(final Integer minTurnAround) {

        this.minTurnAround = minTurnAround;
    } //method closure

    public Integer getMinimumFrequency() {

        return minimumFrequency;
    } //method closure

    public void setMinimumFrequency(final Integer minimumFrequency) {

        this.minimumFrequency = minimumFrequency;
    } //method closure

    public Integer getMinimumQuantity() {

        return minimumQuantity;
    } //method closure

    public void setMinimumQuantity(final Integer minimumQuantity) {

        this.minimumQuantity = minimumQuantity;
    } //method closure

    public Integer getNumberWashesSpecialTreatment() {

        return numberWashesSpecialTreatment;
    } //method closure

    public void setNumberWashesSpecialTreatment(final Integer numberWashesSpecialTreatment) {

        this.numberWashesSpecialTreatment = numberWashesSpecialTreatment;
    } //method closure

    public Integer getPercAfterDepreciation() {

        return percAfterDepreciation;
    } //method closure

    public void setPercAfterDepreciation(final Integer percAfterDepreciation) {

        this.percAfterDepreciation = percAfterDepreciation;
    } //method closure

    public Integer getPriceUsage() {

        return priceUsage;
    } //method closure

    public void setPriceUsage(final Integer priceUsage) {

        this.priceUsage = priceUsage;
    } //method closure

    /**
     * Returns the product code String as set; empty or blank strings are neither trimmed nor
     * turned into null.
     */
    public String getProductCode() {

        return productCode;
    } //method closure

    public void setProductCode(final String productCode) {

        this.productCode = productCode;
    } //method closure

    public List<ProductDeliveryDayTypeDTO> getProductDeliveryDayType() {

        return productDeliveryDayType;
    } //method closure

    public void setProductDeliveryDayType(final List<ProductDeliveryDayTypeDTO> productDeliveryDayType) {

        this.productDeliveryDayType = productDeliveryDayType;
    } //method closure

    public Integer getQtyFreeOfCharge() {

        return qtyFreeOfCharge;
    } //method closure

    public void setQtyFreeOfCharge(final Integer qtyFreeOfCharge) {

        this.qtyFreeOfCharge = qtyFreeOfCharge;
    } //method closure

    public String getRemark() {

        return remark;
    } //method closure

    public void setRemark(final String remark) {

        this.remark = remark;
    } //method closure

    public List<RentDiscountTypeDTO> getRentDiscountType() {

        return rentDiscountType;
    } //method closure

    public void setRentDiscountType(final List<RentDiscountTypeDTO> rentDiscountType) {

        this.rentDiscountType = rentDiscountType;
    } //method closure

    /**
     * Same aliasing as the other list getters: the caller receives the live list, not a snapshot.
     */
    public List<RentPriceTypeDTO> getRentPriceType() {

        return rentPriceType;
    } //method closure

    public void setRentPriceType(final List<RentPriceTypeDTO> rentPriceType) {

        this.rentPriceType = rentPriceType;
    } //method closure

    public List<ReplacementPriceTypeDTO> getReplacementPriceType() {

        return replacementPriceType;
    } //method closure

    public void setReplacementPriceType(final List<ReplacementPriceTypeDTO> replacementPriceType) {

        this.replacementPriceType = replacementPriceType;
    } //method closure

    public String getResidualValueSchemeCode() {

        return residualValueSchemeCode;
    } //method closure

    public void setResidualValueSchemeCode(final String residualValueSchemeCode) {

        this.residualValueSchemeCode = residualValueSchemeCode;
    } //method closure

    public Long getSalesEmployeeNumber() {

        return salesEmployeeNumber;
    } //method closure

    public void setSalesEmployeeNumber(final Long salesEmployeeNumber) {

        this.salesEmployeeNumber = salesEmployeeNumber;
    } //method closure

    public List<SalesPriceTypeDTO> getSalesPriceType() {

        return salesPriceType;
    } //method closure

    public void setSalesPriceType(final List<SalesPriceTypeDTO> salesPriceType) {

        this.salesPriceType = salesPriceType;
    } //method closure

    public String getSeasonTypeCode() {

        return seasonTypeCode;
    } //method closure

    public void setSeasonTypeCode(final String seasonTypeCode) {

        this.seasonTypeCode = seasonTypeCode;
    } //method closure

    public Integer getSeasonalRent() {

        return seasonalRent;
    } //method closure

    public void setSeasonalRent(final Integer seasonalRent) {

        this.seasonalRent = seasonalRent;
    } //method closure

    public String getSizeDefinitionCode() {

        return sizeDefinitionCode;
    } //method closure

    public void setSizeDefinitionCode(final String sizeDefinitionCode) {

        this.sizeDefinitionCode = sizeDefinitionCode;
    } //method closure

    public Integer getSoilCountMethod() {

        return soilCountMethod;
    } //method closure

    public void setSoilCountMethod(final Integer soilCountMethod) {

        this.soilCountMethod = soilCountMethod;
    } //method closure

    /**
     * Returns the Float as stored, null when unset.
     */
    public Float getSoilWeight() {

        return soilWeight;
    } //method closure

    public void setSoilWeight(final Float soilWeight) {

        this.soilWeight = soilWeight;
    } //method closure

    public Integer getSpecificPutUpType() {

        return specificPutUpType;
    } //method closure

    public void setSpecificPutUpType(final Integer specificPutUpType) {

        this.specificPutUpType = specificPutUpType;
    } //method closure

    public Integer getSrcChargeRent() {

        return srcChargeRent;
    } //method closure

    public void setSrcChargeRent(final Integer srcChargeRent) {

        this.srcChargeRent = srcChargeRent;
    } //method closure

    public Integer getSrcFrequency() {

        return srcFrequency;
    } //method closure

    public void setSrcFrequency(final Integer srcFrequency) {

        this.srcFrequency = srcFrequency;
    } //method closure

    public Integer getSrcMethod() {

        return srcMethod;
    } //method closure

    public void setSrcMethod(final Integer srcMethod) {

        this.srcMethod = srcMethod;
    } //method closure

    public Float getSrcPercInventory() {

        return srcPercInventory;
    } //method closure

    public void setSrcPercInventory(final Float srcPercInventory) {

        this.srcPercInventory = srcPercInventory;
    } //method closure

    public Float getSrcPercSoilCount() {

        return srcPercSoilCount;
    } //method closure

    public void setSrcPercSoilCount(final Float srcPercSoilCount) {

        this.srcPercSoilCount = srcPercSoilCount;
    } //method closure

    public Integer getSrcQuantity() {

        return srcQuantity;
    } //method closure

    public void setSrcQuantity(final Integer srcQuantity) {

        this.srcQuantity = srcQuantity;
    } //method closure

    /**
     * Returns the live wash discount list or null; no empty default is ever created, so code that
     * iterates it should test for null first.
     */
    public List<WashDiscountTypeDTO> getWashDiscountType() {

        return washDiscountType;
    } //method closure

    public void setWashDiscountType(final List<WashDiscountTypeDTO> washDiscountType) {

        this.washDiscountType = washDiscountType;
    } //method closure

    public List<WashPriceTypeDTO> getWashPriceType() {

        return washPriceType;
    } //method closure

    public void setWashPriceType(final List<WashPriceTypeDTO> washPriceType) {

        this.washPriceType = washPriceType;
    } //method closure

    public String getWashingProcessCode() {

        return washingProcessCode;
    } //method closure

    public void setWashingProcessCode(final String washingProcessCode) {

        this.washingProcessCode = washingProcessCode;
    } //method closure

    public Integer getWearerGarmentsBudgetValue() {

        return wearerGarmentsBudgetValue;
    } //method closure

    public void setWearerGarmentsBudgetValue(final Integer wearerGarmentsBudgetValue) {

        this.wearerGarmentsBudgetValue = wearerGarmentsBudgetValue;
    } //method closure

    public Integer getWeeklyUsage() {

        return weeklyUsage;
    } //method closure

    public void setWeeklyUsage(final Integer weeklyUsage) {

        this.weeklyUsage = weeklyUsage;
    } //method closure

    /**
     * Primitive boolean getters use the is prefix, and each returns false until its setter is
     * called with true.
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

    public boolean isCustomerRelated() {

        return customerRelated;
    } //method closure

    public void setCustomerRelated(final boolean customerRelated) {

        this.customerRelated = customerRelated;
    } //method closure

    public boolean isDeliverReplacementQty() {

        return deliverReplacementQty;
    } //method closure

    public void setDeliverReplacementQty(final boolean deliverReplacementQty) {

        this.deliverReplacementQty = deliverReplacementQty;
    } //method closure

    /**
     * Returns a Boolean that may be null; code such as if (dto.isDepositStockAllowed()) unboxes it
     * and throws NullPointerException when no value was set, which Boolean.TRUE.equals(...) or an
     * explicit null test avoids.
     */
    public Boolean isDepositStockAllowed() {

        return depositStockAllowed;
    } //method closure

    /**
     * Accepts null as well as true and false, which is how a caller leaves this setting
     * unspecified.
     */
    public void setDepositStockAllowed(final Boolean depositStockAllowed) {

        this.depositStockAllowed = depositStockAllowed;
    } //method closure

    public boolean isInvWashOnSoilCount() {

        return invWashOnSoilCount;
    } //method closure

    public void setInvWashOnSoilCount(final boolean invWashOnSoilCount) {

        this.invWashOnSoilCount = invWashOnSoilCount;
    } //method closure

    public boolean isInvoiceFrequencyRelatedRentPrice() {

        return invoiceFrequencyRelatedRentPrice;
    } //method closure

    public void setInvoiceFrequencyRelatedRentPrice(final boolean invoiceFrequencyRelatedRentPrice) {

        this.invoiceFrequencyRelatedRentPrice = invoiceFrequencyRelatedRentPrice;
    } //method closure

    public boolean isOnSiteInventoryCount() {

        return onSiteInventoryCount;
    } //method closure

    public void setOnSiteInventoryCount(final boolean onSiteInventoryCount) {

        this.onSiteInventoryCount = onSiteInventoryCount;
    } //method closure

    public boolean isRentPricePerFrequency() {

        return rentPricePerFrequency;
    } //method closure

    public void setRentPricePerFrequency(final boolean rentPricePerFrequency) {

        this.rentPricePerFrequency = rentPricePerFrequency;
    } //method closure

    public boolean isReturnStockAllowed() {

        return returnStockAllowed;
    } //method closure

    public void setReturnStockAllowed(final boolean returnStockAllowed) {

        this.returnStockAllowed = returnStockAllowed;
    } //method closure

    /**
     * Returns false unless the setter was called with true; this flag has no unset state.
     */
    public boolean isStraightEvenExchange() {

        return straightEvenExchange;
    } //method closure

    /**
     * Like every setter here it only assigns, so calling it twice keeps the second value.
     */
    public void setStraightEvenExchange(final boolean straightEvenExchange) {

        this.straightEvenExchange = straightEvenExchange;
    } //method closure
}//class closure
