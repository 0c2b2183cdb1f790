/*
 * Describes one storage location: location and section strings, a unique id, a priority, active
 * and multiple-storage switches, its business unit, the route occupying it, and lists of days and
 * delivery schemes. Accessors only store and return values. Nothing here checks whether the
 * location is active before occupiedByRoute is set.
 */
package obvatia.bl.scan;

import obvatia.bl.delivery.Route;
import obvatia.bl.PersistentObject;
import obvatia.bl.plant.BusinessUnit;
import obvatia.bl.customer.Day;
import obvatia.bl.customer.DeliveryScheme;

import java.util.List;

public class ActiveStockLocation extends PersistentObject {

	/**
	 * Both lists are stored by reference: the setter keeps the caller's list and the getter
	 * returns it, so edits through either side change this location.
	 */
	private List<Day> allDays;
	private List<DeliveryScheme> allDelSchemes;
	private String location;
	private String section;
	/**
	 * Both booleans default to false, so a new location is inactive and disallows multiple storage
	 * until set.
	 */
	private boolean active;
	private boolean multipleStorageAllowed;
	private String uniqueID;
	/**
	 * Any int is accepted; ordering by priority, if any, happens outside this class.
	 */
	private int priority;
	private BusinessUnit businessUnit;
	/**
	 * Null until set; the location is freed by setting null.
	 */
	private Route occupiedByRoute;

	public ActiveStockLocation() {
		this(-1);
	}

	public ActiveStockLocation(long id) {
		super(id);
	}

	public List<Day> getAllDays() {
		return allDays;
	}

	public void setAllDays(List<Day> allDays) {
		this.allDays = allDays;
	}

	public List<DeliveryScheme> getAllDelSchemes() {
		return allDelSchemes;
	}

	public void setAllDelSchemes(List<DeliveryScheme> allDelSchemes) {
		this.allDelSchemes = allDelSchemes;
	}

	public String getLocation() {
		return location;
	}

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isMultipleStorageAllowed() {
		return multipleStorageAllowed;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setMultipleStorageAllowed(boolean multipleStorageAllowed) {
		this.multipleStorageAllowed = multipleStorageAllowed;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public BusinessUnit getBusinessUnit() {
		return businessUnit;
	}

	public void setBusinessUnit(BusinessUnit businessUnit) {
		this.businessUnit = businessUnit;
	}

	public Route getOccupiedByRoute() {
		return occupiedByRoute;
	}

	public void setOccupiedByRoute(Route occupiedByRoute) {
		this.occupiedByRoute = occupiedByRoute;
	}
}
