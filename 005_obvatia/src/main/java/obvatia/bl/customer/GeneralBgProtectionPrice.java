package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
public class GeneralBgProtectionPrice extends GenericPrice implements IPOChild {

	public GeneralBgProtectionPrice() {
		this(-1);
	}

	public GeneralBgProtectionPrice(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private int priceComponent;

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setPriceComponent(int priceComponent) {
		this.priceComponent = priceComponent;
	}
}
