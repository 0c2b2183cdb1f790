/*
 * Persistent queue entry for a RouteControl, with a generation timestamp that stays null until
 * setGeneratedTimestamp is called.
 */
package obvatia.bl.applicationaccess;

import java.sql.Timestamp;
import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;

public class RouteDocumentGenerationQ extends PersistentObject {

	private RouteControl routeControl;

	/**
	 * A java.sql.Timestamp, so it can carry nanoseconds beyond what java.util.Date holds.
	 */
	private Timestamp generatedTimestamp;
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

	public void setGeneratedTimestamp(Timestamp generatedTimestamp) {
		this.generatedTimestamp = generatedTimestamp;
	}
}
