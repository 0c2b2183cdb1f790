package obvatia.bl.customer;

import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class GeneralEmblemPrice extends GenericPrice {

	public GeneralEmblemPrice() {
		this(-1);
	}

	public GeneralEmblemPrice(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;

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
}
