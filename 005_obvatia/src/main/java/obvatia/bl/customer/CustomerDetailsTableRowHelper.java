/*
 * Serializable holder of many private int values, each returned unchanged by a getIdx getter named
 * after its field, plus one boolean read through isForDashboard. The class declares getters only,
 * with no setters or constructors, so the values come from outside its own code; Java
 * deserialization, for example, restores the private fields of a Serializable object. No getter
 * checks a range or computes anything, so a value reaches the caller exactly as stored, and until
 * assigned each int is 0. Because no serialVersionUID is declared, Java computes one from the
 * members. Adding, renaming or removing a field or getter therefore changes that value, and
 * streams written before the change then fail with InvalidClassException.
 */
package obvatia.bl.customer;

import java.io.Serializable;

public class CustomerDetailsTableRowHelper implements Serializable {

	/**
	 * Default serialization matches fields by name, not by position, so the declaration order can
	 * change freely. Renaming a field, however, loses its value when older streams are read.
	 */
	private int idxIlnNumber;
	private int idxPaymentType;
	/**
	 * The sales employee fields are declared as number 1, number 2, name 1, name 2, so
	 * neighbouring fields are not a number and its name.
	 */
	private int idxSalesEmplNumber1;
	private int idxSalesEmplNumber2;
	private int idxSalesEmplName1;
	private int idxSalesEmplName2;
	private int idxEdiInfoCode;
	private int idxSubcontractPartnerCode;
	private int idxSubcontractPartnerName;
	/**
	 * This is the only boolean among the fields. It defaults to false and is read through
	 * isForDashboard, the JavaBeans form for boolean properties, rather than a get method.
	 */
	private boolean forDashboard;
	private int idxTimestamp;
	/**
	 * The descriptions for transport article, delivery term and delivery scheme are declared here.
	 * Their matching code fields (idxTransportArticleCode, idxDeliveryTermCode,
	 * idxDeliverySchemeCode) come much later, so a change to one of a pair must be matched in the
	 * other by hand.
	 */
	private int idxTransportArticleDesc;
	private int idxDeliveryTermDesc;
	/**
	 * The invoice frequency has three separate fields: this description, idxInvoiceFrequencyId
	 * below and idxInvoiceFrequencyNumber near the end. No getter relates them.
	 */
	private int idxInvoiceFrequencyDesc;
	private int idxDeliverySchemeDesc;
	private int idxLossChargeGraceSchemeDescription;
	/**
	 * The consignment note layout code and level are declared here. The consignment note contact
	 * person number, name and e-mail follow near the end of the list.
	 */
	private int idxConsignmentNoteLayoutCode;
	private int idxConsignmentNoteLevel;
	private int idxInternetOrdering;
	private int idxImportOccupancyHHT;
	private int idxReturnLinen;
	private int idxReturnGarments;
	private int idxCodeGarmentsUniquely;
	private int idxSystemUserID;
	private int idxSwingSuitDelivery;
	private int idxPrintLoadOptimizerDocument;
	private int idxGarmentRentSpecification;
	private int idxChargeRepairs;
	private int idxDaysNoPrepCharge;
	private int idxDaysSpecialGrade;
	private int idxFirstDaysGradeCode;
	private int idxFirstIssueGradeCode;
	private int idxQualityGradeCode;
	private int idxServiceTeamCode;
	private int idxCorrectOverDeliveries;
	private int idxInvoiceLayoutCode;
	private int idxInvoiceCopies;
	private int idxMinimumInvoiceAmount;
	private int idxTaxable;
	private int idxPaymentMethod;
	private int idxStatesName;
	/**
	 * The state, county and city tax-authority names sit together. idxTaxable and idxTaxExemptCode
	 * are separate fields with their own getters.
	 */
	private int idxCountyTaxAuthorityName;
	private int idxCityTaxAuthorityName;
	private int idxMarkingGarment;
	private int idxInvoiceFrequencyId;
	private int idxCodeLabelLayoutDescription;
	private int idxNameLabelLayoutDescription;
	private int idxAllowPrepChargePerTemplate;
	private int idxEmblemSpecification;
	private int idxAllowNegativeStockCount;
	private int idxOutScanSort;
	private int idxChargeWashFirstIssue;
	private int idxAllowAutomaticSales;
	private int idxCustomerRelated;
	private int idxChargeResidualValue;
	private int idxCustomersPerCluster;
	private int idxRentPeriod;
	private int idxSplitInvoices;
	private int idxVatNumber;
	private int idxChainCode;
	private int idxChainName;
	private int idxGarmentInsurance;
	private int idxUsesBundles;
	/**
	 * The field and getter names use a lower-case n (idxExtraname1, getIdxExtraname1);
	 * introspection derives the property name from the getter, so both must change together.
	 */
	private int idxExtraname1;
	private int idxExtraname2;
	private int idxScansOnDeliveryNote;
	private int idxAssociationType;
	/**
	 * The direct invoicing fields come as four here (deliveries, clean weights, soil weights,
	 * minimum amount), with idxDirectInvSalesNotes declared further down.
	 */
	private int idxDirectInvDeliveries;
	private int idxDirectInvCleanWeights;
	private int idxDirectInvSoilWeights;
	private int idxDirectInvMinimumAmount;
	private int idxUseCoverPage;
	/**
	 * Sales items, garments and linen each have their own ordering value, read by three separate
	 * getters.
	 */
	private int idxOrderSalesItems;
	private int idxOrderGarments;
	private int idxOrderLinen;
	private int idxMaintainStockLevels;
	private int idxMaintainStdDeliv;
	private int idxBulkDelivery;
	private int idxOwnedContainer;
	private int idxEdiMethod;
	private int idxDelnoteForBulkputupItems;
	private int idxPasserByCustomer;
	private int idxMISTurnoverSegmentCode;
	private int idxDepositStockAllowed;
	private int idxSeasonAutoflagAllowed;
	private int idxSignatureRequired;
	private int idxWeeklyMinInvAmount;
	/**
	 * The field is named as it stands, all in lower case after idx. Its getter,
	 * getIdxOutscanconfirmwearerchng, must keep that exact spelling for introspection to match the
	 * field.
	 */
	private int idxOutscanconfirmwearerchng;
	private int idxFlatRatedTypeCharge;
	private int idxInscanBasedForecast;
	private int idxLoadingProgram;
	private int idxDirectInvSalesNotes;
	private int idxDeliveryNoteWithPrices;
	private int idxAutoLoadPacking;
	/**
	 * The charge values (pre-charge, restocking fee, stock charge, loss charge) are separate ints.
	 * idxChargeRepairs, idxChargeRepairCog, idxChargeResidualValue and idxChargeWashFirstIssue are
	 * declared elsewhere.
	 */
	private int idxChargePreCharge;
	private int idxChargeRestockingFee;
	private int idxChargeStockCharge;
	private int idxPlantDepartmentCode;
	private int idxChargeLossCharge;
	private int idxNationalAccountCode;
	private int idxNationalAccountName;
	/**
	 * The master-account values are split: inherit price list and restrict on products are here,
	 * while idxUseMasterAccount and idxMasterAccountNumber come near the end.
	 */
	private int idxInheritMAPriceList;
	private int idxRestrictOnMAProducts;
	private int idxChargeRepairCog;
	private int idxCompletnessCheckContainer;
	private int idxAllocationMethod;
	/**
	 * For getIdxCOGAllowedOnlyPLPC, introspection lowers only the leading I, because the second
	 * letter is lower case, so the property name equals the field name idxCOGAllowedOnlyPLPC. The
	 * same holds for every getIdx getter here.
	 */
	private int idxCOGAllowedOnlyPLPC;
	private int idxCustomerRanking;
	private int idxCocNumber;
	private int idxPnNumber;
	private int idxCustomerType;
	private int idxOrderingStockRoomCode;
	private int idxOrderingStockRoomName;
	private int idxSoldToCustomer;
	private int idxBillToCustomer;
	private int idxMinInvoiceAmountToBeReached;
	private int idxSplitInvoicesPerActivity;
	private int idxCustomerBillingInfoPaymentTerms;
	private int idxServiceEmplNumber;
	private int idxServiceEmplName;
	private int idxCRMCustomerNumber;
	private int idxTaxExemptCode;
	private int idxPrintInvoice;
	private int idxConsolidatedInvoiceLayoutCode;
	private int idxExportDelNoteInfo;
	private int idxTransportLabel;
	/**
	 * The default BU description is declared here and its code, idxDefaultBUCode, much later. The
	 * invoice and processing BU pairs follow the same split between idxDefault*BUDescription and
	 * idxDefault*BUCode.
	 */
	private int idxDefaultBUDescription;
	private int idxCommonCustomerNumber;
	private int idxDeliveryTermCode;
	private int idxAllowPartialInvoicing;
	private int idxTransportArticleCode;
	private int idxDeliverySchemeCode;
	private int idxAutoApproveWebWorkOrder;
	private int idxMainOrderCutoffDate;
	private int idxMainOrderExpectedDeliveryDate;
	private int idxTargetAccount;
	private int idxMainLockerCustomerType;
	private int idxSortCustomer;
	private int idxCertificate;
	private int idxCertifRecDate;
	/**
	 * The return-rent and minimum-rent values come as a switch plus a week count each, declared in
	 * that order for both.
	 */
	private int idxAllowChargeReturnRent;
	private int idxReturnRentWeeks;
	private int idxAllowChargeMinRent;
	private int idxMinRentWeeks;
	private int idxPrewashforgarments;
	/**
	 * The loss charge has four neighbouring values: days, grace scheme codes, trigger and pool.
	 * The grace scheme description sits near the top as idxLossChargeGraceSchemeDescription.
	 */
	private int idxLossChargeDays;
	private int idxLossChargeGraceSchemeCodes;
	private int idxLossChargeTrigger;
	private int idxChargeLossForPool;
	/**
	 * The bonus values are split into two groups: paid-to and customer id here, and amount,
	 * interval and payable near the end.
	 */
	private int idxBonusPaidTo;
	private int idxBonusCustomerID;
	private int idxOtherCustomer;
	private int idxSecondLanguage;
	private int idxEdiInfoDescription;
	/**
	 * The identifier fields 1-4 and the EDI value fields 1-4 are two runs of four with numbered
	 * getters. A fifth entry would need its own field and getter in each run.
	 */
	private int idxIdentifier1;
	private int idxIdentifier2;
	private int idxIdentifier3;
	private int idxIdentifier4;
	private int idxEdiValue1;
	private int idxEdiValue2;
	private int idxEdiValue3;
	private int idxEdiValue4;
	private int idxSubcontractor;
	private int idxReceiveFromLaundryScan;
	private int idxSendToLaundryScan;
	private int idxAllowRecalcPlannedData;
	private int idxFullPaymentOnDelivery;
	private int idxCustomGarmentCharge;
	private int idxEmailConsolidatedInvoice;
	private int idxDefaultInvoiceBUDescription;
	private int idxDefaultProcessingBUDescription;
	private int idxRouteStopCode;
	private int idxDeliverySchemeAndRoute;
	/**
	 * The id, number and name values are declared late in the list. Their position has no effect,
	 * because each is read only through its own getter.
	 */
	private int idxId;
	private int idxNumber;
	private int idxLegalName;
	private int idxSearchName;
	private int idxName;
	/**
	 * The visit address zip code, city, street, street 2 and state are together here.
	 * idxVisitAddressStreet3 is the last field of the class, away from the others.
	 */
	private int idxVisitAddressZipCode;
	private int idxVisitAddressCity;
	private int idxVisitAddressStreet;
	private int idxVisitAddressStreet2;
	private int idxVisitAddressState;
	private int idxPhoneNo;
	private int idxFaxNo;
	private int idxEMail;
	/**
	 * The active and inactive date values are separate from idxActive further down, and no getter
	 * derives one from the others.
	 */
	private int idxDateActive;
	private int idxDateInactive;
	private int idxSicCode;
	private int idxRemark;
	private int idxOccupancyFromStockCount;
	private int idxLegacyCustomerNumber;
	private int idxDefaultBUCode;
	private int idxDebtorNumber;
	private int idxUseMasterAccount;
	private int idxMasterAccountNumber;
	private int idxMarketSegmentCode;
	private int idxSalesAreaCode;
	private int idxCurrencyCode;
	private int idxCountryCode;
	private int idxLanguageCode;
	private int idxCommunicationMethodCode;
	private int idxSoilCount;
	private int idxDeliveryNoteLayoutCode;
	private int idxLockerManagement;
	private int idxUsesGarmentDispenser;
	private int idxStandardQtyDefinition;
	private int idxCorrectShortages;
	private int idxActive;
	private int idxWearerGarmentsBudget;
	/**
	 * The billing consolidate-invoice value is separate from idxEmailConsolidatedInvoice and
	 * idxConsolidatedInvoiceLayoutCode, and from idxCustomerBillingInfoPaymentTerms.
	 */
	private int idxCustomerBillingInfoConsolidateInvoice;
	private int idxDefaultInvoiceBUCode;
	private int idxDefaultProcessingBUCode;
	private int idxConsignmentNoteContactPersonNumber;
	private int idxConsignmentNoteContactPersonName;
	private int idxConsignmentNoteToEmail;
	/**
	 * The internal LOG and COG values are two separate ints, read by getIdxInternalCalcLOG and
	 * getIdxInternalCalcCOG.
	 */
	private int idxInternalCalcLOG;
	private int idxInternalCalcCOG;
	private int idxInvoiceFrequencyNumber;
	private int idxBonus;
	private int idxBonusInterval;
	private int idxBonusPayable;
	private int idxVisitAddressStreet3;

