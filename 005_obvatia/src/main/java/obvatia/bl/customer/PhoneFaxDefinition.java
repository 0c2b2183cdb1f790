package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PhoneFaxDefinition extends PersistentObject {

	public PhoneFaxDefinition() {
		this(-1);
	}

	public PhoneFaxDefinition(long id) {
		super(id);
	}
}
