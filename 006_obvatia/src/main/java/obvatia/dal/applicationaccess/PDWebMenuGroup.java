/*
 * Persists web menu groups in WEBMENUGROUP through the PersistenceDelegate statements set in the
 * constructor, together with their descriptions and dialogs. Descriptions go through a
 * DescriptionObjectPDHelper bound to WEBMENUGROUP_DESC after construction. loadDetails reads them
 * along with the group's dialogs, and actionsAfterStorePO writes them after the group row is
 * stored. Order is kept in SEQUENCENUMBER, which getCollection sorts by. It can be renumbered for
 * all groups, or on update for the dialogs of one group.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.WebMenuGroup;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The groups of the web portal menu, each with its dialogs and a description per language.
 */
@Repository
public class PDWebMenuGroup extends PersistenceDelegate<WebMenuGroup> {

	private static final String SELECT = "select WEBMENUGROUP_ID, FACTORYDESCRIPTION, REMARK, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP from WEBMENUGROUP";

	public PDWebMenuGroup() {
		CREATE = "insert into WEBMENUGROUP (WEBMENUGROUP_ID, FACTORYDESCRIPTION, REMARK, SEQUENCENUMBER, ACTIVE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WEBMENUGROUP set FACTORYDESCRIPTION = ?, REMARK = ?, SEQUENCENUMBER = ?, ACTIVE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUGROUP_ID = ?";
		LOAD = SELECT + " where WEBMENUGROUP_ID = ?";
		REMOVE = "delete from WEBMENUGROUP where WEBMENUGROUP_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebMenuGroup obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, WebMenuGroup obj) throws SQLException {
		int index = 2;
		obj.setFactoryDescription(rs.getString(index++));
		obj.setRemark(rs.getString(index++));
		obj.setSequenceNumber(rs.getInt(index++));
		// Only the exact text Y counts as active; N, any other value or NULL reads as inactive,
		// and bind writes back Y or N.
		obj.setActive("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public long create(PreparedStatement stmt, WebMenuGroup obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBMENUGROUP");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebMenuGroup obj, long sysUserID) throws Exception {
		// bind fills the six columns at 1 to 6 and returns 7, the WEBMENUGROUP_ID placeholder of
		// STORE; an update that hits no row raises code 1403.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WebMenuGroup obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getFactoryDescription());
		stmt.setString(index++, obj.getRemark());
		stmt.setInt(index++, obj.getSequenceNumber());
		stmt.setString(index++, obj.isActive() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<WebMenuGroup> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Groups are listed in menu order by SEQUENCENUMBER.
		return query(sc, "SEQUENCENUMBER");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<WebMenuGroup> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<WebMenuGroup> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria the WHERE clause is omitted and all groups are returned; orderBy is
			// pasted in as text, so only a column name may be passed.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				WebMenuGroup obj = new WebMenuGroup(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Helper for the description table; it is initialized with its table name by postConstruct
	 * before it is used.
	 */
	@Autowired
	private DescriptionObjectPDHelper pdDescriptionObject;
	/**
	 * Used by loadDetails to load the group's dialogs and by updateWebMenuGroup to renumber them.
	 */
	private PDWebMenuDialog pdWebMenuDialog;

	/**
	 * Runs after injection, because the helper field is not yet set while the constructor runs.
	 */
	@PostConstruct
	public void postConstruct() {
		pdDescriptionObject.initialize("WEBMENUGROUP_DESC");
	}

	@Override
	public void loadDetails(WebMenuGroup group) throws ServerArchipelException {
		try {
			// A SQLException from the helper is handed to the exception handler; the menu dialogs
			// are loaded afterwards.
			group.setAllDescriptions(new ArrayList<>(pdDescriptionObject.loadDescriptions(group.getID())));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		group.setAllMenuDialogs(pdWebMenuDialog.loadAll(group.getID()));
	}

	@Override
	protected void actionsAfterStorePO(WebMenuGroup group) throws ServerArchipelException {
		try {
			// Descriptions are written after the group row, so they refer to a stored group ID;
			// the system user comes from getSysUserID.
			pdDescriptionObject.storeDescriptions(group.getID(), getSysUserID(), group.getAllDescriptions());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
	}

	public WebMenuGroup getWebMenuGroup(long webMenuGroupID) throws ServerArchipelException {
		// Builds an object holding only the ID and lets load fill in the rest.
		WebMenuGroup group = new WebMenuGroup(webMenuGroupID);
		load(group);
		return group;
	}

	/**
	 * Stores the group; with updateSequences also the order of its dialogs.
	 */
	public void updateWebMenuGroup(PersistentObject po, boolean updateSequences) throws ServerArchipelException {
		WebMenuGroup group = (WebMenuGroup) po;
		// The group is stored before the dialog order. The dialogs are renumbered only when
		// updateSequences is set and the group has a dialog list.
		store(group);
		if (updateSequences && group.getAllMenuDialogs() != null) {
			try {
				pdWebMenuDialog.updateAllWebMenuDialogsSequences(group.getAllMenuDialogs());
			} catch (Exception e) {
				ExceptionHandlerServer.handle(e);
			}
		}
	}

	/**
	 * The groups get the order of the list.
	 */
	public void updateAllWebMenuGroupsSequences(List<? extends PersistentObject> groups) throws ServerArchipelException {
		// Numbers start at 1 in list order: for groups [7, 3], group 7 gets 1 and group 3 gets 2.
		// Groups not in the list keep their number, and each update also sets the system user and
		// the current time.
		int sequence = 1;
		for (PersistentObject group : groups) {
			SqlRunner.update("update WEBMENUGROUP set SEQUENCENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBMENUGROUP_ID = ?",
					sequence++, getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), group.getID());
		}
	}

}