	/**
	 * Each getter from here to the end returns its field directly, with no caching or computation,
	 * so repeated calls give the same value unless the field changes.
	 */
	public int getIdxIlnNumber() {
		return idxIlnNumber;
	}

	public int getIdxPaymentType() {
		return idxPaymentType;
	}

	public int getIdxSalesEmplNumber1() {
		return idxSalesEmplNumber1;
	}

	public int getIdxSalesEmplNumber2() {
		return idxSalesEmplNumber2;
	}

	public int getIdxSalesEmplName1() {
		return idxSalesEmplName1;
	}

	public int getIdxSalesEmplName2() {
		return idxSalesEmplName2;
	}

	public int getIdxEdiInfoCode() {
		return idxEdiInfoCode;
	}

	public int getIdxSubcontractPartnerCode() {
		return idxSubcontractPartnerCode;
	}

	public int getIdxSubcontractPartnerName() {
		return idxSubcontractPartnerName;
	}

	/**
	 * The only is-style accessor in the class, matching the one boolean field.
	 */
	public boolean isForDashboard() {
		return forDashboard;
	}

	public int getIdxTimestamp() {
		return idxTimestamp;
	}

	public int getIdxTransportArticleDesc() {
		return idxTransportArticleDesc;
	}

	public int getIdxDeliveryTermDesc() {
		return idxDeliveryTermDesc;
	}

