package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DeliveryTerm extends PersistentObject {

	public DeliveryTerm() {
		this(-1);
	}

	public DeliveryTerm(long id) {
		super(id);
	}
}
