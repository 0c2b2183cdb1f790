package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class UniqueItemTubSortingInfo extends PersistentObject {

	public UniqueItemTubSortingInfo() {
		this(-1);
	}

	public UniqueItemTubSortingInfo(long id) {
		super(id);
	}
}
