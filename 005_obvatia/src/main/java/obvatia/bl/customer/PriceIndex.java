/*
 * Holds only the inherited ID; the no-argument constructor passes -1.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class PriceIndex extends PersistentObject {

	public PriceIndex() {
		this(-1);
	}

	public PriceIndex(long id) {
		super(id);
	}
}
