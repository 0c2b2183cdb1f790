/*
 * Mutable serializable holder of a workstation ID, a count date, an int batch total, a long day
 * total, and the number and weight of the current batch. Each field is read and written only
 * through its accessor pair, with no checks, so unset numbers stay 0 and the date and batch number
 * stay null.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;
import java.util.Date;

public class CountInfo implements Serializable {

	private long workStationID;
	/**
	 * Written with its full name because java.util.Date is also imported, so setCountDate accepts
	 * only a java.sql.Date.
	 */
	private java.sql.Date countDate;
	private int batchTotal;
	private long dayTotal;
	private String currentBatchNo;
	private double currentBatchWeight;

	public long getWorkStationID() {
		return workStationID;
	}

	public void setWorkStationID(long workStationID) {
		this.workStationID = workStationID;
	}

	public java.sql.Date getCountDate() {
		return countDate;
	}

	public void setCountDate(java.sql.Date countDate) {
		this.countDate = countDate;
	}

	public int getBatchTotal() {
		return batchTotal;
	}

	public void setBatchTotal(int batchTotal) {
		this.batchTotal = batchTotal;
	}

	public long getDayTotal() {
		return dayTotal;
	}

	public void setDayTotal(long dayTotal) {
		this.dayTotal = dayTotal;
	}

	public String getCurrentBatchNo() {
		return currentBatchNo;
	}

	public void setCurrentBatchNo(String currentBatchNo) {
		this.currentBatchNo = currentBatchNo;
	}

	public double getCurrentBatchWeight() {
		return currentBatchWeight;
	}

	public void setCurrentBatchWeight(double currentBatchWeight) {
		this.currentBatchWeight = currentBatchWeight;
	}
}
