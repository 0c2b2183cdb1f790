package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ManualDeliveryVariation extends PersistentObject {

	public ManualDeliveryVariation() {
		this(-1);
	}

	public ManualDeliveryVariation(long id) {
		super(id);
	}
}
