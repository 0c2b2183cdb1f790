package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class PackingNoteContainerQty extends PersistentObject {

	private long packingNoteLineID;

	public PackingNoteContainerQty() {
		this(-1);
	}

	public PackingNoteContainerQty(long id) {
		super(id);
	}

	public void setPackingNoteLineID(long packingNoteLineID) {
		this.packingNoteLineID = packingNoteLineID;
	}
}
