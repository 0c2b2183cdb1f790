package obvatia.dto;

import obvatia.bl.PersistentObject;

/**
 * The sort locations of a sort station for a sort batch: all, used and available ones, and how
 * many are needed.
 */
public class DTOSortBatchQuantities extends PersistentObject {

	private static final long serialVersionUID = 1L;

	/**
	 * All four counts are set separately. Nothing here keeps available equal to locations minus
	 * used, or compares needed with available.
	 */
	private long qtyLocations;
	private long qtyUsed;
	private long qtyAvailable;
	private long qtyNeeded;

	public DTOSortBatchQuantities() {
		super(-1);
	}

	public long getQtyLocations() {
		return qtyLocations;
	}

	public void setQtyLocations(long qtyLocations) {
		this.qtyLocations = qtyLocations;
	}

	public long getQtyUsed() {
		return qtyUsed;
	}

	public void setQtyUsed(long qtyUsed) {
		this.qtyUsed = qtyUsed;
	}

	public long getQtyAvailable() {
		return qtyAvailable;
	}

	public void setQtyAvailable(long qtyAvailable) {
		this.qtyAvailable = qtyAvailable;
	}

	public long getQtyNeeded() {
		return qtyNeeded;
	}

	public void setQtyNeeded(long qtyNeeded) {
		this.qtyNeeded = qtyNeeded;
	}
}
