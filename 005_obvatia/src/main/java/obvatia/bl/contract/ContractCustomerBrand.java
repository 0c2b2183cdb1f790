/*
 * Persistent link row that joins a contract-customer to a contract brand by their long ids. Both
 * are plain fields with no object references or checks, and each reads 0 until set.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractCustomerBrand extends PersistentObject {

	private long contractCustomerID;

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

	public long getContractBrandID() {
		return contractBrandID;
	}

	public long getContractCustomerID() {
		return contractCustomerID;
	}

	public void setContractCustomerID(long contractCustomerID) {
		this.contractCustomerID = contractCustomerID;
	}
}
