package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;

public class DTOReasonCode extends PersistentObject {

	public DTOReasonCode() {
		this(-1);
	}

	public DTOReasonCode(long id) {
		super(id);
	}
}
