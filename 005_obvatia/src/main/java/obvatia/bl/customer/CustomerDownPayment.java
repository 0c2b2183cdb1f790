/*
 * Persistent down-payment record that exposes only its cost center through one getter. The
 * no-argument constructor passes id -1 to the id constructor.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerDownPayment extends PersistentObject {

	public CustomerDownPayment() {
		this(-1);
	}

	public CustomerDownPayment(long id) {
		super(id);
	}

	private CostCenter costCenter;

	public CostCenter getCostCenter() {
		return costCenter;
	}
}
