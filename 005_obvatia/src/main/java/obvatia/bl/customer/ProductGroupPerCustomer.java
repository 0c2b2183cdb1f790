/*
 * Persistent record of a ProductGroup for one Customer, with an active flag and a custom code and
 * description held beside the group's own data, all through plain accessors.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.ProductGroup;

public class ProductGroupPerCustomer extends PersistentObject {

	public ProductGroupPerCustomer() {
		this(-1);
	}

	public ProductGroupPerCustomer(long id) {
		super(id);
	}

	private Customer customer;
	/**
	 * False until setActive(true) is called; nothing here derives it from dates or from the group.
	 */
	private boolean active;
	/**
	 * The custom code and description are stored as given and stay null until set.
	 */
	private String customCode;
	private String customDescription;
	private ProductGroup productGroup;

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getCustomCode() {
		return customCode;
	}

	public String getCustomDescription() {
		return customDescription;
	}

	public void setProductGroup(ProductGroup productGroup) {
		this.productGroup = productGroup;
	}

	public Customer getCustomer() {
		return customer;
	}

	public boolean isActive() {
		return active;
	}

	public void setCustomCode(String customCode) {
		this.customCode = customCode;
	}

	public void setCustomDescription(String customDescription) {
		this.customDescription = customDescription;
	}

	public ProductGroup getProductGroup() {
		return productGroup;
	}
}
