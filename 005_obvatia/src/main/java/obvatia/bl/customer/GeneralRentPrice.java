/*
 * GenericRentPrice subtype that adds only its two constructors, passing the ID upward.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class GeneralRentPrice extends GenericRentPrice implements IPOChild {

	public GeneralRentPrice() {
		this(-1);
	}

	public GeneralRentPrice(long id) {
		super(id);
	}
}
