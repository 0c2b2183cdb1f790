/*
 * Wearer function of a contract, extending WearerFunction with the contract's id, a compliancy
 * rule and a flag for available customers.
 */
package obvatia.bl.contract;

import obvatia.bl.garment.WearerFunction;

public class ContractWearerFunction extends WearerFunction {

	public ContractWearerFunction() {
		this(-1);
	}

	public ContractWearerFunction(long id) {
		super(id);
	}

	/**
	 * contractID is a plain long, 0 until set; compliancyRule is an int with no range check.
	 */
	private long contractID;
	private int compliancyRule;
	private boolean existAvailableCustomers;

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public int getCompliancyRule() {
		return compliancyRule;
	}

	public void setCompliancyRule(int compliancyRule) {
		this.compliancyRule = compliancyRule;
	}

	public void setExistAvailableCustomers(boolean existAvailableCustomers) {
		this.existAvailableCustomers = existAvailableCustomers;
	}
}
