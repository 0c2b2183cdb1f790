package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.List;

public class ProductListPerCustomerType {

	private long customerNumber;
	private String productCode;
	private String sizeDefinitionCode;
	private String finishingMethodCode;
	private boolean setSeasonTypeCode;
	private boolean setChangesPerWeek;
	private boolean changesPerWeek;
	private boolean setRentPricePerFrequency;
	private boolean rentPricePerFrequency;
	private boolean setAutoReplacementDifference;
	private boolean autoReplacementDifference;
	private boolean setChargeOveruse;
	private boolean chargeOveruse;
	private boolean setInvoiceFrequencyRelatedRentPrice;
	private boolean invoiceFrequencyRelatedRentPrice;
	private boolean setReturnStockAllowed;
	private boolean returnStockAllowed;
	private boolean setCleanCount;
	private boolean cleanCount;
	private boolean setCodeUniquely;
	private boolean codeUniquely;
	private boolean setAutomaticSales;
	private boolean automaticSales;
	private boolean setCustomerRelated;
	private boolean customerRelated;
	private boolean setAutoReplAfterLifeTime;
	private boolean autoReplAfterLifeTime;
	private boolean setCustomCode;
	private String customCode;
	private boolean setCustomDescription;
	private String customDescription;
	private boolean setLocation;
	private boolean setSoilWeight;
	private String seasonTypeCode;
	private boolean setChargeRentInActiveSeason;
	private boolean chargeRentInActiveSeason;
	private boolean setStraightEvenExchange;
	private boolean straightEvenExchange;
	private boolean setInvWashOnSoilCount;
	private boolean invWashOnSoilCount;
	private String residualValueSchemeCode;
	private boolean setResidualValueSchemeCode;
	private String dEEDeliverySchemeCode;
	private boolean setDEEDeliverySchemeCode;
	private List productDeliveryDayType;
	private boolean setProductDeliveryDayType;
	private String washingProcessCode;
	private boolean setWashingProcessCode;
	private String finishingCode;
	private boolean setFinishingCode;
	private String emblemTemplateCode;
	private boolean setEmblemTemplateCode;
	private boolean setSalesEmployeeNumber;
	private boolean setBudgetRelevant;
	private boolean budgetRelevant;
	private boolean setEANNumber;
	private boolean setDeliverReplacementQty;
	private boolean deliverReplacementQty;
	private boolean setOnSiteInventoryCount;
	private boolean onSiteInventoryCount;
	private boolean setChargeResValueNewOnly;
	private boolean chargeResValueNewOnly;
	private String gainReasonCode;
	private boolean setGainReasonCode;
	private String gainCompetitorCode;
	private boolean setGainCompetitorCode;
	private String lossReasonCode;
	private boolean setLossReasonCode;
	private String lossCompetitorCode;
	private boolean setLossCompetitorCode;
	private boolean setDepositStockAllowed;
	private boolean depositStockAllowed;
	private boolean setDepositStockLocation;
	private boolean setDepositStockChargePercentage;
	private boolean setRemark;
	private String remark;
	private boolean setWeeklyUsage;
	private boolean setImageCare;
	private boolean setImageCarePrice;
	private String matGradeCode;
	private boolean setMatGradeCode;
	private boolean setMatSupplierNumber;
	private String matBorderMaterial;
	private boolean setMatBorderMaterial;
	private boolean setMatLogoFilePathOriginal;
	private boolean setMatLogoFilePathProduction;
	private boolean setMatColorPaletteLogo;
	private boolean setMatColorPaletteBackground;
	private String matColorType;
	private String rentPriceType;
	private String washPriceType;
	private String replacementPriceType;
	private String salesPriceType;
	private String rentDiscountType;
	private String washDiscountType;

	public long getCustomerNumber() {
		return customerNumber;
	}

