/*
 * Persistent object that points back to its Contract. setContract does not add it to
 * Contract.contractAmendments, so callers must link both sides.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractAmendment extends PersistentObject {

	public ContractAmendment() {
		this(-1);
	}

	public ContractAmendment(long id) {
		super(id);
	}

	private Contract contract;

	public void setContract(Contract contract) {
		this.contract = contract;
	}

	public Contract getContract() {
		return contract;
	}
}
