/*
 * Persistent request whose only state, apart from the ID it inherits from PersistentObject, is a
 * reference to a RouteControl.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;

public class RouteAssistantSyncRequest extends PersistentObject {

	private RouteControl routeControl;

	public RouteAssistantSyncRequest() {
		this(-1);
	}

	public RouteAssistantSyncRequest(long id) {
		super(id);
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}
}
