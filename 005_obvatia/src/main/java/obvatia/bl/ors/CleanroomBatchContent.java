/*
 * Places one unique item in a cleanroom batch and records how it got there. It holds the batch and
 * the batch customer the item belongs to, the customer's container, the in-scan and out-scan
 * records, the product weight, the scanning workstation and a required sterilization date. Each
 * field is set through its own setter, and none is checked against another.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItem;

import java.sql.Date;

public class CleanroomBatchContent extends PersistentObject {

	private UniqueItem uniqueItem;
	/**
	 * The batch and the batch customer are stored independently. Setting one does not update the
	 * other, and the customer's own cleanroomBatch may differ from this one.
	 */
	private CleanroomBatch cleanroomBatch;
	private CleanroomBatchCustomer cleanroomBatchCustomer;
	private String customerContainer;
	/**
	 * Both scans start null. Nothing here orders them or requires the in-scan before the out-scan.
	 */
	private Scan inscanRecord;
	private Scan outscanRecord;
	/**
	 * A double with no unit or range check, and 0.0 until set.
	 */
	private double productWeight;
	private Workstation scanningWorkstation;
	/**
	 * Held apart from the batch customer's own requiredSterilizationDate. The two are not kept in
	 * step here.
	 */
	private Date requiredSterilizationDate;

	public CleanroomBatchContent() {
		this(-1);
	}

	public CleanroomBatchContent(long id) {
		super(id);
	}

	public UniqueItem getUniqueItem() {
		return uniqueItem;
	}

	public void setUniqueItem(UniqueItem uniqueItem) {
		this.uniqueItem = uniqueItem;
	}

	public void setCleanroomBatch(CleanroomBatch cleanroomBatch) {
		this.cleanroomBatch = cleanroomBatch;
	}

	public void setCleanroomBatchCustomer(CleanroomBatchCustomer cleanroomBatchCustomer) {
		this.cleanroomBatchCustomer = cleanroomBatchCustomer;
	}

	public void setCustomerContainer(String customerContainer) {
		this.customerContainer = customerContainer;
	}

	public void setInscanRecord(Scan inscanRecord) {
		this.inscanRecord = inscanRecord;
	}

	public void setOutscanRecord(Scan outscanRecord) {
		this.outscanRecord = outscanRecord;
	}

	public void setProductWeight(double productWeight) {
		this.productWeight = productWeight;
	}

	public void setScanningWorkstation(Workstation scanningWorkstation) {
		this.scanningWorkstation = scanningWorkstation;
	}

	public void setRequiredSterilizationDate(Date requiredSterilizationDate) {
		this.requiredSterilizationDate = requiredSterilizationDate;
	}

	public CleanroomBatch getCleanroomBatch() {
		return cleanroomBatch;
	}

	public CleanroomBatchCustomer getCleanroomBatchCustomer() {
		return cleanroomBatchCustomer;
	}

	public String getCustomerContainer() {
		return customerContainer;
	}

	public Scan getInscanRecord() {
		return inscanRecord;
	}

	public Scan getOutscanRecord() {
		return outscanRecord;
	}

	public double getProductWeight() {
		return productWeight;
	}

	public Workstation getScanningWorkstation() {
		return scanningWorkstation;
	}

	public Date getRequiredSterilizationDate() {
		return requiredSterilizationDate;
	}
}
