package obvatia.bl.ldap;

import obvatia.bl.PersistentObject;

/**
 * The settings of a directory (LDAP) server the users may log in with.
 */
public class LDAPSettings extends PersistentObject {

	/**
	 * Keep at 1L; changing it stops earlier serialized instances from deserializing.
	 */
	private static final long serialVersionUID = 1L;

	public LDAPSettings() {
		super();
	}

	public LDAPSettings(long id) {
		super(id);
	}
}
