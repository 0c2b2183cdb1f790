/*
 * Customer-level service-event price that adds an int type code to GenericPrice.
 */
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

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
