/*
 * Carries a bag tag's primary ID, priority and delivery date. The packing note is given as an id,
 * not as the PackingNote object that BagTag holds.
 */
package obvatia.bl.delivery;

import obvatia.bl.PersistentObject;
import java.sql.Date;

public class DTOBagTag extends PersistentObject {

	private String primaryID;
	private int priority;
	private Date deliveryDate;
	/**
	 * A plain long that is 0 until set and is not checked against any packing note.
	 */
	private long packingNoteID;

	public DTOBagTag() {
		// Passes -1 as the id.
		this(-1);
	}

	public DTOBagTag(long id) {
		super(id);
	}

	public String getPrimaryID() {
		return primaryID;
	}

	public void setPrimaryID(String primaryID) {
		this.primaryID = primaryID;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public Date getDeliveryDate() {
		return deliveryDate;
	}

	public void setDeliveryDate(Date deliveryDate) {
		this.deliveryDate = deliveryDate;
	}

	public long getPackingNoteID() {
		return packingNoteID;
	}

	public void setPackingNoteID(long packingNoteID) {
		this.packingNoteID = packingNoteID;
	}
}