	public int getIdxInvoiceFrequencyDesc() {
		return idxInvoiceFrequencyDesc;
	}

	public int getIdxDeliverySchemeDesc() {
		return idxDeliverySchemeDesc;
	}

	public int getIdxLossChargeGraceSchemeDescription() {
		return idxLossChargeGraceSchemeDescription;
	}

	public int getIdxConsignmentNoteLayoutCode() {
		return idxConsignmentNoteLayoutCode;
	}

	public int getIdxConsignmentNoteLevel() {
		return idxConsignmentNoteLevel;
	}

	public int getIdxInternetOrdering() {
		return idxInternetOrdering;
	}

	public int getIdxImportOccupancyHHT() {
		return idxImportOccupancyHHT;
	}

	public int getIdxReturnLinen() {
		return idxReturnLinen;
	}

	public int getIdxReturnGarments() {
		return idxReturnGarments;
	}

	public int getIdxCodeGarmentsUniquely() {
		return idxCodeGarmentsUniquely;
	}

	public int getIdxSystemUserID() {
		return idxSystemUserID;
	}

	public int getIdxSwingSuitDelivery() {
		return idxSwingSuitDelivery;
	}

	public int getIdxPrintLoadOptimizerDocument() {
		return idxPrintLoadOptimizerDocument;
	}

