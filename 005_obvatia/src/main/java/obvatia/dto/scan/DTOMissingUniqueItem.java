package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOMissingUniqueItem extends PersistentObject {

	public DTOMissingUniqueItem() {
		this(-1);
	}

	public DTOMissingUniqueItem(long id) {
		super(id);
	}
}
