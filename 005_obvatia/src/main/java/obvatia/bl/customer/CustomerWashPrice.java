package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import java.sql.Timestamp;
public class CustomerWashPrice extends GenericWashPrice implements IPOChild {

	public CustomerWashPrice() {
		this(-1);
	}

	public CustomerWashPrice(long id) {
		super(id);
	}

	private ProductListPerCustomer productListPerCustomer;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;

	public ProductListPerCustomer getProductListPerCustomer() {
		return productListPerCustomer;
	}

	public void setProductListPerCustomer(ProductListPerCustomer productListPerCustomer) {
		this.productListPerCustomer = productListPerCustomer;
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
}
