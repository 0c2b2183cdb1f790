package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOItemWithFlag extends PersistentObject {

	/**
	 * Both IDs default to 0 until set. The value -1 applies only to the object's own ID.
	 */
	private long flagID;
	private long replacementWorkOrderId;

	public DTOItemWithFlag() {
		this(-1);
	}

	public DTOItemWithFlag(long id) {
		super(id);
	}

	public void setFlagID(long flagID) {
		this.flagID = flagID;
	}

	public void setReplacementWorkOrderId(long replacementWorkOrderId) {
		this.replacementWorkOrderId = replacementWorkOrderId;
	}

	/**
	 * Kind of flag an item of a wearer inventory carries: the replacement flag or the decrease flag.
	 */
	public enum ItemFlagType {
		REPLACEMENT,
		DECREASE
	}

	public long getFlagID() {
		return flagID;
	}

	public long getReplacementWorkOrderId() {
		return replacementWorkOrderId;
	}
}
