package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;

import java.sql.Date;

public class LinkedStrEvenReturn extends PersistentObject {

	private long packingNoteLineID;
	private Date pickUpDate;
	private UNKNOWN qtyExpected;
	private UNKNOWN qtyReturned;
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

	public UNKNOWN getQtyExpected() {
		return qtyExpected;
	}

	public UNKNOWN getQtyReturned() {
		return qtyReturned;
	}

	public long getStraightEvenReturnID() {
		return straightEvenReturnID;
	}
}
