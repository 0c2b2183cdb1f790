package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemInfoForCorrection extends PersistentObject {

	public DTOUniqueItemInfoForCorrection() {
		this(-1);
	}

	public DTOUniqueItemInfoForCorrection(long id) {
		super(id);
	}
}
