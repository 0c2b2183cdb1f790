/*
 * Carries the data for one unique item in an outscan sort batch: a delivery date, department,
 * finishing method and item id, plus a distribution point info object.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class PoolOutScanInfoForOutscanSortBatch extends PersistentObject {

	/**
	 * A primitive long like the id fields below, so an unset value reads 0 rather than null.
	 */
	private long deliveryDate;
	private long departmentID;
	/**
	 * The only object-valued field in the class; it stays null until setDistributionPointInfo
	 * runs.
	 */
	private DistributionPointInfoDTO distributionPointInfo;
	private long finishingMethodID;
	private long uniqueItemID;

	public PoolOutScanInfoForOutscanSortBatch() {
		this(-1);
	}

	public PoolOutScanInfoForOutscanSortBatch(long id) {
		super(id);
	}

	public long getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(long deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getDepartmentID() {
		return departmentID;
	}

	public void setDepartmentID(long departmentID) {
		this.departmentID = departmentID;
	}

	public DistributionPointInfoDTO getDistributionPointInfo() {
		return distributionPointInfo;
	}

	public void setDistributionPointInfo(DistributionPointInfoDTO distributionPointInfo) {
		this.distributionPointInfo = distributionPointInfo;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}
}
