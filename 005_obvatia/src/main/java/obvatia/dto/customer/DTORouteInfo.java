/*
 * Carries a route's number and description under an id of its own. Unlike
 * DTORouteDeliveryDateInfo, it holds no date and no constructor fills it from a Route.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTORouteInfo extends PersistentObject {

	public DTORouteInfo() {
		this(-1);
	}

	public DTORouteInfo(long id) {
		super(id);
	}

	private long routeNumber;
	private String routeDescription;

	public long getRouteNumber() {
		return routeNumber;
	}

	public void setRouteNumber(long routeNumber) {
		this.routeNumber = routeNumber;
	}

	public String getRouteDescription() {
		return routeDescription;
	}

	public void setRouteDescription(String routeDescription) {
		this.routeDescription = routeDescription;
	}
}
