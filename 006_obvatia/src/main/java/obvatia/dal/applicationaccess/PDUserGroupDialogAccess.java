/*
 * Persists which dialogs a user group may open, and whether only to read, in USERGROUPDIALOGACCESS
 * as children of the group, with USERGROUP_ID held as the object's user group ID. The dialog
 * reference is nullable: readID and setID translate between SQL NULL and a missing Dialogs object.
 * create and store share bind, which stamps the writer and the current time. A second loadAll can
 * limit the result to dialogs flagged active.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.UserGroupDialogAccess;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The dialogs a user group may open, and whether only to read.
 */
@Repository
public class PDUserGroupDialogAccess extends PDPOChild<UserGroupDialogAccess> {

	private static final String SELECT = "select USERGROUPDIALOGACCESS_ID, USERGROUP_ID, DIALOG_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP from USERGROUPDIALOGACCESS";

	public PDUserGroupDialogAccess() {
		super("insert into USERGROUPDIALOGACCESS (USERGROUPDIALOGACCESS_ID, USERGROUP_ID, DIALOG_ID, READONLY, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update USERGROUPDIALOGACCESS set USERGROUP_ID = ?, DIALOG_ID = ?, READONLY = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERGROUPDIALOGACCESS_ID = ?",
				"delete from USERGROUPDIALOGACCESS where USERGROUPDIALOGACCESS_ID = ?");
		REMOVE_ALL = "delete from USERGROUPDIALOGACCESS where USERGROUP_ID = ?";
	}

	private static UserGroupDialogAccess read(ResultSet rs, UserGroupDialogAccess obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setUserGroupID(rs.getLong(index++));
		// readID gives -1 for SQL NULL, and the > 0 test also turns a stored 0 into no dialog;
		// index has already advanced, so index - 1 rereads the same column.
		obj.setDialog(readID(rs, index++) > 0 ? new Dialogs(rs.getLong(index - 1)) : null);
		// Any value other than Y, NULL included, reads as false.
		obj.setReadOnly("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	/**
	 * Any ID of 0 or below, including the -1 that bind passes for a null dialog, is written as SQL
	 * NULL.
	 */
	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void load(UserGroupDialogAccess obj) throws ServerArchipelException {
		// Because read returns obj, null means no row; the error carries vendor code 1403, as
		// store's does.
		if (SqlRunner.first(SELECT + " where USERGROUPDIALOGACCESS_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<UserGroupDialogAccess> loadAll(long parentID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where USERGROUP_ID = ? order by USERGROUPDIALOGACCESS_ID", rs -> read(rs, new UserGroupDialogAccess()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupDialogAccess obj, long sysUserID) throws Exception {
		// The group ID is set on obj so getParentID returns it; parameter 1 is the new ID, so bind
		// fills 2 to 6.
		long id = getTableNextID(Transaction.getConnection(), "USERGROUPDIALOGACCESS");
		obj.setID(id);
		obj.setUserGroupID(parentID);
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupDialogAccess obj, long sysUserID) throws Exception {
		// bind fills 1 to 5 and returns 6 for the where ID; an update that touches no row throws.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, UserGroupDialogAccess obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		setID(stmt, index++, obj.getDialog() == null ? -1 : obj.getDialog().getID());
		stmt.setString(index++, obj.isReadOnly() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((UserGroupDialogAccess) po).getUserGroupID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "UserGroupDialogAccess " + po.getID();
	}

	/**
	 * The dialog access of the group; with onlyActiveDialogs only for the active dialogs.
	 */
	public List<UserGroupDialogAccess> loadAll(long userGroupID, boolean onlyActiveDialogs) throws ServerArchipelException {
		if (!onlyActiveDialogs) {
			return loadAll(userGroupID);
		}
		// Rows with a NULL DIALOG_ID never match the IN subquery, so they are returned only when
		// onlyActiveDialogs is false.
		return SqlRunner.list(SELECT + " where USERGROUP_ID = ? and DIALOG_ID in (select DIALOG_ID from DIALOGS where ACTIVE = 'Y') "
				+ "order by USERGROUPDIALOGACCESS_ID", rs -> read(rs, new UserGroupDialogAccess()), userGroupID);
	}

}
