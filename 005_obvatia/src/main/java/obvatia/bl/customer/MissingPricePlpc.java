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
}
