/*
 * Serializable holder for a unique item ID, a primary flag, a pool item number and primary and
 * secondary codes. It has setters only and no getters, and fields not set stay 0, false or null.
 */
package obvatia.bl.wof;

import java.io.Serializable;

public class UniqueItemValidationDTO implements Serializable {

	private boolean primary;
	private long uniqueItemID;
	private int poolItem;
	private String primaryCode;
	private String secondaryCode;

	public void setPrimary(boolean primary) {
		this.primary = primary;
	}

	public void setUniqueItemID(long uniqueItemID) {
		this.uniqueItemID = uniqueItemID;
	}

	public void setPoolItem(int poolItem) {
		this.poolItem = poolItem;
	}

	public void setPrimaryCode(String primaryCode) {
		this.primaryCode = primaryCode;
	}

	public void setSecondaryCode(String secondaryCode) {
		this.secondaryCode = secondaryCode;
	}
}
