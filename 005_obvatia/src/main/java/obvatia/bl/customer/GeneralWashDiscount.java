package obvatia.bl.customer;

import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;

public class GeneralWashDiscount extends GenericDiscount {

	public GeneralWashDiscount() {
		this(-1);
	}

	public GeneralWashDiscount(long id) {
		super(id);
	}

	private Timestamp creationTimestamp;
	private long creationUserID;
	private SizeDefinition sizeDefinition;

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}
}