	public String getProductCode() {
		return productCode;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public boolean isSetSeasonTypeCode() {
		return setSeasonTypeCode;
	}

	public boolean isSetChangesPerWeek() {
		return setChangesPerWeek;
	}

	public boolean isChangesPerWeek() {
		return changesPerWeek;
	}

	public boolean isSetRentPricePerFrequency() {
		return setRentPricePerFrequency;
	}

	public boolean isRentPricePerFrequency() {
		return rentPricePerFrequency;
	}

	public boolean isSetAutoReplacementDifference() {
		return setAutoReplacementDifference;
	}

	public boolean isAutoReplacementDifference() {
		return autoReplacementDifference;
	}

	public boolean isSetChargeOveruse() {
		return setChargeOveruse;
	}

	public boolean isChargeOveruse() {
		return chargeOveruse;
	}

	public boolean isSetInvoiceFrequencyRelatedRentPrice() {
		return setInvoiceFrequencyRelatedRentPrice;
	}

	public boolean isInvoiceFrequencyRelatedRentPrice() {
		return invoiceFrequencyRelatedRentPrice;
	}

	public boolean isSetReturnStockAllowed() {
		return setReturnStockAllowed;
	}

	public boolean isReturnStockAllowed() {
		return returnStockAllowed;
	}

	public boolean isSetCleanCount() {
		return setCleanCount;
	}

	public boolean isCleanCount() {
		return cleanCount;
	}

	public boolean isSetCodeUniquely() {
		return setCodeUniquely;
	}

	public boolean isCodeUniquely() {
		return codeUniquely;
	}

	public boolean isSetAutomaticSales() {
		return setAutomaticSales;
	}

	public boolean isAutomaticSales() {
		return automaticSales;
	}

	public boolean isSetCustomerRelated() {
		return setCustomerRelated;
	}

	public boolean isCustomerRelated() {
		return customerRelated;
	}

	public boolean isSetAutoReplAfterLifeTime() {
		return setAutoReplAfterLifeTime;
	}

	public boolean isAutoReplAfterLifeTime() {
		return autoReplAfterLifeTime;
	}

	public boolean isSetCustomCode() {
		return setCustomCode;
	}

	public String getCustomCode() {
		return customCode;
	}

	public boolean isSetCustomDescription() {
		return setCustomDescription;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public boolean isSetLocation() {
		return setLocation;
	}

	public boolean isSetSoilWeight() {
		return setSoilWeight;
	}

	public String getSeasonTypeCode() {
		return seasonTypeCode;
	}

	public boolean isSetChargeRentInActiveSeason() {
		return setChargeRentInActiveSeason;
	}

	public boolean isChargeRentInActiveSeason() {
		return chargeRentInActiveSeason;
	}

	public boolean isSetStraightEvenExchange() {
		return setStraightEvenExchange;
	}

	public boolean isStraightEvenExchange() {
		return straightEvenExchange;
	}

	public boolean isSetInvWashOnSoilCount() {
		return setInvWashOnSoilCount;
	}

	public boolean isInvWashOnSoilCount() {
		return invWashOnSoilCount;
	}

	public String getResidualValueSchemeCode() {
		return residualValueSchemeCode;
	}

	public boolean isSetResidualValueSchemeCode() {
		return setResidualValueSchemeCode;
	}

	public String getDEEDeliverySchemeCode() {
		return dEEDeliverySchemeCode;
	}

	public boolean isSetDEEDeliverySchemeCode() {
		return setDEEDeliverySchemeCode;
	}

	public List getProductDeliveryDayType() {
		return productDeliveryDayType;
	}

	public boolean isSetProductDeliveryDayType() {
		return setProductDeliveryDayType;
	}

	public String getWashingProcessCode() {
		return washingProcessCode;
	}

	public boolean isSetWashingProcessCode() {
		return setWashingProcessCode;
	}

	public String getFinishingCode() {
		return finishingCode;
	}

	public boolean isSetFinishingCode() {
		return setFinishingCode;
	}

	public String getEmblemTemplateCode() {
		return emblemTemplateCode;
	}

	public boolean isSetEmblemTemplateCode() {
		return setEmblemTemplateCode;
	}

	public boolean isSetSalesEmployeeNumber() {
		return setSalesEmployeeNumber;
	}

	public boolean isSetBudgetRelevant() {
		return setBudgetRelevant;
	}

	public boolean isBudgetRelevant() {
		return budgetRelevant;
	}

	public boolean isSetEANNumber() {
		return setEANNumber;
	}

	public boolean isSetDeliverReplacementQty() {
		return setDeliverReplacementQty;
	}

	public boolean isDeliverReplacementQty() {
		return deliverReplacementQty;
	}

	public boolean isSetOnSiteInventoryCount() {
		return setOnSiteInventoryCount;
	}

	public boolean isOnSiteInventoryCount() {
		return onSiteInventoryCount;
	}

	public boolean isSetChargeResValueNewOnly() {
		return setChargeResValueNewOnly;
	}

	public boolean isChargeResValueNewOnly() {
		return chargeResValueNewOnly;
	}

	public String getGainReasonCode() {
		return gainReasonCode;
	}

	public boolean isSetGainReasonCode() {
		return setGainReasonCode;
	}

	public String getGainCompetitorCode() {
		return gainCompetitorCode;
	}

	public boolean isSetGainCompetitorCode() {
		return setGainCompetitorCode;
	}

	public String getLossReasonCode() {
		return lossReasonCode;
	}

	public boolean isSetLossReasonCode() {
		return setLossReasonCode;
	}

	public String getLossCompetitorCode() {
		return lossCompetitorCode;
	}

	public boolean isSetLossCompetitorCode() {
		return setLossCompetitorCode;
	}

	public boolean isSetDepositStockAllowed() {
		return setDepositStockAllowed;
	}

	public boolean isDepositStockAllowed() {
		return depositStockAllowed;
	}

	public boolean isSetDepositStockLocation() {
		return setDepositStockLocation;
	}

	public boolean isSetDepositStockChargePercentage() {
		return setDepositStockChargePercentage;
	}

	public boolean isSetRemark() {
		return setRemark;
	}

	public String getRemark() {
		return remark;
	}

	public boolean isSetWeeklyUsage() {
		return setWeeklyUsage;
	}

	public boolean isSetImageCare() {
		return setImageCare;
	}

	public boolean isSetImageCarePrice() {
		return setImageCarePrice;
	}

	public String getMatGradeCode() {
		return matGradeCode;
	}

	public boolean isSetMatGradeCode() {
		return setMatGradeCode;
	}

	public boolean isSetMatSupplierNumber() {
		return setMatSupplierNumber;
	}

	public String getMatBorderMaterial() {
		return matBorderMaterial;
	}

	public boolean isSetMatBorderMaterial() {
		return setMatBorderMaterial;
	}

	public boolean isSetMatLogoFilePathOriginal() {
		return setMatLogoFilePathOriginal;
	}

	public boolean isSetMatLogoFilePathProduction() {
		return setMatLogoFilePathProduction;
	}

	public boolean isSetMatColorPaletteLogo() {
		return setMatColorPaletteLogo;
	}

	public boolean isSetMatColorPaletteBackground() {
		return setMatColorPaletteBackground;
	}

	public String getMatColorType() {
		return matColorType;
	}

	public String getRentPriceType() {
		return rentPriceType;
	}

	public String getWashPriceType() {
		return washPriceType;
	}

	public String getReplacementPriceType() {
		return replacementPriceType;
	}

	public String getSalesPriceType() {
		return salesPriceType;
	}

	public String getRentDiscountType() {
		return rentDiscountType;
	}

	public String getWashDiscountType() {
		return washDiscountType;
	}
}
