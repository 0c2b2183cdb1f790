package obvatia.bl.ors;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class PackContentsAlternative extends PersistentObject implements IPOChild {

	private char dbFlag;

	public PackContentsAlternative() {
		this(-1);
	}

	public PackContentsAlternative(long id) {
		super(id);
	}

	@Override
	public char getDbFlag() {
		return dbFlag;
	}

	@Override
	public void setDbFlag(char dbFlag) {
		this.dbFlag = dbFlag;
	}
}
