package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class Division extends PersistentObject {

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
}
