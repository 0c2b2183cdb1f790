/*
 * One entry of a continuous inscan batch: an id code, a count of approved items, free text, a
 * linked exception id and the scan time.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

import java.sql.Timestamp;

public class MultiReadInscanContinuousBatchContents extends PersistentObject {

	private String IDCode;
	private int approvedItems;
	private String info;
	/**
	 * A raw long id rather than an object reference; it stays 0 until set.
	 */
	private long multiReadEceptionID;
	/**
	 * A java.sql.Timestamp, so unlike the Date fields elsewhere it keeps the time of day as well
	 * as the date.
	 */
	private Timestamp scanTimestamp;

	public MultiReadInscanContinuousBatchContents() {
		this(-1);
	}

	public MultiReadInscanContinuousBatchContents(long id) {
		super(id);
	}

	public String getIDCode() {
		return IDCode;
	}

	public void setIDCode(String IDCode) {
		this.IDCode = IDCode;
	}

	public void setApprovedItems(int approvedItems) {
		this.approvedItems = approvedItems;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public void setMultiReadEceptionID(long multiReadEceptionID) {
		this.multiReadEceptionID = multiReadEceptionID;
	}

	public void setScanTimestamp(Timestamp scanTimestamp) {
		this.scanTimestamp = scanTimestamp;
	}
}
