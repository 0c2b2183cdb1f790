/*
 * Persists a system user's own access rights in USERACCESSRIGHTSLIST as children of the user:
 * OWNERSYSTEMUSER_ID is the parent ID. Each row is read joined to ACCESSRIGHTSLIST for its control
 * name. The create and store overrides share bind, which stamps each write with the writer's ID
 * and the current time. getAccessRights reads one dialog's levels, and the two user-group methods
 * take a group's rights from, or give them to, every user of the group.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserAccessRightsList;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The access rights of a system user: per access right (a control of a dialog) the level the user has. They are
 * copied from the user group of the user.
 */
@Repository
public class PDUserAccessRightsList extends PDPOChild<UserAccessRightsList> {

	/**
	 * The inner join supplies the control name, so a user right whose ACCESSRIGHTSLIST row is
	 * missing is returned by no SELECT-based query.
	 */
	private static final String SELECT = "select R.USERACCESSRIGHTSLIST_ID, R.OWNERSYSTEMUSER_ID, R.ACCESSRIGHTSLIST_ID, A.CONTROLNAME, R.ACCESSLEVEL, R.SYSTEMUSER_ID, R.TIMESTAMP from USERACCESSRIGHTSLIST R join ACCESSRIGHTSLIST A on A.ACCESSRIGHTSLIST_ID = R.ACCESSRIGHTSLIST_ID";

	public PDUserAccessRightsList() {
		super("insert into USERACCESSRIGHTSLIST (USERACCESSRIGHTSLIST_ID, OWNERSYSTEMUSER_ID, ACCESSRIGHTSLIST_ID, ACCESSLEVEL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")",
				"update USERACCESSRIGHTSLIST set OWNERSYSTEMUSER_ID = ?, ACCESSRIGHTSLIST_ID = ?, ACCESSLEVEL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where USERACCESSRIGHTSLIST_ID = ?",
				"delete from USERACCESSRIGHTSLIST where USERACCESSRIGHTSLIST_ID = ?");
		REMOVE_ALL = "delete from USERACCESSRIGHTSLIST where OWNERSYSTEMUSER_ID = ?";
	}

	/**
	 * Maps the SELECT columns in order (ID, owner, right, control name, level, writer, timestamp),
	 * with the owner becoming the parent ID, and returns obj so it can serve as a row mapper.
	 */
	private static UserAccessRightsList read(ResultSet rs, UserAccessRightsList obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setParentID(rs.getLong(index++));
		obj.setAccessRightsListID(rs.getLong(index++));
		obj.setControlName(rs.getString(index++));
		obj.setAccessLevel(rs.getInt(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(UserAccessRightsList obj) throws ServerArchipelException {
		// Because read returns obj, a null from first means no row matched; the SQLException with
		// vendor code 1403, the same one store throws, goes to the exception handler.
		if (SqlRunner.first(SELECT + " where R.USERACCESSRIGHTSLIST_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	/**
	 * A user may have no access rights of his own: removing none is no error.
	 */
	@Override
	public void removeAll(long parentID) throws ServerArchipelException {
		removeAll(parentID, false);
	}

	@Override
	public List<UserAccessRightsList> loadAll(long parentID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where R.OWNERSYSTEMUSER_ID = ? order by A.CONTROLNAME", rs -> read(rs, new UserAccessRightsList()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserAccessRightsList obj, long sysUserID) throws Exception {
		// The new ID is set on obj before binding so the caller sees it; parameter 1 of the insert
		// is the ID, so bind starts at 2 and fills 2 to 6.
		long id = getTableNextID(Transaction.getConnection(), "USERACCESSRIGHTSLIST");
		obj.setID(id);
		obj.setParentID(parentID);
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserAccessRightsList obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the index of the where ID; an update that
		// touches no row is raised as an error.
		stmt.setLong(bind(stmt, parentID, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, UserAccessRightsList obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, obj.getAccessRightsListID());
		stmt.setInt(index++, obj.getAccessLevel());
		stmt.setLong(index++, sysUserID);
		// Every create and store stamps the current server time, so TIMESTAMP records the last
		// write, not a value held by obj.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((UserAccessRightsList) po).getParentID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "UserAccessRightsList " + po.getID();
	}

	/**
	 * The access rights of the user for the controls of the dialog: control name to level.
	 */
	public HashMap<String, Integer> getAccessRights(long userID, String dialogCode) throws ServerArchipelException {
		HashMap<String, Integer> rights = new HashMap<>();
		// The mapper is used only to fill the map and the returned list is dropped; with no order
		// by, if two rows share a control name, which level remains is not fixed.
		SqlRunner.list("select A.CONTROLNAME, R.ACCESSLEVEL from USERACCESSRIGHTSLIST R "
				+ "join ACCESSRIGHTSLIST A on A.ACCESSRIGHTSLIST_ID = R.ACCESSRIGHTSLIST_ID "
				+ "join DIALOGS D on D.DIALOG_ID = A.DIALOG_ID where R.OWNERSYSTEMUSER_ID = ? and D.CODE = ?",
				rs -> rights.put(rs.getString(1), rs.getInt(2)), userID, dialogCode);
		return rights;
	}

	/**
	 * The given rights of the group are taken away from its users.
	 */
	public void deleteRecordsFromUserGroup(long userGroupID, ArrayList<UserAccessRightsList> items) throws ServerArchipelException {
		for (UserAccessRightsList item : items) {
			// One delete per item, each across all users whose USERGROUP_ID is the group; an empty
			// list deletes nothing.
			SqlRunner.update("delete from USERACCESSRIGHTSLIST where ACCESSRIGHTSLIST_ID = ? and OWNERSYSTEMUSER_ID in "
					+ "(select SYSTEMUSER_ID from SYSTEMUSER where USERGROUP_ID = ?)", item.getAccessRightsListID(), userGroupID);
		}
	}

	/**
	 * The given rights of the group are given to each of its users, at the level of the group.
	 */
	public void storeRecordsFromUserGroup(long userGroupID, ArrayList<UserAccessRightsList> items) throws ServerArchipelException {
		List<Long> users = SqlRunner.list("select SYSTEMUSER_ID from SYSTEMUSER where USERGROUP_ID = ?", rs -> rs.getLong(1), userGroupID);
		// One row is created per user and item, so 3 users and 2 items give 6 rows, each with the
		// group's level and the user as parent.
		for (long userID : users) {
			for (UserAccessRightsList item : items) {
				UserAccessRightsList right = new UserAccessRightsList();
				right.setParentID(userID);
				right.setAccessRightsListID(item.getAccessRightsListID());
				right.setAccessLevel(item.getAccessLevel());
				create(right);
			}
		}
	}

}
