/*
 * Carries the values of one customer product line as independent fields with plain accessors, plus
 * eight lists that are each created on first access. No method reads or changes more than one
 * field, so values can be set in any order and nothing checks how they combine. Optional scalars
 * use wrapper types so that null means absent, and every isSet method tests only for null except
 * the one for the delivery-day list, which also treats an empty list as not set. Every Boolean
 * flag is read through an isX method that turns null into false, so isSetX is needed to tell an
 * absent flag from an explicit false.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.ArrayList;
import java.util.List;
import obvatia.webservice.generated.xmlbindings.abswebgenerictypes.DateTimeStampType;

/**
 * One customer product line of a product-list-per-customer request; isSetX tells whether the element was sent.
 */
public class ProductListPerCustomerType {

	/**
	 * Primitive long, so a new object reports 0 and there is no isSet check; an unsent customer
	 * number and the value 0 cannot be told apart here.
	 */
	private long customerNumber;
	private String productCode;
	private String sizeDefinitionCode;
	private String finishingMethodCode;
	/**
	 * Both date stamps are stored as given and returned as the same reference, and neither has an
	 * isSet method, so a null getter result is the only sign that a stamp is absent.
	 */
	private DateTimeStampType dateActive;
	private DateTimeStampType dateInactive;
	/**
	 * Integer fields like this one have no isSet method, so absence shows only as a null getter
	 * result. Assigning that result to an int unboxes it and throws NullPointerException when the
	 * value was never set.
	 */
	private Integer billingMethod;
	private String seasonTypeCode;
	/**
	 * Every Boolean field in this class follows one three-state pattern: null when absent,
	 * otherwise TRUE or FALSE. Its isX reader turns null into false, and its isSetX method reports
	 * whether any value was stored.
	 */
	private Boolean changesPerWeek;
	private Integer delayedEvenExchange;
	private Boolean rentPricePerFrequency;
	private Integer priceUsage;
	private Integer chargeWashOnlyForCOG;
	private Integer minimumQuantity;
	private Integer minTurnAround;
	private Integer minimumFrequency;
	private Boolean autoReplacementDifference;
	private Integer inventoryBillingType;
	private Boolean chargeOveruse;
	private Integer percAfterDepreciation;
	private Integer chargeWashesPack;
	private Boolean invoiceFrequencyRelatedRentPrice;
	private Boolean returnStockAllowed;
	private Boolean cleanCount;
	private Boolean codeUniquely;
	private Boolean automaticSales;
	private Boolean customerRelated;
	private Boolean autoReplAfterLifeTime;
	private String customCode;
	private String customDescription;
	private String location;
	private Integer customBundleQuantity;
	private Integer maxWashes;
	private Integer numberWashesSpecialTreatment;
	/**
	 * Float values are nullable. soilWeight, depositStockChargePercentage and imageCarePrice have
	 * isSet methods, but the SRC percentages and the mat dimensions do not, so those must be
	 * null-checked through their getters.
	 */
	private Float soilWeight;
	private Boolean chargeRentInActiveSeason;
	private Boolean straightEvenExchange;
	private Integer soilCountMethod;
	private Boolean invWashOnSoilCount;
	private String residualValueSchemeCode;
	private String deeDeliverySchemeCode;
	/**
	 * Stays null until its getter is first called. There is no setter, so the list can only be
	 * filled by adding to the instance that the getter returns.
	 */
	private List<ProductDeliveryDayType> productDeliveryDayType;
	private Integer specificPutUpType;
	private String washingProcessCode;
	private String finishingCode;
	private Integer qtyFreeOfCharge;
	private Integer freeQtyFrequency;
	private String emblemTemplateCode;
	private Long salesEmployeeNumber;
	private Boolean budgetRelevant;
	private Integer wearerGarmentsBudgetValue;
	private Long eanNumber;
	private Integer srcMethod;
	private Float srcPercSoilCount;
	private Float srcPercInventory;
	private Integer srcQuantity;
	private Boolean deliverReplacementQty;
	private Integer srcFrequency;
	private Integer srcChargeRent;
	private Boolean onSiteInventoryCount;
	private Boolean chargeResValueNewOnly;
	private String gainReasonCode;
	private String gainCompetitorCode;
	private String lossReasonCode;
	private String lossCompetitorCode;
	private Boolean depositStockAllowed;
	private String depositStockLocation;
	private Float depositStockChargePercentage;
	private String remark;
	private Integer seasonalRent;
	private Integer weeklyUsage;
	private Integer imageCare;
	private Float imageCarePrice;
	private Integer matOrderingInfoType;
	private Integer matCustomizationReason;
	private String matGradeCode;
	private Long matSupplierNumber;
	private Integer matBacking;
	private Integer matBorderWidth;
	private String matBorderMaterial;
	private Integer matThickness;
	private Float matActualWidth;
	private Float matActualLength;
	private Integer matShape;
	private String matLogoFilePathOriginal;
	private String matLogoFilePathProduction;
	private Integer matDirection;
	private String matColorPaletteLogo;
	private String matColorPaletteBackground;
	/**
	 * The seven lists from here on use the same lazy pattern as the delivery-day list but have no
	 * isSet method. An untouched list and an emptied one look the same to callers, because the
	 * getter returns an empty list in both cases.
	 */
	private List<MatColorType> matColorType;
	private List<RentPriceType> rentPriceType;
	private List<WashPriceType> washPriceType;
	private List<ReplacementPriceType> replacementPriceType;
	private List<SalesPriceType> salesPriceType;
	private List<RentDiscountType> rentDiscountType;
	private List<WashDiscountType> washDiscountType;

