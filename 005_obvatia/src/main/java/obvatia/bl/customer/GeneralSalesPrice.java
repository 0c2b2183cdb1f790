package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import java.sql.Date;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeBillingGroup;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;
public class GeneralSalesPrice extends GenericPrice implements IPOChild {

	public GeneralSalesPrice() {
		this(-1);
	}

	public GeneralSalesPrice(long id) {
		super(id);
	}

	private Product product;
	private SizeDefinition sizeDefinition;
	private SizeBillingGroup sizeBillingGroup;
	private int volume;
	private Timestamp creationTimestamp;
	private long creationUserID;
	private Date ratificationStartDate;
	private long ratificationUserID;
	private Timestamp ratificationTimestamp;
	private boolean editable;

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

	public SizeBillingGroup getSizeBillingGroup() {
		return sizeBillingGroup;
	}

	public void setSizeBillingGroup(SizeBillingGroup sizeBillingGroup) {
		this.sizeBillingGroup = sizeBillingGroup;
	}

	public void setVolume(int volume) {
		this.volume = volume;
	}

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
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

	public void setEditable(boolean editable) {
		this.editable = editable;
	}
}
