/*
 * Contract type holding a code and a description; the no-argument constructor passes -1 as the id
 * to the superclass constructor.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractType extends PersistentObject {

	public ContractType() {
		this(-1);
	}

	public ContractType(long id) {
		super(id);
	}

	private String code;
	private String description;

	public void setCode(String code) {
		this.code = code;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
