package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class SystemUserPreference extends PersistentObject {

	private long systemUserID;

	public SystemUserPreference() {
		this(-1);
	}

	public SystemUserPreference(long id) {
		super(id);
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
