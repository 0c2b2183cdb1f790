package obvatia.bl.scan.tubsorting;

import obvatia.bl.PersistentObject;

public class SortTub extends PersistentObject {

	public SortTub() {
		this(-1);
	}

	public SortTub(long id) {
		super(id);
	}
}
