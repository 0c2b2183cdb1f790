/*
 * A contact cause as a PersistentObjectDesc: a code, a description and a default flag, each stored
 * as given. It declares its own description field and accessors.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactCause extends PersistentObjectDesc {

	private String code;
	private boolean defaultCause;
	private String description;

	public ContactCause() {
		this(-1);
	}

	public ContactCause(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public boolean isDefaultCause() {
		return defaultCause;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefaultCause(boolean defaultCause) {
		this.defaultCause = defaultCause;
	}
}
