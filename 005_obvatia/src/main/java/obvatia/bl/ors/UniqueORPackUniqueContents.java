package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class UniqueORPackUniqueContents extends PersistentObject {

	private UNKNOWN uniqueORPackContents;

	public UniqueORPackUniqueContents() {
		this(-1);
	}

	public UniqueORPackUniqueContents(long id) {
		super(id);
	}

	public UNKNOWN getUniqueORPackContents() {
		return uniqueORPackContents;
	}
}
