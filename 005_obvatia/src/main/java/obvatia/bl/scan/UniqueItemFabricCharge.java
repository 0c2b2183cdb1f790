/*
 * Ties a numbered fabric charge to the UniqueItemLink of an item. The sequence number is a short,
 * so it holds values from -32768 to 32767, and neither field is checked.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemFabricCharge extends PersistentObject {

	private short sequenceNumber;
	private UniqueItemLink uniqueItemLink;

	public UniqueItemFabricCharge() {
		this(-1);
	}

	public UniqueItemFabricCharge(long id) {
		super(id);
	}

	public void setSequenceNumber(short sequenceNumber) {
		this.sequenceNumber = sequenceNumber;
	}

	public void setUniqueItemLink(UniqueItemLink uniqueItemLink) {
		this.uniqueItemLink = uniqueItemLink;
	}

	public short getSequenceNumber() {
		return sequenceNumber;
	}

	public UniqueItemLink getUniqueItemLink() {
		return uniqueItemLink;
	}
}
