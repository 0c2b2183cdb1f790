/*
 * Adds a code string, with a plain getter and setter, to what PersistentObjectDesc provides.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class CommunicationMethod extends PersistentObjectDesc {

	public CommunicationMethod() {
		this(-1);
	}

	public CommunicationMethod(long id) {
		super(id);
	}

	private String code;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
