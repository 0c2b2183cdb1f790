/*
 * Base class for per-customer price and discount lists. It holds the price type and priority as
 * shorts, the active and inactive bounds as java.sql.Date, and the owning Customer. Subclasses
 * such as PriceListPerCustomer either pass these through the full constructor or fill them with
 * the setters afterwards.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

import java.sql.Date;

/**
 * A price list or discount list of one customer for one price type, active between two dates;
 * lists with a lower priority are applied first.
 */
public abstract class PriceDiscountListPerCustomer extends PersistentObject {

	private short priceType;
	private short priority;
	private Date dateActive;
	private Date dateInactive;
	private Customer customer;

	public PriceDiscountListPerCustomer() {
		this(-1);
	}

	public PriceDiscountListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Sets all shared fields at once; the two shorter constructors leave priceType and priority at
	 * 0 and the dates and customer null.
	 */
	public PriceDiscountListPerCustomer(long id, short priceType, short priority, Date dateActive, Date dateInactive, Customer customer) {
		super(id);
		this.priceType = priceType;
		this.priority = priority;
		this.dateActive = dateActive;
		this.dateInactive = dateInactive;
		this.customer = customer;
	}

	public short getPriceType() {
		return priceType;
	}

	public void setPriceType(short priceType) {
		this.priceType = priceType;
	}

	public short getPriority() {
		return priority;
	}

	/**
	 * Takes an int and narrows it to short, which keeps the low 16 bits: 40000 is stored and
	 * returned as -25536.
	 */
	public void setPriority(int priority) {
		this.priority = (short) priority;
	}

	public Date getDateActive() {
		return dateActive;
	}

	public void setDateActive(Date dateActive) {
		this.dateActive = dateActive;
	}

	public Date getDateInactive() {
		return dateInactive;
	}

	public void setDateInactive(Date dateInactive) {
		this.dateInactive = dateInactive;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
