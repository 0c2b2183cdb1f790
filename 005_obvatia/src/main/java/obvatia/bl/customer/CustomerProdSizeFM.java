package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class CustomerProdSizeFM extends PersistentObject {

	public CustomerProdSizeFM() {
		this(-1);
	}

	public CustomerProdSizeFM(long id) {
		super(id);
	}

	private Customer customer;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private String qty;

	public Customer getCustomer() {
		return customer;
	}

	public Product getProduct() {
		return product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public String getQty() {
		return qty;
	}
}
