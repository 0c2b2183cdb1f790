/*
 * Bean holding one rent price with its start date, rent type, changes per week and invoice
 * frequency number; each getter returns exactly the reference or value its setter stored.
 */
package obvatia.webservice.generated.xmlbindings.productlistpercustomerrequest;

import java.util.Date;

/**
 * Customer rent price of a product-list-per-customer request.
 */
public class RentPriceType {

	private Date startDate;
	/**
	 * Primitive int, unlike the other numeric fields here, so an unset type of rent reads back as
	 * 0 rather than null.
	 */
	private int typeOfRent;
	private Integer changesPerWeek;
	private Integer invoiceFrequencyNumber;
	private Float rentPrice;

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date value) {
		this.startDate = value;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int value) {
		this.typeOfRent = value;
	}

	public Integer getChangesPerWeek() {
		return changesPerWeek;
	}

	public void setChangesPerWeek(Integer value) {
		this.changesPerWeek = value;
	}

	public Integer getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(Integer value) {
		this.invoiceFrequencyNumber = value;
	}

	public Float getRentPrice() {
		return rentPrice;
	}

	public void setRentPrice(Float value) {
		this.rentPrice = value;
	}
}
