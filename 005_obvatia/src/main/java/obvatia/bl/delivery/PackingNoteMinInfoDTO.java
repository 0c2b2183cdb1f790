/*
 * Carries a delivery date, note number and packing note ID that can only be written: the class has
 * setters but no getters, so a caller cannot read the values back through it.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class PackingNoteMinInfoDTO extends PersistentObject {

	private Date deliveryDate;
	private long noteNumber;
	private long packingNoteID;

	public PackingNoteMinInfoDTO() {
		this(-1);
	}

	public PackingNoteMinInfoDTO(long id) {
		super(id);
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
