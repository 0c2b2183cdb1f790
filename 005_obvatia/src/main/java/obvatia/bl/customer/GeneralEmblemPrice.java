/*
 * GenericPrice subtype adding no fields or behaviour, only a distinct type.
 */
package obvatia.bl.customer;

public class GeneralEmblemPrice extends GenericPrice {

	public GeneralEmblemPrice() {
		this(-1);
	}

	public GeneralEmblemPrice(long id) {
		super(id);
	}
}
