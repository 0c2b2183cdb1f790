package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemService extends PersistentObject {

	public UniqueItemService() {
		this(-1);
	}

	public UniqueItemService(long id) {
		super(id);
	}
}
