package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTORouteTransactionInfoRouteReturns extends PersistentObject {

	private long numberValue2;
	private int numberValue3;
	private long routeControlId;
	private long routeTransactionId;
	private long uniqueItemId;

	public DTORouteTransactionInfoRouteReturns() {
		this(-1);
	}

	public DTORouteTransactionInfoRouteReturns(long id) {
		super(id);
	}

	public long getNumberValue2() {
		return numberValue2;
	}

	public int getNumberValue3() {
		return numberValue3;
	}

	public long getRouteControlId() {
		return routeControlId;
	}

	public long getRouteTransactionId() {
		return routeTransactionId;
	}

	public long getUniqueItemId() {
		return uniqueItemId;
	}
}
