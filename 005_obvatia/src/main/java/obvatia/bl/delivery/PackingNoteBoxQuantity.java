/*
 * Records how many units of one packing note line were delivered in one box, joining a
 * PackingNoteBox and a PackingNoteLine. Nothing here checks that the line belongs to the note the
 * box points to.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteBoxQuantity extends PersistentObject {

	/**
	 * Stored as given, with no lower bound enforced, so zero and negative counts are kept.
	 */
	private int deliveredQuantity;
	private PackingNoteBox packingNoteBox;
	private PackingNoteLine packingNoteLine;

	public PackingNoteBoxQuantity() {
		this(-1);
	}

	public PackingNoteBoxQuantity(long id) {
		super(id);
	}

	public int getDeliveredQuantity() {
		return deliveredQuantity;
	}

	public void setDeliveredQuantity(int deliveredQuantity) {
		this.deliveredQuantity = deliveredQuantity;
	}

	public void setPackingNoteBox(PackingNoteBox packingNoteBox) {
		this.packingNoteBox = packingNoteBox;
	}

	public void setPackingNoteLine(PackingNoteLine packingNoteLine) {
		this.packingNoteLine = packingNoteLine;
	}

	public PackingNoteBox getPackingNoteBox() {
		return packingNoteBox;
	}

	public PackingNoteLine getPackingNoteLine() {
		return packingNoteLine;
	}
}
