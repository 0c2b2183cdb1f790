/*
 * Adds a code string to PersistentObjectDesc; the id passes straight to the superclass
 * constructor.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObjectDesc;

public class Division extends PersistentObjectDesc {

	private String code;

	public Division() {
		this(-1);
	}

	public Division(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
