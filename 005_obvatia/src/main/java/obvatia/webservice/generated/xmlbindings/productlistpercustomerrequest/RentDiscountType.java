/*
 * Bean pairing a start date with a rent discount; both fields are objects, so either reads back as
 * null until its setter has been called.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer rent discount (percentage) of a product-list-per-customer request.
 */
public class RentDiscountType {

	private Date startDate;
	private Float rentDiscount;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public Float getRentDiscount() {
		return rentDiscount;
	}

	public void setRentDiscount(Float value) {
		this.rentDiscount = value;
	}
}
