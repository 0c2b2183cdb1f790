/*
 * Customer discount list built on PriceDiscountListPerCustomer: each constructor hands its ID, and
 * the full one also hands price type, priority, active and inactive dates and customer, to the
 * base class; it adds one GeneralDiscountList reference.
 */
package obvatia.bl.customer;

import java.sql.Date;

public class DiscountListPerCustomer extends PriceDiscountListPerCustomer {

	public DiscountListPerCustomer() {
		this(-1);
	}

	public DiscountListPerCustomer(long id) {
		super(id);
	}

	/**
	 * Held by reference and null until setGeneralDiscountList is called; no constructor fills it.
	 */
	private GeneralDiscountList generalDiscountList;

	public GeneralDiscountList getGeneralDiscountList() {
		return generalDiscountList;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public DiscountListPerCustomer(long id, short priceType, short priority, Date dateActive, Date dateInactive, Customer customer) {
		super(id, priceType, priority, dateActive, dateInactive, customer);
	}
}
