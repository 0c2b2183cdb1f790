package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class WorkstationSpecialScans extends PersistentObject {

	public WorkstationSpecialScans() {
		this(-1);
	}

	public WorkstationSpecialScans(long id) {
		super(id);
	}
}
