package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOGeneralPoolStacksPerCustomerInfo extends PersistentObject {

	public DTOGeneralPoolStacksPerCustomerInfo() {
		this(-1);
	}

	public DTOGeneralPoolStacksPerCustomerInfo(long id) {
		super(id);
	}
}
