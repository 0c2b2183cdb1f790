/*
 * Persistent prep-charge price for one customer and one emblem template from a start date,
 * implementing IPOPrice. The price is stored boxed so that it can be absent.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.IPOPrice;

import java.sql.Date;

public class CustomerPrepCharge extends PersistentObject implements IPOPrice {

	private long emblemTemplateID;
	private long customerID;
	private Date startDate;

	public CustomerPrepCharge() {
		this(-1);
	}

	public CustomerPrepCharge(long id) {
		super(id);
	}

	/**
	 * Boxed Double, so null means no price has been set.
	 */
	private Double price;

	public void setPrice(Double price) {
		this.price = price;
	}

	public long getEmblemTemplateID() {
		return emblemTemplateID;
	}

	public void setEmblemTemplateID(long emblemTemplateID) {
		this.emblemTemplateID = emblemTemplateID;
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

	public double getPrice() {
		// Unboxes with a null guard. An unset price reads as 0, while a set price such as 12.5 is
		// returned as 12.5.
		return price == null ? 0 : price;
	}
}
