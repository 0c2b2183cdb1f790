/*
 * Wraps one Customer entity under an id of its own; the customer is null until setCustomer is
 * called.
 */
package obvatia.dto.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;

public class DTOCustomerPerExchangeCarts extends PersistentObject {

	private Customer customer;

	public DTOCustomerPerExchangeCarts() {
		this(-1);
	}

	public DTOCustomerPerExchangeCarts(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
