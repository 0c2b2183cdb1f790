/*
 * Bundles a UniqueCurtain, a PackingNote and an already-scanned flag under one persistent id. Each
 * value is set independently by its own setter, and the flag stays false until
 * setAlreadyScanned(true) is called.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class UniqueCurtainDTOForOutscan extends PersistentObject {

	/**
	 * Set by the caller, not worked out from the other two fields.
	 */
	private boolean alreadyScanned;
	private PackingNote packingNote;
	private UniqueCurtain uniqueCurtain;

	public UniqueCurtainDTOForOutscan() {
		this(-1);
	}

	public UniqueCurtainDTOForOutscan(long id) {
		super(id);
	}

	public void setAlreadyScanned(boolean alreadyScanned) {
		this.alreadyScanned = alreadyScanned;
	}

	public void setPackingNote(PackingNote packingNote) {
		this.packingNote = packingNote;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}
}
