package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentNonGrmCharges extends PersistentObject {

	public ContractComponentNonGrmCharges() {
		this(-1);
	}

	public ContractComponentNonGrmCharges(long id) {
		super(id);
	}
}
