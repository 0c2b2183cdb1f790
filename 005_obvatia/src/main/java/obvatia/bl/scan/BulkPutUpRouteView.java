/*
 * Carries one route control id for a bulk put-up route; the id reads as 0 until setRouteControlID
 * is called.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BulkPutUpRouteView extends PersistentObject {

	private long routeControlID;

	public BulkPutUpRouteView() {
		this(-1);
	}

	public BulkPutUpRouteView(long id) {
		super(id);
	}

	public long getRouteControlID() {
		return routeControlID;
	}

	public void setRouteControlID(long routeControlID) {
		this.routeControlID = routeControlID;
	}
}
