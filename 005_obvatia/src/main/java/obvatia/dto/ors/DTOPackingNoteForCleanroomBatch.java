/*
 * Pairs a cleanroom batch customer with a delivery date, a distribution point link and the route
 * for that date. It is a mutable PersistentObject with a getter and setter for each value, and the
 * no-arg constructor passes -1 as the id.
 */
package obvatia.dto.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.customer.DistributionPointLink;
import obvatia.bl.delivery.Route;
import obvatia.bl.ors.CleanroomBatchCustomer;

import java.sql.Date;

public class DTOPackingNoteForCleanroomBatch extends PersistentObject {

	private CleanroomBatchCustomer cleanroomBatchCustomer;
	/**
	 * This is java.sql.Date, the JDBC date type, rather than java.util.Date, so callers must pass
	 * that exact class.
	 */
	private Date deliveryDate;
	private DistributionPointLink distributionPointLink;
	private Route routeForDeliveryDate;

	public DTOPackingNoteForCleanroomBatch() {
		this(-1);
	}

	public DTOPackingNoteForCleanroomBatch(long id) {
		super(id);
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public DistributionPointLink getDistributionPointLink() {
		return distributionPointLink;
	}

	public Route getRouteForDeliveryDate() {
		return routeForDeliveryDate;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setDistributionPointLink(DistributionPointLink distributionPointLink) {
		this.distributionPointLink = distributionPointLink;
	}

	public void setRouteForDeliveryDate(Route routeForDeliveryDate) {
		this.routeForDeliveryDate = routeForDeliveryDate;
	}
}
