package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class InternalValueHistory extends PersistentObject {

	public InternalValueHistory() {
		this(-1);
	}

	public InternalValueHistory(long id) {
		super(id);
	}
}
