package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PriceUpdates extends PersistentObject {

	public PriceUpdates() {
		this(-1);
	}

	public PriceUpdates(long id) {
		super(id);
	}
}
