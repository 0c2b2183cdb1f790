/*
 * Holds the selection for a lock step over delivery variations: a delivery date, a distribution
 * point, a processing business unit and plant, a reference text and four flags. Callers set the
 * fields and pass the object on; the class only stores them.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class DTOLockNotProcessedDeliveryVariations extends PersistentObject {

	private Date deliveryDate;
	private long distributionPointID;
	private long processingBusinessUnitID;
	private long processingPlantID;
	/**
	 * The only String criterion here; it is null until setReference is called.
	 */
	private String reference;
	private boolean filterForInternalBU;
	/**
	 * All four boolean flags default to false, so a caller that sets none of them gets the
	 * all-false case.
	 */
	private boolean forInscan;
	private boolean noSoilCountDV;
	private boolean calledFromDelVarDlg;

	/**
	 * Passes -1 as the id through the id constructor to PersistentObject.
	 */
	public DTOLockNotProcessedDeliveryVariations() {
		this(-1);
	}

	public DTOLockNotProcessedDeliveryVariations(long id) {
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

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}

	public long getProcessingPlantID() {
		return processingPlantID;
	}

	public void setProcessingPlantID(long processingPlantID) {
		this.processingPlantID = processingPlantID;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	public boolean isFilterForInternalBU() {
		return filterForInternalBU;
	}

	public void setFilterForInternalBU(boolean filterForInternalBU) {
		this.filterForInternalBU = filterForInternalBU;
	}

	public boolean isForInscan() {
		return forInscan;
	}

	public void setForInscan(boolean forInscan) {
		this.forInscan = forInscan;
	}

	public boolean isNoSoilCountDV() {
		return noSoilCountDV;
	}

	public void setCalledFromDelVarDlg(boolean calledFromDelVarDlg) {
		this.calledFromDelVarDlg = calledFromDelVarDlg;
	}

	public void setNoSoilCountDV(boolean noSoilCountDV) {
		this.noSoilCountDV = noSoilCountDV;
	}
}
