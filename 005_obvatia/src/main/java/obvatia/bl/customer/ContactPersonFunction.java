/*
 * Adds a code string, with a plain getter and setter, to what PersistentObjectDesc provides for a
 * contact person's function.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class ContactPersonFunction extends PersistentObjectDesc {

	public ContactPersonFunction() {
		this(-1);
	}

	public ContactPersonFunction(long id) {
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
