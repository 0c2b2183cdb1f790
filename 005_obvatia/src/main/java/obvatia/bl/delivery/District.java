/*
 * Identifies a district by a code string on top of a PersistentObject ID, with no validation of
 * the code.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class District extends PersistentObject {

	private String code;

	public District() {
		this(-1);
	}

	public District(long id) {
		super(id);
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
