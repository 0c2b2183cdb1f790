package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class MultiReadStackCheckStackGroupedContents extends PersistentObject {

	private int packingNoteErrorCode;
	private boolean stackProcessedByOtherStation;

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
}
