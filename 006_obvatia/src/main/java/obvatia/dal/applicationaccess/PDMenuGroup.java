/*
 * Loads and saves the groups of a menu, with their descriptions and items, and stores what each
 * user group may see of them. loadAll reads a menu's groups in sequence order, gives each its
 * descriptions through the description helper, and then gives each its items from loadItems.
 * getMenuGroupsPerUserGroup marks the loaded groups and items from the two access tables.
 * updateMenuGroupsPerUserGroup writes those marks back, keeping a row only for a hidden group or
 * for a hidden or read-only item. The insert, update and delete statements go to the base class,
 * and create and store bind their placeholders.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.PersistentObject;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PDPOChild;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The groups of a menu and their items (the dialogs). A user group does not see a menu group that
 * has a MENUGROUPSPERUSERGROUP row for it, and sees a menu item as ACCESSRIGHTSPERUSERGROUP says
 * (hidden or read only); without a row it sees the item normally.
 */
@Repository
public class PDMenuGroup extends PDPOChild<MenuGroup> {

	/**
	 * Helper for the description rows of the groups; postConstruct points it at MENUGROUP_DESC
	 * before it is used.
	 */
	@Autowired
	private DescriptionObjectPDHelper pdDescriptionObject;

	public PDMenuGroup() {
		// The placeholder order of these statements must match the bindings in create and store
		// below.
		super("insert into MENUGROUP (MENUGROUP_ID, MENU_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?, ?)",
				"update MENUGROUP set MENU_ID = ?, SEQUENCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MENUGROUP_ID = ?",
				"delete from MENUGROUP where MENUGROUP_ID = ?");
		// Deletes every group of one menu, keyed by the parent menu ID.
		REMOVE_ALL = "delete from MENUGROUP where MENU_ID = ?";
	}

	@PostConstruct
	public void postConstruct() {
		// Spring runs this after injection, so the helper is set here and is initialized before
		// any description is loaded or stored.
		pdDescriptionObject.initialize("MENUGROUP_DESC");
	}

