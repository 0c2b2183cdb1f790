/*
 * Persistent link holding the id of a primary contract as a plain long that reads 0 until set and
 * is never checked.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractPrimaryToSecLink extends PersistentObject {

	public ContractPrimaryToSecLink() {
		this(-1);
	}

	public ContractPrimaryToSecLink(long id) {
		super(id);
	}

	private long primaryContractID;

	public void setPrimaryContractID(long primaryContractID) {
		this.primaryContractID = primaryContractID;
	}

	public long getPrimaryContractID() {
		return primaryContractID;
	}
}
