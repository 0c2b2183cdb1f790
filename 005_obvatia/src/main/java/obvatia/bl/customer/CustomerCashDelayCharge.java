/*
 * Holds a price that implements IPOPrice from the garment package, tied to a customer by
 * customerID and starting from startDate. The price is a double stored as given, so sign and
 * rounding are left to the callers.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

public class CustomerCashDelayCharge extends PersistentObject implements IPOPrice {

	private double price;
	private long customerID;
	private Date startDate;

	public CustomerCashDelayCharge() {
		this(-1);
	}

	public CustomerCashDelayCharge(long id) {
		super(id);
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}
}
