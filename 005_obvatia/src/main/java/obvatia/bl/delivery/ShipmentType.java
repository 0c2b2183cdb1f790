package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class ShipmentType extends PersistentObject {

	public ShipmentType() {
		this(-1);
	}

	public ShipmentType(long id) {
		super(id);
	}
}
