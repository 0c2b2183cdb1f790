package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class PoolOutScanInfoForOutscanSortBatch extends PersistentObject {

	private Date deliveryDate;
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

	public Date getDeliveryDate() {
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
