/*
 * Holds a planned out date together with the route and stop it falls on, every value a long filled
 * in through setters after the no-argument constructor.
 */
package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The next delivery date of a wearer with the route stop it is delivered on: the planned out date
 * (as long), route and stop.
 */
public class DTODeliveryDateWithRouteStop extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * The date is kept as a plain long, not a date type, so its unit and origin are whatever the
	 * code filling it uses.
	 */
	private long lplannedOutDate;
	/**
	 * Route and stop are each kept twice, as an ID and as a number, set independently; nothing
	 * here keeps an ID and its number in step.
	 */
	private long plannedOutRouteID;
	private long plannedOutRouteNumber;
	private long plannedOutStopID;
	private long plannedOutStopNumber;
	/**
	 * Separate from plannedOutStopID above; the two are set independently.
	 */
	private long routeStopID;

	/**
	 * Starts with ID -1 and every other field 0 until its setter is called.
	 */
	public DTODeliveryDateWithRouteStop() {
		super(-1);
	}

	public long getLplannedOutDate() {
		return lplannedOutDate;
	}

	public void setLplannedOutDate(long lplannedOutDate) {
		this.lplannedOutDate = lplannedOutDate;
	}

	public long getPlannedOutRouteID() {
		return plannedOutRouteID;
	}

	public void setPlannedOutRouteID(long plannedOutRouteID) {
		this.plannedOutRouteID = plannedOutRouteID;
	}

	public long getPlannedOutRouteNumber() {
		return plannedOutRouteNumber;
	}

	public void setPlannedOutRouteNumber(long plannedOutRouteNumber) {
		this.plannedOutRouteNumber = plannedOutRouteNumber;
	}

	public long getPlannedOutStopID() {
		return plannedOutStopID;
	}

	public void setPlannedOutStopID(long plannedOutStopID) {
		this.plannedOutStopID = plannedOutStopID;
	}

	public long getPlannedOutStopNumber() {
		return plannedOutStopNumber;
	}

	public void setPlannedOutStopNumber(long plannedOutStopNumber) {
		this.plannedOutStopNumber = plannedOutStopNumber;
	}

	public long getRouteStopID() {
		return routeStopID;
	}

	public void setRouteStopID(long routeStopID) {
		this.routeStopID = routeStopID;
	}
}
