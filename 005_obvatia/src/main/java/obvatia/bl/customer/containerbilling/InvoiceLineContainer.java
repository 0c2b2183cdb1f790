/*
 * Container invoice line with a container-type ID and a total quantity allowed free on site; both
 * fields are set through setters.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;

public class InvoiceLineContainer extends PersistentObject {

	public InvoiceLineContainer() {
		this(-1);
	}

	public InvoiceLineContainer(long id) {
		super(id);
	}

	private long containerTypeID;
	private int totalQtyAllowedFreeOnSite;

	public void setContainerTypeID(long containerTypeID) {
		this.containerTypeID = containerTypeID;
	}

	public void setTotalQtyAllowedFreeOnSite(int totalQtyAllowedFreeOnSite) {
		this.totalQtyAllowedFreeOnSite = totalQtyAllowedFreeOnSite;
	}
}
