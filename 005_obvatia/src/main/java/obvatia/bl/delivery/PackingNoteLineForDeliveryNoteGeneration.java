package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import obvatia.bl.scan.BatchJobContent;

public class PackingNoteLineForDeliveryNoteGeneration extends PersistentObject {

	private BatchJobContent bjc;
	private DTOBusinessUnitForDeliveryNoteGeneration buDto;
	private long cleanroomBatchID;
	private long internalPlantDepartmentId;
	private long processingPlantDepartmentID;
	private long prodID;
	private boolean showallOutscanSort;

	public PackingNoteLineForDeliveryNoteGeneration() {
		this(-1);
	}

	public PackingNoteLineForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public BatchJobContent getBjc() {
		return bjc;
	}

	public void setBjc(BatchJobContent bjc) {
		this.bjc = bjc;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration getBuDto() {
		return buDto;
	}

	public long getCleanroomBatchID() {
		return cleanroomBatchID;
	}

	public long getInternalPlantDepartmentId() {
		return internalPlantDepartmentId;
	}

	public long getProcessingPlantDepartmentID() {
		return processingPlantDepartmentID;
	}

	public void setProcessingPlantDepartmentID(long processingPlantDepartmentID) {
		this.processingPlantDepartmentID = processingPlantDepartmentID;
	}

	public long getProdID() {
		return prodID;
	}

	public void setProdID(long prodID) {
		this.prodID = prodID;
	}

	public boolean isShowallOutscanSort() {
		return showallOutscanSort;
	}
}
