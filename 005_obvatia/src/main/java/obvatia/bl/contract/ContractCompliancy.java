/*
 * Joins a Contract to a ContractAttribute with an int compliancyRule as a persistent object. The
 * setters store references without checks, so either link may be null and the rule is 0 until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractCompliancy extends PersistentObject {

	public ContractCompliancy() {
		this(-1);
	}

	public ContractCompliancy(long id) {
		super(id);
	}

	private Contract contract;
	private ContractAttribute contractAttribute;
	private int compliancyRule;

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public ContractAttribute getContractAttribute() {
		return contractAttribute;
	}

	public void setContractAttribute(ContractAttribute contractAttribute) {
		this.contractAttribute = contractAttribute;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}
}
