package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class SystemUserAppDefaults extends PersistentObject {

	public SystemUserAppDefaults() {
		this(-1);
	}

	public SystemUserAppDefaults(long id) {
		super(id);
	}
}
