package obvatia.bl.customer;

public class CustomerWeightDiscount extends GenericDiscount {

	public CustomerWeightDiscount() {
		this(-1);
	}

	public CustomerWeightDiscount(long id) {
		super(id);
	}
}
