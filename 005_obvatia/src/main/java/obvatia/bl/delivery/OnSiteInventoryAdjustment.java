package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.ProductListPerDistributionPoint;

public class OnSiteInventoryAdjustment extends PersistentObject {

	private ProductListPerDistributionPoint productListPerDistribPoint;

	public OnSiteInventoryAdjustment() {
		this(-1);
	}

	public OnSiteInventoryAdjustment(long id) {
		super(id);
	}

	public ProductListPerDistributionPoint getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}
}
