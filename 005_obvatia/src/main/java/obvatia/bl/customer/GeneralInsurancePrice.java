/*
 * GenericPrice subtype with no members beyond its two constructors, which pass the ID upward.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class GeneralInsurancePrice extends GenericPrice implements IPOChild {

	public GeneralInsurancePrice() {
		this(-1);
	}

	public GeneralInsurancePrice(long id) {
		super(id);
	}
}
