package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class SystemUserPreference extends PersistentObject {

	private String value;
	public SystemUserPreference() {
		this(-1);
	}

	public SystemUserPreference(long id) {
		super(id);
	}

	public String getValue() {
		return value;
	}
}
