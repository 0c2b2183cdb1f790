package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOUndeliverableInfo extends PersistentObject {

	public DTOUndeliverableInfo() {
		this(-1);
	}

	public DTOUndeliverableInfo(long id) {
		super(id);
	}
}
