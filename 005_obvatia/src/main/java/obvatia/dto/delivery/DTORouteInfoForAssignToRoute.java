/*
 * Holds a driver name, a route description, a route number and a stop number, set one by one. The
 * route number is a long, while the stop number is an int.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTORouteInfoForAssignToRoute extends PersistentObject {

	private String driverName;
	private String routeDescription;
	private long routeNumber;
	private int stopNumber;

	public DTORouteInfoForAssignToRoute() {
		this(-1);
	}

	public DTORouteInfoForAssignToRoute(long id) {
		super(id);
	}

	public void setDriverName(String driverName) {
		this.driverName = driverName;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public void setStopNumber(int stopNumber) {
		this.stopNumber = stopNumber;
	}
}
