/*
 * Wash discount built on GenericDiscount and tied to a per-customer product list entry. Three
 * constructors form a chain. The basic one sets the discount, start date and parent; the next adds
 * the creation user and timestamp; the last adds the ratification start date, user and timestamp.
 * Each longer form runs every shorter one first.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import java.sql.Timestamp;
public class CustomerWashDiscount extends GenericDiscount implements IPOChild {

	public CustomerWashDiscount() {
		this(-1);
	}

	public CustomerWashDiscount(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
	}

	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer parent) {
		// Calls super(id) directly rather than this(id), so the id comes straight from the
		// argument. The discount and start date go through setters inherited from GenericDiscount.
		super(id);
		setDiscount(discount);
		setStartDate(startDate);
		setProductListPerCustomer(parent);
	}

	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer parent, long creationUserID, Timestamp creationTimestamp) {
		this(id, discount, startDate, parent);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	public CustomerWashDiscount(long id, double discount, Date startDate, ProductListPerCustomer parent, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		this(id, discount, startDate, parent, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}
}
