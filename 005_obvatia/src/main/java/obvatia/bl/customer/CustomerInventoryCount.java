package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerInventoryCount extends PersistentObject {

	public CustomerInventoryCount() {
		this(-1);
	}

	public CustomerInventoryCount(long id) {
		super(id);
	}
}
