/*
 * Holds the inputs of a rent price or discount lookup as plain mutable properties with no checks.
 * IDs and counts are primitives, so an unset one reads as 0 rather than null. Every flag starts
 * false, and the date, customer product line and price list start null. The two empty subclasses
 * inherit all of these unchanged and differ only by type. Setters keep what they receive, so
 * reference values stay shared with the caller.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.GeneralPriceList;
import obvatia.bl.customer.ProductListPerCustomer;

import java.sql.Date;

/**
 * Search parameters of the rent price and discount lookups of PricesPDHelper: what is looked for
 * (customer product line, product, size, finishing method, size billing group, type of rent,
 * changes per week ...) and how (exact start date, prior to the date, newest first ...).
 */
public class DTOSelectCustomerRentPriceDiscountParameter {

	/**
	 * Every ID field is a primitive long, so 0 is the only sign that a criterion was not set;
	 * nothing here marks a field as absent.
	 */
	private long customerID;
	/**
	 * A java.sql.Date holds a day as sent to SQL; the setter keeps the caller's instance, so
	 * changing that instance later changes this parameter too.
	 */
	private Date date;
	private long productID;
	private long sizeDefinitionID;
	private long finishingMethodID;
	private long sizeBillingGroupID;
	/**
	 * typeOfRent, noOfChanges and invoiceFrequencyNumber are plain ints with no range check here.
	 */
	private int typeOfRent;
	private int noOfChanges;
	private int invoiceFrequencyNumber;
	/**
	 * Both object references are kept as given, not copied, and stay null unless set.
	 */
	private ProductListPerCustomer plpc;
	private GeneralPriceList priceList;
	/**
	 * The flags below all default to false, so a new instance asks for none of the search options
	 * until a caller switches each one on.
	 */
	private boolean price;
	private boolean searchAny;
	private boolean searchPriorTo;
	private boolean exactMatchStartDate;
	private boolean orderStartDateDesc;
	private boolean findBestFitPriceForGivenNoOfChanges;
	private boolean useSysSettingSetPricePerChange;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public long getProductID() {
		return productID;
	}

	public void setProductID(long productID) {
		this.productID = productID;
	}

	public long getSizeDefinitionID() {
		return sizeDefinitionID;
	}

	public void setSizeDefinitionID(long sizeDefinitionID) {
		this.sizeDefinitionID = sizeDefinitionID;
	}

	public long getFinishingMethodID() {
		return finishingMethodID;
	}

	public void setFinishingMethodID(long finishingMethodID) {
		this.finishingMethodID = finishingMethodID;
	}

	public long getSizeBillingGroupID() {
		return sizeBillingGroupID;
	}

	public void setSizeBillingGroupID(long sizeBillingGroupID) {
		this.sizeBillingGroupID = sizeBillingGroupID;
	}

	public int getTypeOfRent() {
		return typeOfRent;
	}

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public int getNoOfChanges() {
		return noOfChanges;
	}

	public void setNoOfChanges(int noOfChanges) {
		this.noOfChanges = noOfChanges;
	}

	public int getInvoiceFrequencyNumber() {
		return invoiceFrequencyNumber;
	}

	public void setInvoiceFrequencyNumber(int invoiceFrequencyNumber) {
		this.invoiceFrequencyNumber = invoiceFrequencyNumber;
	}

	public ProductListPerCustomer getPlpc() {
		return plpc;
	}

	public void setPlpc(ProductListPerCustomer plpc) {
		this.plpc = plpc;
	}

	public GeneralPriceList getPriceList() {
		return priceList;
	}

	public void setPriceList(GeneralPriceList priceList) {
		this.priceList = priceList;
	}

	public boolean isPrice() {
		return price;
	}

	public void setPrice(boolean price) {
		this.price = price;
	}

	public boolean isSearchAny() {
		return searchAny;
	}

	public void setSearchAny(boolean searchAny) {
		this.searchAny = searchAny;
	}

	public boolean isSearchPriorTo() {
		return searchPriorTo;
	}

	public void setSearchPriorTo(boolean searchPriorTo) {
		this.searchPriorTo = searchPriorTo;
	}

	public boolean isExactMatchStartDate() {
		return exactMatchStartDate;
	}

	public void setExactMatchStartDate(boolean exactMatchStartDate) {
		this.exactMatchStartDate = exactMatchStartDate;
	}

	public boolean isOrderStartDateDesc() {
		return orderStartDateDesc;
	}

	public void setOrderStartDateDesc(boolean orderStartDateDesc) {
		this.orderStartDateDesc = orderStartDateDesc;
	}

	public boolean isFindBestFitPriceForGivenNoOfChanges() {
		return findBestFitPriceForGivenNoOfChanges;
	}

	public void setFindBestFitPriceForGivenNoOfChanges(boolean findBestFitPriceForGivenNoOfChanges) {
		this.findBestFitPriceForGivenNoOfChanges = findBestFitPriceForGivenNoOfChanges;
	}

	public boolean isUseSysSettingSetPricePerChange() {
		return useSysSettingSetPricePerChange;
	}

	public void setUseSysSettingSetPricePerChange(boolean useSysSettingSetPricePerChange) {
		this.useSysSettingSetPricePerChange = useSysSettingSetPricePerChange;
	}
}
