/*
 * Serializable bean pairing a printer name with a numeric ID, both filled through setters.
 */
package obvatia.bl.applicationaccess;

import java.io.Serializable;

public class Printer implements Serializable {

	private String name;
	private long iD;

	public void setName(String name) {
		this.name = name;
	}

	public long getID() {
		return iD;
	}

	public void setID(long iD) {
		this.iD = iD;
	}

	public String getName() {
		return name;
	}
}
