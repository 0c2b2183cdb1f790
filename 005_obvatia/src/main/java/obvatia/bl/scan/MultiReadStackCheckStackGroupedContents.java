package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadStackCheckStackGroupedContents extends PersistentObject {

	public MultiReadStackCheckStackGroupedContents() {
		this(-1);
	}

	public MultiReadStackCheckStackGroupedContents(long id) {
		super(id);
	}
}
