/*
 * One rental period of a container for a customer. It runs from a delivery date to a return date
 * and is linked to the customer's ContainerBillPerCustomer setting. The distribution point is
 * stored as a bare ID, while the container and setting are held as objects.
 */
package obvatia.bl.customer.containerbilling;

import obvatia.bl.PersistentObject;
import obvatia.bl.delivery.Container;
import java.sql.Date;

public class ContainerRent extends PersistentObject {

	public ContainerRent() {
		this(-1);
	}

	public ContainerRent(long id) {
		super(id);
	}

	private Date deliveryDate;
	/**
	 * Nothing here orders it after deliveryDate, and it may be null.
	 */
	private Date returnDate;
	private ContainerBillPerCustomer containerBillPerCustomer;
	/**
	 * A bare ID; it stays 0 if never set.
	 */
	private long distributionPointID;
	private Container container;

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Date getReturnDate() {
		return returnDate;
	}

	public void setReturnDate(Date returnDate) {
		this.returnDate = returnDate;
	}

	public ContainerBillPerCustomer getContainerBillPerCustomer() {
		return containerBillPerCustomer;
	}

	public void setContainerBillPerCustomer(ContainerBillPerCustomer containerBillPerCustomer) {
		this.containerBillPerCustomer = containerBillPerCustomer;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public Container getContainer() {
		return container;
	}

	public void setContainer(Container container) {
		this.container = container;
	}
}
