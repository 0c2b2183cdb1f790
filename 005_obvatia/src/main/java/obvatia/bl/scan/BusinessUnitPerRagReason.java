package obvatia.bl.scan;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class BusinessUnitPerRagReason extends PersistentObject implements IPOChild {

	private char dbFlag;

	public BusinessUnitPerRagReason() {
		this(-1);
	}

	public BusinessUnitPerRagReason(long id) {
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
