/*
 * Counts containers of one type that were picked up, and ties the count to a cleanroom batch
 * customer, a distribution point and a stop. Each link is an object reference set on its own, so
 * any of them stays null until its setter is called.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.Stop;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.ors.CleanroomBatchCustomer;

public class PickedUpContainers extends PersistentObject {

	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private ContainerType containerType;
	private DistributionPoint distributionPoint;
	private Stop stop;
	/**
	 * Defaults to 0; setQuantity does no check, so negative or zero counts are stored as given.
	 */
	private int quantity;

	public PickedUpContainers() {
		this(-1);
	}

	public PickedUpContainers(long id) {
		super(id);
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public ContainerType getContainerType() {
		return containerType;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public Stop getStop() {
		return stop;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public void setContainerType(ContainerType containerType) {
		this.containerType = containerType;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}
}
