package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractDefWearInvPrice extends PersistentObject {

	public ContractDefWearInvPrice() {
		this(-1);
	}

	public ContractDefWearInvPrice(long id) {
		super(id);
	}
}
