package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class SystemSetting implements Serializable {

	private String name;

	public String getName() {
		return name;
	}
}
