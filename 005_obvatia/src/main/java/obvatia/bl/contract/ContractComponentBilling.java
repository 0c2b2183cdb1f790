package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractComponentBilling extends PersistentObject {

	public ContractComponentBilling() {
		this(-1);
	}

	public ContractComponentBilling(long id) {
		super(id);
	}
}
