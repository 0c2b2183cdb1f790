/*
 * A persistent object with a code and a description, both strings stored and returned unchanged.
 * The no-argument constructor passes -1 as the id.
 */
package obvatia.bl.plant;

import obvatia.bl.PersistentObject;

public class EmployeeFunction extends PersistentObject {

	private String code;
	private String description;

	public EmployeeFunction() {
		this(-1);
	}

	public EmployeeFunction(long id) {
		super(id);
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
