package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLoss extends PersistentObject {

	private long costCenterID;

	public UniqueItemLoss() {
		this(-1);
	}

	public UniqueItemLoss(long id) {
		super(id);
	}

	public long getCostCenterID() {
		return costCenterID;
	}
}
