/*
 * Holds the return-rent record of one unique item: links to a customer, the item and a wearer
 * employment, the product, its size and finishing method, an end date, the outofcircDate, a rent
 * week and year, and an int type code. The object is a plain holder behind setters and getters
 * with no validation, so any int and any null reference or date is kept as given. Both
 * constructors end in PersistentObject(long), the no-argument one with -1.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.WearerEmploymentLink;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

import java.sql.Date;

public class UniqueItemReturnRent extends PersistentObject {

	private CustomerLink customerLink;
	/**
	 * java.sql.Date fields, the JDBC type for SQL DATE values; both start as null.
	 */
	private Date endDateReturnRent;
	private FinishingMethod finishingMethod;
	private Date outofcircDate;
	private Product product;
	/**
	 * rentWeek and rentYear are separate ints with no range check. A week of 0 or 60 is stored as
	 * given, and a caller that changes one must set the other to match.
	 */
	private int rentWeek;
	private int rentYear;
	/**
	 * A bare int with no constants declared here. It is kept unchecked and reads 0 until set.
	 */
	private int returnRentType;
	private SizeDefinition sizeDefinition;
	private UniqueItemLink uniqueItemLink;
	private WearerEmploymentLink wearerEmploymentLink;

	/**
	 * Chains with -1 so both constructors make the same single PersistentObject(long) call.
	 */
	public UniqueItemReturnRent() {
		this(-1);
	}

	public UniqueItemReturnRent(long id) {
		super(id);
	}

	public void setCustomerLink(CustomerLink customerLink) {
		this.customerLink = customerLink;
	}

	public void setEndDateReturnRent(Date endDateReturnRent) {
		this.endDateReturnRent = endDateReturnRent;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setOutofcircDate(Date outofcircDate) {
		this.outofcircDate = outofcircDate;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setRentWeek(int rentWeek) {
		this.rentWeek = rentWeek;
	}

	public void setRentYear(int rentYear) {
		this.rentYear = rentYear;
	}

	public void setReturnRentType(int returnRentType) {
		this.returnRentType = returnRentType;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	/**
	 * Stores the link as passed, null included. getUniqueItemLink returns that same reference.
	 */
	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public void setWearerEmploymentLink(WearerEmploymentLink wearerEmploymentLink) {
		this.wearerEmploymentLink = wearerEmploymentLink;
	}

	public CustomerLink getCustomerLink() {
		return customerLink;
	}

	public Date getEndDateReturnRent() {
		return endDateReturnRent;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public Date getOutofcircDate() {
		return outofcircDate;
	}

	public Product getProduct() {
		return product;
	}

	public int getRentWeek() {
		return rentWeek;
	}

	public int getRentYear() {
		return rentYear;
	}

	public int getReturnRentType() {
		return returnRentType;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public WearerEmploymentLink getWearerEmploymentLink() {
		return wearerEmploymentLink;
	}
}
