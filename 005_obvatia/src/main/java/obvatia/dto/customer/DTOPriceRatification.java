/*
 * Describes one price ratification row: customer number and name, a currency code and price, a
 * ratification start date, creation user and timestamp, a system user, and product, size and
 * finishing method codes with descriptions, followed by int and double pricing parameters and a
 * soil flag. Only priceListType and ratificationStartDate can be read back through getters; the
 * rest are written through setters that store values unchanged.
 */
package obvatia.dto.customer;

import obvatia.bl.PersistentObject;
import java.sql.Date;
import java.sql.Timestamp;

public class DTOPriceRatification extends PersistentObject {

	public DTOPriceRatification() {
		this(-1);
	}

	public DTOPriceRatification(long id) {
		super(id);
	}

	private int priceListType;
	/**
	 * Customer number is a String here, unlike the long number in DTOCustomer, so values are kept
	 * exactly as their text.
	 */
	private String customerNumber;
	private String customerName;
	/**
	 * The currency code and price are separate fields, so nothing ties a price to its currency but
	 * the caller setting both.
	 */
	private String currencyCode;
	private double price;
	private Date ratificationStartDate;
	/**
	 * Creation user and system user are Strings, unlike the long system user values in the
	 * compliancy DTOs.
	 */
	private String creationUser;
	private Timestamp creationTimestamp;
	private String systemUser;
	private String productCode;
	private String productDescription;
	private String sizeCode;
	private String sizeDescription;
	private String finishingMethodCode;
	private String finishingMethodDescription;
	/**
	 * priceType through volumePrice are int codes or counts accepted without range checks.
	 */
	private int priceType;
	private int changesPerWeek;
	private int typeOfRent;
	private int invoiceFrequencyNumber;
	private int volumePrice;
	/**
	 * percentage, minimumAmount, maximumAmount and pricePerMinute are doubles; nothing here checks
	 * that the minimum is not above the maximum.
	 */
	private double percentage;
	private double minimumAmount;
	private double maximumAmount;
	private double pricePerMinute;
	private int selectableFor;
	/**
	 * A primitive boolean, so it reads false until setSoil(true) runs.
	 */
	private boolean soil;

	public int getPriceListType() {
		return priceListType;
	}

	public void setPriceListType(int priceListType) {
		this.priceListType = priceListType;
	}

	public void setCustomerNumber(String customerNumber) {
		this.customerNumber = customerNumber;
	}

	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}

	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setCreationUser(String creationUser) {
		this.creationUser = creationUser;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setSystemUser(String systemUser) {
		this.systemUser = systemUser;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}

	public void setSizeCode(String sizeCode) {
		this.sizeCode = sizeCode;
	}

	public void setSizeDescription(String sizeDescription) {
		this.sizeDescription = sizeDescription;
	}

	public void setFinishingMethodCode(String finishingMethodCode) {
		this.finishingMethodCode = finishingMethodCode;
	}

	public void setFinishingMethodDescription(String finishingMethodDescription) {
		this.finishingMethodDescription = finishingMethodDescription;
	}

	public void setPriceType(int priceType) {
		this.priceType = priceType;
	}

	public void setChangesPerWeek(int changesPerWeek) {
		this.changesPerWeek = changesPerWeek;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public void setVolumePrice(int volumePrice) {
		this.volumePrice = volumePrice;
	}

	public void setPercentage(double percentage) {
		this.percentage = percentage;
	}

	public void setMinimumAmount(double minimumAmount) {
		this.minimumAmount = minimumAmount;
	}

	public void setMaximumAmount(double maximumAmount) {
		this.maximumAmount = maximumAmount;
	}

	public void setPricePerMinute(double pricePerMinute) {
		this.pricePerMinute = pricePerMinute;
	}

	public void setSelectableFor(int selectableFor) {
		this.selectableFor = selectableFor;
	}

	public void setSoil(boolean soil) {
		this.soil = soil;
	}
}
