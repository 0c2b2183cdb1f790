/*
 * Rent price built on GenericRentPrice, marked IPOChild and adding no fields.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerRentPrice extends GenericRentPrice implements IPOChild {

	public CustomerRentPrice() {
		this(-1);
	}

	public CustomerRentPrice(long id) {
		super(id);
	}
}
