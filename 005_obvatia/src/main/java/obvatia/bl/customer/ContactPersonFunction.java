package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class ContactPersonFunction extends PersistentObject {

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
