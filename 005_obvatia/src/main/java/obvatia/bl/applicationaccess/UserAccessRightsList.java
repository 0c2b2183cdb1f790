package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UserAccessRightsList extends PersistentObject implements IPOChild {

	private char dbFlag;

	public UserAccessRightsList() {
		this(-1);
	}

	public UserAccessRightsList(long id) {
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
