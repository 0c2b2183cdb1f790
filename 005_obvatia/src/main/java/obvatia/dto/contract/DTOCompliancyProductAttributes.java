/*
 * Holds a compliancy rule int and an array of attribute strings on top of PersistentObject. The
 * no-argument constructor passes -1 as the ID. The setter keeps the caller's array rather than a
 * copy.
 */
package obvatia.dto.contract;

import obvatia.bl.PersistentObject;

public class DTOCompliancyProductAttributes extends PersistentObject {

	public DTOCompliancyProductAttributes() {
		this(-1);
	}

	public DTOCompliancyProductAttributes(long id) {
		super(id);
	}

	private String[] compliancyAttributes;
	private int compliancyRule;

	public void setCompliancyAttributes(String[] compliancyAttributes) {
		this.compliancyAttributes = compliancyAttributes;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
