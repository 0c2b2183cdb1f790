package obvatia.bl.customer;

import java.sql.Date;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;

public class CustomerResidentialRentPrice extends GenericPrice {

	public CustomerResidentialRentPrice() {
		this(-1);
	}

	public CustomerResidentialRentPrice(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private FinishingMethod finishingMethod;
	private int typeOfRent;
	private long creationUserID;
	private Timestamp creationTimestamp;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private Customer customer;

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

	public void setTypeOfRent(int typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setRatificationStartDate(Date ratificationStartDate) {
		this.ratificationStartDate = ratificationStartDate;
	}

	public void setRatificationUserID(long ratificationUserID) {
		this.ratificationUserID = ratificationUserID;
	}

	public void setRatificationTimestamp(Timestamp ratificationTimestamp) {
		this.ratificationTimestamp = ratificationTimestamp;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
}
