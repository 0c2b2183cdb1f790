package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PlpcFixedWearers extends PersistentObject {

	public PlpcFixedWearers() {
		this(-1);
	}

	public PlpcFixedWearers(long id) {
		super(id);
	}
}