	@Override
	public void load(MenuGroup group) throws ServerArchipelException {
		// Fills the given group in place, and the menu is only a Menu holding the ID. A null from
		// first means no row matched, and an SQLException with vendor code 1403 is then passed to
		// the exception handler.
		if (SqlRunner.first("select MENU_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUGROUP where MENUGROUP_ID = ?", rs -> {
			group.setMenu(new Menu(rs.getLong(1)));
			group.setSequenceNumber(rs.getInt(2));
			group.setSystemUserID(rs.getLong(3));
			group.setTimestamp(rs.getTimestamp(4));
			return group;
		}, group.getID()) == null) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	@Override
	public List<MenuGroup> loadAll(long menuID) throws ServerArchipelException {
		// Ordering by MENUGROUP_ID after SEQUENCE keeps groups with the same sequence in a stable
		// order.
		List<MenuGroup> groups = SqlRunner.list("select MENUGROUP_ID, SEQUENCE, SYSTEMUSER_ID, TIMESTAMP from MENUGROUP where MENU_ID = ? "
				+ "order by SEQUENCE, MENUGROUP_ID", rs -> {
					MenuGroup group = new MenuGroup(rs.getLong(1));
					group.setMenu(new Menu(menuID));
					group.setSequenceNumber(rs.getInt(2));
					group.setSystemUserID(rs.getLong(3));
					group.setTimestamp(rs.getTimestamp(4));
					// Loaded groups start with dbFlag ' ' and dbUserFlag 'X', the same values
					// loadItems gives items; getMenuGroupsPerUserGroup later sets 'U' on hidden
					// groups.
					group.setDbFlag(' ');
					group.setDbUserFlag('X');
					group.setVisible(true);
					return group;
				}, menuID);
		// Each group costs one description query and one item query, so a menu with 3 groups takes
		// 7 queries in all.
		for (MenuGroup group : groups) {
			try {
				// The descriptions are copied into a new list before they are set on the group.
				group.setAllDescriptions(new ArrayList<>(pdDescriptionObject.loadDescriptions(group.getID())));
			} catch (SQLException e) {
				ExceptionHandlerServer.handle(e);
			}
			group.setMenuItems(loadItems(group));
		}
		return groups;
	}

	private List<MenuItem> loadItems(MenuGroup group) throws ServerArchipelException {
		// The inner join leaves out any item whose DIALOG_ID has no DIALOGS row, and each item
		// gets a Dialogs holding only the ID and code.
		return SqlRunner.list("select I.MENUITEM_ID, I.SEQUENCE, I.DIALOG_ID, D.CODE from MENUITEM I join DIALOGS D on D.DIALOG_ID = I.DIALOG_ID "
				+ "where I.MENUGROUP_ID = ? order by I.SEQUENCE, I.MENUITEM_ID", rs -> {
					MenuItem item = new MenuItem(rs.getLong(1));
					item.setSequenceNumber(rs.getInt(2));
					Dialogs dialog = new Dialogs(rs.getLong(3));
					dialog.setCode(rs.getString(4));
					item.setDialogs(dialog);
					// Every item points back to the same group object it is loaded for.
					item.setMenuGroup(group);
					item.setVisible(true);
					item.setDbFlag(' ');
					item.setDbUserFlag('X');
					return item;
				}, group.getID());
	}

	/**
	 * Gives each menu its groups with their items.
	 */
	public void fillAllMenuGroupsPerMenu(List<Menu> menus) throws ServerArchipelException {
		for (Menu menu : menus) {
			// One loadAll per menu, and the result replaces the menu's current groups.
			menu.setMenuGroups(new ArrayList<>(loadAll(menu.getID())));
		}
	}

	/**
	 * Marks the groups and items as the user group sees them.
	 */
	public void getMenuGroupsPerUserGroup(long userGroupID, List<MenuGroup> menuGroups) throws ServerArchipelException {
		// A row in MENUGROUPSPERUSERGROUP marks a group as hidden for the user group; a group
		// without a row is visible.
		List<Long> hiddenGroups = SqlRunner.list("select MENUGROUP_ID from MENUGROUPSPERUSERGROUP where USERGROUP_ID = ?", rs -> rs.getLong(1),
				userGroupID);
		for (MenuGroup group : menuGroups) {
			boolean hidden = hiddenGroups.contains(group.getID());
			group.setVisible(!hidden);
			group.setDbUserFlag(hidden ? 'U' : 'X');
			// A group without loaded items only gets its own visibility set.
			if (group.getMenuItems() == null) {
				continue;
			}
			for (MenuItem item : group.getMenuItems()) {
				// One query per item. When an item has no row, it keeps the values it already has,
				// which are visible with flag 'X' as loadItems set them.
				SqlRunner.first("select VISIBLE, READONLY from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ?", rs -> {
					// Only 'N' hides the item, and any other VISIBLE value, null included, leaves
					// it visible; only 'Y' makes it read only. Example: a row ('N', 'N') gives a
					// hidden, editable item with flag 'U'.
					item.setVisible(!"N".equals(rs.getString(1)));
					item.setReadOnly("Y".equals(rs.getString(2)));
					item.setDbUserFlag('U');
					return item;
				}, userGroupID, item.getID());
			}
		}
	}

	/**
	 * Stores what the user group sees of the groups and items: a hidden group gets a row, a
	 * visible one none; an item that is hidden or read only gets a row, a normal one none.
	 */
	public ArrayList<MenuGroup> updateMenuGroupsPerUserGroup(long userGroupID, List<MenuGroup> menuGroups) throws ServerArchipelException {
		// A null list writes nothing and returns null.
		if (menuGroups == null) {
			return null;
		}
		// All rows inserted by this call share this one timestamp.
		Timestamp now = Timestamp.valueOf(LocalDateTime.now());
		for (MenuGroup group : menuGroups) {
			// The old row is deleted first, so each group ends with exactly one row when hidden
			// and with none when visible.
			SqlRunner.update("delete from MENUGROUPSPERUSERGROUP where USERGROUP_ID = ? and MENUGROUP_ID = ?", userGroupID, group.getID());
			if (!group.isVisible()) {
				SqlRunner.update("insert into MENUGROUPSPERUSERGROUP (USERGROUP_ID, MENUGROUP_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)",
						userGroupID, group.getID(), getSysUserID(), now);
			}
			// The flag now matches what getMenuGroupsPerUserGroup would read back for this group.
			group.setDbUserFlag(group.isVisible() ? 'X' : 'U');
			if (group.getMenuItems() == null) {
				continue;
			}
			for (MenuItem item : group.getMenuItems()) {
				SqlRunner.update("delete from ACCESSRIGHTSPERUSERGROUP where USERGROUP_ID = ? and MENUITEM_ID = ?", userGroupID, item.getID());
				// Only items that differ from the default get a row. Examples: visible and read
				// only is stored as ('Y', 'Y'); hidden and editable is stored as ('N', 'N');
				// visible and editable gets no row.
				boolean special = !item.isVisible() || item.isReadOnly();
				if (special) {
					SqlRunner.update("insert into ACCESSRIGHTSPERUSERGROUP (USERGROUP_ID, MENUITEM_ID, VISIBLE, READONLY, SYSTEMUSER_ID, TIMESTAMP) "
							+ "values (?, ?, ?, ?, ?, ?)", userGroupID, item.getID(), item.isVisible() ? "Y" : "N", item.isReadOnly() ? "Y" : "N",
							getSysUserID(), now);
				}
				item.setDbUserFlag(special ? 'U' : 'X');
			}
		}
		// A new list holding the same group objects, which now carry the updated flags.
		return new ArrayList<>(menuGroups);
	}

	@Override
	protected long create(PreparedStatement stmt, long menuID, MenuGroup group, long sysUserID) throws Exception {
		// The next ID of the table is taken on the transaction's connection and set on the group
		// before the insert, so the caller sees it.
		long id = getTableNextID(Transaction.getConnection(), "MENUGROUP");
		group.setID(id);
		stmt.setLong(1, id);
		stmt.setLong(2, menuID);
		stmt.setInt(3, group.getSequenceNumber());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// Descriptions are stored under the new ID after the group row exists.
		pdDescriptionObject.storeDescriptions(id, sysUserID, group.getAllDescriptions());
		return id;
	}

	@Override
	protected void store(PreparedStatement stmt, long menuID, MenuGroup group, long sysUserID) throws Exception {
		stmt.setLong(1, menuID);
		stmt.setInt(2, group.getSequenceNumber());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, group.getID());
		// No updated row means there is no group with this ID. The exception stops the method
		// before the descriptions are written.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
		pdDescriptionObject.storeDescriptions(group.getID(), sysUserID, group.getAllDescriptions());
	}

	@Override
	protected long getParentID(PersistentObject po) {
		// Needs the group's menu to be set, because its ID is the parent key.
		return ((MenuGroup) po).getMenu().getID();
	}

	@Override
	protected String getErrorMessage(PersistentObject po) {
		return "MenuGroup " + po.getID();
	}
}
