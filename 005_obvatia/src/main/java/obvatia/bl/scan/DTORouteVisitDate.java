/*
 * Pairs a Route with one visit date, held as a java.sql.Date without a time of day; both start
 * null and are set separately.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;

import java.sql.Date;

public class DTORouteVisitDate extends PersistentObject {

	private Route route;
	private Date visitDate;

	public DTORouteVisitDate() {
		this(-1);
	}

	public DTORouteVisitDate(long id) {
		super(id);
	}

	public Route getRoute() {
		return route;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public Date getVisitDate() {
		return visitDate;
	}

	public void setVisitDate(Date visitDate) {
		this.visitDate = visitDate;
	}
}
