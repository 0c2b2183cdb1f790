package obvatia.bl.customer;

public class CustomerWeightPrice extends GenericPrice {

	public CustomerWeightPrice() {
		this(-1);
	}

	public CustomerWeightPrice(long id) {
		super(id);
	}
}
