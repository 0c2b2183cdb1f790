/*
 * Adds a short sequence number and a dbFlag char to Modification. Both setters store the value as
 * given, and a new object passes -1 as its id.
 */
package obvatia.bl.scan;

import obvatia.bl.product.Modification;

public class UniqueItemModification extends Modification {

	private short sequenceNumber;
	private char dbFlag;

	public UniqueItemModification() {
		this(-1);
	}

	public UniqueItemModification(long id) {
		super(id);
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
