/*
 * Records one item-level entry under an ActiveStockDelivery: a unique id string, the stock
 * location involved, an int info value and a substitute product and size. It points to its
 * delivery by object reference. The shown ActiveStockDelivery holds no list of its details, so the
 * link runs from detail to delivery only.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.Product;
import obvatia.bl.product.SizeDefinition;

public class ActiveStockDeliveryDetail extends PersistentObject {

	private ActiveStockDelivery activeStockDelivery;
	private String uniqueID;
	private ActiveStockLocation activeStockLocation;
	/**
	 * Plain int with no range check; it reads 0 when unset.
	 */
	private int detailInfo;
	/**
	 * Both substitute fields are independent of the delivery's own product and size; neither
	 * setter checks or changes the parent.
	 */
	private Product substrProduct;
	private SizeDefinition substrSizedefinition;

	public ActiveStockDeliveryDetail() {
		this(-1);
	}

	public ActiveStockDeliveryDetail(long id) {
		super(id);
	}

	public ActiveStockDelivery getActiveStockDelivery() {
		return activeStockDelivery;
	}

	public void setActiveStockDelivery(ActiveStockDelivery activeStockDelivery) {
		this.activeStockDelivery = activeStockDelivery;
	}

	public String getUniqueID() {
		return uniqueID;
	}

	public void setUniqueID(String uniqueID) {
		this.uniqueID = uniqueID;
	}

	public void setActiveStockLocation(ActiveStockLocation activeStockLocation) {
		this.activeStockLocation = activeStockLocation;
	}

	public void setDetailInfo(int detailInfo) {
		this.detailInfo = detailInfo;
	}

	public void setSubstrProduct(Product substrProduct) {
		this.substrProduct = substrProduct;
	}

	public void setSubstrSizedefinition(SizeDefinition substrSizedefinition) {
		this.substrSizedefinition = substrSizedefinition;
	}

	public ActiveStockLocation getActiveStockLocation() {
		return activeStockLocation;
	}

	public int getDetailInfo() {
		return detailInfo;
	}

	public Product getSubstrProduct() {
		return substrProduct;
	}

	public SizeDefinition getSubstrSizedefinition() {
		return substrSizedefinition;
	}
}
