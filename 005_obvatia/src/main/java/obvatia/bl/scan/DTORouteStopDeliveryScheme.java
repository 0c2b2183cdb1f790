package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryScheme;

public class DTORouteStopDeliveryScheme extends PersistentObject {

	private DeliveryScheme deliveryScheme;
	private UNKNOWN drivingDay;
	private long routeID;
	private UNKNOWN routeStopDateActive;
	private long routeStopID;

	public DTORouteStopDeliveryScheme() {
		this(-1);
	}

	public DTORouteStopDeliveryScheme(long id) {
		super(id);
	}

	public DeliveryScheme getDeliveryScheme() {
		return deliveryScheme;
	}

	public UNKNOWN getDrivingDay() {
		return drivingDay;
	}

	public long getRouteID() {
		return routeID;
	}

	public UNKNOWN getRouteStopDateActive() {
		return routeStopDateActive;
	}

	public long getRouteStopID() {
		return routeStopID;
	}
}
