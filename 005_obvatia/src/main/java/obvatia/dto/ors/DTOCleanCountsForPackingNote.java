/*
 * Groups a customer, a delivery point and a distribution point into one mutable PersistentObject,
 * with a getter and setter for each. The no-arg constructor passes -1 as the id, and the three
 * references stay null until set.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.Customer;
import obvatia.bl.customer.DeliveryPoint;
import obvatia.bl.customer.DistributionPoint;

public class DTOCleanCountsForPackingNote extends PersistentObject {

	private Customer customer;
	private DeliveryPoint deliveryPoint;
	private DistributionPoint distributionPoint;

	public DTOCleanCountsForPackingNote() {
		this(-1);
	}

	public DTOCleanCountsForPackingNote(long id) {
		super(id);
	}

	public Customer getCustomer() {
		return customer;
	}

	public DeliveryPoint getDeliveryPoint() {
		return deliveryPoint;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public void setDeliveryPoint(DeliveryPoint deliveryPoint) {
		this.deliveryPoint = deliveryPoint;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}
}
