/*
 * One access-right entry: a control name with an int access level, tied to a parent record by
 * parentID and carrying a separate accessRightsListID.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UserAccessRightsList extends PersistentObject implements IPOChild {

	/**
	 * Required by IPOChild; stored exactly as set, and a new entry holds the char zero value until
	 * setDbFlag runs.
	 */
	private char dbFlag;
	private long parentID;
	private long accessRightsListID;
	private String controlName;
	/**
	 * No range is enforced; any int passed to setAccessLevel is kept.
	 */
	private int accessLevel;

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

	public long getParentID() {
		return parentID;
	}

	public void setParentID(long parentID) {
		this.parentID = parentID;
	}

	public long getAccessRightsListID() {
		return accessRightsListID;
	}

	public void setAccessRightsListID(long accessRightsListID) {
		this.accessRightsListID = accessRightsListID;
	}

	public String getControlName() {
		return controlName;
	}

	public void setControlName(String controlName) {
		this.controlName = controlName;
	}

	public int getAccessLevel() {
		return accessLevel;
	}

	public void setAccessLevel(int accessLevel) {
		this.accessLevel = accessLevel;
	}
}
