package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class PoolOutScanInfoForOutscanSortBatch extends PersistentObject {

	private long deliveryDate;
	private long departmentID;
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

	public long getDepartmentID() {
		return departmentID;
	}

	public DistributionPointInfoDTO getDistributionPointInfo() {
		return distributionPointInfo;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}
}
