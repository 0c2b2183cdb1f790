package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractBillingComments extends PersistentObject {

	public ContractBillingComments() {
		this(-1);
	}

	public ContractBillingComments(long id) {
		super(id);
	}

	private Contract contract;
	private String type;

	public Contract getContract() {
		return contract;
	}

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public String getType() {
		return type;
	}
}
