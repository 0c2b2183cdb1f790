/*
 * Holds one delivered quantity for the pairing of a packing note line and a packing note
 * container, both kept as raw long IDs rather than object references, along with a one-character
 * dbFlag. It carries no logic: each accessor only stores or returns a field, and unset IDs read as
 * 0.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteContainerQty extends PersistentObject {

	private long packingNoteLineID;
	private long packingNoteContainerID;
	private int deliveredQty;
	private char dbFlag;

	public PackingNoteContainerQty() {
		this(-1);
	}

	public PackingNoteContainerQty(long id) {
		super(id);
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public long getPackingNoteContainerID() {
		return packingNoteContainerID;
	}

	public void setPackingNoteContainerID(long packingNoteContainerID) {
		this.packingNoteContainerID = packingNoteContainerID;
	}

	public int getDeliveredQty() {
		return deliveredQty;
	}

	public void setDeliveredQty(int deliveredQty) {
		this.deliveredQty = deliveredQty;
	}

	public char getDbFlag() {
		return dbFlag;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
