package obvatia.bl.customer;

public class GeneralWeightDiscount extends GenericDiscount {

	public GeneralWeightDiscount() {
		this(-1);
	}

	public GeneralWeightDiscount(long id) {
		super(id);
	}
}
