package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractCustomerBrand extends PersistentObject {

	public ContractCustomerBrand() {
		this(-1);
	}

	public ContractCustomerBrand(long id) {
		super(id);
	}

	private long contractBrandID;

	public void setContractBrandID(long contractBrandID) {
		this.contractBrandID = contractBrandID;
	}
}
