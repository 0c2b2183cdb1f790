/*
 * Carries a flat snapshot of what a scan needs about one unique item. This covers identifiers and
 * status, stay, product, size and finishing method, customer and department, business units, in
 * and out routes with planned out details, wash, repair and rewash counts, loss-charge data,
 * wearer data and flags. It has no derived values or validation: every getter returns exactly what
 * the last matching setter stored. Ids, counts and markers are primitives that start at 0 or
 * false, while text, dates and lists start at null. Both constructors reach
 * PersistentObject(long), the no-argument one with -1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class UniqueItemScanInfo extends PersistentObject {

	/**
	 * Ids are plain longs, not object references, so an id that was never set reads as 0 rather
	 * than null.
	 */
	private long businessUnitID;
	private long customerID;
	private String departmentDescription;
	private long departmentID;
	private long departmentNumber;
	private String finishingMethodCode;
	private String finishingMethodDescr;
	private long finishingMethodID;
	/**
	 * This field belongs to this class and is distinct from the id the constructors hand to
	 * PersistentObject.
	 */
	private long id;
	private int inRouteNumber;
	private String outRouteDescription;
	private long outRouteID;
	private int outRouteNumber;
	private long plantID;
	/**
	 * poolItemValue and poolItem are independent. Setting one never changes the other, so code
	 * that relies on both must keep them in step itself.
	 */
	private int poolItemValue;
	private long prevStayID;
	private String primaryID;
	private String processingBUCode;
	private String productCode;
	private String productDescription;
	private long productID;
	private double productVolumeUnits;
	private long relatedCustomerID;
	private String sizeCodeCrSticker;
	private String sizeDefinitionCode;
	private String sizeDescription;
	private long sizeID;
	private String sortingInfo1;
	private String sortingInfo2;
	private String sortingSystemString;
	private String statusDescription;
	private long statusID;
	/**
	 * stayChangeDate and lastOutscanDate are Timestamps and keep a time of day. The java.sql.Date
	 * fields such as plannedOutDate are the JDBC type for SQL DATE values.
	 */
	private Timestamp stayChangeDate;
	private String stayDescription;
	private long stayID;
	private int stayNr;
	/**
	 * A boxed Long, unlike the other ids, so it can be null. Unboxing a null value into a long
	 * throws NullPointerException.
	 */
	private Long treatmentTypeID;
	/**
	 * Boolean markers start as false, so a new object reports false for each of them until it is
	 * set.
	 */
	private boolean poolItem;
	private boolean productORPackContentsAllowed;
	private boolean allowBundleSort;
	private boolean allowMultipleInternalBU;
	private boolean allowToReplaceInActivePLPC;
	private String bankCrSticker;
	private long batchJobContentID;
	private boolean closedBatchJobContent;
	private long currentUniqueBundleID;
	private long customerDebtorID;
	private long customerDefaultBUID;
	private long customerMarketSegmentID;
	private String customerName;
	private long customerNumber;
	private boolean customerOwned;
	private boolean deliveryFromStock;
	private String deliveryPointCode;
	private String deliveryPointDescription;
	private String departmentOnAnotherWS;
	private String depositStockLocation;
	private String depotCode;
	private String depotDescription;
	private long distributionPointID;
	private Date endDateFullRent;
	private boolean equalOutRoute;
	private Date expirationDate;
	private int expirationDays;
	private boolean extraFreeItem;
	/**
	 * Holds whatever list reference the caller passes. Nothing here copies it or replaces null
	 * with an empty list.
	 */
	private List<UniqueItemFlag> flags;
	private int garmentInsurance;
	private boolean hasRepairAutoFlagForCheckpointScan;
	private boolean hasRewashAutoFlagForCheckpointScan;
	private long imageID;
	private String inRouteDescription;
	private int inRouteDrivingDay;
	private long inRouteID;
	private String internalBUCode;
	private String internalBUDescription;
	private long internalBUID;
	private String invoiceBUCode;
	private String invoiceBUDescription;
	private long invoiceBUID;
	private long labelLayoutID;
	private Timestamp lastOutscanDate;
	/**
	 * The name says three entries, but the setter accepts a list of any length, or null, and does
	 * not trim it.
	 */
	private List<Timestamp> lastThreeRewashesTimestamp;
	private boolean lastWearerConsDescription;
	private String lockerCrSticker;
	private long lockerID;
	private Date lossChargeDate;
	private Date lossChargeDateUniqueItem;
	private long lossChargeInvoicelineID;
	private long lossChargeUniqueInvoicelineID;
	private String matLabel;
	private int numberOfImages;
	/**
	 * Fully qualified because the simple name Date refers to the imported java.sql.Date. This
	 * field accepts any java.util.Date, including Timestamp and java.sql.Date values.
	 */
	private java.util.Date outRouteDate;
	private String outRouteDayOfWeek;
	private int outRouteStopNr;
	private boolean outScanConfirmWearerChng;
	private long outStopID;
	private int packType;
	private String parentProductDescription;
	private Date plannedOutDate;
	private String plannedOutDayOfWeek;
	private String plannedOutRouteColor;
	private long plannedOutRouteControlID;
	private String plannedOutRouteDescription;
	private long plannedOutRouteID;
	/**
	 * A long, while inRouteNumber and outRouteNumber are ints, so copying a value from here into
	 * either of them needs a narrowing cast.
	 */
	private long plannedOutRouteNumber;
	private long plannedOutStopID;
	private int plannedOutStopNr;
	private String processingBUDescription;
	private String productColor;
	private long productColorID;
	private long productFabricID;
	private long productGroupID;
	private double productWeight;
	private int qtyCheckOnSiteInvLimit3;
	private int reWashes;
	private String reasonCode;
	private String reasonCodeDescription;
	private String relatedCustomerName;
	private long relatedCustomerNumber;
	private boolean releasedBatchJobContent;
	private String remarkForPackingInstructions;
	/**
	 * A raw ArrayList, so the compiler checks no element type and readers must cast what they take
	 * out.
	 */
	private ArrayList repairPointers;
	private int repairs;
	private long replacementWorkOrderID;
	/**
	 * residualValue and residualValueAmount are separate doubles; neither is derived from the
	 * other here.
	 */
	private double residualValue;
	private double residualValueAmount;
	private String secondaryID;
	private boolean showReasonCodeOutscan;
	private String sizeDefinitionDescr;
	private String sortInfoColor;
	private int sortingInfo;
	private String sortingsystemString;
	private boolean sterilisationNeeded;
	private Date stockExpirationDate;
	private boolean storeActiveStockLocation;
	private String transportArticleDesc;
	private int treatmentCheckNeeded;
	private String treatmentTypeCode;
	private String treatmentTypeColor;
	private String treatmentTypeDescription;
	private int variableServices;
	private int washes;
	private String washingProcessColor;
	private long washingProcessID;
	private String wearerConsDescription;
	private long wearerConsID;
	private long wearerConsNumber;
	private long wearerEmploymentDelPointID;
	private String wearerFullName;
	private long wearerNumber;
	private int ageInWeeks;
	private String parentProductCode;
	private long activeStockDeliveryID;

	/**
	 * Chains with -1 so both constructors end in one PersistentObject(long) call.
	 */
	public UniqueItemScanInfo() {
		this(-1);
	}

	public UniqueItemScanInfo(long id) {
		super(id);
	}

	public long getBusinessUnitID() {
		return businessUnitID;
	}

	public void setBusinessUnitID(long businessUnitID) {
		this.businessUnitID = businessUnitID;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public String getDepartmentDescription() {
		return departmentDescription;
	}

	public void setDepartmentDescription(String departmentDescription) {
		this.departmentDescription = departmentDescription;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public long getDepartmentNumber() {
		return departmentNumber;
	}

	public void setDepartmentNumber(long departmentNumber) {
		this.departmentNumber = departmentNumber;
	}

	public String getFinishingMethodCode() {
		return finishingMethodCode;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public String getFinishingMethodDescr() {
		return finishingMethodDescr;
	}

	public void setFinishingMethodDescr(String finishingMethodDescr) {
		this.finishingMethodDescr = finishingMethodDescr;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	/**
	 * Reads this class's own id field, which neither constructor assigns. After new
	 * UniqueItemScanInfo(7) this returns 0 until setId(7) runs.
	 */
	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getInRouteNumber() {
		return inRouteNumber;
	}

	public void setInRouteNumber(int inRouteNumber) {
		this.inRouteNumber = inRouteNumber;
	}

	public String getOutRouteDescription() {
		return outRouteDescription;
	}

	public void setOutRouteDescription(String outRouteDescription) {
		this.outRouteDescription = outRouteDescription;
	}

	public long getOutRouteID() {
		return outRouteID;
	}

	public void setOutRouteID(long outRouteID) {
		this.outRouteID = outRouteID;
	}

	public int getOutRouteNumber() {
		return outRouteNumber;
	}

	public void setOutRouteNumber(int outRouteNumber) {
		this.outRouteNumber = outRouteNumber;
	}

	public long getPlantID() {
		return plantID;
	}

	public void setPlantID(long plantID) {
		this.plantID = plantID;
	}

	public int getPoolItemValue() {
		return poolItemValue;
	}

	/**
	 * Any int is stored, and isPoolItem is not updated by this call.
	 */
	public void setPoolItemValue(int poolItemValue) {
		this.poolItemValue = poolItemValue;
	}

	public long getPrevStayID() {
		return prevStayID;
	}

	public void setPrevStayID(long prevStayID) {
		this.prevStayID = prevStayID;
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public String getProcessingBUCode() {
		return processingBUCode;
	}

	public void setProcessingBUCode(String processingBUCode) {
		this.processingBUCode = processingBUCode;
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

	public double getProductVolumeUnits() {
		return productVolumeUnits;
	}

	/**
	 * Stored as a double with no unit conversion or rounding applied here.
	 */
	public void setProductVolumeUnits(double productVolumeUnits) {
		this.productVolumeUnits = productVolumeUnits;
	}

	public long getRelatedCustomerID() {
		return relatedCustomerID;
	}

	public void setRelatedCustomerID(long relatedCustomerID) {
		this.relatedCustomerID = relatedCustomerID;
	}

	public String getSizeCodeCrSticker() {
		return sizeCodeCrSticker;
	}

	public void setSizeCodeCrSticker(String sizeCodeCrSticker) {
		this.sizeCodeCrSticker = sizeCodeCrSticker;
	}

	public String getSizeDefinitionCode() {
		return sizeDefinitionCode;
	}

	public void setSizeDefinitionCode(String sizeDefinitionCode) {
		this.sizeDefinitionCode = sizeDefinitionCode;
	}

	public String getSizeDescription() {
		return sizeDescription;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public long getSizeID() {
		return sizeID;
	}

	public void setSizeID(long sizeID) {
		this.sizeID = sizeID;
	}

	public String getSortingInfo1() {
		return sortingInfo1;
	}

	public void setSortingInfo1(String sortingInfo1) {
		this.sortingInfo1 = sortingInfo1;
	}

	public String getSortingInfo2() {
		return sortingInfo2;
	}

	public void setSortingInfo2(String sortingInfo2) {
		this.sortingInfo2 = sortingInfo2;
	}

	/**
	 * Its only writer is setSortingsystemString further down, spelled with a lower-case s.
	 */
	public String getSortingSystemString() {
		return sortingSystemString;
	}

	public String getStatusDescription() {
		return statusDescription;
	}

	public void setStatusDescription(String statusDescription) {
		this.statusDescription = statusDescription;
	}

	public long getStatusID() {
		return statusID;
	}

	public void setStatusID(long statusID) {
		this.statusID = statusID;
	}

	public Timestamp getStayChangeDate() {
		return stayChangeDate;
	}

	public void setStayChangeDate(Timestamp stayChangeDate) {
		this.stayChangeDate = stayChangeDate;
	}

	public String getStayDescription() {
		return stayDescription;
	}

	public void setStayDescription(String stayDescription) {
		this.stayDescription = stayDescription;
	}

	public long getStayID() {
		return stayID;
	}

	public void setStayID(long stayID) {
		this.stayID = stayID;
	}

	public int getStayNr() {
		return stayNr;
	}

	/**
	 * stayNr is an int while stayID and prevStayID are longs; they are set separately and nothing
	 * relates them.
	 */
	public void setStayNr(int stayNr) {
		this.stayNr = stayNr;
	}

	public Long getTreatmentTypeID() {
		return treatmentTypeID;
	}

	/**
	 * Accepts null, which getTreatmentTypeID then returns unchanged.
	 */
	public void setTreatmentTypeID(Long treatmentTypeID) {
		this.treatmentTypeID = treatmentTypeID;
	}

	public boolean isPoolItem() {
		return poolItem;
	}

	public void setPoolItem(boolean poolItem) {
		this.poolItem = poolItem;
	}

	public boolean isProductORPackContentsAllowed() {
		return productORPackContentsAllowed;
	}

	public void setProductORPackContentsAllowed(boolean productORPackContentsAllowed) {
		this.productORPackContentsAllowed = productORPackContentsAllowed;
	}

	/**
	 * The allow markers are write-only through this class's setters and each starts as false.
	 */
	public void setAllowBundleSort(boolean allowBundleSort) {
		this.allowBundleSort = allowBundleSort;
	}

	public void setAllowMultipleInternalBU(boolean allowMultipleInternalBU) {
		this.allowMultipleInternalBU = allowMultipleInternalBU;
	}

	public void setAllowToReplaceInActivePLPC(boolean allowToReplaceInActivePLPC) {
		this.allowToReplaceInActivePLPC = allowToReplaceInActivePLPC;
	}

	public void setBankCrSticker(String bankCrSticker) {
		this.bankCrSticker = bankCrSticker;
	}

	public void setBatchJobContentID(long batchJobContentID) {
		this.batchJobContentID = batchJobContentID;
	}

	public void setClosedBatchJobContent(boolean closedBatchJobContent) {
		this.closedBatchJobContent = closedBatchJobContent;
	}

	/**
	 * Stored as a long id; 0 is what an unset bundle reads as.
	 */
	public void setCurrentUniqueBundleID(long currentUniqueBundleID) {
		this.currentUniqueBundleID = currentUniqueBundleID;
	}

	public void setCustomerDebtorID(long customerDebtorID) {
		this.customerDebtorID = customerDebtorID;
	}

	public void setCustomerDefaultBUID(long customerDefaultBUID) {
		this.customerDefaultBUID = customerDefaultBUID;
	}

	public void setCustomerMarketSegmentID(long customerMarketSegmentID) {
		this.customerMarketSegmentID = customerMarketSegmentID;
	}

	/**
	 * Customer name, number, debtor, default business unit and market segment are set one by one.
	 * Nothing keeps them describing the same customer, so changing customers means calling every
	 * one of these setters.
	 */
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCustomerNumber(long customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerOwned(boolean customerOwned) {
		this.customerOwned = customerOwned;
	}

	public void setDeliveryFromStock(boolean deliveryFromStock) {
		this.deliveryFromStock = deliveryFromStock;
	}

	public void setDeliveryPointCode(String deliveryPointCode) {
		this.deliveryPointCode = deliveryPointCode;
	}

	public void setDeliveryPointDescription(String deliveryPointDescription) {
		this.deliveryPointDescription = deliveryPointDescription;
	}

	public void setDepartmentOnAnotherWS(String departmentOnAnotherWS) {
		this.departmentOnAnotherWS = departmentOnAnotherWS;
	}

	public void setDepositStockLocation(String depositStockLocation) {
		this.depositStockLocation = depositStockLocation;
	}

	public void setDepotCode(String depotCode) {
		this.depotCode = depotCode;
	}

	public void setDepotDescription(String depotDescription) {
		this.depotDescription = depotDescription;
	}

	/**
	 * distributionPointID and wearerEmploymentDelPointID are independent longs; setting one does
	 * not fill the other.
	 */
	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public void setEndDateFullRent(Date endDateFullRent) {
		this.endDateFullRent = endDateFullRent;
	}

	public void setEqualOutRoute(boolean equalOutRoute) {
		this.equalOutRoute = equalOutRoute;
	}

	/**
	 * expirationDate, expirationDays and stockExpirationDate are stored independently. For
	 * example, setExpirationDays(14) leaves both dates exactly as they were.
	 */
	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setExpirationDays(int expirationDays) {
		this.expirationDays = expirationDays;
	}

	public void setExtraFreeItem(boolean extraFreeItem) {
		this.extraFreeItem = extraFreeItem;
	}

	public List<UniqueItemFlag> getFlags() {
		return flags;
	}

	/**
	 * Stores the list itself, so later changes through the caller's reference show up in getFlags,
	 * and changes made through getFlags show up for the caller.
	 */
	public void setFlags(List<UniqueItemFlag> flags) {
		this.flags = flags;
	}

	public void setGarmentInsurance(int garmentInsurance) {
		this.garmentInsurance = garmentInsurance;
	}

	public void setHasRepairAutoFlagForCheckpointScan(boolean hasRepairAutoFlagForCheckpointScan) {
		this.hasRepairAutoFlagForCheckpointScan = hasRepairAutoFlagForCheckpointScan;
	}

	/**
	 * The repair and rewash auto-flag markers are separate booleans, each false until its setter
	 * runs.
	 */
	public void setHasRewashAutoFlagForCheckpointScan(boolean hasRewashAutoFlagForCheckpointScan) {
		this.hasRewashAutoFlagForCheckpointScan = hasRewashAutoFlagForCheckpointScan;
	}

	public void setImageID(long imageID) {
		this.imageID = imageID;
	}

	public void setInRouteDescription(String inRouteDescription) {
		this.inRouteDescription = inRouteDescription;
	}

	public void setInRouteDrivingDay(int inRouteDrivingDay) {
		this.inRouteDrivingDay = inRouteDrivingDay;
	}

	public void setInRouteID(long inRouteID) {
		this.inRouteID = inRouteID;
	}

	/**
	 * Each business unit is stored as an id, a code and a description set separately. Nothing
	 * keeps the three in step, so switching a unit means calling all three setters.
	 */
	public void setInternalBUCode(String internalBUCode) {
		this.internalBUCode = internalBUCode;
	}

	public void setInternalBUDescription(String internalBUDescription) {
		this.internalBUDescription = internalBUDescription;
	}

	public void setInternalBUID(long internalBUID) {
		this.internalBUID = internalBUID;
	}

	/**
	 * The invoice unit follows the same id, code and description pattern and is independent of the
	 * internal and processing units.
	 */
	public void setInvoiceBUCode(String invoiceBUCode) {
		this.invoiceBUCode = invoiceBUCode;
	}

	public void setInvoiceBUDescription(String invoiceBUDescription) {
		this.invoiceBUDescription = invoiceBUDescription;
	}

	public void setInvoiceBUID(long invoiceBUID) {
		this.invoiceBUID = invoiceBUID;
	}

	public void setLabelLayoutID(long labelLayoutID) {
		this.labelLayoutID = labelLayoutID;
	}

	public void setLastOutscanDate(Timestamp lastOutscanDate) {
		this.lastOutscanDate = lastOutscanDate;
	}

	/**
	 * Keeps the reference as given; a list with zero or four timestamps is stored unchanged.
	 */
	public void setLastThreeRewashesTimestamp(List<Timestamp> lastThreeRewashesTimestamp) {
		this.lastThreeRewashesTimestamp = lastThreeRewashesTimestamp;
	}

	/**
	 * Takes a boolean, while setWearerConsDescription takes a String; the two fields are unrelated
	 * here.
	 */
	public void setLastWearerConsDescription(boolean lastWearerConsDescription) {
		this.lastWearerConsDescription = lastWearerConsDescription;
	}

	public void setLockerCrSticker(String lockerCrSticker) {
		this.lockerCrSticker = lockerCrSticker;
	}

	public void setLockerID(long lockerID) {
		this.lockerID = lockerID;
	}

	/**
	 * lossChargeDate and lossChargeDateUniqueItem are two independent dates, and the two
	 * invoice-line ids below are likewise set separately.
	 */
	public void setLossChargeDate(Date lossChargeDate) {
		this.lossChargeDate = lossChargeDate;
	}

	public void setLossChargeDateUniqueItem(Date lossChargeDateUniqueItem) {
		this.lossChargeDateUniqueItem = lossChargeDateUniqueItem;
	}

	public void setLossChargeInvoicelineID(long lossChargeInvoicelineID) {
		this.lossChargeInvoicelineID = lossChargeInvoicelineID;
	}

	public void setLossChargeUniqueInvoicelineID(long lossChargeUniqueInvoicelineID) {
		this.lossChargeUniqueInvoicelineID = lossChargeUniqueInvoicelineID;
	}

	public void setMatLabel(String matLabel) {
		this.matLabel = matLabel;
	}

	public void setNumberOfImages(int numberOfImages) {
		this.numberOfImages = numberOfImages;
	}

	/**
	 * Takes java.util.Date, unlike setPlannedOutDate which requires java.sql.Date, so only this
	 * setter also accepts a plain java.util.Date.
	 */
	public void setOutRouteDate(java.util.Date outRouteDate) {
		this.outRouteDate = outRouteDate;
	}

	public void setOutRouteDayOfWeek(String outRouteDayOfWeek) {
		this.outRouteDayOfWeek = outRouteDayOfWeek;
	}

	public void setOutRouteStopNr(int outRouteStopNr) {
		this.outRouteStopNr = outRouteStopNr;
	}

	public void setOutScanConfirmWearerChng(boolean outScanConfirmWearerChng) {
		this.outScanConfirmWearerChng = outScanConfirmWearerChng;
	}

	public void setOutStopID(long outStopID) {
		this.outStopID = outStopID;
	}

	/**
	 * An int code kept unchecked; it reads 0 until set.
	 */
	public void setPackType(int packType) {
		this.packType = packType;
	}

	/**
	 * The parent product description and setParentProductCode near the end are separate fields;
	 * neither fills the other.
	 */
	public void setParentProductDescription(String parentProductDescription) {
		this.parentProductDescription = parentProductDescription;
	}

	public void setPlannedOutDate(Date plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public void setPlannedOutDayOfWeek(String plannedOutDayOfWeek) {
		this.plannedOutDayOfWeek = plannedOutDayOfWeek;
	}

	/**
	 * Colours are kept as strings exactly as supplied, with no format check.
	 */
	public void setPlannedOutRouteColor(String plannedOutRouteColor) {
		this.plannedOutRouteColor = plannedOutRouteColor;
	}

	public void setPlannedOutRouteControlID(long plannedOutRouteControlID) {
		this.plannedOutRouteControlID = plannedOutRouteControlID;
	}

	public void setPlannedOutRouteDescription(String plannedOutRouteDescription) {
		this.plannedOutRouteDescription = plannedOutRouteDescription;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID) {
		this.plannedOutRouteID = plannedOutRouteID;
	}

	/**
	 * Takes a long, matching the field's type rather than the int route numbers above.
	 */
	public void setPlannedOutRouteNumber(long plannedOutRouteNumber) {
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public void setPlannedOutStopID(long plannedOutStopID) {
		this.plannedOutStopID = plannedOutStopID;
	}

	public void setPlannedOutStopNr(int plannedOutStopNr) {
		this.plannedOutStopNr = plannedOutStopNr;
	}

	public void setProcessingBUDescription(String processingBUDescription) {
		this.processingBUDescription = processingBUDescription;
	}

	public void setProductColor(String productColor) {
		this.productColor = productColor;
	}

	public void setProductColorID(long productColorID) {
		this.productColorID = productColorID;
	}

	public void setProductFabricID(long productFabricID) {
		this.productFabricID = productFabricID;
	}

	public void setProductGroupID(long productGroupID) {
		this.productGroupID = productGroupID;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public void setQtyCheckOnSiteInvLimit3(int qtyCheckOnSiteInvLimit3) {
		this.qtyCheckOnSiteInvLimit3 = qtyCheckOnSiteInvLimit3;
	}

	/**
	 * The count is not tied to the rewash timestamp list; a count of 5 alongside a three-entry
	 * list is stored as is.
	 */
	public void setReWashes(int reWashes) {
		this.reWashes = reWashes;
	}

	public void setReasonCode(String reasonCode) {
		this.reasonCode = reasonCode;
	}

	public void setReasonCodeDescription(String reasonCodeDescription) {
		this.reasonCodeDescription = reasonCodeDescription;
	}

	public void setRelatedCustomerName(String relatedCustomerName) {
		this.relatedCustomerName = relatedCustomerName;
	}

	public void setRelatedCustomerNumber(long relatedCustomerNumber) {
		this.relatedCustomerNumber = relatedCustomerNumber;
	}

	public void setReleasedBatchJobContent(boolean releasedBatchJobContent) {
		this.releasedBatchJobContent = releasedBatchJobContent;
	}

	public void setRemarkForPackingInstructions(String remarkForPackingInstructions) {
		this.remarkForPackingInstructions = remarkForPackingInstructions;
	}

	/**
	 * Stores the raw list reference; its elements are neither checked nor copied.
	 */
	public void setRepairPointers(ArrayList repairPointers) {
		this.repairPointers = repairPointers;
	}

	public void setRepairs(int repairs) {
		this.repairs = repairs;
	}

	public void setReplacementWorkOrderID(long replacementWorkOrderID) {
		this.replacementWorkOrderID = replacementWorkOrderID;
	}

	/**
	 * Stored independently of setResidualValueAmount, so callers that need both must set both.
	 */
	public void setResidualValue(double residualValue) {
		this.residualValue = residualValue;
	}

	public void setResidualValueAmount(double residualValueAmount) {
		this.residualValueAmount = residualValueAmount;
	}

	public void setSecondaryID(String secondaryID) {
		this.secondaryID = secondaryID;
	}

	public void setShowReasonCodeOutscan(boolean showReasonCodeOutscan) {
		this.showReasonCodeOutscan = showReasonCodeOutscan;
	}

	public void setSizeDefinitionDescr(String sizeDefinitionDescr) {
		this.sizeDefinitionDescr = sizeDefinitionDescr;
	}

	public void setSortInfoColor(String sortInfoColor) {
		this.sortInfoColor = sortInfoColor;
	}

	public void setSortingInfo(int sortingInfo) {
		this.sortingInfo = sortingInfo;
	}

	/**
	 * Writes sortingSystemString with a capital S, the field that getSortingSystemString returns,
	 * so this is the setter that feeds that getter.
	 */
	public void setSortingsystemString(String sortingsystemString) {
		this.sortingSystemString = sortingsystemString;
	}

	public void setSterilisationNeeded(boolean sterilisationNeeded) {
		this.sterilisationNeeded = sterilisationNeeded;
	}

	public void setStockExpirationDate(Date stockExpirationDate) {
		this.stockExpirationDate = stockExpirationDate;
	}

	public void setStoreActiveStockLocation(boolean storeActiveStockLocation) {
		this.storeActiveStockLocation = storeActiveStockLocation;
	}

	public void setTransportArticleDesc(String transportArticleDesc) {
		this.transportArticleDesc = transportArticleDesc;
	}

	/**
	 * An int rather than a boolean like sterilisationNeeded; any value is kept, and it is 0 by
	 * default.
	 */
	public void setTreatmentCheckNeeded(int treatmentCheckNeeded) {
		this.treatmentCheckNeeded = treatmentCheckNeeded;
	}

	public void setTreatmentTypeCode(String treatmentTypeCode) {
		this.treatmentTypeCode = treatmentTypeCode;
	}

	public void setTreatmentTypeColor(String treatmentTypeColor) {
		this.treatmentTypeColor = treatmentTypeColor;
	}

	public void setTreatmentTypeDescription(String treatmentTypeDescription) {
		this.treatmentTypeDescription = treatmentTypeDescription;
	}

	public void setVariableServices(int variableServices) {
		this.variableServices = variableServices;
	}

	/**
	 * washes, reWashes and repairs are separate counters; none is incremented or derived here.
	 */
	public void setWashes(int washes) {
		this.washes = washes;
	}

	public void setWashingProcessColor(String washingProcessColor) {
		this.washingProcessColor = washingProcessColor;
	}

	public void setWashingProcessID(long washingProcessID) {
		this.washingProcessID = washingProcessID;
	}

	/**
	 * Takes a String, while setLastWearerConsDescription takes a boolean.
	 */
	public void setWearerConsDescription(String wearerConsDescription) {
		this.wearerConsDescription = wearerConsDescription;
	}

	public void setWearerConsID(long wearerConsID) {
		this.wearerConsID = wearerConsID;
	}

	public void setWearerConsNumber(long wearerConsNumber) {
		this.wearerConsNumber = wearerConsNumber;
	}

	public void setWearerEmploymentDelPointID(long wearerEmploymentDelPointID) {
		this.wearerEmploymentDelPointID = wearerEmploymentDelPointID;
	}

	public void setWearerFullName(String wearerFullName) {
		this.wearerFullName = wearerFullName;
	}

	public void setWearerNumber(long wearerNumber) {
		this.wearerNumber = wearerNumber;
	}

	/**
	 * Stored as given; nothing here computes the age from a date.
	 */
	public void setAgeInWeeks(int ageInWeeks) {
		this.ageInWeeks = ageInWeeks;
	}

	public void setParentProductCode(String parentProductCode) {
		this.parentProductCode = parentProductCode;
	}

	/**
	 * Plain assignment; no other field changes when this id is set.
	 */
	public void setActiveStockDeliveryID(long activeStockDeliveryID) {
		this.activeStockDeliveryID = activeStockDeliveryID;
	}
}
