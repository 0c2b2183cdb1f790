package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOCustomerInfo extends PersistentObject {

	public DTOCustomerInfo() {
		this(-1);
	}

	public DTOCustomerInfo(long id) {
		super(id);
	}
}
