/*
 * A contact resolution as a PersistentObjectDesc, with a code, a default flag and its own
 * description field and accessors; Contact holds one of these and ContactDetailsForUpdate carries
 * a resolution id and description.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObjectDesc;

public class ContactResolution extends PersistentObjectDesc {

	private String code;
	private boolean defaultResolution;
	private String description;

	public ContactResolution() {
		this(-1);
	}

	public ContactResolution(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public boolean isDefaultResolution() {
		return defaultResolution;
	}

	public String getDescription() {
		return description;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDefaultResolution(boolean defaultResolution) {
		this.defaultResolution = defaultResolution;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
