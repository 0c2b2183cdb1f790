package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class FreeOfChargeAdjustment extends PersistentObject {

	public FreeOfChargeAdjustment() {
		this(-1);
	}

	public FreeOfChargeAdjustment(long id) {
		super(id);
	}

	private ProductListPerDistributionPoint productListPerDistributionPoint;
	private String adjustmentDate;
	private String expirationDate;

	public void setProductListPerDistributionPoint(ProductListPerDistributionPoint productListPerDistributionPoint) {
		this.productListPerDistributionPoint = productListPerDistributionPoint;
	}

	public String getAdjustmentDate() {
		return adjustmentDate;
	}

	public String getExpirationDate() {
		return expirationDate;
	}
}