	public int getIdxGarmentRentSpecification() {
		return idxGarmentRentSpecification;
	}

	public int getIdxChargeRepairs() {
		return idxChargeRepairs;
	}

	public int getIdxDaysNoPrepCharge() {
		return idxDaysNoPrepCharge;
	}

	public int getIdxDaysSpecialGrade() {
		return idxDaysSpecialGrade;
	}

	public int getIdxFirstDaysGradeCode() {
		return idxFirstDaysGradeCode;
	}

	public int getIdxFirstIssueGradeCode() {
		return idxFirstIssueGradeCode;
	}

	public int getIdxQualityGradeCode() {
		return idxQualityGradeCode;
	}

	public int getIdxServiceTeamCode() {
		return idxServiceTeamCode;
	}

	public int getIdxCorrectOverDeliveries() {
		return idxCorrectOverDeliveries;
	}

	public int getIdxInvoiceLayoutCode() {
		return idxInvoiceLayoutCode;
	}

	public int getIdxInvoiceCopies() {
		return idxInvoiceCopies;
	}

	public int getIdxMinimumInvoiceAmount() {
		return idxMinimumInvoiceAmount;
	}

	public int getIdxTaxable() {
		return idxTaxable;
	}

	public int getIdxPaymentMethod() {
		return idxPaymentMethod;
	}

