/*
 * Pairs a Customer with a RagReason. Both references are null until set, and nothing here stops
 * two objects from holding the same pair.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class CustomerRagReason extends PersistentObject {

	private Customer customer;
	private RagReason ragReason;

	public CustomerRagReason() {
		this(-1);
	}

	public CustomerRagReason(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public RagReason getRagReason() {
		return ragReason;
	}

	public void setRagReason(RagReason ragReason) {
		this.ragReason = ragReason;
	}
}
