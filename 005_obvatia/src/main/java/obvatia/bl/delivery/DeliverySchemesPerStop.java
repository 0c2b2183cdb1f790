/*
 * Links a route stop, a day and a delivery scheme for a customer. The customer is held only as a
 * raw long ID rather than an object. The class also carries the character flag that the IPOChild
 * interface asks for.
 */
package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

public class DeliverySchemesPerStop extends PersistentObject implements IPOChild {

	/**
	 * Stored and returned unchanged through the IPOChild accessors; this class gives the character
	 * no meaning of its own.
	 */
	private char dbFlag;
	private long customer;
	private Day day;
	private DeliveryScheme deliveryscheme;
	private RouteStop routeStop;

	public DeliverySchemesPerStop() {
		this(-1);
	}

	public DeliverySchemesPerStop(long id) {
		super(id);
	}

	public long getCustomer() {
		return customer;
	}

	public void setCustomer(long customer) {
		this.customer = customer;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public DeliveryScheme getDeliveryscheme() {
		return deliveryscheme;
	}

	public void setDeliveryscheme(DeliveryScheme deliveryscheme) {
		this.deliveryscheme = deliveryscheme;
	}

	public RouteStop getRouteStop() {
		return routeStop;
	}

	public void setRouteStop(RouteStop routeStop) {
		this.routeStop = routeStop;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
