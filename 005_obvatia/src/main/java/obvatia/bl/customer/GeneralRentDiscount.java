package obvatia.bl.customer;

import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;
import java.sql.Timestamp;

public class GeneralRentDiscount extends GenericDiscount {

	public GeneralRentDiscount() {
		this(-1);
	}

	public GeneralRentDiscount(long id) {
		super(id);
	}

	private Timestamp creationTimestamp;
	private long creationUserID;
	private GeneralDiscountList generalDiscountList;
	private byte typeOfRent;
	private SizeDefinition sizeDefinition;
	private Product product;
	private FinishingMethod finishingMethod;

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public void setGeneralDiscountList(GeneralDiscountList generalDiscountList) {
		this.generalDiscountList = generalDiscountList;
	}

	public void setTypeOfRent(byte typeOfRent) {
		this.typeOfRent = typeOfRent;
	}

	public SizeDefinition getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(SizeDefinition sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public void setProduct(Product product) {
		this.product = product;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}
}
