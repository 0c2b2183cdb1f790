/*
 * Special-charge price built on GenericSpecialChargePrice. It adds a reference to the
 * SpecialCharge being priced, which stays null until set through its setter.
 */
package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class CustomerSpecialChargePrice extends GenericSpecialChargePrice {

	public CustomerSpecialChargePrice() {
		this(-1);
	}

	public CustomerSpecialChargePrice(long id) {
		super(id);
	}

	private SpecialCharge specialCharge;

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
