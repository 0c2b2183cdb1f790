/*
 * Holds a single route transaction id on a PersistentObject, through one getter and one setter.
 * The no-argument constructor passes -1 as the id.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOSmartBarcodeInfoRouteReturns extends PersistentObject {

	private long routeTransactionId;

	public DTOSmartBarcodeInfoRouteReturns() {
		this(-1);
	}

	public DTOSmartBarcodeInfoRouteReturns(long id) {
		super(id);
	}

	public long getRouteTransactionId() {
		return routeTransactionId;
	}

	public void setRouteTransactionId(long routeTransactionId) {
		this.routeTransactionId = routeTransactionId;
	}
}
