package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class ResidentialRepair extends PersistentObject {

	public ResidentialRepair() {
		this(-1);
	}

	public ResidentialRepair(long id) {
		super(id);
	}
}
