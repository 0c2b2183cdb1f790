package obvatia.bl.uhf;

import obvatia.bl.PersistentObject;

public class UHFConcentrator extends PersistentObject {

	private boolean accessibleFromCentral;
	private String code;
	private String description;
	private String hostName;
	private int httpPortNumber;

	public UHFConcentrator() {
		this(-1);
	}

	public UHFConcentrator(long id) {
		super(id);
	}

	public void setAccessibleFromCentral(boolean accessibleFromCentral) {
		this.accessibleFromCentral = accessibleFromCentral;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public void setHttpPortNumber(int httpPortNumber) {
		this.httpPortNumber = httpPortNumber;
	}
}
