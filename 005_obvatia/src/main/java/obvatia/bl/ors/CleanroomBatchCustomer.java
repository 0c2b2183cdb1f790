/*
 * One customer's share of a cleanroom batch, tied to a distribution point, with a delivery date, a
 * delivery route and a required sterilization date. CleanroomBatchContent refers to it alongside
 * the batch.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPoint;
import obvatia.bl.delivery.Route;

import java.sql.Date;

public class CleanroomBatchCustomer extends PersistentObject {

	/**
	 * Both dates in this class are java.sql.Date values, not java.util.Date.
	 */
	private Date deliveryDate;
	private Route deliveryRoute;
	/**
	 * Back reference to the batch, set on its own. CleanroomBatch keeps no list of its customers,
	 * so the link runs one way.
	 */
	private CleanroomBatch cleanroomBatch;
	private DistributionPoint distributionPoint;
	/**
	 * Has the same name as the field in CleanroomBatchContent but is a separate value. Nothing
	 * copies one to the other.
	 */
	private Date requiredSterilizationDate;

	public CleanroomBatchCustomer() {
		this(-1);
	}

	public CleanroomBatchCustomer(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public Route getDeliveryRoute() {
		return deliveryRoute;
	}

	public void setDeliveryRoute(Route deliveryRoute) {
		this.deliveryRoute = deliveryRoute;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public void setDistributionPoint(DistributionPoint distributionPoint) {
		this.distributionPoint = distributionPoint;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public DistributionPoint getDistributionPoint() {
		return distributionPoint;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}
}
