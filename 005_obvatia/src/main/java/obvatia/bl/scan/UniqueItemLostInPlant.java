package obvatia.bl.scan;

import obvatia.bl.PersistentObject;

public class UniqueItemLostInPlant extends PersistentObject {

	private int lossStatus;

	public UniqueItemLostInPlant() {
		this(-1);
	}

	public UniqueItemLostInPlant(long id) {
		super(id);
	}

	public int getLossStatus() {
		return lossStatus;
	}
}