	public int getIdxStatesName() {
		return idxStatesName;
	}

	public int getIdxCountyTaxAuthorityName() {
		return idxCountyTaxAuthorityName;
	}

	public int getIdxCityTaxAuthorityName() {
		return idxCityTaxAuthorityName;
	}

	public int getIdxMarkingGarment() {
		return idxMarkingGarment;
	}

	public int getIdxInvoiceFrequencyId() {
		return idxInvoiceFrequencyId;
	}

	public int getIdxCodeLabelLayoutDescription() {
		return idxCodeLabelLayoutDescription;
	}

	public int getIdxNameLabelLayoutDescription() {
		return idxNameLabelLayoutDescription;
	}

	public int getIdxAllowPrepChargePerTemplate() {
		return idxAllowPrepChargePerTemplate;
	}

	public int getIdxEmblemSpecification() {
		return idxEmblemSpecification;
	}

	public int getIdxAllowNegativeStockCount() {
		return idxAllowNegativeStockCount;
	}

	public int getIdxOutScanSort() {
		return idxOutScanSort;
	}

	public int getIdxChargeWashFirstIssue() {
		return idxChargeWashFirstIssue;
	}

	public int getIdxAllowAutomaticSales() {
		return idxAllowAutomaticSales;
	}

	public int getIdxCustomerRelated() {
		return idxCustomerRelated;
	}

	public int getIdxChargeResidualValue() {
		return idxChargeResidualValue;
	}

	public int getIdxCustomersPerCluster() {
		return idxCustomersPerCluster;
	}

	public int getIdxRentPeriod() {
		return idxRentPeriod;
	}

	public int getIdxSplitInvoices() {
		return idxSplitInvoices;
	}

	public int getIdxVatNumber() {
		return idxVatNumber;
	}

	public int getIdxChainCode() {
		return idxChainCode;
	}

	public int getIdxChainName() {
		return idxChainName;
	}

	public int getIdxGarmentInsurance() {
		return idxGarmentInsurance;
	}

	public int getIdxUsesBundles() {
		return idxUsesBundles;
	}

	public int getIdxExtraname1() {
		return idxExtraname1;
	}

	public int getIdxExtraname2() {
		return idxExtraname2;
	}

	public int getIdxScansOnDeliveryNote() {
		return idxScansOnDeliveryNote;
	}

	public int getIdxAssociationType() {
		return idxAssociationType;
	}

	public int getIdxDirectInvDeliveries() {
		return idxDirectInvDeliveries;
	}

	public int getIdxDirectInvCleanWeights() {
		return idxDirectInvCleanWeights;
	}

	public int getIdxDirectInvSoilWeights() {
		return idxDirectInvSoilWeights;
	}

	public int getIdxDirectInvMinimumAmount() {
		return idxDirectInvMinimumAmount;
	}

	public int getIdxUseCoverPage() {
		return idxUseCoverPage;
	}

	public int getIdxOrderSalesItems() {
		return idxOrderSalesItems;
	}

	public int getIdxOrderGarments() {
		return idxOrderGarments;
	}

	public int getIdxOrderLinen() {
		return idxOrderLinen;
	}

	public int getIdxMaintainStockLevels() {
		return idxMaintainStockLevels;
	}

	public int getIdxMaintainStdDeliv() {
		return idxMaintainStdDeliv;
	}

	public int getIdxBulkDelivery() {
		return idxBulkDelivery;
	}

	public int getIdxOwnedContainer() {
		return idxOwnedContainer;
	}

	public int getIdxEdiMethod() {
		return idxEdiMethod;
	}

	public int getIdxDelnoteForBulkputupItems() {
		return idxDelnoteForBulkputupItems;
	}

	public int getIdxPasserByCustomer() {
		return idxPasserByCustomer;
	}

	public int getIdxMISTurnoverSegmentCode() {
		return idxMISTurnoverSegmentCode;
	}

