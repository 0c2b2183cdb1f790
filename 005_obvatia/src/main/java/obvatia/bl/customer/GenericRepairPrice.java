package obvatia.bl.customer;

public class GenericRepairPrice extends GenericPrice {

	public GenericRepairPrice() {
		this(-1);
	}

	public GenericRepairPrice(long id) {
		super(id);
	}

	private String pricePerMinute;

	public String getPricePerMinute() {
		return pricePerMinute;
	}

	public void setPricePerMinute(String pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}
}
