/*
 * Holds the criteria for a packing-note lookup: delivery date, distribution point, plant
 * department, processing business unit, an int origin code and an internal business unit filter
 * flag, each behind a getter and setter.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOPackingNoteFound extends PersistentObject {

	private Date deliveryDate;
	private long distributionPointID;
	/**
	 * A bare int whose values are not defined here; a fresh instance reports 0 until setOrigin is
	 * called.
	 */
	private int origin;
	private long plantDepartmentID;
	private long processingBusinessUnitID;
	private boolean filterForInternalBU;

	/**
	 * Passes -1 as the id to PersistentObject.
	 */
	public DTOPackingNoteFound() {
		this(-1);
	}

	public DTOPackingNoteFound(long id) {
		super(id);
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getDistributionPointID() {
		return distributionPointID;
	}

	public void setDistributionPointID(long distributionPointID) {
		this.distributionPointID = distributionPointID;
	}

	public int getOrigin() {
		return origin;
	}

	public void setOrigin(int origin) {
		this.origin = origin;
	}

	public long getPlantDepartmentID() {
		return plantDepartmentID;
	}

	public void setPlantDepartmentID(long plantDepartmentID) {
		this.plantDepartmentID = plantDepartmentID;
	}

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}

	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}
}
