package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class NationalAccount extends PersistentObject {

	public NationalAccount() {
		this(-1);
	}

	public NationalAccount(long id) {
		super(id);
	}
}
