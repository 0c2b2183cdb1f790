package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class PurgeTable extends PersistentObject {

	public PurgeTable() {
		this(-1);
	}

	public PurgeTable(long id) {
		super(id);
	}
}
