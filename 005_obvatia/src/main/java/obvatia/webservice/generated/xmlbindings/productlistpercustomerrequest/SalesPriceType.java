/*
 * Bean pairing a start date with a sales price; both fields are objects, so either reads back as
 * null until its setter is called.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer sales price of a product-list-per-customer request.
 */
public class SalesPriceType {

	private Date startDate;
	private Float salesPrice;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public Float getSalesPrice() {
		return salesPrice;
	}

	public void setSalesPrice(Float value) {
		this.salesPrice = value;
	}
}
