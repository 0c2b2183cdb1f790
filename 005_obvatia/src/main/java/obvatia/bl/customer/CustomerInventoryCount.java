/*
 * Persistent record of one counted quantity of one product for a customer on a given date. The
 * customer is held as a raw ID and the product as an object reference.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;

import java.sql.Date;

public class CustomerInventoryCount extends PersistentObject {

	private long customerID;
	private Date countDate;
	private Product product;
	/**
	 * Plain int with no sign check, so a count of 0 or a negative count is stored exactly as
	 * given.
	 */
	private int quantity;

	public CustomerInventoryCount() {
		this(-1);
	}

	public CustomerInventoryCount(long id) {
		super(id);
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getCountDate() {
		return countDate;
	}

	public void setCountDate(Date countDate) {
		this.countDate = countDate;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
}
