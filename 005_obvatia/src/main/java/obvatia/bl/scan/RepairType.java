package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class RepairType extends PersistentObject {

	private UNKNOWN defaultFor;
	private UNKNOWN defaultTime;
	private String code;

	public RepairType() {
		this(-1);
	}

	public RepairType(long id) {
		super(id);
	}

	public UNKNOWN getDefaultFor() {
		return defaultFor;
	}

	public UNKNOWN getDefaultTime() {
		return defaultTime;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