	public int getIdxDepositStockAllowed() {
		return idxDepositStockAllowed;
	}

	public int getIdxSeasonAutoflagAllowed() {
		return idxSeasonAutoflagAllowed;
	}

	public int getIdxSignatureRequired() {
		return idxSignatureRequired;
	}

	public int getIdxWeeklyMinInvAmount() {
		return idxWeeklyMinInvAmount;
	}

	public int getIdxOutscanconfirmwearerchng() {
		return idxOutscanconfirmwearerchng;
	}

	public int getIdxFlatRatedTypeCharge() {
		return idxFlatRatedTypeCharge;
	}

	public int getIdxInscanBasedForecast() {
		return idxInscanBasedForecast;
	}

	public int getIdxLoadingProgram() {
		return idxLoadingProgram;
	}

	public int getIdxDirectInvSalesNotes() {
		return idxDirectInvSalesNotes;
	}

	public int getIdxDeliveryNoteWithPrices() {
		return idxDeliveryNoteWithPrices;
	}

	public int getIdxAutoLoadPacking() {
		return idxAutoLoadPacking;
	}

	public int getIdxChargePreCharge() {
		return idxChargePreCharge;
	}

	public int getIdxChargeRestockingFee() {
		return idxChargeRestockingFee;
	}

	public int getIdxChargeStockCharge() {
		return idxChargeStockCharge;
	}

	public int getIdxPlantDepartmentCode() {
		return idxPlantDepartmentCode;
	}

	public int getIdxChargeLossCharge() {
		return idxChargeLossCharge;
	}

	public int getIdxNationalAccountCode() {
		return idxNationalAccountCode;
	}

	public int getIdxNationalAccountName() {
		return idxNationalAccountName;
	}

	public int getIdxInheritMAPriceList() {
		return idxInheritMAPriceList;
	}

	public int getIdxRestrictOnMAProducts() {
		return idxRestrictOnMAProducts;
	}

	public int getIdxChargeRepairCog() {
		return idxChargeRepairCog;
	}

	public int getIdxCompletnessCheckContainer() {
		return idxCompletnessCheckContainer;
	}

	public int getIdxAllocationMethod() {
		return idxAllocationMethod;
	}

	public int getIdxCOGAllowedOnlyPLPC() {
		return idxCOGAllowedOnlyPLPC;
	}

	public int getIdxCustomerRanking() {
		return idxCustomerRanking;
	}

	public int getIdxCocNumber() {
		return idxCocNumber;
	}

	public int getIdxPnNumber() {
		return idxPnNumber;
	}

	public int getIdxCustomerType() {
		return idxCustomerType;
	}

	public int getIdxOrderingStockRoomCode() {
		return idxOrderingStockRoomCode;
	}

	public int getIdxOrderingStockRoomName() {
		return idxOrderingStockRoomName;
	}

	public int getIdxSoldToCustomer() {
		return idxSoldToCustomer;
	}

	public int getIdxBillToCustomer() {
		return idxBillToCustomer;
	}

	public int getIdxMinInvoiceAmountToBeReached() {
		return idxMinInvoiceAmountToBeReached;
	}

	public int getIdxSplitInvoicesPerActivity() {
		return idxSplitInvoicesPerActivity;
	}

	public int getIdxCustomerBillingInfoPaymentTerms() {
		return idxCustomerBillingInfoPaymentTerms;
	}

	public int getIdxServiceEmplNumber() {
		return idxServiceEmplNumber;
	}

	public int getIdxServiceEmplName() {
		return idxServiceEmplName;
	}

	public int getIdxCRMCustomerNumber() {
		return idxCRMCustomerNumber;
	}

	public int getIdxTaxExemptCode() {
		return idxTaxExemptCode;
	}

	public int getIdxPrintInvoice() {
		return idxPrintInvoice;
	}

	public int getIdxConsolidatedInvoiceLayoutCode() {
		return idxConsolidatedInvoiceLayoutCode;
	}

	public int getIdxExportDelNoteInfo() {
		return idxExportDelNoteInfo;
	}

	public int getIdxTransportLabel() {
		return idxTransportLabel;
	}

	public int getIdxDefaultBUDescription() {
		return idxDefaultBUDescription;
	}

	public int getIdxCommonCustomerNumber() {
		return idxCommonCustomerNumber;
	}

