/*
 * Named preference value for one system user; both strings are free-form and stored as given. The
 * user is held only as a long ID, which reads 0 until setSystemUserID runs. The no-argument
 * constructor passes -1 as id.
 */
package obvatia.bl.applicationaccess.webX;

import obvatia.bl.PersistentObject;

public class SystemUserPreference extends PersistentObject {

	private String name;
	private String value;
	private long systemUserID;

	public SystemUserPreference() {
		this(-1);
	}

	public SystemUserPreference(long id) {
		super(id);
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * @return the key of the preference, e.g. CURRENT_WORKSPOT
	 */
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getSystemUserID() {
		return systemUserID;
	}

	public void setSystemUserID(long systemUserID) {
		this.systemUserID = systemUserID;
	}
}
