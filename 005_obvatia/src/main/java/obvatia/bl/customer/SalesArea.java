/*
 * Persistent sales area that holds a single code string beside its id.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class SalesArea extends PersistentObject {

	public SalesArea() {
		this(-1);
	}

	public SalesArea(long id) {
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
