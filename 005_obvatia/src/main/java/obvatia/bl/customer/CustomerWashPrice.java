/*
 * Wash price built on GenericWashPrice, with the same three-step constructor chain as the wash
 * discount. The first step sets the price, start date and parent, the second adds the creation
 * user and timestamp, and the third adds the ratification start date, user and timestamp.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import java.sql.Timestamp;
public class CustomerWashPrice extends GenericWashPrice implements IPOChild {

	public CustomerWashPrice() {
		this(-1);
	}

	public CustomerWashPrice(long id) {
		super(id);
	}

	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer parent) {
		super(id);
		setPrice(price);
		setStartDate(startDate);
		// setProductListPerCustomer is not declared here, so the parent link is stored by
		// GenericWashPrice.
		setProductListPerCustomer(parent);
	}

	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer parent, long creationUserID, Timestamp creationTimestamp) {
		this(id, price, startDate, parent);
		setCreationUserID(creationUserID);
		setCreationTimestamp(creationTimestamp);
	}

	public CustomerWashPrice(long id, double price, Date startDate, ProductListPerCustomer parent, long creationUserID, Timestamp creationTimestamp,
			Date ratificationStartDate, long ratificationUserID, Timestamp ratificationTimestamp) {
		this(id, price, startDate, parent, creationUserID, creationTimestamp);
		setRatificationStartDate(ratificationStartDate);
		setRatificationUserID(ratificationUserID);
		setRatificationTimestamp(ratificationTimestamp);
	}
}
