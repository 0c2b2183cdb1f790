/*
 * Holds a code and a description on the PersistentObject base. Both strings stay null until set,
 * and the no-argument constructor passes -1 as the id.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerCostSpecification extends PersistentObject {

	public CustomerCostSpecification() {
		this(-1);
	}

	public CustomerCostSpecification(long id) {
		super(id);
	}

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
