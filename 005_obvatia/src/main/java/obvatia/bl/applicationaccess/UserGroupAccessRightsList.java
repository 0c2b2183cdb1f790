package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UserGroupAccessRightsList extends PersistentObject implements IPOChild {

	private char dbFlag;

	public UserGroupAccessRightsList() {
		this(-1);
	}

	public UserGroupAccessRightsList(long id) {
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
