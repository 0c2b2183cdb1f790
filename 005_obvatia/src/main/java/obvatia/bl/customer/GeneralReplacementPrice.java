/*
 * GenericPrice subtype with no members of its own beyond constructors that pass the ID on.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
public class GeneralReplacementPrice extends GenericPrice implements IPOChild {

	public GeneralReplacementPrice() {
		this(-1);
	}

	public GeneralReplacementPrice(long id) {
		super(id);
	}
}
