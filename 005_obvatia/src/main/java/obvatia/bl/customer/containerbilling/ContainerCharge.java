/*
 * A single charge raised for one container. It holds the charge type, its creation date and the
 * ContainerBillPerCustomer setting it falls under. The distribution point and invoice header are
 * kept as bare long IDs rather than linked objects, so loading them is left to the caller.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;

import java.sql.Date;

public class ContainerCharge extends PersistentObject {

	private Container container;
	/**
	 * An int code; no values are defined or checked here.
	 */
	private int chargeType;
	private Date chargeCreatedDate;
	private long distributionPointID;
	/**
	 * Stays 0 until set, since no initial value is given.
	 */
	private long invoiceHeaderID;

	public ContainerCharge() {
		this(-1);
	}

	public ContainerCharge(long id) {
		super(id);
	}

	/**
	 * The per-customer setting this charge belongs to; it may be null until set.
	 */
	private ContainerBillPerCustomer containerBillPerCustomer;

	public ContainerBillPerCustomer getContainerBillPerCustomer() {
		return containerBillPerCustomer;
	}

	public void setContainerBillPerCustomer(ContainerBillPerCustomer containerBillPerCustomer) {
		this.containerBillPerCustomer = containerBillPerCustomer;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}

	public int getChargeType() {
		return chargeType;
	}

	public void setChargeType(int chargeType) {
		this.chargeType = chargeType;
	}

	public Date getChargeCreatedDate() {
		return chargeCreatedDate;
	}

	public void setChargeCreatedDate(Date chargeCreatedDate) {
		this.chargeCreatedDate = chargeCreatedDate;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public long getInvoiceHeaderID() {
		return invoiceHeaderID;
	}

	public void setInvoiceHeaderID(long invoiceHeaderID) {
		this.invoiceHeaderID = invoiceHeaderID;
	}
}
