/*
 * Service-event charge with a status, a type and the ID of the invoice line it is linked to.
 */
package obvatia.bl.customer.serviceevent;

import obvatia.bl.PersistentObject;

public class ServiceEventCharge extends PersistentObject {

	/**
	 * A bare ID that stays 0 until set.
	 */
	private long invoiceLineID;

	public ServiceEventCharge() {
		this(-1);
	}

	public ServiceEventCharge(long id) {
		super(id);
	}

	/**
	 * Int codes with no values defined or checked here.
	 */
	private int status;
	private int type;

	public void setStatus(int status) {
		this.status = status;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getStatus() {
		return status;
	}

	public int getType() {
		return type;
	}

	public long getInvoiceLineID() {
		return invoiceLineID;
	}

	public void setInvoiceLineID(long invoiceLineID) {
		this.invoiceLineID = invoiceLineID;
	}
}
