/*
 * Persistent log entry naming a Route, the SysUserProfile that stored it, a shorted Customer, a
 * Plant, a logged date and an int type. It is a plain bean with no checks, and the no-argument
 * constructor passes ID -1 to PersistentObject.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import java.util.Date;
import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.Route;
import obvatia.bl.plant.Plant;

public class HiveLog extends PersistentObject {

	private Route route;
	private SysUserProfile storedByUser;
	private Customer shortedCustomer;
	private Plant plant;
	/**
	 * A java.util.Date, so the time of day is kept along with the date.
	 */
	private Date loggedDate;
	/**
	 * Bare int; no type values are defined in this class.
	 */
	private int type;

	public HiveLog() {
		this(-1);
	}

	public HiveLog(long id) {
		super(id);
	}

	public void setRoute(Route route) {
		this.route = route;
	}

	public void setStoredByUser(SysUserProfile storedByUser) {
		this.storedByUser = storedByUser;
	}

	public void setShortedCustomer(Customer shortedCustomer) {
		this.shortedCustomer = shortedCustomer;
	}

	public void setPlant(Plant plant) {
		this.plant = plant;
	}

	public void setLoggedDate(Date loggedDate) {
		this.loggedDate = loggedDate;
	}

	public Route getRoute() {
		return route;
	}

	public SysUserProfile getStoredByUser() {
		return storedByUser;
	}

	public Customer getShortedCustomer() {
		return shortedCustomer;
	}

	public Plant getPlant() {
		return plant;
	}

	public Date getLoggedDate() {
		return loggedDate;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
