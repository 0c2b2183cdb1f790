/*
 * Replacement price built on GenericPrice, marked IPOChild and adding no fields of its own.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class CustomerReplacementPrice extends GenericPrice implements IPOChild {

	public CustomerReplacementPrice() {
		this(-1);
	}

	public CustomerReplacementPrice(long id) {
		super(id);
	}
}
