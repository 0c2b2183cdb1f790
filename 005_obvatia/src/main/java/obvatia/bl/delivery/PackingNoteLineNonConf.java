package obvatia.bl.delivery;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;
import obvatia.bl.garment.RejectReason;

/**
 * A rejected quantity with its reject reason for one packing note line; the row has no line ID
 * field besides the inherited ID.
 */
public class PackingNoteLineNonConf extends PersistentObject implements IPOChild {

	private char dbFlag;
	private int quantity;
	private RejectReason rejectReason;

	public PackingNoteLineNonConf() {
		this(-1);
	}

	/**
	 * Pass the packing note line's ID here, as no setter changes it afterwards.
	 */
	public PackingNoteLineNonConf(long id) {
		super(id);
	}

	/**
	 * The row is keyed by its packing note line, so the line ID is the object's own ID.
	 */
	public long getPackingNoteLineID() {
		return getID();
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}

	public RejectReason getRejectReason() {
		return rejectReason;
	}

	public void setRejectReason(RejectReason rejectReason) {
		this.rejectReason = rejectReason;
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
