/*
 * Persistent record tying a customer, a product, a size definition and a finishing method to a
 * quantity. It can be built empty with an id, or all at once through the five-argument
 * constructor. Every field also has its own getter and setter.
 */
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
	/**
	 * Plain int with no sign check; 0 until set.
	 */
	private int qty;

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

	public int getQty() {
		return qty;
	}

	public CustomerProdSizeFM(Customer customer, Product product, SizeDefinition sizeDefinition,
			FinishingMethod finishingMethod, int qty) {
		// Calls this() so the id is -1 before the five values are copied in. A record built this
		// way therefore has id -1 whatever the arguments are.
		this();
		this.customer = customer;
		this.product = product;
		this.sizeDefinition = sizeDefinition;
		this.finishingMethod = finishingMethod;
		this.qty = qty;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}
}
