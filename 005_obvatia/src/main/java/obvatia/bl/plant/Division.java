package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class Division extends PersistentObject {

	public Division() {
		this(-1);
	}

	public Division(long id) {
		super(id);
	}
}
