/*
 * Name and code are given only through the three-argument constructor; with the other constructors
 * both stay null.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class NationalAccount extends PersistentObject {

	public NationalAccount() {
		this(-1);
	}

	public NationalAccount(long id) {
		super(id);
	}

	private String name;
	private String code;

	public String getName() {
		return name;
	}

	public String getCode() {
		return code;
	}

	public NationalAccount(long id, String name, String code) {
		super(id);
		this.name = name;
		this.code = code;
	}
}
