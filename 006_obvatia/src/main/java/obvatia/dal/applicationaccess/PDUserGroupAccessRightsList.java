/*
 * Persists a user group's general access rights in USERGROUPACCESSRIGHTSLIST as children of the
 * group, with USERGROUP_ID as the parent ID. Each row is read joined to ACCESSRIGHTSLIST for the
 * control name. It follows the same pattern as the user rights: create and store share bind, and
 * load reports an unmatched ID through the exception handler.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.UserGroupAccessRightsList;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The general access rights of a user group: per access right (a control of a dialog) the level the group has. Its
 * users get them copied (PDUserAccessRightsList).
 */
@Repository
public class PDUserGroupAccessRightsList extends PDPOChild<UserGroupAccessRightsList> {

	/**
	 * Unlike the user rights, the table has no SYSTEMUSER_ID or TIMESTAMP column, so the writer
	 * and time of a change are not recorded.
	 */
	private static final String SELECT = "select G.USERGROUPACCESSRIGHTSLIST_ID, G.USERGROUP_ID, G.ACCESSRIGHTSLIST_ID, A.CONTROLNAME, G.ACCESSLEVEL from USERGROUPACCESSRIGHTSLIST G join ACCESSRIGHTSLIST A on A.ACCESSRIGHTSLIST_ID = G.ACCESSRIGHTSLIST_ID";

	public PDUserGroupAccessRightsList() {
		super("insert into USERGROUPACCESSRIGHTSLIST (USERGROUPACCESSRIGHTSLIST_ID, USERGROUP_ID, ACCESSRIGHTSLIST_ID, ACCESSLEVEL) values (" + getParams(4) + ")",
				"update USERGROUPACCESSRIGHTSLIST set USERGROUP_ID = ?, ACCESSRIGHTSLIST_ID = ?, ACCESSLEVEL = ? where USERGROUPACCESSRIGHTSLIST_ID = ?",
				"delete from USERGROUPACCESSRIGHTSLIST where USERGROUPACCESSRIGHTSLIST_ID = ?");
		REMOVE_ALL = "delete from USERGROUPACCESSRIGHTSLIST where USERGROUP_ID = ?";
	}

	/**
	 * Columns in SELECT order are ID, group, right, control name and level; read returns obj so it
	 * can serve as a row mapper.
	 */
	private static UserGroupAccessRightsList read(ResultSet rs, UserGroupAccessRightsList obj) throws SQLException {
		int index = 1;
		obj.setID(rs.getLong(index++));
		obj.setParentID(rs.getLong(index++));
		obj.setAccessRightsListID(rs.getLong(index++));
		obj.setControlName(rs.getString(index++));
		obj.setAccessLevel(rs.getInt(index));
		obj.setDbFlag(' ');
		return obj;
	}

	@Override
	public void load(UserGroupAccessRightsList obj) throws ServerArchipelException {
		// Because read returns obj, null means no row; the error carries vendor code 1403, as
		// store's does.
		if (SqlRunner.first(SELECT + " where G.USERGROUPACCESSRIGHTSLIST_ID = ?", rs -> read(rs, obj), obj.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	/**
	 * A group may have no general access rights: removing none is no error.
	 */
	@Override
	public void removeAll(long parentID) throws ServerArchipelException {
		removeAll(parentID, false);
	}

	@Override
	public List<UserGroupAccessRightsList> loadAll(long parentID) throws ServerArchipelException {
		// Sorted by control name; a group with no rights gives an empty list.
		return SqlRunner.list(SELECT + " where G.USERGROUP_ID = ? order by A.CONTROLNAME", rs -> read(rs, new UserGroupAccessRightsList()), parentID);
	}

	@Override
	protected long create(PreparedStatement stmt, long parentID, UserGroupAccessRightsList obj, long sysUserID) throws Exception {
		// Parameter 1 of the insert is the new ID, so bind fills 2 to 4.
		long id = getTableNextID(Transaction.getConnection(), "USERGROUPACCESSRIGHTSLIST");
		obj.setID(id);
		obj.setParentID(parentID);
		stmt.setLong(1, id);
		bind(stmt, parentID, obj, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long parentID, UserGroupAccessRightsList obj, long sysUserID) throws Exception {
		// sysUserID is unused because no column takes it; bind fills 1 to 3 and returns 4 for the
		// where ID.
		stmt.setLong(bind(stmt, parentID, obj, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, long parentID, UserGroupAccessRightsList obj, int index) throws SQLException {
		stmt.setLong(index++, parentID);
		stmt.setLong(index++, obj.getAccessRightsListID());
		stmt.setInt(index++, obj.getAccessLevel());
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((UserGroupAccessRightsList) po).getParentID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "UserGroupAccessRightsList " + po.getID();
	}
}
