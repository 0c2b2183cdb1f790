/*
 * Persistent object whose code and description have getters but no setters, so outside code can
 * only read them.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractBrand extends PersistentObject {

	public ContractBrand() {
		this(-1);
	}

	public ContractBrand(long id) {
		super(id);
	}

	private String code;
	private String description;

	public String getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}
}
