/*
 * Keeps the key values of a straight even return: its ID, packing note line ID, pick up date, and
 * expected and returned quantities. They are taken once in the constructor, and with no setters
 * they can only be read afterwards.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class LinkedStrEvenReturn extends PersistentObject {

	private long packingNoteLineID;
	private Date pickUpDate;
	private int qtyExpected;
	private int qtyReturned;
	private long straightEvenReturnID;

	public LinkedStrEvenReturn() {
		this(-1);
	}

	public LinkedStrEvenReturn(long id) {
		super(id);
	}

	/** The link to the record as it was read: its ID, packing note line, pick up date and quantities. */
	public LinkedStrEvenReturn(StraightEvenReturn record) {
		this();
		straightEvenReturnID = record.getID();
		// A null packing note line, or one whose ID is 0 or less, becomes -1. For example, an ID
		// of 57 is kept as 57, while an ID of 0 gives -1.
		packingNoteLineID = record.getPackingNoteLine() != null && record.getPackingNoteLine().getID() > 0 ? record.getPackingNoteLine().getID() : -1;
		pickUpDate = record.getPickUpDate();
		qtyExpected = record.getQtyExpected();
		qtyReturned = record.getQtyReturned();
	}

	public long getPackingNoteLineID() {
		return packingNoteLineID;
	}

	public Date getPickUpDate() {
		return pickUpDate;
	}

	public int getQtyExpected() {
		return qtyExpected;
	}

	public int getQtyReturned() {
		return qtyReturned;
	}

	public long getStraightEvenReturnID() {
		return straightEvenReturnID;
	}
}
