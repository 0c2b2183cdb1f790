/*
 * GenericPrice subtype that adds no fields or logic of its own.
 */
package obvatia.bl.customer;

public class GeneralSpecSizeChargePrice extends GenericPrice {

	public GeneralSpecSizeChargePrice() {
		this(-1);
	}

	public GeneralSpecSizeChargePrice(long id) {
		super(id);
	}
}
