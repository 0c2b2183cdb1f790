/*
 * Saves the items of menu groups, where each MENUITEM row links a group to a dialog, and answers
 * two lookups: the item IDs per dialog code, and whether a user group has an item read only.
 * create and store share bind, which sets the five data columns in the order used both by the
 * insert, after the ID, and by the update, before the WHERE ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The items of a menu group: each opens a dialog.
 */
@Repository
public class PDMenuItem extends PDPOChild<MenuItem> {

	public PDMenuItem() {
		super("insert into MENUITEM (MENUITEM_ID, MENUGROUP_ID, DIALOG_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?, ?)",
				"update MENUITEM set MENUGROUP_ID = ?, DIALOG_ID = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUITEM_ID = ?",
				"delete from MENUITEM where MENUITEM_ID = ?");
		// Deletes every item of one menu group.
		REMOVE_ALL = "delete from MENUITEM where MENUGROUP_ID = ?";
	}

	@Override
	public void load(MenuItem item) throws ServerArchipelException {
		// Fills the item in place with a group and a dialog that hold only their IDs. A null from
		// first means no row, which becomes a 1403 SQLException for the handler.
		if (SqlRunner.first("select MENUGROUP_ID, DIALOG_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUITEM where MENUITEM_ID = ?", rs -> {
			item.setMenuGroup(new MenuGroup(rs.getLong(1)));
			item.setDialogs(new Dialogs(rs.getLong(2)));
			item.setSequenceNumber(rs.getInt(3));
			item.setSystemUserID(rs.getLong(4));
			item.setTimestamp(rs.getTimestamp(5));
			return item;
		}, item.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	/**
	 * The given menu items grouped by the code of their dialog.
	 */
	public Map<String, List<Long>> getMenuItemIDsPerDialogCode(List<Long> menuItemIDs) throws ServerArchipelException {
		Map<String, List<Long>> itemsPerDialog = new HashMap<>();
		// A null or empty list returns an empty map without running a query.
		if (menuItemIDs == null || menuItemIDs.isEmpty()) {
			return itemsPerDialog;
		}
		// The condition is built for as many IDs as given and is bound with the IDs in list order.
		// IDs with no item or no joined dialog are simply missing from the map. Example: items 5
		// and 6 on dialog A and item 7 on dialog B give {A=[5, 6], B=[7]}.
		SqlRunner.list("select D.CODE, I.MENUITEM_ID from MENUITEM I join DIALOGS D on D.DIALOG_ID = I.DIALOG_ID where "
				+ prepareConditionsForSqlInSplitted("I.MENUITEM_ID", menuItemIDs.size()), rs -> itemsPerDialog
						.computeIfAbsent(rs.getString(1), code -> new java.util.ArrayList<>()).add(rs.getLong(2)), menuItemIDs.toArray());
		return itemsPerDialog;
	}

	public boolean isMenuItemReadOnly(long userGroupID, long menuItemID) throws ServerArchipelException {
		// True only when a row exists with READONLY 'Y'; an item without a row counts as not read
		// only.
		return SqlRunner.exists("select 1 from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ? and READONLY = 'Y'", userGroupID,
				menuItemID);
	}

	@Override
	protected long create(PreparedStatement stmt, long menuGroupID, MenuItem item, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "MENUITEM");
		item.setID(id);
		stmt.setLong(1, id);
		bind(stmt, menuGroupID, item, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long menuGroupID, MenuItem item, long sysUserID) throws Exception {
		// bind starts at 1 and returns 6, the placeholder for the WHERE ID.
		stmt.setLong(bind(stmt, menuGroupID, item, sysUserID, 1), item.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds five columns from index on and returns the index after the last one. From create it
	 * starts at 2 and returns 7, and from store it starts at 1 and returns 6.
	 */
	private static int bind(PreparedStatement stmt, long menuGroupID, MenuItem item, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, menuGroupID);
		// The item must have its dialog set.
		stmt.setLong(index++, item.getDialogs().getID());
		stmt.setInt(index++, item.getSequenceNumber());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	protected long getParentID(PersistentObject po) {
		return ((MenuItem) po).getMenuGroup().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "MenuItem " + po.getID();
	}
}
