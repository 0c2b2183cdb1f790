/*
 * Flattens a route stop together with its delivery scheme: the route and route stop ids, a driving
 * day, the stop's active date and the DeliveryScheme object itself. Every field has a getter and a
 * setter, and none is checked. The ids default to 0, and the scheme and the date default to null.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

import java.sql.Date;

public class DTORouteStopDeliveryScheme extends PersistentObject {

	private DeliveryScheme deliveryScheme;
	/**
	 * A plain int; this class fixes no day numbering.
	 */
	private int drivingDay;
	private long routeID;
	/**
	 * A java.sql.Date, a calendar date without a time of day.
	 */
	private Date routeStopDateActive;
	private long routeStopID;

	public DTORouteStopDeliveryScheme() {
		this(-1);
	}

	public DTORouteStopDeliveryScheme(long id) {
		super(id);
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public int getDrivingDay() {
		return drivingDay;
	}

	public long getRouteID() {
		return routeID;
	}

	public Date getRouteStopDateActive() {
		return routeStopDateActive;
	}

	public long getRouteStopID() {
		return routeStopID;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public void setDrivingDay(int drivingDay) {
		this.drivingDay = drivingDay;
	}

	public void setRouteID(long routeID) {
		this.routeID = routeID;
	}

	public void setRouteStopDateActive(Date routeStopDateActive) {
		this.routeStopDateActive = routeStopDateActive;
	}

	public void setRouteStopID(long routeStopID) {
		this.routeStopID = routeStopID;
	}
}
