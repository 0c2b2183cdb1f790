/*
 * Carries a WorkOrder together with the values used with it: a delivery date, employee id, parcel
 * tracking string, plant department id, route control, stop and a boolean flag. Five setters
 * return this so they can be chained. Plant department id, route control and stop have getters
 * only in this class.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.billing.RouteControl;
import obvatia.bl.billing.Stop;
import obvatia.bl.garment.WorkOrder;

import java.sql.Date;

public class WorkOrderForDeliveryNoteGeneration extends PersistentObject {

	private Date deliveryDate;
	private long employeeID;
	private String parcelTracking;
	/**
	 * No setter in this class, so objects built only through the constructors and setters shown
	 * keep 0 here and null for routeControl and stop.
	 */
	private long plantDepartmentID;
	private RouteControl routeControl;
	private Stop stop;
	private WorkOrder workOrder;
	/**
	 * Defaults to false and is read back through isShouldCreatePNWithNewStatus.
	 */
	private boolean shouldCreatePNWithNewStatus;

	public WorkOrderForDeliveryNoteGeneration() {
		this(-1);
	}

	public WorkOrderForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public long getEmployeeID() {
		return employeeID;
	}

	/**
	 * Returns this, so calls chain, as in new
	 * WorkOrderForDeliveryNoteGeneration().setWorkOrder(wo).setDeliveryDate(d).setEmployeeID(7).
	 */
	public WorkOrderForDeliveryNoteGeneration setEmployeeID(long employeeID) {
		this.employeeID = employeeID;
		return this;
	}

	public WorkOrderForDeliveryNoteGeneration setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
		return this;
	}

	public WorkOrderForDeliveryNoteGeneration setWorkOrder(WorkOrder workOrder) {
		this.workOrder = workOrder;
		return this;
	}

	public WorkOrderForDeliveryNoteGeneration setParcelTracking(String parcelTracking) {
		this.parcelTracking = parcelTracking;
		return this;
	}

	public WorkOrderForDeliveryNoteGeneration setShouldCreatePNWithNewStatus(boolean shouldCreatePNWithNewStatus) {
		this.shouldCreatePNWithNewStatus = shouldCreatePNWithNewStatus;
		return this;
	}

	public String getParcelTracking() {
		return parcelTracking;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public RouteControl getRouteControl() {
		return routeControl;
	}

	public Stop getStop() {
		return stop;
	}

	public WorkOrder getWorkOrder() {
		return workOrder;
	}

	public boolean isShouldCreatePNWithNewStatus() {
		return shouldCreatePNWithNewStatus;
	}
}
