package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class SystemUserPreference extends PersistentObject {

	public SystemUserPreference() {
		this(-1);
	}

	public SystemUserPreference(long id) {
		super(id);
	}

}
