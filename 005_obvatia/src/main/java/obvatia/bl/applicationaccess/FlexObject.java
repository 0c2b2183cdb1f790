package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class FlexObject implements Serializable {

	private String value;

	public void setValue(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
