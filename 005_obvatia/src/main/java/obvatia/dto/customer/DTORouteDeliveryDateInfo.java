/*
 * Carries one route's number and description together with a delivery date, filled either through
 * the setters or in one step from a Route entity and a date.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.delivery.Route;

public class DTORouteDeliveryDateInfo extends PersistentObject {

	/**
	 * Both constructors end in PersistentObject(long), so every instance carries an id; the
	 * no-argument form uses -1.
	 */
	public DTORouteDeliveryDateInfo() {
		this(-1);
	}

	public DTORouteDeliveryDateInfo(long id) {
		super(id);
	}

	private long routeNumber;
	private Date deliveryDate;
	private String routeDescription;

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	/**
	 * @param route the route delivering on the date; null when there is none
	 */
	public DTORouteDeliveryDateInfo(Route route, Date deliveryDate) {
		// Goes through the no-argument constructor, so an object built from a route also gets the
		// id -1.
		this();
		// With a null route the number stays 0 and the description stays null, but the date is
		// still stored, so a date with no route is a valid result.
		if (route != null) {
			this.routeNumber = route.getRouteNumber();
			this.routeDescription = route.getDescription();
		}
		this.deliveryDate = deliveryDate;
	}
}
