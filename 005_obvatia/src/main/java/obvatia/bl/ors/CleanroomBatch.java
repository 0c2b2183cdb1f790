/*
 * A cleanroom batch with an int status, a batch number held as a long, and the TreatmentType
 * applied. CleanroomBatchContent and CleanroomBatchCustomer hold references to it.
 */
package obvatia.bl.ors;

import obvatia.bl.PersistentObject;
import obvatia.bl.product.TreatmentType;

public class CleanroomBatch extends PersistentObject {

	/**
	 * A plain int with no constants or transitions defined here, so any value is accepted.
	 */
	private int batchStatus;
	private long cleanRoomBatchNumber;
	private TreatmentType treatmentType;

	public CleanroomBatch() {
		this(-1);
	}

	public CleanroomBatch(long id) {
		super(id);
	}

	public int getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(int batchStatus) {
		this.batchStatus = batchStatus;
	}

	public long getCleanRoomBatchNumber() {
		return cleanRoomBatchNumber;
	}

	public TreatmentType getTreatmentType() {
		return treatmentType;
	}

	public void setTreatmentType(TreatmentType treatmentType) {
		this.treatmentType = treatmentType;
	}

	public void setCleanRoomBatchNumber(long cleanRoomBatchNumber) {
		this.cleanRoomBatchNumber = cleanRoomBatchNumber;
	}
}
