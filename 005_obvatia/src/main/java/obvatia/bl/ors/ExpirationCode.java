/*
 * A persistent object that holds a single code string, which its setter stores and its getter
 * returns unchanged.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;

public class ExpirationCode extends PersistentObject {

	private String code;

	public ExpirationCode() {
		this(-1);
	}

	public ExpirationCode(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}
}
