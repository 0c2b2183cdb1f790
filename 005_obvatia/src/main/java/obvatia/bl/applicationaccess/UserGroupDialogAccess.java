/*
 * Grants one user group, referenced only by its long id, access to one dialog, optionally
 * read-only; the dbFlag accessors fulfil IPOChild.
 */
package obvatia.bl.applicationaccess;

import obvatia.bl.IPOChild;
import obvatia.bl.PersistentObject;

public class UserGroupDialogAccess extends PersistentObject implements IPOChild {

	private char dbFlag;
	private long userGroupID;
	private Dialogs dialog;
	/**
	 * Defaults to false, so a new entry is not read-only until setReadOnly(true) is called.
	 */
	private boolean readOnly;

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

	public long getUserGroupID() {
		return userGroupID;
	}

	public void setUserGroupID(long userGroupID) {
		this.userGroupID = userGroupID;
	}

	public Dialogs getDialog() {
		return dialog;
	}

	public void setDialog(Dialogs dialog) {
		this.dialog = dialog;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
}
