package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCashDelayCharge extends PersistentObject {

	public CustomerCashDelayCharge() {
		this(-1);
	}

	public CustomerCashDelayCharge(long id) {
		super(id);
	}
}
