package obvatia.bl.scan;

import obvatia.bl.PersistentObject;
import obvatia.bl.garment.Flag;

public class AutomaticFlag extends PersistentObject {

	private Flag flag;

	public AutomaticFlag() {
		this(-1);
	}

	public AutomaticFlag(long id) {
		super(id);
	}

	public Flag getFlag() {
		return flag;
	}
}
