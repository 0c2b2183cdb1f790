/*
 * Persistent object holding a compliancy template's code and description; a Contract refers to one
 * through setCompliancyTemplate.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class CompliancyTemplate extends PersistentObject {

	public CompliancyTemplate() {
		this(-1);
	}

	public CompliancyTemplate(long id) {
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
