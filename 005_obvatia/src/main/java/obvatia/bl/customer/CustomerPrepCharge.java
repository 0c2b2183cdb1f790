package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerPrepCharge extends PersistentObject {

	public CustomerPrepCharge() {
		this(-1);
	}

	public CustomerPrepCharge(long id) {
		super(id);
	}

	private Double price;

	public void setPrice(Double price) {
		this.price = price;
	}
}
