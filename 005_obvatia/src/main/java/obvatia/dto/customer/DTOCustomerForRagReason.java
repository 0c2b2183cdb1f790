package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOCustomerForRagReason extends PersistentObject {

	public DTOCustomerForRagReason() {
		this(-1);
	}

	public DTOCustomerForRagReason(long id) {
		super(id);
	}
}
