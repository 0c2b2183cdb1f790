/*
 * GenericSpecialChargePrice subtype that links the price to one SpecialCharge from the billing
 * package, held by reference and null until setSpecialCharge is called.
 */
package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class GeneralSpecialChargePrice extends GenericSpecialChargePrice {

	public GeneralSpecialChargePrice() {
		this(-1);
	}

	public GeneralSpecialChargePrice(long id) {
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
