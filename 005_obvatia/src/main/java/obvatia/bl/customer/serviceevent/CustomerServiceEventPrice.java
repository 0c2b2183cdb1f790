package obvatia.bl.customer.serviceevent;

import obvatia.bl.customer.GenericPrice;

public class CustomerServiceEventPrice extends GenericPrice {

	public CustomerServiceEventPrice() {
		this(-1);
	}

	public CustomerServiceEventPrice(long id) {
		super(id);
	}

	private int type;
	private long customerID;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}
}
