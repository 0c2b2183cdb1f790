/*
 * Holds a code and a description, each stored through its setter; both start null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MasterAgreement extends PersistentObject {

	public MasterAgreement() {
		this(-1);
	}

	public MasterAgreement(long id) {
		super(id);
	}

	private String code;
	private String description;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
