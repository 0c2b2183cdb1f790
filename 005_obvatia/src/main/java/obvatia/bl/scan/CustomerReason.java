/*
 * Pairs a Customer with a garment ReasonCode, in the same shape CustomerRagReason uses for rag
 * reasons. Both references start null and are set independently.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.garment.ReasonCode;

public class CustomerReason extends PersistentObject {

	private Customer customer;
	private ReasonCode reasonCode;

	public CustomerReason() {
		this(-1);
	}

	public CustomerReason(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public ReasonCode getReasonCode() {
		return reasonCode;
	}

	public void setReasonCode(ReasonCode reasonCode) {
		this.reasonCode = reasonCode;
	}
}
