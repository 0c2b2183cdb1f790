package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractDefWearerPrice extends PersistentObject {

	public ContractDefWearerPrice() {
		this(-1);
	}

	public ContractDefWearerPrice(long id) {
		super(id);
	}
}
