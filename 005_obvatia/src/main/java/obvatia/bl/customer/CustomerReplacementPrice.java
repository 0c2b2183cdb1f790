package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;
public class CustomerReplacementPrice extends GenericPrice implements IPOChild {

	public CustomerReplacementPrice() {
		this(-1);
	}

	public CustomerReplacementPrice(long id) {
		super(id);
	}

	private long customerID;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private SizeBillingGroup sizeBillingGroup;
	private Product product;
	private SizeDefinition sizeDefinition;

	public long getCustomerID() {
		return customerID;
	}

	public void setCustomerID(long customerID) {
		this.customerID = customerID;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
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

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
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
}
