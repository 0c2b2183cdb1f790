package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOMasterAccount extends PersistentObject {

	public DTOMasterAccount() {
		this(-1);
	}

	public DTOMasterAccount(long id) {
		super(id);
	}
}
