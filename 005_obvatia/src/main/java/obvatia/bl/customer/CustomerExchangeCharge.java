package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerExchangeCharge extends PersistentObject {

	public CustomerExchangeCharge() {
		this(-1);
	}

	public CustomerExchangeCharge(long id) {
		super(id);
	}
}
