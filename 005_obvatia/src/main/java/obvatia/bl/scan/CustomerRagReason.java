package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class CustomerRagReason extends PersistentObject {

	public CustomerRagReason() {
		this(-1);
	}

	public CustomerRagReason(long id) {
		super(id);
	}
}