	public int getIdxDeliveryTermCode() {
		return idxDeliveryTermCode;
	}

	public int getIdxAllowPartialInvoicing() {
		return idxAllowPartialInvoicing;
	}

	public int getIdxTransportArticleCode() {
		return idxTransportArticleCode;
	}

	public int getIdxDeliverySchemeCode() {
		return idxDeliverySchemeCode;
	}

	public int getIdxAutoApproveWebWorkOrder() {
		return idxAutoApproveWebWorkOrder;
	}

	public int getIdxMainOrderCutoffDate() {
		return idxMainOrderCutoffDate;
	}

	public int getIdxMainOrderExpectedDeliveryDate() {
		return idxMainOrderExpectedDeliveryDate;
	}

	public int getIdxTargetAccount() {
		return idxTargetAccount;
	}

	public int getIdxMainLockerCustomerType() {
		return idxMainLockerCustomerType;
	}

	public int getIdxSortCustomer() {
		return idxSortCustomer;
	}

	public int getIdxCertificate() {
		return idxCertificate;
	}

	public int getIdxCertifRecDate() {
		return idxCertifRecDate;
	}

	public int getIdxAllowChargeReturnRent() {
		return idxAllowChargeReturnRent;
	}

	public int getIdxReturnRentWeeks() {
		return idxReturnRentWeeks;
	}

	public int getIdxAllowChargeMinRent() {
		return idxAllowChargeMinRent;
	}

	public int getIdxMinRentWeeks() {
		return idxMinRentWeeks;
	}

	public int getIdxPrewashforgarments() {
		return idxPrewashforgarments;
	}

	public int getIdxLossChargeDays() {
		return idxLossChargeDays;
	}

	public int getIdxLossChargeGraceSchemeCodes() {
		return idxLossChargeGraceSchemeCodes;
	}

	public int getIdxLossChargeTrigger() {
		return idxLossChargeTrigger;
	}

	public int getIdxChargeLossForPool() {
		return idxChargeLossForPool;
	}

	public int getIdxBonusPaidTo() {
		return idxBonusPaidTo;
	}

	public int getIdxBonusCustomerID() {
		return idxBonusCustomerID;
	}

	public int getIdxOtherCustomer() {
		return idxOtherCustomer;
	}

	public int getIdxSecondLanguage() {
		return idxSecondLanguage;
	}

	public int getIdxEdiInfoDescription() {
		return idxEdiInfoDescription;
	}

	public int getIdxIdentifier1() {
		return idxIdentifier1;
	}

	public int getIdxIdentifier2() {
		return idxIdentifier2;
	}

	public int getIdxIdentifier3() {
		return idxIdentifier3;
	}

	public int getIdxIdentifier4() {
		return idxIdentifier4;
	}

	public int getIdxEdiValue1() {
		return idxEdiValue1;
	}

	public int getIdxEdiValue2() {
		return idxEdiValue2;
	}

	public int getIdxEdiValue3() {
		return idxEdiValue3;
	}

	public int getIdxEdiValue4() {
		return idxEdiValue4;
	}

	public int getIdxSubcontractor() {
		return idxSubcontractor;
	}

	public int getIdxReceiveFromLaundryScan() {
		return idxReceiveFromLaundryScan;
	}

	public int getIdxSendToLaundryScan() {
		return idxSendToLaundryScan;
	}

	public int getIdxAllowRecalcPlannedData() {
		return idxAllowRecalcPlannedData;
	}

	public int getIdxFullPaymentOnDelivery() {
		return idxFullPaymentOnDelivery;
	}

	public int getIdxCustomGarmentCharge() {
		return idxCustomGarmentCharge;
	}

	public int getIdxEmailConsolidatedInvoice() {
		return idxEmailConsolidatedInvoice;
	}

	public int getIdxDefaultInvoiceBUDescription() {
		return idxDefaultInvoiceBUDescription;
	}

	public int getIdxDefaultProcessingBUDescription() {
		return idxDefaultProcessingBUDescription;
	}

	public int getIdxRouteStopCode() {
		return idxRouteStopCode;
	}

	public int getIdxDeliverySchemeAndRoute() {
		return idxDeliverySchemeAndRoute;
	}

	/**
	 * The id value is an int here, even though PersistentObject ids elsewhere in this package are
	 * passed as long.
	 */
	public int getIdxId() {
		return idxId;
	}

	public int getIdxNumber() {
		return idxNumber;
	}

