/*
 * A PersistentObject that holds one long noteId, 0 when never set, stored and read as given.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.PersistentObject;

public class ContactFollowUpTeleservice extends PersistentObject {

	private long noteId;

	public ContactFollowUpTeleservice() {
		this(-1);
	}

	public ContactFollowUpTeleservice(long id) {
		super(id);
	}

	public void setNoteId(long noteId) {
		this.noteId = noteId;
	}

	public long getNoteId() {
		return noteId;
	}
}
