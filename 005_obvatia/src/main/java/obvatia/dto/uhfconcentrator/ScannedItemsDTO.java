package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;

public class ScannedItemsDTO extends PersistentObject {

	private long batchID;
	private UNKNOWN itemsScanned;
	private int subBatchNr;

	public ScannedItemsDTO() {
		this(-1);
	}

	public ScannedItemsDTO(long id) {
		super(id);
	}

	public long getBatchID() {
		return batchID;
	}

	public UNKNOWN getItemsScanned() {
		return itemsScanned;
	}

	public int getSubBatchNr() {
		return subBatchNr;
	}
}
