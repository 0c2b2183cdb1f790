/*
 * Holds a date, a route and a route stop together as one persistent-object value. Every field
 * starts null and is filled only through its setter.
 */
package obvatia.dtos.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Route;
import obvatia.bl.delivery.RouteStop;

import java.sql.Date;

public class DateRouteAndRouteStopDTO extends PersistentObject {

	private Date date;
	private Route route;
	private RouteStop routeStop;

	/**
	 * Passes -1 as the id to the superclass constructor, and sets no field.
	 */
	public DateRouteAndRouteStopDTO() {
		this(-1);
	}

	public DateRouteAndRouteStopDTO(long id) {
		super(id);
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Route getRoute() {
		return route;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	public void setRoute(Route route) {
		this.route = route;
	}
}
