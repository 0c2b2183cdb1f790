package obvatia.dto.scan;

import obvatia.bl.PersistentObject;

public class DTOUniqueItemForMBYO extends PersistentObject {

	private long primaryID;
	private long uniqueItemID;
	private int uniqueItemType;

	public DTOUniqueItemForMBYO() {
		this(-1);
	}

	public DTOUniqueItemForMBYO(long id) {
		super(id);
	}

	public long getPrimaryID() {
		return primaryID;
	}

	public long getUniqueItemID() {
		return uniqueItemID;
	}

	public int getUniqueItemType() {
		return uniqueItemType;
	}
}
