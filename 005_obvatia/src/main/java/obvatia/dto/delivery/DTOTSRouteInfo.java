/*
 * Holds route-level details as a PersistentObject: deadline, depot, description, driving day,
 * number and route control id, all set through setters with no getters in this class.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Time;

public class DTOTSRouteInfo extends PersistentObject {

	/**
	 * java.sql.Time carries a time of day only.
	 */
	private Time deadline;
	private String depot;
	private String description;
	private String drivingDay;
	private int number;
	private long routeControlId;

	public DTOTSRouteInfo() {
		// Passes -1 as the id to the PersistentObject constructor.
		this(-1);
	}

	public DTOTSRouteInfo(long id) {
		super(id);
	}

	public void setDeadline(Time deadline) {
		this.deadline = deadline;
	}

	public void setDepot(String depot) {
		this.depot = depot;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDrivingDay(String drivingDay) {
		this.drivingDay = drivingDay;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}
}
