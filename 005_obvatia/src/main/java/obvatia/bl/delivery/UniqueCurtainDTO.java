/*
 * Pairs a UniqueCurtain with a PackingNoteMinInfoDTO under one persistent id; each reference is
 * null until its own setter is called, and neither setter touches the other.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class UniqueCurtainDTO extends PersistentObject {

	private PackingNoteMinInfoDTO packingNoteInfo;
	private UniqueCurtain uniqueCurtain;

	public UniqueCurtainDTO() {
		this(-1);
	}

	public UniqueCurtainDTO(long id) {
		super(id);
	}

	public void setPackingNoteInfo(PackingNoteMinInfoDTO packingNoteInfo) {
		this.packingNoteInfo = packingNoteInfo;
	}

	public void setUniqueCurtain(UniqueCurtain uniqueCurtain) {
		this.uniqueCurtain = uniqueCurtain;
	}
}
