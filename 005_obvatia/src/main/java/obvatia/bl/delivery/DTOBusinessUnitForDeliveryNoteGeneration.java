/*
 * Carries a processing and an internal business unit id as plain longs, both 0 until set, and both
 * setters return this so calls can be chained.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class DTOBusinessUnitForDeliveryNoteGeneration extends PersistentObject {

	private long processingBusinessUnitID;
	private long internalBusinessUnitId;

	public DTOBusinessUnitForDeliveryNoteGeneration() {
		this(-1);
	}

	public DTOBusinessUnitForDeliveryNoteGeneration(long id) {
		super(id);
	}

	public DTOBusinessUnitForDeliveryNoteGeneration setProcessingBusinessUnitID(long processingBusinessUnitID) {
		this.processingBusinessUnitID = processingBusinessUnitID;
		// Returning this allows new
		// DTOBusinessUnitForDeliveryNoteGeneration().setProcessingBusinessUnitID(a).setInternalBusinessUnitId(b)
		// in one expression.
		return this;
	}

	public long getProcessingBusinessUnitID() {
		return processingBusinessUnitID;
	}

	public long getInternalBusinessUnitId() {
		return internalBusinessUnitId;
	}

	public DTOBusinessUnitForDeliveryNoteGeneration setInternalBusinessUnitId(long internalBusinessUnitId) {
		this.internalBusinessUnitId = internalBusinessUnitId;
		return this;
	}
}
