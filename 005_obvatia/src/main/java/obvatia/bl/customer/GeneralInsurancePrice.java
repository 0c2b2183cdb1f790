package obvatia.bl.customer;

import obvatia.bl.IPOChild;
import obvatia.bl.product.FinishingMethod;
import obvatia.bl.product.Product;
import java.sql.Timestamp;
public class GeneralInsurancePrice extends GenericPrice implements IPOChild {

	public GeneralInsurancePrice() {
		this(-1);
	}

	public GeneralInsurancePrice(long id) {
		super(id);
	}

	private Timestamp creationTimestamp;
	private long creationUserID;
	private String sizeDefinition;
	private FinishingMethod finishingMethod;
	private Product product;

	public void setCreationTimestamp(Timestamp creationTimestamp) {
		this.creationTimestamp = creationTimestamp;
	}

	public void setCreationUserID(long creationUserID) {
		this.creationUserID = creationUserID;
	}

	public String getSizeDefinition() {
		return sizeDefinition;
	}

	public void setSizeDefinition(String sizeDefinition) {
		this.sizeDefinition = sizeDefinition;
	}

	public FinishingMethod getFinishingMethod() {
		return finishingMethod;
	}

	public void setFinishingMethod(FinishingMethod finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public Product getProduct() {
		return product;
	}

	public void setProduct(Product product) {
		this.product = product;
	}
}
