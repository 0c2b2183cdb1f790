package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.product.SizeDefinition;
public class CustomerBgProtectionPrice extends GenericPrice implements IPOChild {

	public CustomerBgProtectionPrice() {
		this(-1);
	}

	public CustomerBgProtectionPrice(long id) {
		super(id);
	}

	private int priceComponent;
	private Product product;
	private SizeDefinition sizeDefinition;
	private Customer customer;

	public int getPriceComponent() {
		return priceComponent;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
