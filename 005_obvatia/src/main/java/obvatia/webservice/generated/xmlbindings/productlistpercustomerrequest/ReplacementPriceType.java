/*
 * Bean pairing a start date with a replacement price; both fields are objects, so either reads
 * back as null until its setter has been called.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer replacement price of a product-list-per-customer request.
 */
public class ReplacementPriceType {

	private Date startDate;
	private Float replacementPrice;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public Float getReplacementPrice() {
		return replacementPrice;
	}

	public void setReplacementPrice(Float value) {
		this.replacementPrice = value;
	}
}
