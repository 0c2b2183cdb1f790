/*
 * Ties a quantity to one delivery day of a customer's product list as a persistent record, with
 * plain setters and getters and no checks on any value.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class AutoSoilQuantity extends PersistentObject {

	public AutoSoilQuantity() {
		this(-1);
	}

	public AutoSoilQuantity(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	private DeliveryDay day;
	/**
	 * Reads 0 until set; setQuantity accepts any int, zero and negative values included.
	 */
	private int quantity;

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public void setDay(DeliveryDay day) {
		this.day = day;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public DeliveryDay getDay() {
		return day;
	}

	public int getQuantity() {
		return quantity;
	}
}
