package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class PackContentsAlternative extends PersistentObject {

	public PackContentsAlternative() {
		this(-1);
	}

	public PackContentsAlternative(long id) {
		super(id);
	}
}
