/*
 * Base record for a price, extended directly by several General*Price classes here. It holds a
 * double amount with start and end dates and a priority, the general price list it belongs to, and
 * what it applies to (product, size, finishing method, size billing group). It also holds an
 * optional customer kept both as an object and as a separate ID, an editable flag, and creation
 * and ratification audit data. It implements IPOPrice and IPOChild. The static calculateNetPrice
 * subtracts a GenericDiscount from it.
 */
package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.garment.IPOPrice;
import obvatia.bl.PersistentObject;
import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;

public class GenericPrice extends PersistentObject implements IPOChild, IPOPrice {

	public GenericPrice() {
		this(-1);
	}

	public GenericPrice(long id) {
		super(id);
	}

	/**
	 * Gross amount from which calculateNetPrice subtracts a discount.
	 */
	private double price;
	private Date startDate;
	private int priority;
	private char dbFlag;
	private GeneralPriceList generalPriceList;
	/**
	 * GenericDiscount has no counterpart to this field.
	 */
	private Date endDate;
	/**
	 * Creation and ratification audit data: user IDs as raw longs, times as Timestamps, plus a
	 * separate ratification start Date.
	 */
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private SizeBillingGroup sizeBillingGroup;
	/**
	 * customer and customerID are independent fields: setCustomer does not update customerID and
	 * setCustomerID does not touch customer, so callers must keep them in step.
	 */
	private Customer customer;
	private long customerID;
	/**
	 * False by default until setEditable(true) is called.
	 */
	private boolean editable;

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}

	public GeneralPriceList getGeneralPriceList() {
		return generalPriceList;
	}

	public void setGeneralPriceList(GeneralPriceList generalPriceList) {
		this.generalPriceList = generalPriceList;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public long getCreationUserID() {
		return creationUserID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public Timestamp getCreationTimestamp() {
		return creationTimestamp;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public Date getRatificationStartDate() {
		return ratificationStartDate;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public long getRatificationUserID() {
		return ratificationUserID;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public Timestamp getRatificationTimestamp() {
		return ratificationTimestamp;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public boolean isEditable() {
		return editable;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * @return the price less the discount amount; null when there is no price
	 */
	public static Double calculateNetPrice(GenericPrice price, GenericDiscount discount) {
		// A null price yields null rather than 0, so callers must check before unboxing the Double
		// or they will get a NullPointerException.
		if (price == null) {
			return null;
		}
		// A null discount counts as 0. Example: price 12.0 with discount 3.0 gives 9.0, and with
		// no discount it gives 12.0. With a discount of 15.0 the result is -3.0, since nothing
		// clamps it at zero.
		return price.getPrice() - (discount == null ? 0 : discount.getDiscount());
	}
}
