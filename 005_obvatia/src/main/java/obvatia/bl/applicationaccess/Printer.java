package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class Printer implements Serializable {

	private String name;

	public void setName(String name) {
		this.name = name;
	}
}
