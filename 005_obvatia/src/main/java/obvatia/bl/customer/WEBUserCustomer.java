package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class WEBUserCustomer extends PersistentObject {

	public WEBUserCustomer() {
		this(-1);
	}

	public WEBUserCustomer(long id) {
		super(id);
	}
}
