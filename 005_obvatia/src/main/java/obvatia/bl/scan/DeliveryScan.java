/*
 * Holds one delivery scan of a garment. It records where the garment goes (customer, department,
 * delivery point, distribution point, locker, route stop), what was scanned (product, size,
 * finishing method, unique item, garment batch), and the processing context (business units, plant
 * department, previous stay, reason code, packing note, route control, station and time).
 * Customer, department, product, size and unique item are held as link objects rather than the
 * entities themselves. equalProductTo compares two scans by the ids of the product link, the size
 * link and the finishing method. It uses idOf to turn a missing reference into -1, so absent
 * values compare equal.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.customer.DeliveryPointLink;
import obvatia.bl.customer.DepartmentLink;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.PackingNote;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.Locker;
import obvatia.bl.garment.ReasonCode;
import obvatia.bl.garment.Stay;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.plant.PlantDepartment;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.ProductLink;
import obvatia.bl.product.SizeDefinitionLink;

import java.sql.Date;
import java.sql.Timestamp;

public class DeliveryScan extends PersistentObject {

	/**
	 * A String here, while BatchJob holds its batchNumber as a long; this class converts neither
	 * into the other.
	 */
	private String batchNumber;
	private BusinessUnit businessUnit;
	private CustomerLink customerLink;
	private int delNoteAdjustment;
	private DeliveryPointLink deliveryPointLink;
	/**
	 * A delivery variation held only as a long id rather than as an object; it is 0 until set.
	 */
	private long deliveryVariationId;
	private DepartmentLink departmentLink;
	private DistributionPointLink distributionPointLink;
	private FinishingMethod finishingMethod;
	private GarmentBatch garmentBatch;
	/**
	 * A second business unit, separate from businessUnit; the two can name the same unit or
	 * different ones.
	 */
	private BusinessUnit internalProcessingBU;
	private Locker locker;
	/**
	 * An int rather than a boolean, so it can hold more than two values.
	 */
	private int outScanNoDelivery;
	private PackingNote packingNote;
	/**
	 * A java.sql.Date, a calendar date with no time of day, while scanTimeStamp carries both.
	 */
	private Date plannedDeliveryDate;
	private PlantDepartment plantDepartment;
	private Stay previousStay;
	private ProductLink productLink;
	private ReasonCode reasonCode;
	private RouteControl routeControl;
	private RouteStop routeStop;
	/**
	 * The station is kept as text, not as a Workstation object.
	 */
	private String scanStation;
	private Timestamp scanTimeStamp;
	private SizeDefinitionLink sizeDefinitionLink;
	/**
	 * A piece count set directly; it is not derived from totalNotDelivered or any other field.
	 */
	private int totalNumberOfPieces;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;
	/**
	 * These three flags default to false until their setters are called.
	 */
	private boolean chargeWashing;
	private boolean deliveryvariationForLoan;
	private boolean fromStock;
	private int delNotAdjustment;
	private int numberOfDispatchCards;
	/**
	 * A plain int code; no values are defined here.
	 */
	private int origin;
	private String transportArticleCode;
	private int totalNotDelivered;

	public DeliveryScan() {
		this(-1);
	}

	public DeliveryScan(long id) {
		super(id);
	}

	public String getBatchNumber() {
		return batchNumber;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public int getDelNoteAdjustment() {
		return delNoteAdjustment;
	}

	public DeliveryPointLink getDeliveryPointLink() {
		return deliveryPointLink;
	}

	public void setDeliveryPointLink(DeliveryPointLink deliveryPointLink) {
		this.deliveryPointLink = deliveryPointLink;
	}

	public long getDeliveryVariationId() {
		return deliveryVariationId;
	}

	public void setDeliveryVariationId(long deliveryVariationId) {
		this.deliveryVariationId = deliveryVariationId;
	}

	public DepartmentLink getDepartmentLink() {
		return departmentLink;
	}

	public void setDepartmentLink(DepartmentLink departmentLink) {
		this.departmentLink = departmentLink;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public GarmentBatch getGarmentBatch() {
		return garmentBatch;
	}

	public void setGarmentBatch(GarmentBatch garmentBatch) {
		this.garmentBatch = garmentBatch;
	}

	public BusinessUnit getInternalProcessingBU() {
		return internalProcessingBU;
	}

	public void setInternalProcessingBU(BusinessUnit internalProcessingBU) {
		this.internalProcessingBU = internalProcessingBU;
	}

	public Locker getLocker() {
		return locker;
	}

	public void setLocker(Locker locker) {
		this.locker = locker;
	}

	public int getOutScanNoDelivery() {
		return outScanNoDelivery;
	}

	public void setOutScanNoDelivery(int outScanNoDelivery) {
		this.outScanNoDelivery = outScanNoDelivery;
	}

	public PackingNote getPackingNote() {
		return packingNote;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public Date getPlannedDeliveryDate() {
		return plannedDeliveryDate;
	}

	public void setPlannedDeliveryDate(Date plannedDeliveryDate) {
		this.plannedDeliveryDate = plannedDeliveryDate;
	}

	public PlantDepartment getPlantDepartment() {
		return plantDepartment;
	}

	public void setPlantDepartment(PlantDepartment plantDepartment) {
		this.plantDepartment = plantDepartment;
	}

	public Stay getPreviousStay() {
		return previousStay;
	}

	public void setPreviousStay(Stay previousStay) {
		this.previousStay = previousStay;
	}

	public ProductLink getProductLink() {
		return productLink;
	}

	public void setProductLink(ProductLink productLink) {
		this.productLink = productLink;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public String getScanStation() {
		return scanStation;
	}

	public void setScanStation(String scanStation) {
		this.scanStation = scanStation;
	}

	public Timestamp getScanTimeStamp() {
		return scanTimeStamp;
	}

	public void setScanTimeStamp(Timestamp scanTimeStamp) {
		this.scanTimeStamp = scanTimeStamp;
	}

	public SizeDefinitionLink getSizeDefinitionLink() {
		return sizeDefinitionLink;
	}

	public void setSizeDefinitionLink(SizeDefinitionLink sizeDefinitionLink) {
		this.sizeDefinitionLink = sizeDefinitionLink;
	}

	public int getTotalNumberOfPieces() {
		return totalNumberOfPieces;
	}

	public void setTotalNumberOfPieces(int totalNumberOfPieces) {
		this.totalNumberOfPieces = totalNumberOfPieces;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public boolean isChargeWashing() {
		return chargeWashing;
	}

	public void setChargeWashing(boolean chargeWashing) {
		this.chargeWashing = chargeWashing;
	}

	public boolean isDeliveryvariationForLoan() {
		return deliveryvariationForLoan;
	}

	public void setDeliveryvariationForLoan(boolean deliveryvariationForLoan) {
		this.deliveryvariationForLoan = deliveryvariationForLoan;
	}

	public boolean isFromStock() {
		return fromStock;
	}

	public void setFromStock(boolean fromStock) {
		this.fromStock = fromStock;
	}

	public void setDelNotAdjustment(int delNotAdjustment) {
		this.delNoteAdjustment = delNotAdjustment;
	}

	public void setNumberOfDispatchCards(int numberOfDispatchCards) {
		this.numberOfDispatchCards = numberOfDispatchCards;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public void setTransportArticleCode(String transportArticleCode) {
		this.transportArticleCode = transportArticleCode;
	}

	public void setTotalNotDelivered(int totalNotDelivered) {
		this.totalNotDelivered = totalNotDelivered;
	}

	/** True when the other scan is of the same product, size and finishing method. */
	public boolean equalProductTo(DeliveryScan other) {
		// other is checked for null first, so the reads of other's fields only run on a real scan,
		// and a null argument gives false.
		return other != null && idOf(productLink) == idOf(other.productLink) && idOf(sizeDefinitionLink) == idOf(other.sizeDefinitionLink)
				&& idOf(finishingMethod) == idOf(other.finishingMethod);
	}

	/**
	 * Returns -1 for null, which is the same id the no-argument constructors in this package pass.
	 * A link built that way and a missing link therefore yield the same value and compare equal in
	 * equalProductTo.
	 */
	private static long idOf(PersistentObject po) {
		return po == null ? -1 : po.getID();
	}
}
