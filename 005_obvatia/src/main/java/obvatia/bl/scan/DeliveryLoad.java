package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DeliveryPoint;

public class DeliveryLoad extends PersistentObject {

	private String code;
	private DeliveryPoint deliveryPoint;

	public DeliveryLoad() {
		this(-1);
	}

	public DeliveryLoad(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}
}
