package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class OnSiteInventoryAdjustment extends PersistentObject {

	private UNKNOWN productListPerDistribPoint;

	public OnSiteInventoryAdjustment() {
		this(-1);
	}

	public OnSiteInventoryAdjustment(long id) {
		super(id);
	}

	public UNKNOWN getProductListPerDistribPoint() {
		return productListPerDistribPoint;
	}
}
