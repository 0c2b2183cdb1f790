package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOAddress extends PersistentObject {

	public DTOAddress() {
		this(-1);
	}

	public DTOAddress(long id) {
		super(id);
	}
}
