/*
 * Holds one point of a per-workstation graph: a quantity for a workstation ID over an interval
 * whose start and end are kept as strings, not as parsed times.
 */
package obvatia.dto.uhf;

import obvatia.bl.PersistentObject;

public class ReaderViewWorkstationGraphValueDTO extends PersistentObject {

	private int quantity;
	/**
	 * An int here, while the other DTOs in this package use long IDs; values beyond the int range
	 * cannot be stored.
	 */
	private int workStationID;
	/**
	 * Both interval strings are stored as given; no format and no start-before-end order is
	 * checked.
	 */
	private String xAxisIntervalEndTime;
	private String xAxisIntervalStartTime;

	public ReaderViewWorkstationGraphValueDTO() {
		this(-1);
	}

	public ReaderViewWorkstationGraphValueDTO(long id) {
		super(id);
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setWorkStationID(int workStationID) {
		this.workStationID = workStationID;
	}

	public int getWorkStationID() {
		return workStationID;
	}

	public void setxAxisIntervalEndTime(String xAxisIntervalEndTime) {
		this.xAxisIntervalEndTime = xAxisIntervalEndTime;
	}

	public void setxAxisIntervalStartTime(String xAxisIntervalStartTime) {
		this.xAxisIntervalStartTime = xAxisIntervalStartTime;
	}
}
