package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class WorkstationSpecialScans extends PersistentObject implements IPOChild {

	private char dbFlag;

	public WorkstationSpecialScans() {
		this(-1);
	}

	public WorkstationSpecialScans(long id) {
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
