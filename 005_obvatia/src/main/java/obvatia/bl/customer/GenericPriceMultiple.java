/*
 * Adds nothing to GenericPrice; the no-argument constructor passes id -1.
 */
package obvatia.bl.customer;

public class GenericPriceMultiple extends GenericPrice {

	public GenericPriceMultiple() {
		this(-1);
	}

	public GenericPriceMultiple(long id) {
		super(id);
	}
}
