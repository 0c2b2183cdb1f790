package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DTOBusinessUnitForDeliveryNoteGeneration extends PersistentObject {

	private long processingBusinessUnitID;

	public DTOBusinessUnitForDeliveryNoteGeneration() {
		this(-1);
	}

	public DTOBusinessUnitForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public void setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
	}
}
