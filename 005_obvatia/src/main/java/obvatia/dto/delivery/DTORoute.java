/*
 * Describes a route with its code, number and description, its delivery scheme, depot and driving
 * day, start and end times, route manager and driver, a spare-route flag, a print setting and a
 * route control id. Plain accessors set and read it, and one extra constructor sets the id and the
 * number together.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;
import obvatia.bl.plant.Depot;
import obvatia.bl.plant.Employee;
import obvatia.dto.DTOCodeDesc;
import obvatia.dto.plant.DTOEmployee;

import java.sql.Time;

public class DTORoute extends PersistentObject {

	private String routeCode;
	private DeliveryScheme deliveryScheme;
	private String description;
	/**
	 * An int setting stored as given, with no range check.
	 */
	private int printOrderForm;
	private boolean spareRoute;
	private Depot depot;
	/**
	 * drivingDay and driver are DTOs, while deliveryScheme, depot and routeManager are entity
	 * references stored as given.
	 */
	private DTOCodeDesc drivingDay;
	private long routeControlId;
	/**
	 * Start and end are java.sql.Time values; nothing checks that the end comes after the start.
	 */
	private Time endTime;
	private int number;
	private Employee routeManager;
	private Time startTime;
	private DTOEmployee driver;

	public DTORoute() {
		this(-1);
	}

	public DTORoute(long id) {
		super(id);
	}

	public String getRouteCode() {
		return routeCode;
	}

	public void setDeliveryScheme(DeliveryScheme deliveryScheme) {
		this.deliveryScheme = deliveryScheme;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setPrintOrderForm(int printOrderForm) {
		this.printOrderForm = printOrderForm;
	}

	public void setSpareRoute(boolean spareRoute) {
		this.spareRoute = spareRoute;
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public Depot getDepot() {
		return depot;
	}

	public DTOCodeDesc getDrivingDay() {
		return drivingDay;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public boolean isSpareRoute() {
		return spareRoute;
	}

	public void setDepot(Depot depot) {
		this.depot = depot;
	}

	public void setDrivingDay(DTOCodeDesc drivingDay) {
		this.drivingDay = drivingDay;
	}

	public void setEndTime(Time endTime) {
		this.endTime = endTime;
	}

	public int getNumber() {
		return number;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setRouteCode(String routeCode) {
		this.routeCode = routeCode;
	}

	public void setRouteManager(Employee routeManager) {
		this.routeManager = routeManager;
	}

	public void setStartTime(Time startTime) {
		this.startTime = startTime;
	}

	public Employee getRouteManager() {
		return routeManager;
	}

	public DTOEmployee getDriver() {
		return driver;
	}

	public void setDriver(DTOEmployee driver) {
		this.driver = driver;
	}

	/**
	 * Sets both an id and a number; it is the only constructor that fills a field besides the id.
	 */
	public DTORoute(long id, int number) {
		this(id);
		this.number = number;
	}
}
