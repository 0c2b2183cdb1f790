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
