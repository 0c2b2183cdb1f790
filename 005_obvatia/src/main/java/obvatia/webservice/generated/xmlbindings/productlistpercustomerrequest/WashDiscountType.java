/*
 * Bean pairing a start date with a wash discount; both fields are objects, so either reads back as
 * null until its setter has been called.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer wash discount (percentage) of a product-list-per-customer request.
 */
public class WashDiscountType {

	private Date startDate;
	private Float washDiscount;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public Float getWashDiscount() {
		return washDiscount;
	}

	public void setWashDiscount(Float value) {
		this.washDiscount = value;
	}
}
