package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CustomerReason extends PersistentObject {

	public CustomerReason() {
		this(-1);
	}

	public CustomerReason(long id) {
		super(id);
	}
}