	public long getCustomerNumber() {
		return customerNumber;
	}

	/**
	 * Takes a primitive, so null cannot be passed. A caller holding a Long must unbox it first,
	 * which throws NullPointerException if that Long is null.
	 */
	public void setCustomerNumber(long value) {
		this.customerNumber = value;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String value) {
		this.productCode = value;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String value) {
		this.sizeDefinitionCode = value;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String value) {
		this.finishingMethodCode = value;
	}

	public DateTimeStampType getDateActive() {
		return dateActive;
	}

	public void setDateActive(DateTimeStampType value) {
		this.dateActive = value;
	}

	public DateTimeStampType getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(DateTimeStampType value) {
		this.dateInactive = value;
	}

	public Integer getBillingMethod() {
		return billingMethod;
	}

	public void setBillingMethod(Integer value) {
		this.billingMethod = value;
	}

	public String getSeasonTypeCode() {
		return seasonTypeCode;
	}

	public void setSeasonTypeCode(String value) {
		this.seasonTypeCode = value;
	}

	/**
	 * Tests only for null and does not look at the string's content; passing null to
	 * setSeasonTypeCode returns it to the not-set state.
	 */
	public boolean isSetSeasonTypeCode() {
		return seasonTypeCode != null;
	}

	/**
	 * With changesPerWeek never set, this returns false and isSetChangesPerWeek returns false.
	 * After setChangesPerWeek(Boolean.FALSE), this still returns false but isSetChangesPerWeek
	 * returns true. After setChangesPerWeek(Boolean.TRUE), both return true.
	 */
	public boolean isChangesPerWeek() {
		return changesPerWeek != null && changesPerWeek;
	}

	/**
	 * Accepts null, which clears the flag back to absent rather than storing false.
	 */
	public void setChangesPerWeek(Boolean value) {
		this.changesPerWeek = value;
	}

	public boolean isSetChangesPerWeek() {
		return changesPerWeek != null;
	}

	/**
	 * Returns the stored Integer unchanged, including null; no default is supplied for a missing
	 * value.
	 */
	public Integer getDelayedEvenExchange() {
		return delayedEvenExchange;
	}

	public void setDelayedEvenExchange(Integer value) {
		this.delayedEvenExchange = value;
	}

	public boolean isRentPricePerFrequency() {
		return rentPricePerFrequency != null && rentPricePerFrequency;
	}

	public void setRentPricePerFrequency(Boolean value) {
		this.rentPricePerFrequency = value;
	}

	public boolean isSetRentPricePerFrequency() {
		return rentPricePerFrequency != null;
	}

	public Integer getPriceUsage() {
		return priceUsage;
	}

	public void setPriceUsage(Integer value) {
		this.priceUsage = value;
	}

	public Integer getChargeWashOnlyForCOG() {
		return chargeWashOnlyForCOG;
	}

