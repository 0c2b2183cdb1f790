package obvatia.dto.customer;

import obvatia.bl.PersistentObject;

public class DTOMasterAccount extends PersistentObject {

	public DTOMasterAccount() {
		this(-1);
	}

	public DTOMasterAccount(long id) {
		super(id);
	}

	private long number;

	public long getNumber() {
		return number;
	}

	/**
	 * customerID and relation are filled only by the four-argument constructor and cannot be read
	 * back.
	 */
	private long customerID;
	private long relation;

	/**
	 * @param number the customer number of the master account (or debtor)
	 */
	public DTOMasterAccount(long id, long number, long customerID, long relation) {
		super(id);
		this.number = number;
		this.customerID = customerID;
		this.relation = relation;
	}
}
