/*
 * Groups UniqueItemDTO entries under a batch ID and a sub-batch number; callers fill the list
 * through its getter, as it has no setter.
 */
package obvatia.dto.uhfconcentrator;

import obvatia.bl.PersistentObject;
import obvatia.dto.uhf.UniqueItemDTO;

import java.util.ArrayList;
import java.util.List;

public class ScannedItemsDTO extends PersistentObject {

	private long batchID;
	/**
	 * Created empty with the object, so getItemsScanned never returns null and every caller adds
	 * to this same list.
	 */
	private List<UniqueItemDTO> itemsScanned = new ArrayList<>();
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

	public void setBatchID(long batchID) {
		this.batchID = batchID;
	}

	public List<UniqueItemDTO> getItemsScanned() {
		return itemsScanned;
	}

	public int getSubBatchNr() {
		return subBatchNr;
	}

	public void setSubBatchNr(int subBatchNr) {
		this.subBatchNr = subBatchNr;
	}
}
