/*
 * Holds a note number for a curtain outscan as a long, with -1 as the default id.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

public class CurtainOutscanInfo extends PersistentObject {

	private long noteNumber;

	public CurtainOutscanInfo() {
		this(-1);
	}

	public CurtainOutscanInfo(long id) {
		super(id);
	}

	public void setNoteNumber(long noteNumber) {
		this.noteNumber = noteNumber;
	}
}