	public int getIdxLegalName() {
		return idxLegalName;
	}

	public int getIdxSearchName() {
		return idxSearchName;
	}

	public int getIdxName() {
		return idxName;
	}

	public int getIdxVisitAddressZipCode() {
		return idxVisitAddressZipCode;
	}

	public int getIdxVisitAddressCity() {
		return idxVisitAddressCity;
	}

	public int getIdxVisitAddressStreet() {
		return idxVisitAddressStreet;
	}

	public int getIdxVisitAddressStreet2() {
		return idxVisitAddressStreet2;
	}

	public int getIdxVisitAddressState() {
		return idxVisitAddressState;
	}

	public int getIdxPhoneNo() {
		return idxPhoneNo;
	}

	public int getIdxFaxNo() {
		return idxFaxNo;
	}

	public int getIdxEMail() {
		return idxEMail;
	}

	public int getIdxDateActive() {
		return idxDateActive;
	}

	public int getIdxDateInactive() {
		return idxDateInactive;
	}

	public int getIdxSicCode() {
		return idxSicCode;
	}

	public int getIdxRemark() {
		return idxRemark;
	}

	public int getIdxOccupancyFromStockCount() {
		return idxOccupancyFromStockCount;
	}

	public int getIdxLegacyCustomerNumber() {
		return idxLegacyCustomerNumber;
	}

	public int getIdxDefaultBUCode() {
		return idxDefaultBUCode;
	}

	public int getIdxDebtorNumber() {
		return idxDebtorNumber;
	}

	public int getIdxUseMasterAccount() {
		return idxUseMasterAccount;
	}

	public int getIdxMasterAccountNumber() {
		return idxMasterAccountNumber;
	}

	public int getIdxMarketSegmentCode() {
		return idxMarketSegmentCode;
	}

	public int getIdxSalesAreaCode() {
		return idxSalesAreaCode;
	}

	public int getIdxCurrencyCode() {
		return idxCurrencyCode;
	}

	public int getIdxCountryCode() {
		return idxCountryCode;
	}

	public int getIdxLanguageCode() {
		return idxLanguageCode;
	}

	public int getIdxCommunicationMethodCode() {
		return idxCommunicationMethodCode;
	}

	public int getIdxSoilCount() {
		return idxSoilCount;
	}

	public int getIdxDeliveryNoteLayoutCode() {
		return idxDeliveryNoteLayoutCode;
	}

	public int getIdxLockerManagement() {
		return idxLockerManagement;
	}

	public int getIdxUsesGarmentDispenser() {
		return idxUsesGarmentDispenser;
	}

	public int getIdxStandardQtyDefinition() {
		return idxStandardQtyDefinition;
	}

	public int getIdxCorrectShortages() {
		return idxCorrectShortages;
	}

	public int getIdxActive() {
		return idxActive;
	}

	public int getIdxWearerGarmentsBudget() {
		return idxWearerGarmentsBudget;
	}

	public int getIdxCustomerBillingInfoConsolidateInvoice() {
		return idxCustomerBillingInfoConsolidateInvoice;
	}

	public int getIdxDefaultInvoiceBUCode() {
		return idxDefaultInvoiceBUCode;
	}

	public int getIdxDefaultProcessingBUCode() {
		return idxDefaultProcessingBUCode;
	}

	public int getIdxConsignmentNoteContactPersonNumber() {
		return idxConsignmentNoteContactPersonNumber;
	}

	public int getIdxConsignmentNoteContactPersonName() {
		return idxConsignmentNoteContactPersonName;
	}

	public int getIdxConsignmentNoteToEmail() {
		return idxConsignmentNoteToEmail;
	}

	public int getIdxInternalCalcLOG() {
		return idxInternalCalcLOG;
	}

	public int getIdxInternalCalcCOG() {
		return idxInternalCalcCOG;
	}

	public int getIdxInvoiceFrequencyNumber() {
		return idxInvoiceFrequencyNumber;
	}

	public int getIdxBonus() {
		return idxBonus;
	}

	public int getIdxBonusInterval() {
		return idxBonusInterval;
	}

	public int getIdxBonusPayable() {
		return idxBonusPayable;
	}

	/**
	 * The last getter of the class, for the last declared field.
	 */
	public int getIdxVisitAddressStreet3() {
		return idxVisitAddressStreet3;
	}
}
