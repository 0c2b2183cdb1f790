/*
 * Holds one persistent change to the rented quantity of a product line at a distribution point. It
 * keeps the change together with its delivery variation, reason, mounting work, rent period, sales
 * terms, expiry and the employees tied to it. The class has no logic of its own beyond accessors:
 * callers set and read every field. The only one-way step is the close-period flag, which this
 * class can raise but not lower. As an IPOChild it carries a char flag alongside the id kept by
 * PersistentObject.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.delivery.DeliveryVariations;
import obvatia.bl.plant.Employee;
import obvatia.bl.garment.QualityGrade;
import obvatia.bl.garment.ReasonCode;
import java.sql.Timestamp;
import obvatia.bl.garment.WorkOrder;

public class RentalQuantityAdjustment extends PersistentObject implements IPOChild {

	public RentalQuantityAdjustment() {
		// The no-argument form hands -1 as the id to PersistentObject, the same pattern the other
		// classes in this package follow.
		this(-1);
	}

	public RentalQuantityAdjustment(long id) {
		super(id);
	}

	private DeliveryVariations deliveryVariation;
	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private Date adjustmentDate;
	private boolean startService;
	/**
	 * The adjusted quantity and the quantity for the first delivery are separate ints with no
	 * check tying them together, and both stay 0 until set.
	 */
	private int quantity;
	private int quantityFirstDelivery;
	/**
	 * Unlike the date fields, which are java.sql.Date, this is a Timestamp and so keeps the time
	 * of day; it stays null until a caller sets it.
	 */
	private Timestamp cancellationTimestamp;
	private ReasonCode reasonCode;
	private String remark;
	/**
	 * Two independent counters; nothing here keeps the flagged count at or below the count to be
	 * flagged.
	 */
	private int quitMatsToBeFlagged;
	private int quitMatsFlagged;
	private boolean sampleItem;
	/**
	 * The desired and actual mounting dates and the mounting work order are set separately, so
	 * none of them is filled in from another.
	 */
	private Date desiredMountingDate;
	private Date actualMountingDate;
	private WorkOrder mountingOrder;
	/**
	 * No check here keeps the start of the rent before its end, and either may be null.
	 */
	private Date startRentDate;
	private Date endRentDate;
	private boolean salesItem;
	/**
	 * A boxed Double, so null is possible and differs from 0.0; unboxing a null value into a
	 * primitive double throws NullPointerException.
	 */
	private Double salesPrice;
	private boolean toBeMounted;
	private Date expirationDate;
	/**
	 * The expiration date and the auto-bill flag are independent, so the flag can be set here
	 * without any date.
	 */
	private boolean autoBillOnExpirationDate;
	private boolean autoProcessed;
	private Employee salesPerson;
	private Employee salesEmployee2;
	/**
	 * Plain ints that this class gives no meaning to; callers decide which values they use.
	 */
	private int origin;
	private int recalcStatus;
	private QualityGrade qualityGrade;
	/**
	 * Starts false and has no setter that takes a value; see setClosePeriod.
	 */
	private boolean closePeriod;
	private char dbFlag;

	public DeliveryVariations getDeliveryVariation() {
		return deliveryVariation;
	}

	public void setDeliveryVariation(DeliveryVariations deliveryVariation) {
		this.deliveryVariation = deliveryVariation;
	}

	public ProductListPerDistributionPoint getProductListPerDistributionPoint() {
		return productListPerDistributionPoint;
	}

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public Date getAdjustmentDate() {
		return adjustmentDate;
	}

	public void setAdjustmentDate(Date adjustmentDate) {
		this.adjustmentDate = adjustmentDate;
	}

	public boolean isStartService() {
		return startService;
	}

	public void setStartService(boolean startService) {
		this.startService = startService;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public int getQuantityFirstDelivery() {
		return quantityFirstDelivery;
	}

	public void setQuantityFirstDelivery(int quantityFirstDelivery) {
		this.quantityFirstDelivery = quantityFirstDelivery;
	}

	public Timestamp getCancellationTimestamp() {
		return cancellationTimestamp;
	}

	public void setCancellationTimestamp(Timestamp cancellationTimestamp) {
		this.cancellationTimestamp = cancellationTimestamp;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public int getQuitMatsToBeFlagged() {
		return quitMatsToBeFlagged;
	}

	public void setQuitMatsToBeFlagged(int quitMatsToBeFlagged) {
		this.quitMatsToBeFlagged = quitMatsToBeFlagged;
	}

	public int getQuitMatsFlagged() {
		return quitMatsFlagged;
	}

	public void setQuitMatsFlagged(int quitMatsFlagged) {
		this.quitMatsFlagged = quitMatsFlagged;
	}

	public boolean isSampleItem() {
		return sampleItem;
	}

	public void setSampleItem(boolean sampleItem) {
		this.sampleItem = sampleItem;
	}

	public Date getDesiredMountingDate() {
		return desiredMountingDate;
	}

	public void setDesiredMountingDate(Date desiredMountingDate) {
		this.desiredMountingDate = desiredMountingDate;
	}

	public Date getActualMountingDate() {
		return actualMountingDate;
	}

	public void setActualMountingDate(Date actualMountingDate) {
		this.actualMountingDate = actualMountingDate;
	}

	public WorkOrder getMountingOrder() {
		return mountingOrder;
	}

	public void setMountingOrder(WorkOrder mountingOrder) {
		this.mountingOrder = mountingOrder;
	}

	public Date getStartRentDate() {
		return startRentDate;
	}

	public void setStartRentDate(Date startRentDate) {
		this.startRentDate = startRentDate;
	}

	public Date getEndRentDate() {
		return endRentDate;
	}

	public void setEndRentDate(Date endRentDate) {
		this.endRentDate = endRentDate;
	}

	public boolean isSalesItem() {
		return salesItem;
	}

	public void setSalesItem(boolean salesItem) {
		this.salesItem = salesItem;
	}

	public Double getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Double salesPrice) {
		this.salesPrice = salesPrice;
	}

	public boolean isToBeMounted() {
		return toBeMounted;
	}

	public void setToBeMounted(boolean toBeMounted) {
		this.toBeMounted = toBeMounted;
	}

	public Date getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public boolean isAutoBillOnExpirationDate() {
		return autoBillOnExpirationDate;
	}

	public void setAutoBillOnExpirationDate(boolean autoBillOnExpirationDate) {
		this.autoBillOnExpirationDate = autoBillOnExpirationDate;
	}

	public boolean isAutoProcessed() {
		return autoProcessed;
	}

	public void setAutoProcessed(boolean autoProcessed) {
		this.autoProcessed = autoProcessed;
	}

	public Employee getSalesPerson() {
		return salesPerson;
	}

	public void setSalesPerson(Employee salesPerson) {
		this.salesPerson = salesPerson;
	}

	public Employee getSalesEmployee2() {
		return salesEmployee2;
	}

	public void setSalesEmployee2(Employee salesEmployee2) {
		this.salesEmployee2 = salesEmployee2;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public int getRecalcStatus() {
		return recalcStatus;
	}

	public void setRecalcStatus(int recalcStatus) {
		this.recalcStatus = recalcStatus;
	}

	public QualityGrade getQualityGrade() {
		return qualityGrade;
	}

	public void setQualityGrade(QualityGrade qualityGrade) {
		this.qualityGrade = qualityGrade;
	}

	public boolean isClosePeriod() {
		return closePeriod;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	/**
	 * Marks the adjustment as closing its period.
	 */
	public void setClosePeriod() {
		// Only ever sets the flag to true; nothing in this class sets it back to false, so once
		// raised it stays raised for the life of the object.
		this.closePeriod = true;
	}
}
