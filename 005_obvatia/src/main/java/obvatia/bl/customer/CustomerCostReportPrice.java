package obvatia.bl.customer;

public class CustomerCostReportPrice extends GenericPrice {

	public CustomerCostReportPrice() {
		this(-1);
	}

	public CustomerCostReportPrice(long id) {
		super(id);
	}
}
