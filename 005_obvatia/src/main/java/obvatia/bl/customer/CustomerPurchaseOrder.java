/*
 * Persistent record holding a purchase-order number string, read through its only getter.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObject;

public class CustomerPurchaseOrder extends PersistentObject {

	public CustomerPurchaseOrder() {
		this(-1);
	}

	public CustomerPurchaseOrder(long id) {
		super(id);
	}

	private String purchaseOrderNumber;

	public String getPurchaseOrderNumber() {
		return purchaseOrderNumber;
	}
}
