package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DTOStandardDelivery extends PersistentObject {

	public DTOStandardDelivery() {
		this(-1);
	}

	public DTOStandardDelivery(long id) {
		super(id);
	}
}
