/*
 * Holds one stop's extra route details as a PersistentObject, tying a route control id to a stop
 * id and stop number, plus a description, driver name, number, truck code and truck description.
 * Only the route control id, stop id and stop number can be read back through getters; the other
 * five fields are only set here.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOTSRouteExtraInfo extends PersistentObject {

	private long routeControlId;
	private long stopId;
	private int stopNumber;
	private String description;
	private String driverName;
	private int number;
	private String truckCode;
	private String truckDescription;

	public DTOTSRouteExtraInfo() {
		// Passes -1 as the id to the PersistentObject constructor.
		this(-1);
	}

	public DTOTSRouteExtraInfo(long id) {
		super(id);
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public void setRouteControlId(long routeControlId) {
		this.routeControlId = routeControlId;
	}

	public long getStopId() {
		return stopId;
	}

	public void setStopId(long stopId) {
		this.stopId = stopId;
	}

	public int getStopNumber() {
		return stopNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setNumber(int number) {
		this.number = number;
	}

	public void setTruckCode(String truckCode) {
		this.truckCode = truckCode;
	}

	public void setTruckDescription(String truckDescription) {
		this.truckDescription = truckDescription;
	}
}