	public void setChargeWashOnlyForCOG(Integer value) {
		this.chargeWashOnlyForCOG = value;
	}

	public Integer getMinimumQuantity() {
		return minimumQuantity;
	}

	public void setMinimumQuantity(Integer value) {
		this.minimumQuantity = value;
	}

	public Integer getMinTurnAround() {
		return minTurnAround;
	}

	public void setMinTurnAround(Integer value) {
		this.minTurnAround = value;
	}

	public Integer getMinimumFrequency() {
		return minimumFrequency;
	}

	public void setMinimumFrequency(Integer value) {
		this.minimumFrequency = value;
	}

	/**
	 * The null check comes first, so the Boolean is never unboxed while it is null, which would
	 * otherwise throw NullPointerException.
	 */
	public boolean isAutoReplacementDifference() {
		return autoReplacementDifference != null && autoReplacementDifference;
	}

	public void setAutoReplacementDifference(Boolean value) {
		this.autoReplacementDifference = value;
	}

	public boolean isSetAutoReplacementDifference() {
		return autoReplacementDifference != null;
	}

	public Integer getInventoryBillingType() {
		return inventoryBillingType;
	}

	public void setInventoryBillingType(Integer value) {
		this.inventoryBillingType = value;
	}

	public boolean isChargeOveruse() {
		return chargeOveruse != null && chargeOveruse;
	}

	public void setChargeOveruse(Boolean value) {
		this.chargeOveruse = value;
	}

	public boolean isSetChargeOveruse() {
		return chargeOveruse != null;
	}

	public Integer getPercAfterDepreciation() {
		return percAfterDepreciation;
	}

	public void setPercAfterDepreciation(Integer value) {
		this.percAfterDepreciation = value;
	}

	public Integer getChargeWashesPack() {
		return chargeWashesPack;
	}

	public void setChargeWashesPack(Integer value) {
		this.chargeWashesPack = value;
	}

	public boolean isInvoiceFrequencyRelatedRentPrice() {
		return invoiceFrequencyRelatedRentPrice != null && invoiceFrequencyRelatedRentPrice;
	}

	public void setInvoiceFrequencyRelatedRentPrice(Boolean value) {
		this.invoiceFrequencyRelatedRentPrice = value;
	}

	public boolean isSetInvoiceFrequencyRelatedRentPrice() {
		return invoiceFrequencyRelatedRentPrice != null;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed != null && returnStockAllowed;
	}

	public void setReturnStockAllowed(Boolean value) {
		this.returnStockAllowed = value;
	}

	public boolean isSetReturnStockAllowed() {
		return returnStockAllowed != null;
	}

	public boolean isCleanCount() {
		return cleanCount != null && cleanCount;
	}

	public void setCleanCount(Boolean value) {
		this.cleanCount = value;
	}

	public boolean isSetCleanCount() {
		return cleanCount != null;
	}

	public boolean isCodeUniquely() {
		return codeUniquely != null && codeUniquely;
	}

	public void setCodeUniquely(Boolean value) {
		this.codeUniquely = value;
	}

	public boolean isSetCodeUniquely() {
		return codeUniquely != null;
	}

	public boolean isAutomaticSales() {
		return automaticSales != null && automaticSales;
	}

	public void setAutomaticSales(Boolean value) {
		this.automaticSales = value;
	}

	public boolean isSetAutomaticSales() {
		return automaticSales != null;
	}

	public boolean isCustomerRelated() {
		return customerRelated != null && customerRelated;
	}

	public void setCustomerRelated(Boolean value) {
		this.customerRelated = value;
	}

	public boolean isSetCustomerRelated() {
		return customerRelated != null;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime != null && autoReplAfterLifeTime;
	}

	public void setAutoReplAfterLifeTime(Boolean value) {
		this.autoReplAfterLifeTime = value;
	}

