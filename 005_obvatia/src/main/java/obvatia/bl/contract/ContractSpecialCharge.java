/*
 * Special charge tied to a contract, adding the contract's id, code and description and a flag for
 * available customers to SpecialCharge.
 */
package obvatia.bl.contract;

import obvatia.bl.billing.SpecialCharge;
import obvatia.bl.PersistentObjectDesc;

public class ContractSpecialCharge extends SpecialCharge {

	public ContractSpecialCharge() {
		this(-1);
	}

	public ContractSpecialCharge(long id) {
		super(id);
	}

	/**
	 * The contract is held by id, code and description rather than by reference; the setters do
	 * not check that these agree.
	 */
	private long contractID;
	private String contractCode;
	private String contractDesc;
	private boolean existAvailableCustomers;

	public long getContractID() {
		return contractID;
	}

	public void setContractID(long contractID) {
		this.contractID = contractID;
	}

	public void setContractCode(String contractCode) {
		this.contractCode = contractCode;
	}

	public void setContractDesc(String contractDesc) {
		this.contractDesc = contractDesc;
	}

	public void setExistAvailableCustomers(boolean existAvailableCustomers) {
		this.existAvailableCustomers = existAvailableCustomers;
	}
}
