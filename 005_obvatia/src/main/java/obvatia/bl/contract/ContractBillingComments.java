/*
 * Persistent object carrying free-text billing comments for a Contract, tagged with a String type.
 * Each accessor only stores or returns its field, and all three fields start null.
 */
package obvatia.bl.contract;

import obvatia.bl.PersistentObject;

public class ContractBillingComments extends PersistentObject {

	private String comments;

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

	public void setType(String type) {
		this.type = type;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
