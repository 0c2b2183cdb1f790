package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UserGroupDialogAccess extends PersistentObject implements IPOChild {

	private char dbFlag;

	public UserGroupDialogAccess() {
		this(-1);
	}

	public UserGroupDialogAccess(long id) {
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
