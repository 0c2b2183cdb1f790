package obvatia.bl.customer;

public class GenericWashPrice extends GenericPrice {

	public GenericWashPrice() {
		this(-1);
	}

	public GenericWashPrice(long id) {
		super(id);
	}

	private int priceType;

	public int getPriceType() {
		return priceType;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}
}
