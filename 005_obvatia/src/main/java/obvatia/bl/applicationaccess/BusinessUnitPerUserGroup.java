package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class BusinessUnitPerUserGroup extends PersistentObject implements IPOChild {

	private char dbFlag;

	public BusinessUnitPerUserGroup() {
		this(-1);
	}

	public BusinessUnitPerUserGroup(long id) {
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
