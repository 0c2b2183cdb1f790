package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;

public class RouteDocumentGenerationQ extends PersistentObject {

	private RouteControl routeControl;

	public RouteDocumentGenerationQ() {
		this(-1);
	}

	public RouteDocumentGenerationQ(long id) {
		super(id);
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public void setRouteControl(RouteControl routeControl) {
		this.routeControl = routeControl;
	}
}
