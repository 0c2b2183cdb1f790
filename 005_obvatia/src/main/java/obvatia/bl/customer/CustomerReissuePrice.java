package obvatia.bl.customer;

public class CustomerReissuePrice extends GenericPrice {

	public CustomerReissuePrice() {
		this(-1);
	}

	public CustomerReissuePrice(long id) {
		super(id);
	}
}
