/*
 * Persistent record (a PersistentObjectDesc) with an int sequenceNumber that is 0 until set; the
 * no-argument constructor passes ID -1.
 */
package obvatia.bl.customer;

import obvatia.bl.PersistentObjectDesc;

public class PredefinedContactNotes extends PersistentObjectDesc {

	public PredefinedContactNotes() {
		this(-1);
	}

	public PredefinedContactNotes(long id) {
		super(id);
	}

	private int sequenceNumber;

	public int getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(int sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}
}
