package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class DeliveryLoadDetail extends PersistentObject {

	public DeliveryLoadDetail() {
		this(-1);
	}

	public DeliveryLoadDetail(long id) {
		super(id);
	}
}
