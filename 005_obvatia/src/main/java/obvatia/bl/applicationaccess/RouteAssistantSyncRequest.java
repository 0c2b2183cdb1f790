package obvatia.bl.applicationaccess;

import java.io.Serializable;
import obvatia.bl.billing.RouteControl;

public class RouteAssistantSyncRequest implements Serializable {

	private RouteControl routeControl;

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}
}
