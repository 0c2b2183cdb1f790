/*
 * Carries delivery data: the delivery and production dates, a packing deadline, a route, a route
 * control and a stop. It only stores what its setters receive. No field is checked or derived
 * here, and every field starts null.
 */
package obvatia.dtos.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.delivery.Route;

import java.sql.Date;
import java.sql.Time;

public class DeliveryInfo extends PersistentObject {

	private Date deliveryDate;
	/**
	 * A time of day without a date (java.sql.Time). It is stored apart from deliveryDate and
	 * productionDate, and nothing here combines them.
	 */
	private Time packingDeadline;
	private Date productionDate;
	private Route route;
	private RouteControl routeControl;
	private Stop stop;

	/**
	 * Delegates to the id constructor with -1, so both constructors leave every field null.
	 */
	public DeliveryInfo() {
		this(-1);
	}

	public DeliveryInfo(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public Time getPackingDeadline() {
		return packingDeadline;
	}

	public Date getProductionDate() {
		return productionDate;
	}

	public Route getRoute() {
		return route;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setPackingDeadline(Time packingDeadline) {
		this.packingDeadline = packingDeadline;
	}

	public void setProductionDate(Date productionDate) {
		this.productionDate = productionDate;
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}
}
