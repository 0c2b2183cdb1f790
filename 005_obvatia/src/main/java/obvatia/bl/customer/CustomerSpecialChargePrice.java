package obvatia.bl.customer;

import obvatia.bl.billing.SpecialCharge;

public class CustomerSpecialChargePrice extends GenericSpecialChargePrice {

	public CustomerSpecialChargePrice() {
		this(-1);
	}

	public CustomerSpecialChargePrice(long id) {
		super(id);
	}

	private Customer customer;
	private SpecialCharge specialCharge;

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public SpecialCharge getSpecialCharge() {
		return specialCharge;
	}

	public void setSpecialCharge(SpecialCharge specialCharge) {
		this.specialCharge = specialCharge;
	}
}
