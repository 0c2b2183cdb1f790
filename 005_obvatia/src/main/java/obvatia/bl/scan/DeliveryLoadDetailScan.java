/*
 * Records one scan against a DeliveryLoadDetail line: the UniqueItem scanned, the scan type and
 * when the scan happened. All values are stored without checks.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DeliveryLoadDetailScan extends PersistentObject {

	private DeliveryLoadDetail deliveryLoadDetail;
	/**
	 * The time is kept as a long rather than a Timestamp, unlike DeliveryScan's scanTimeStamp;
	 * this class fixes no unit or epoch.
	 */
	private long scanTimestamp;
	/**
	 * A plain int code; no values are defined here.
	 */
	private int scanType;
	private UniqueItem uniqueItem;

	public DeliveryLoadDetailScan() {
		this(-1);
	}

	public DeliveryLoadDetailScan(long id) {
		super(id);
	}

	public void setDeliveryLoadDetail(DeliveryLoadDetail deliveryLoadDetail) {
		this.deliveryLoadDetail = deliveryLoadDetail;
	}

	public void setScanTimestamp(long scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}

	public void setScanType(int scanType) {
		this.scanType = scanType;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public DeliveryLoadDetail getDeliveryLoadDetail() {
		return deliveryLoadDetail;
	}

	public long getScanTimestamp() {
		return scanTimestamp;
	}

	public int getScanType() {
		return scanType;
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}
}
