/*
 * Groups the stack-check rows of one stack with a packing-note error code and a flag telling
 * whether another station already processed the stack.
 */
package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import java.util.List;

public class MultiReadStackCheckStackGroupedContents extends PersistentObject {

	private int packingNoteErrorCode;
	private boolean stackProcessedByOtherStation;
	/**
	 * Null until setContents is called. The setter keeps the caller's list itself and getContents
	 * returns that same list, so a change made through either side shows in both.
	 */
	private List<MultiReadStackCheckStackContents> contents;

	public MultiReadStackCheckStackGroupedContents() {
		this(-1);
	}

	public MultiReadStackCheckStackGroupedContents(long id) {
		super(id);
	}

	public void setPackingNoteErrorCode(int packingNoteErrorCode) {
		this.packingNoteErrorCode = packingNoteErrorCode;
	}

	public void setStackProcessedByOtherStation(boolean stackProcessedByOtherStation) {
		this.stackProcessedByOtherStation = stackProcessedByOtherStation;
	}

	public List<MultiReadStackCheckStackContents> getContents() {
		return contents;
	}

	public void setContents(List<MultiReadStackCheckStackContents> contents) {
		this.contents = contents;
	}
}
