package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class BusinessUnitPerRagReason extends PersistentObject {

	public BusinessUnitPerRagReason() {
		this(-1);
	}

	public BusinessUnitPerRagReason(long id) {
		super(id);
	}
}
