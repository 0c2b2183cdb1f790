/*
 * Records one entry placed in a MatCarryUnit: a mat ID code string, the billing Stop, the route
 * control bulk pack stop and a unique item link. Each reference is set on its own, and none is
 * checked against the others.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControlBulkPackStop;
import obvatia.bl.billing.Stop;
import obvatia.bl.scan.UniqueItemLink;

public class MatCarryUnitContents extends PersistentObject {

	private MatCarryUnit matCarryUnit;
	/**
	 * Any string is accepted, including null or empty; nothing here makes it unique within a unit.
	 */
	private String matIdCode;
	private RouteControlBulkPackStop routeControlBulkPackStop;
	private Stop stop;
	private UniqueItemLink uniqueItemLink;

	/**
	 * Passes ID -1 to the one-argument constructor, which hands it to PersistentObject.
	 */
	public MatCarryUnitContents() {
		this(-1);
	}

	public MatCarryUnitContents(long id) {
		super(id);
	}

	public void setMatCarryUnit(MatCarryUnit matCarryUnit) {
		this.matCarryUnit = matCarryUnit;
	}

	public void setMatIdCode(String matIdCode) {
		this.matIdCode = matIdCode;
	}

	public void setRouteControlBulkPackStop(RouteControlBulkPackStop routeControlBulkPackStop) {
		this.routeControlBulkPackStop = routeControlBulkPackStop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public MatCarryUnit getMatCarryUnit() {
		return matCarryUnit;
	}

	public String getMatIdCode() {
		return matIdCode;
	}

	public RouteControlBulkPackStop getRouteControlBulkPackStop() {
		return routeControlBulkPackStop;
	}

	public Stop getStop() {
		return stop;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}
}
