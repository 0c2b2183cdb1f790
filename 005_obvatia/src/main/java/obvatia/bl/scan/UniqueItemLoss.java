/*
 * Records one loss of a unique item: which item (through UniqueItemLink), customer, product, size,
 * cost center id, date and amount, each stored as given.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Date;

public class UniqueItemLoss extends PersistentObject {

	/**
	 * Kept as a plain id while the customer is an object, so an unset cost center reads as 0
	 * rather than null.
	 */
	private long costCenterID;
	private UniqueItemLink uniqueItemLink;
	private Customer customer;
	/**
	 * Product and size are set separately; neither setter checks that the size belongs to the
	 * product.
	 */
	private Product product;
	private SizeDefinition sizeDefinition;
	private Date lossDate;
	/**
	 * A double with no currency of its own, defaulting to 0.0. Negative values are accepted.
	 */
	private double amount;

	public UniqueItemLoss() {
		this(-1);
	}

	public UniqueItemLoss(long id) {
		super(id);
	}

	public long getCostCenterID() {
		return costCenterID;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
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

	public Date getLossDate() {
		return lossDate;
	}

	public void setLossDate(Date lossDate) {
		this.lossDate = lossDate;
	}

	public double getAmount() {
		return amount;
	}

	public void setAmount(double amount) {
		this.amount = amount;
	}

	public void setCostCenterID(long costCenterID) {
		this.costCenterID = costCenterID;
	}
}
