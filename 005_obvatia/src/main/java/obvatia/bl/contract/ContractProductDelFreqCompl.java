/*
 * PersistentObject subclass holding a single int compliancy rule; the no-argument constructor
 * passes -1 as the id to the superclass constructor.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractProductDelFreqCompl extends PersistentObject {

	public ContractProductDelFreqCompl() {
		this(-1);
	}

	public ContractProductDelFreqCompl(long id) {
		super(id);
	}

	private int compliancyRule;

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
