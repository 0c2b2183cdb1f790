/*
 * Bean holding one wash price with its start date and type of wash; getters return what the
 * setters stored.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer wash price of a product-list-per-customer request.
 */
public class WashPriceType {

	private Date startDate;
	/**
	 * Primitive int, so an unset type of wash reads back as 0, while the price stays null.
	 */
	private int typeOfWash;
	private Float washPrice;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public int getTypeOfWash() {
		return typeOfWash;
	}

	public void setTypeOfWash(int value) {
		this.typeOfWash = value;
	}

	public Float getWashPrice() {
		return washPrice;
	}

	public void setWashPrice(Float value) {
		this.washPrice = value;
	}
}
