package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class MissingPricePlpc extends PersistentObject {

	public MissingPricePlpc() {
		this(-1);
	}

	public MissingPricePlpc(long id) {
		super(id);
	}

	private int priceType;
	private int priceSubType;

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public void setPriceSubType(int priceSubType) {
		this.priceSubType = priceSubType;
	}

	private ProductListPerCustomer productListPerCustomer;
	private Language language;
	private DeliveryScheme deliveryScheme;

	/**
	 * @return an entry for a product line that misses a price, shown in the language
	 */
	public static MissingPricePlpc createFromPlpc(ProductListPerCustomer plpc, Language language) {
		// The entry reuses the product line's ID as its own. A null plpc throws
		// NullPointerException here.
		MissingPricePlpc mp = new MissingPricePlpc(plpc.getID());
		mp.productListPerCustomer = plpc;
		mp.language = language;
		return mp;
	}

	/**
	 * @return an entry for a product line that misses a price for the delivery scheme
	 */
	public static MissingPricePlpc createFromPlpc(ProductListPerCustomer plpc, Language language, DeliveryScheme deliveryScheme) {
		// Builds on the two-argument form and only adds the delivery scheme. Price type and
		// subtype stay 0 in both forms.
		MissingPricePlpc mp = createFromPlpc(plpc, language);
		mp.deliveryScheme = deliveryScheme;
		return mp;
	}
}