	public boolean isSetAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime != null;
	}

	public String getCustomCode() {
		return customCode;
	}

	public void setCustomCode(String value) {
		this.customCode = value;
	}

	public boolean isSetCustomCode() {
		return customCode != null;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setCustomDescription(String value) {
		this.customDescription = value;
	}

	public boolean isSetCustomDescription() {
		return customDescription != null;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String value) {
		this.location = value;
	}

	public boolean isSetLocation() {
		return location != null;
	}

	public Integer getCustomBundleQuantity() {
		return customBundleQuantity;
	}

	public void setCustomBundleQuantity(Integer value) {
		this.customBundleQuantity = value;
	}

	public Integer getMaxWashes() {
		return maxWashes;
	}

	public void setMaxWashes(Integer value) {
		this.maxWashes = value;
	}

	public Integer getNumberWashesSpecialTreatment() {
		return numberWashesSpecialTreatment;
	}

	public void setNumberWashesSpecialTreatment(Integer value) {
		this.numberWashesSpecialTreatment = value;
	}

	public Float getSoilWeight() {
		return soilWeight;
	}

	public void setSoilWeight(Float value) {
		this.soilWeight = value;
	}

	public boolean isSetSoilWeight() {
		return soilWeight != null;
	}

	public boolean isChargeRentInActiveSeason() {
		return chargeRentInActiveSeason != null && chargeRentInActiveSeason;
	}

	public void setChargeRentInActiveSeason(Boolean value) {
		this.chargeRentInActiveSeason = value;
	}

	public boolean isSetChargeRentInActiveSeason() {
		return chargeRentInActiveSeason != null;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange != null && straightEvenExchange;
	}

	public void setStraightEvenExchange(Boolean value) {
		this.straightEvenExchange = value;
	}

	public boolean isSetStraightEvenExchange() {
		return straightEvenExchange != null;
	}

	public Integer getSoilCountMethod() {
		return soilCountMethod;
	}

	public void setSoilCountMethod(Integer value) {
		this.soilCountMethod = value;
	}

	public boolean isInvWashOnSoilCount() {
		return invWashOnSoilCount != null && invWashOnSoilCount;
	}

	public void setInvWashOnSoilCount(Boolean value) {
		this.invWashOnSoilCount = value;
	}

	public boolean isSetInvWashOnSoilCount() {
		return invWashOnSoilCount != null;
	}

	public String getResidualValueSchemeCode() {
		return residualValueSchemeCode;
	}

	public void setResidualValueSchemeCode(String value) {
		this.residualValueSchemeCode = value;
	}

	public boolean isSetResidualValueSchemeCode() {
		return residualValueSchemeCode != null;
	}

	/**
	 * The accessors use the capitalised spelling DEEDeliverySchemeCode while the field is
	 * deeDeliverySchemeCode, so search for callers by the accessor spelling. The same holds for
	 * the EAN and SRC accessors.
	 */
	public String getDEEDeliverySchemeCode() {
		return deeDeliverySchemeCode;
	}

	public void setDEEDeliverySchemeCode(String value) {
		this.deeDeliverySchemeCode = value;
	}

	public boolean isSetDEEDeliverySchemeCode() {
		return deeDeliverySchemeCode != null;
	}

	/**
	 * Creates the list on the first call and then keeps returning that same instance, so elements
	 * a caller adds are stored in this object.
	 */
	public List<ProductDeliveryDayType> getProductDeliveryDayType() {
		if (productDeliveryDayType == null) {
			productDeliveryDayType = new ArrayList<>();
		}
		return productDeliveryDayType;
	}

	/**
	 * Unlike the other isSet methods, this one also treats an empty list as not set. On a new
	 * object it returns false. After getProductDeliveryDayType() creates an empty list, it still
	 * returns false. After one ProductDeliveryDayType is added it returns true, and clearing the
	 * list makes it false again.
	 */
	public boolean isSetProductDeliveryDayType() {
		return productDeliveryDayType != null && !productDeliveryDayType.isEmpty();
	}

	public Integer getSpecificPutUpType() {
		return specificPutUpType;
	}

	public void setSpecificPutUpType(Integer value) {
		this.specificPutUpType = value;
	}

	public String getWashingProcessCode() {
		return washingProcessCode;
	}

	public void setWashingProcessCode(String value) {
		this.washingProcessCode = value;
	}

	public boolean isSetWashingProcessCode() {
		return washingProcessCode != null;
	}

	public String getFinishingCode() {
		return finishingCode;
	}

	public void setFinishingCode(String value) {
		this.finishingCode = value;
	}

	public boolean isSetFinishingCode() {
		return finishingCode != null;
	}

	/**
	 * qtyFreeOfCharge and freeQtyFrequency are separate nullable Integers with no isSet methods,
	 * and nothing here requires one when the other is given.
	 */
	public Integer getQtyFreeOfCharge() {
		return qtyFreeOfCharge;
	}

	public void setQtyFreeOfCharge(Integer value) {
		this.qtyFreeOfCharge = value;
	}

	public Integer getFreeQtyFrequency() {
		return freeQtyFrequency;
	}

	public void setFreeQtyFrequency(Integer value) {
		this.freeQtyFrequency = value;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public void setEmblemTemplateCode(String value) {
		this.emblemTemplateCode = value;
	}

	public boolean isSetEmblemTemplateCode() {
		return emblemTemplateCode != null;
	}

	public Long getSalesEmployeeNumber() {
		return salesEmployeeNumber;
	}

	public void setSalesEmployeeNumber(Long value) {
		this.salesEmployeeNumber = value;
	}

	public boolean isSetSalesEmployeeNumber() {
		return salesEmployeeNumber != null;
	}

	public boolean isBudgetRelevant() {
		// budgetRelevant and wearerGarmentsBudgetValue are independent. This returns false for
		// both an absent flag and a false flag, and the budget value is kept whatever the flag
		// holds.
		return budgetRelevant != null && budgetRelevant;
	}

	public void setBudgetRelevant(Boolean value) {
		this.budgetRelevant = value;
	}

	public boolean isSetBudgetRelevant() {
		return budgetRelevant != null;
	}

	public Integer getWearerGarmentsBudgetValue() {
		return wearerGarmentsBudgetValue;
	}

	public void setWearerGarmentsBudgetValue(Integer value) {
		this.wearerGarmentsBudgetValue = value;
	}

	public Long getEANNumber() {
		return eanNumber;
	}

	public void setEANNumber(Long value) {
		this.eanNumber = value;
	}

	public boolean isSetEANNumber() {
		return eanNumber != null;
	}

	/**
	 * The SRC values from here through srcChargeRent are independent nullable fields. Among them
	 * only deliverReplacementQty has an isSet method, so the others show absence only as null.
	 */
	public Integer getSRCMethod() {
		return srcMethod;
	}

	public void setSRCMethod(Integer value) {
		this.srcMethod = value;
	}

	public Float getSRCPercSoilCount() {
		return srcPercSoilCount;
	}

	public void setSRCPercSoilCount(Float value) {
		this.srcPercSoilCount = value;
	}

	public Float getSRCPercInventory() {
		return srcPercInventory;
	}

	public void setSRCPercInventory(Float value) {
		this.srcPercInventory = value;
	}

	public Integer getSRCQuantity() {
		return srcQuantity;
	}

	public void setSRCQuantity(Integer value) {
		this.srcQuantity = value;
	}

	public boolean isDeliverReplacementQty() {
		return deliverReplacementQty != null && deliverReplacementQty;
	}

	public void setDeliverReplacementQty(Boolean value) {
		this.deliverReplacementQty = value;
	}

	public boolean isSetDeliverReplacementQty() {
		return deliverReplacementQty != null;
	}

	public Integer getSRCFrequency() {
		return srcFrequency;
	}

	public void setSRCFrequency(Integer value) {
		this.srcFrequency = value;
	}

	public Integer getSRCChargeRent() {
		return srcChargeRent;
	}

	public void setSRCChargeRent(Integer value) {
		this.srcChargeRent = value;
	}

	public boolean isOnSiteInventoryCount() {
		return onSiteInventoryCount != null && onSiteInventoryCount;
	}

	public void setOnSiteInventoryCount(Boolean value) {
		this.onSiteInventoryCount = value;
	}

	public boolean isSetOnSiteInventoryCount() {
		return onSiteInventoryCount != null;
	}

	public boolean isChargeResValueNewOnly() {
		return chargeResValueNewOnly != null && chargeResValueNewOnly;
	}

	public void setChargeResValueNewOnly(Boolean value) {
		this.chargeResValueNewOnly = value;
	}

	public boolean isSetChargeResValueNewOnly() {
		return chargeResValueNewOnly != null;
	}

	public String getGainReasonCode() {
		return gainReasonCode;
	}

	public void setGainReasonCode(String value) {
		this.gainReasonCode = value;
	}

	public boolean isSetGainReasonCode() {
		return gainReasonCode != null;
	}

	public String getGainCompetitorCode() {
		return gainCompetitorCode;
	}

	public void setGainCompetitorCode(String value) {
		this.gainCompetitorCode = value;
	}

	public boolean isSetGainCompetitorCode() {
		return gainCompetitorCode != null;
	}

	public String getLossReasonCode() {
		return lossReasonCode;
	}

	public void setLossReasonCode(String value) {
		this.lossReasonCode = value;
	}

	public boolean isSetLossReasonCode() {
		return lossReasonCode != null;
	}

	public String getLossCompetitorCode() {
		return lossCompetitorCode;
	}

	public void setLossCompetitorCode(String value) {
		this.lossCompetitorCode = value;
	}

	public boolean isSetLossCompetitorCode() {
		return lossCompetitorCode != null;
	}

	/**
	 * depositStockAllowed, depositStockLocation and depositStockChargePercentage are stored
	 * independently. Nothing here requires a location or percentage when the flag is true, or
	 * clears them when it is false.
	 */
	public boolean isDepositStockAllowed() {
		return depositStockAllowed != null && depositStockAllowed;
	}

	public void setDepositStockAllowed(Boolean value) {
		this.depositStockAllowed = value;
	}

	public boolean isSetDepositStockAllowed() {
		return depositStockAllowed != null;
	}

	public String getDepositStockLocation() {
		return depositStockLocation;
	}

	public void setDepositStockLocation(String value) {
		this.depositStockLocation = value;
	}

	public boolean isSetDepositStockLocation() {
		return depositStockLocation != null;
	}

	public Float getDepositStockChargePercentage() {
		return depositStockChargePercentage;
	}

	public void setDepositStockChargePercentage(Float value) {
		this.depositStockChargePercentage = value;
	}

	public boolean isSetDepositStockChargePercentage() {
		return depositStockChargePercentage != null;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String value) {
		this.remark = value;
	}

	public boolean isSetRemark() {
		return remark != null;
	}

	/**
	 * Unlike weeklyUsage just below, seasonalRent has no isSet method, so callers test
	 * getSeasonalRent() for null.
	 */
	public Integer getSeasonalRent() {
		return seasonalRent;
	}

	public void setSeasonalRent(Integer value) {
		this.seasonalRent = value;
	}

	public Integer getWeeklyUsage() {
		return weeklyUsage;
	}

	public void setWeeklyUsage(Integer value) {
		this.weeklyUsage = value;
	}

	public boolean isSetWeeklyUsage() {
		return weeklyUsage != null;
	}

	/**
	 * imageCare and imageCarePrice each have their own isSet method and are set independently;
	 * nothing here ties a price to the care value.
	 */
	public Integer getImageCare() {
		return imageCare;
	}

	public void setImageCare(Integer value) {
		this.imageCare = value;
	}

	public boolean isSetImageCare() {
		return imageCare != null;
	}

	public Float getImageCarePrice() {
		return imageCarePrice;
	}

	public void setImageCarePrice(Float value) {
		this.imageCarePrice = value;
	}

	public boolean isSetImageCarePrice() {
		return imageCarePrice != null;
	}

	/**
	 * Among the mat fields, only the String values and matSupplierNumber have isSet methods; the
	 * Integer and Float mat values show absence only as null.
	 */
	public Integer getMatOrderingInfoType() {
		return matOrderingInfoType;
	}

	public void setMatOrderingInfoType(Integer value) {
		this.matOrderingInfoType = value;
	}

	public Integer getMatCustomizationReason() {
		return matCustomizationReason;
	}

	public void setMatCustomizationReason(Integer value) {
		this.matCustomizationReason = value;
	}

	public String getMatGradeCode() {
		return matGradeCode;
	}

	public void setMatGradeCode(String value) {
		this.matGradeCode = value;
	}

	public boolean isSetMatGradeCode() {
		return matGradeCode != null;
	}

	public Long getMatSupplierNumber() {
		return matSupplierNumber;
	}

	public void setMatSupplierNumber(Long value) {
		this.matSupplierNumber = value;
	}

	public boolean isSetMatSupplierNumber() {
		return matSupplierNumber != null;
	}

	public Integer getMatBacking() {
		return matBacking;
	}

	public void setMatBacking(Integer value) {
		this.matBacking = value;
	}

	public Integer getMatBorderWidth() {
		return matBorderWidth;
	}

	public void setMatBorderWidth(Integer value) {
		this.matBorderWidth = value;
	}

	public String getMatBorderMaterial() {
		return matBorderMaterial;
	}

	public void setMatBorderMaterial(String value) {
		this.matBorderMaterial = value;
	}

	public boolean isSetMatBorderMaterial() {
		return matBorderMaterial != null;
	}

	public Integer getMatThickness() {
		return matThickness;
	}

	public void setMatThickness(Integer value) {
		this.matThickness = value;
	}

	/**
	 * Width and length are separate nullable Floats and nothing links them, so one can be set
	 * while the other stays null.
	 */
	public Float getMatActualWidth() {
		return matActualWidth;
	}

	public void setMatActualWidth(Float value) {
		this.matActualWidth = value;
	}

	public Float getMatActualLength() {
		return matActualLength;
	}

	public void setMatActualLength(Float value) {
		this.matActualLength = value;
	}

	public Integer getMatShape() {
		return matShape;
	}

	public void setMatShape(Integer value) {
		this.matShape = value;
	}

	public String getMatLogoFilePathOriginal() {
		return matLogoFilePathOriginal;
	}

	public void setMatLogoFilePathOriginal(String value) {
		this.matLogoFilePathOriginal = value;
	}

	public boolean isSetMatLogoFilePathOriginal() {
		return matLogoFilePathOriginal != null;
	}

	public String getMatLogoFilePathProduction() {
		return matLogoFilePathProduction;
	}

	public void setMatLogoFilePathProduction(String value) {
		this.matLogoFilePathProduction = value;
	}

	public boolean isSetMatLogoFilePathProduction() {
		return matLogoFilePathProduction != null;
	}

	public Integer getMatDirection() {
		return matDirection;
	}

	public void setMatDirection(Integer value) {
		this.matDirection = value;
	}

	public String getMatColorPaletteLogo() {
		return matColorPaletteLogo;
	}

	public void setMatColorPaletteLogo(String value) {
		this.matColorPaletteLogo = value;
	}

	public boolean isSetMatColorPaletteLogo() {
		return matColorPaletteLogo != null;
	}

	public String getMatColorPaletteBackground() {
		return matColorPaletteBackground;
	}

	public void setMatColorPaletteBackground(String value) {
		this.matColorPaletteBackground = value;
	}

	public boolean isSetMatColorPaletteBackground() {
		return matColorPaletteBackground != null;
	}

	/**
	 * Uses the same lazy creation as the other list getters: the first call stores a new empty
	 * ArrayList and later calls return it, so even a call that only reads leaves a non-null list
	 * behind.
	 */
	public List<MatColorType> getMatColorType() {
		if (matColorType == null) {
			matColorType = new ArrayList<>();
		}
		return matColorType;
	}

	/**
	 * Each price and discount list holds its own element type and keeps elements in insertion
	 * order. Nothing here sorts them or removes duplicates, so duplicate entries are kept.
	 */
	public List<RentPriceType> getRentPriceType() {
		if (rentPriceType == null) {
			rentPriceType = new ArrayList<>();
		}
		return rentPriceType;
	}

	public List<WashPriceType> getWashPriceType() {
		if (washPriceType == null) {
			washPriceType = new ArrayList<>();
		}
		return washPriceType;
	}

	public List<ReplacementPriceType> getReplacementPriceType() {
		if (replacementPriceType == null) {
			replacementPriceType = new ArrayList<>();
		}
		return replacementPriceType;
	}

	public List<SalesPriceType> getSalesPriceType() {
		if (salesPriceType == null) {
			salesPriceType = new ArrayList<>();
		}
		return salesPriceType;
	}

	public List<RentDiscountType> getRentDiscountType() {
		if (rentDiscountType == null) {
			rentDiscountType = new ArrayList<>();
		}
		return rentDiscountType;
	}

	/**
	 * Last of the lazily created lists. As with the others there is no setter, so replacing the
	 * contents means clearing and refilling the list returned here.
	 */
	public List<WashDiscountType> getWashDiscountType() {
		if (washDiscountType == null) {
			washDiscountType = new ArrayList<>();
		}
		return washDiscountType;
	}
}
