/*
 * Bundles the inputs of a standard-delivery query: customer, delivery point, processing plant and
 * delivery date. It also holds lower and upper bounds on department numbers, on minDipNo and
 * maxDipNo, and on packing department codes, plus two boolean flags. All state sits in private
 * fields behind setter and getter pairs, with no cross-checks between them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOGetStandardDelivery extends PersistentObject {

	private boolean cleanReturn;
	private long customerID;
	private Date deliveryDate;
	private long deliveryPointID;
	private long maxDepartmentNo;
	private long maxDipNo;
	/**
	 * The packing department bounds are Strings while the department and dip bounds are longs, so
	 * unset codes are null whereas unset numbers read as 0.
	 */
	private String maxPackingDepartmentCode;
	/**
	 * Each min field pairs with the max field of the same name; the class never checks that min is
	 * at or below max, so a reversed pair is passed on exactly as given.
	 */
	private long minDepartmentNo;
	private long minDipNo;
	private String minPackingDepartmentCode;
	private long processingPlantID;
	private boolean truckLoadSort;

	/**
	 * Delegates to the id constructor with -1, which hands that id to PersistentObject.
	 */
	public DTOGetStandardDelivery() {
		this(-1);
	}

	public DTOGetStandardDelivery(long id) {
		super(id);
	}

	public void setCleanReturn(boolean cleanReturn) {
		this.cleanReturn = cleanReturn;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDeliveryPointID(long deliveryPointID) {
		this.deliveryPointID = deliveryPointID;
	}

	public void setMaxDepartmentNo(long maxDepartmentNo) {
		this.maxDepartmentNo = maxDepartmentNo;
	}

	public void setMaxDipNo(long maxDipNo) {
		this.maxDipNo = maxDipNo;
	}

	public void setMaxPackingDepartmentCode(String maxPackingDepartmentCode) {
		this.maxPackingDepartmentCode = maxPackingDepartmentCode;
	}

	public void setMinDepartmentNo(long minDepartmentNo) {
		this.minDepartmentNo = minDepartmentNo;
	}

	public void setMinDipNo(long minDipNo) {
		this.minDipNo = minDipNo;
	}

	public void setMinPackingDepartmentCode(String minPackingDepartmentCode) {
		this.minPackingDepartmentCode = minPackingDepartmentCode;
	}

	public void setProcessingPlantID(long processingPlantID) {
		this.processingPlantID = processingPlantID;
	}

	public void setTruckLoadSort(boolean truckLoadSort) {
		this.truckLoadSort = truckLoadSort;
	}

	public boolean isCleanReturn() {
		return cleanReturn;
	}

	public long getCustomerID() {
		return customerID;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public long getDeliveryPointID() {
		return deliveryPointID;
	}

	public long getMaxDepartmentNo() {
		return maxDepartmentNo;
	}

	public long getMaxDipNo() {
		return maxDipNo;
	}

	public String getMaxPackingDepartmentCode() {
		return maxPackingDepartmentCode;
	}

	public long getMinDepartmentNo() {
		return minDepartmentNo;
	}

	public long getMinDipNo() {
		return minDipNo;
	}

	public String getMinPackingDepartmentCode() {
		return minPackingDepartmentCode;
	}

	public long getProcessingPlantID() {
		return processingPlantID;
	}

	public boolean isTruckLoadSort() {
		return truckLoadSort;
	}
}
