/*
 * Holds one customer's delivery scheme for a single Day. It builds on DeliveryScheme and meets
 * IPOChild through the dbFlag accessors. Routes are added one RouteStop at a time to the inherited
 * route list.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObjectDesc;
import obvatia.bl.delivery.RouteStop;
import java.util.ArrayList;

public class CustomerDeliveryScheme extends DeliveryScheme implements IPOChild {

	public CustomerDeliveryScheme() {
		this(-1);
	}

	public CustomerDeliveryScheme(long id) {
		super(id);
	}

	private Day day;
	private long customerID;
	/**
	 * Starts as the char with code 0 until setDbFlag runs.
	 */
	private char dbFlag;

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public Day getDay() {
		return day;
	}

	public void setDay(Day day) {
		this.day = day;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void addRoute(RouteStop routeStop) {
		// The list is created on first use, so a scheme with no routes keeps a null list. Each
		// call appends in call order, and duplicates are kept.
		if (getAllRoutes() == null) {
			setAllRoutes(new ArrayList<>());
		}
		getAllRoutes().add(routeStop);
	}

	public long getCustomerID() {
		return customerID;
	}
}
