/*
 * Records where a unique item last came in and went out, and where it is planned to go out. Each
 * leg has a date, a Route and a stop, and the planned side also carries RouteStop and RouteControl
 * entries. Every field is set and read on its own with no cross-checks. A caller updating one leg
 * must therefore set its date, route and stop together, or the record mixes old and new values.
 * The no-argument constructor chains to the id constructor with -1, which passes it to
 * PersistentObject.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

import java.sql.Date;

public class UniqueItemRoute extends PersistentObject {

	private Date lastInDate;
	private Route lastInRoute;
	/**
	 * Stops use two types. lastInStop, plannedOutRS and plannedRS are delivery RouteStop objects,
	 * while lastOutStop and plannedOutStop are billing Stop objects, so values cannot be moved
	 * between them.
	 */
	private RouteStop lastInStop;
	private Date lastOutDate;
	private Route lastOutRoute;
	private Stop lastOutStop;
	/**
	 * plannedOutDate is independent of lastOutDate; setting a planned date leaves the last-out
	 * values untouched.
	 */
	private Date plannedOutDate;
	private RouteStop plannedOutRS;
	private Route plannedOutRoute;
	private RouteControl plannedOutRouteControl;
	private Stop plannedOutStop;
	/**
	 * plannedRS and plannedRouteControl are kept apart from their plannedOut counterparts, and no
	 * setter copies one into the other.
	 */
	private RouteStop plannedRS;
	private RouteControl plannedRouteControl;

	/**
	 * Chains with -1, so every instance goes through the PersistentObject(long) constructor.
	 */
	public UniqueItemRoute() {
		this(-1);
	}

	public UniqueItemRoute(long id) {
		super(id);
	}

	public Date getLastInDate() {
		return lastInDate;
	}

	public void setLastInDate(Date lastInDate) {
		this.lastInDate = lastInDate;
	}

	public Route getLastInRoute() {
		return lastInRoute;
	}

	public void setLastInRoute(Route lastInRoute) {
		this.lastInRoute = lastInRoute;
	}

	public RouteStop getLastInStop() {
		return lastInStop;
	}

	public void setLastInStop(RouteStop lastInStop) {
		this.lastInStop = lastInStop;
	}

	public Date getLastOutDate() {
		return lastOutDate;
	}

	public void setLastOutDate(Date lastOutDate) {
		this.lastOutDate = lastOutDate;
	}

	public Route getLastOutRoute() {
		return lastOutRoute;
	}

	public void setLastOutRoute(Route lastOutRoute) {
		this.lastOutRoute = lastOutRoute;
	}

	public Stop getLastOutStop() {
		return lastOutStop;
	}

	public Date getPlannedOutDate() {
		return plannedOutDate;
	}

	public void setPlannedOutDate(Date plannedOutDate) {
		this.plannedOutDate = plannedOutDate;
	}

	public RouteStop getPlannedOutRS() {
		return plannedOutRS;
	}

	public void setPlannedOutRS(RouteStop plannedOutRS) {
		this.plannedOutRS = plannedOutRS;
	}

	public Route getPlannedOutRoute() {
		return plannedOutRoute;
	}

	public void setPlannedOutRoute(Route plannedOutRoute) {
		this.plannedOutRoute = plannedOutRoute;
	}

	public RouteControl getPlannedOutRouteControl() {
		return plannedOutRouteControl;
	}

	public void setPlannedOutRouteControl(RouteControl plannedOutRouteControl) {
		this.plannedOutRouteControl = plannedOutRouteControl;
	}

	public Stop getPlannedOutStop() {
		return plannedOutStop;
	}

	public void setPlannedOutStop(Stop plannedOutStop) {
		this.plannedOutStop = plannedOutStop;
	}

	public RouteStop getPlannedRS() {
		return plannedRS;
	}

	public void setPlannedRS(RouteStop plannedRS) {
		this.plannedRS = plannedRS;
	}

	public RouteControl getPlannedRouteControl() {
		return plannedRouteControl;
	}

	public void setPlannedRouteControl(RouteControl plannedRouteControl) {
		this.plannedRouteControl = plannedRouteControl;
	}

	/**
	 * This is the only writer of lastOutStop, whose getter appears earlier. It takes a billing
	 * Stop, not a RouteStop.
	 */
	public void setLastOutStop(Stop lastOutStop) {
		this.lastOutStop = lastOutStop;
	}
}
