package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DTOBagTag extends PersistentObject {

	public DTOBagTag() {
		this(-1);
	}

	public DTOBagTag(long id) {
		super(id);
	}
}
