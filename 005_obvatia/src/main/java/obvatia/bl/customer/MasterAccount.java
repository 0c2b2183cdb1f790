/*
 * A Customer subtype with no extra state, which gets id -1 by default.
 */
package obvatia.bl.customer;


public class MasterAccount extends Customer {

	public MasterAccount() {
		this(-1);
	}

	public MasterAccount(long id) {
		super(id);
	}
}
