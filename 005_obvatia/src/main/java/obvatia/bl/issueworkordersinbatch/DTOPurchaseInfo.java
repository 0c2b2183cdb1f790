/*
 * Collects purchase details: a purchase order line id, a price held as a double, and supplier and
 * currency ids. The class offers setters only.
 */
package obvatia.bl.issueworkordersinbatch;

import java.io.Serializable;

public class DTOPurchaseInfo implements Serializable {

	private long purchaseOrderLineId;
	private double price;
	private long supplierId;
	private long currencyId;

	public void setPurchaseOrderLineId(long purchaseOrderLineId) {
		this.purchaseOrderLineId = purchaseOrderLineId;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public void setSupplierId(long supplierId) {
		this.supplierId = supplierId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}
}
