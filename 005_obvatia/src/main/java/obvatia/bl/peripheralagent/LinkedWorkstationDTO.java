/*
 * Serializable holder of a workstation id, a code and a description, all set through setters. Of
 * the three, only code has a getter here.
 */
package obvatia.bl.peripheralagent;

import java.io.Serializable;

public class LinkedWorkstationDTO implements Serializable {

	private long workstationID;
	private String code;
	private String description;

	public void setWorkstationID(long workstationID) {
		this.workstationID = workstationID;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
