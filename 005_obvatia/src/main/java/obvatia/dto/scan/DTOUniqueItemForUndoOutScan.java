/*
 * Gathers the values for one item on a packing note line: batch number, expiration date, linked
 * note number, parent line id, primary ID, and the product, size, finishing method and treatment
 * type, each held as a DTOCode. Only packingNoteLine can be read back here; every other field is
 * write-only from this class.
 */
package obvatia.dto.scan;

import obvatia.bl.PersistentObject;
import obvatia.dto.DTOCode;
import obvatia.dto.DTONumber;

import java.sql.Date;

public class DTOUniqueItemForUndoOutScan extends PersistentObject {

	/**
	 * packingNoteLine is a DTONumber object rather than a plain long, so it stays null until
	 * setPackingNoteLine runs. The same holds for the four DTOCode fields.
	 */
	private DTONumber packingNoteLine;
	private String batchNumber;
	private Date expirationDate;
	private DTOCode finishingMethod;
	private long linkedPackingNoteNumber;
	private long parentPackingNoteLineId;
	private DTOCode product;
	private DTOCode size;
	private DTOCode treatmentType;
	private String uiPrimaryID;

	public DTOUniqueItemForUndoOutScan() {
		this(-1);
	}

	public DTOUniqueItemForUndoOutScan(long id) {
		super(id);
	}

	public DTONumber getPackingNoteLine() {
		return packingNoteLine;
	}

	public void setPackingNoteLine(DTONumber packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public void setBatchNumber(String batchNumber) {
		this.batchNumber = batchNumber;
	}

	public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	public void setFinishingMethod(DTOCode finishingMethod) {
		this.finishingMethod = finishingMethod;
	}

	public void setLinkedPackingNoteNumber(long linkedPackingNoteNumber) {
		this.linkedPackingNoteNumber = linkedPackingNoteNumber;
	}

	public void setParentPackingNoteLineId(long parentPackingNoteLineId) {
		this.parentPackingNoteLineId = parentPackingNoteLineId;
	}

	public void setProduct(DTOCode product) {
		this.product = product;
	}

	public void setSize(DTOCode size) {
		this.size = size;
	}

	public void setTreatmentType(DTOCode treatmentType) {
		this.treatmentType = treatmentType;
	}

	public void setUiPrimaryID(String uiPrimaryID) {
		this.uiPrimaryID = uiPrimaryID;
	}
}
