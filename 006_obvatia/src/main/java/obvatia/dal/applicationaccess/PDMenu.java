/*
 * Reads and writes application menus and their per-user-group assignments in MENU,
 * MENUSPERUSERGROUP and the related menu-group, menu-item and dialog tables, and builds menu trees
 * for the UI and for versioned REST DTOs. Single-menu create, load and store bind values into
 * statements built from the SQL set in the constructor, store descriptions through the helper
 * bound to MENU_DESC, then cascade to menu groups by their DB flag. Tree builders either query
 * menus and let PDMenuGroup attach groups, or flatten menu, group, item and dialog into one
 * ordered result set and rebuild the hierarchy row by row, caching each dialog once per call.
 * Statements use the connection from Transaction, close their resources in finally blocks and pass
 * errors to ExceptionHandlerServer.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.DescriptionObject;
import obvatia.bl.PersistentObject;
import obvatia.bl.ServerMgr;
import obvatia.bl.applicationaccess.Dialogs;
import obvatia.bl.applicationaccess.Menu;
import obvatia.bl.applicationaccess.MenuGroup;
import obvatia.bl.applicationaccess.MenuItem;
import obvatia.bl.customer.Language;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.DescriptionObjectPDHelper;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.DialogNotFoundException;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.rest.client.dtos.MenuDTO;
import obvatia.rest.client.dtos.MenuGroupDTO;
import obvatia.rest.client.dtos.MenuItemDialogDTO;
import obvatia.util.SelectionCriteria;

import jakarta.annotation.PostConstruct;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class PDMenu extends PersistenceDelegate<Menu>   {

	/**
	 * Supplies the plant's dialog list and fills dialog details while the user-group tree is
	 * built.
	 */
	private ServerMgr serverMgr;
	/**
	 * Its server session gives the laundry language, the second choice for every description
	 * lookup below.
	 */
	private ServerSessionMgr serverSessionMgr;
	/**
	 * Returns the menus assigned to a user group with their default flag; getMenusPerUserGroup
	 * appends an IN condition on MENU_ID to it.
	 */
	private static final String LOAD_USERMENU = "select MENU_ID, DEFAULTMENU from MENUSPERUSERGROUP where USERGROUP_ID = ? ";
	/**
	 * Column order here fixes the bind order in createMenusPerUserGroup: user group, menu, default
	 * flag, system user, timestamp.
	 */
	private static final String CREATE_USERMENU = "insert into MENUSPERUSERGROUP" + 
												  " ( USERGROUP_ID,MENU_ID,DEFAULTMENU,SYSTEMUSER_ID,TIMESTAMP)" + 
												  " values (" + getParams(5) + ")"; 
	/**
	 * The three SET values come before the two key values, which is the order
	 * storeMenusPerUserGroup binds them in.
	 */
	private static final String STORE_USERMENU = "update MENUSPERUSERGROUP set DEFAULTMENU=?,SYSTEMUSER_ID=?,TIMESTAMP=? where USERGROUP_ID=? and MENU_ID=? ";
	/**
	 * Removes one assignment; removeMenusPerUserGroup treats zero deleted rows as an error.
	 */
	private static final String REMOVE_USERMENU = "delete from MENUSPERUSERGROUP where USERGROUP_ID=? and MENU_ID=? ";
	
	/**
	 * Loads, flags and updates the menu groups under each menu; the tree, user-group and update
	 * methods delegate group work to it.
	 */
	private PDMenuGroup  pdMenuGroup;

	/**
	 * Reads and writes the per-language descriptions of a menu, keyed by menu ID.
	 */
	private final DescriptionObjectPDHelper pdDescr;
	
	@Autowired
	public PDMenu(DescriptionObjectPDHelper pdDescriptionObject) {
		pdDescr = pdDescriptionObject;
		
		// store, loadInfo and create receive statements already prepared, so each placeholder
		// order here must match the positions they bind; STORE, for example, ends with menu_id,
		// which store binds at position 5.
		REMOVE = "delete from MENU where menu_id = ? ";
		CREATE = "insert into MENU (menu_id, sequence, plant_id, systemuser_id, timestamp) values (?, ?, ?, ?, ?)";
		LOAD = "select menu_id, sequence, plant_id, systemuser_id, timestamp from MENU where menu_id = ? ";
		STORE = "update MENU set sequence = ?, plant_id = ?, systemuser_id = ?, timestamp = ? where menu_id = ? ";
	}

	/**
	 * Binds the description helper to the MENU_DESC table.
	 */
	@PostConstruct()
	public void postConstruct() {
		pdDescr.initialize("MENU_DESC");
	}
	
	/**
	 * Updates one MENU row and then its descriptions; positions follow STORE: sequence, plant,
	 * system user, current time, and the menu ID last for the WHERE clause.
	 */
	public void store(PreparedStatement stmt, Menu obj, long sysUserID) throws Exception {
		Menu menu = obj;
		stmt.setLong(1, menu.getSequenceNumber());
		stmt.setLong(2, menu.getPlantID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(5, obj.getID());

		// Zero affected rows means no MENU row has this ID; the SQLException is raised before
		// descriptions are written, so they are left unchanged.
		int rows = stmt.executeUpdate();
		if (rows == 0) throw new SQLException("", "", 1403);

		pdDescr.storeDescriptions(menu.getID(), sysUserID, menu.getAllDescriptions());
	}

	/**
	 * Cascades to the menu's groups once the menu row is written, handing over the menu's ID so
	 * each group points at it.
	 */
	protected void actionsAfterStorePO(Menu obj) throws ServerArchipelException {
		Menu menu = obj;
		storeMenuGroups(menu.getID(), menu.getMenuGroups());
	}

	/**
	 * Loads all MENU rows of all plants, in no set order, each with its descriptions fetched by a
	 * separate helper call.
	 */
	public ArrayList getCollection(SelectionCriteria obj) throws ServerArchipelException {
		ArrayList dataArray = new ArrayList();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M " ;
		try {
			stmt = con.prepareStatement(sqlStatement);
			rs = stmt.executeQuery();

			while (rs.next()) {
				Menu menu = new Menu();
				menu.setID(rs.getLong(1));
				menu.setSequenceNumber(rs.getInt(2));
				menu.setPlantID(rs.getLong(3));
				menu.setAllDescriptions(pdDescr.loadDescriptions(menu.getID()));
				dataArray.add(menu);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dataArray;
	}

	/**
	 * Fills an existing menu from its MENU row and marks it with DB flag 'U'; a missing row raises
	 * SQLException before descriptions are loaded.
	 */
	public void loadInfo(PreparedStatement stmt, Menu obj) throws Exception {
		Menu menu = obj;
		stmt.setLong(1, menu.getID());

		ResultSet rs = stmt.executeQuery();
		if (rs.next()) {
			// Reading starts at column 2 because column 1 is the menu_id already bound as the key.
			int idx = 2;
			menu.setSequenceNumber(rs.getInt(idx++));
			menu.setPlantID(rs.getLong(idx++));
			menu.setSystemUserID(rs.getLong(idx++));
			menu.setTimestamp(rs.getTimestamp(idx++));
			menu.setDbFlag('U');
		} else throw new SQLException("", "", 1403);
		menu.setAllDescriptions(pdDescr.loadDescriptions(menu.getID()));
	}

	/**
	 * Takes the next MENU ID from getTableNextID and writes it into the object before the insert,
	 * so the descriptions and the later group cascade use it; the same ID is returned.
	 */
	public long create(PreparedStatement stmt, Menu obj, long sysUserID) throws Exception {
		Menu menu = obj;
		long id = 0;
		id = getTableNextID(Transaction.getConnection(), "MENU");
		stmt.setLong(1, id);
		obj.setID(id);
		stmt.setLong(2, menu.getSequenceNumber());
		stmt.setLong(3, menu.getPlantID());
		stmt.setLong(4, sysUserID);
		stmt.setTimestamp(5, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		// Descriptions are stored only after the row exists, keyed by the new ID.
		pdDescr.storeDescriptions(menu.getID(), sysUserID, menu.getAllDescriptions());
		return id;
	}

	/**
	 * A new menu's groups go through the same path as those of an updated one; each group's own DB
	 * flag decides insert, update or delete.
	 */
	protected void actionsAfterCreatePO(Menu obj) throws ServerArchipelException {
		actionsAfterStorePO(obj);
	}

	/**
	 * Builds the plant's full tree, marks which menus the user group has, then prunes; the order
	 * matters because pruning keys on the 'U' user flags that getMenusPerUserGroup sets.
	 */
	public List<Menu> getCollectionPerSystemUser(long userGroupID, long plantID) throws ServerArchipelException {
		List<Menu> dataArray = new ArrayList<>();
		try {
			dataArray = getMenuTree(plantID);
			dataArray = getMenusPerUserGroup(userGroupID, dataArray);
			removeRestrictedMenuItemForMenuGroup(dataArray);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}
		return dataArray; 
	}

	/**
	 * Removes in place: menus without user flag 'U', then, inside kept menus, groups and items
	 * flagged 'U' but not visible. Each removal steps the index back so the element that slides
	 * into the freed slot is checked; removing index 2 of five puts the former index 3 at 2, which
	 * the next pass reads.
	 */
	private void removeRestrictedMenuItemForMenuGroup(List<Menu> dataArray) {
		for (int i = 0; i < dataArray.size(); i++) {
			Menu m = dataArray.get(i);
			// Menus still at 'X' from getMenuTree have no MENUSPERUSERGROUP row for this group,
			// and their groups are never visited.
			if (m.getDbUserFlag() != 'U') {
				dataArray.remove(i--);
			} else {
				List<MenuGroup> mgs = m.getMenuGroups();
				for (int j = 0; j < mgs.size(); j++) {
					MenuGroup mg = mgs.get(j);
					// A group or item not flagged 'U' stays whatever its visibility; only 'U'
					// together with isVisible false removes it, and items of a removed group are
					// not examined.
					if ((mg.getDbUserFlag() == 'U') && (!mg.isVisible())) {
						mgs.remove(j--);
					} else {
						List<MenuItem> mis = mg.getMenuItems();
						for (int k = 0; k < mis.size(); k++) {
							MenuItem mi = mis.get(k);
							if ((mi.getDbUserFlag() == 'U') && (!mi.isVisible())) {
								mis.remove(k--);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loads a plant's menus in SEQUENCE order with descriptions, marks each as existing (DB flag
	 * 'U') but not yet assigned to a user group (user flag 'X'), then lets PDMenuGroup attach
	 * groups to all of them in one call.
	 */
	public List<Menu> getMenuTree(long plantID) throws ServerArchipelException {
		List<Menu> dataArray = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement ="select M.MENU_ID, M.SEQUENCE, M.PLANT_ID from MENU M where PLANT_ID = ? order by M.SEQUENCE";
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				Menu menu = new Menu();
				menu.setID(rs.getLong(1));
				menu.setSequenceNumber(rs.getInt(2));
				menu.setPlantID(rs.getLong(3));
				menu.setDbFlag('U');
				menu.setDbUserFlag('X');
				menu.setAllDescriptions(pdDescr.loadDescriptions(menu.getID()));
				dataArray.add(menu);
			}

			// A plant without menus skips the group fill.
			if (!dataArray.isEmpty()) {
				pdMenuGroup.fillAllMenuGroupsPerMenu(dataArray);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}

		return dataArray;
	}

	/**
	 * Passing -1 as the menu to search leaves the MENU_ID filter out of both the query text and
	 * its bindings.
	 */
	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID) throws ServerArchipelException {
		return getMenuTreeForUserGroup(userGroupID, plantID, -1);
	}

	/**
	 * Builds the menu, group, item and dialog tree a user group sees from one flat query whose
	 * rows arrive sorted by menu, then group, then item sequence. Descriptions come in the user's
	 * menu language with the laundry language as fallback; a menu ID other than -1 narrows the
	 * result to that menu.
	 */
	public ArrayList<Menu> getMenuTreeForUserGroup(long userGroupID, long plantID, long menuToSearchID) throws ServerArchipelException {
		ArrayList<Menu> menus = new ArrayList<>();
		long menuID = -1;
		Menu menu = new Menu();
		long menuGroupID = -1;
		MenuGroup menuGroup = new MenuGroup();
		MenuItem menuItem = new MenuItem();
		long id = -1;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;

		// Language choice: the session's menu language, else its current language, else the server
		// session's; laundryLanguage also serves as the SQL fallback and labels descriptions not
		// found in userLanguage.
		Language userLanguage = getSession().getCurrentLanguageForMenu();
		Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();
		if (userLanguage == null) {
			userLanguage = getSession().getCurrentLanguage();
		}
		if (userLanguage == null) {
			userLanguage = laundryLanguage;
		}

		// -999 is the ABSADM user group, which is not restricted per user group
		String sqlStatement = "";
		if (userGroupID == -999) {
			sqlStatement = getSqlStatementForMenuTreeOfABSADMMenuGroup(menuToSearchID);
		} else {
			sqlStatement = getSqlStatementForMenuTreeOfRegularMenuGroup(menuToSearchID);
		}

		try {
			stmt = con.prepareStatement(sqlStatement);
			configureSqlStamentForMenuTree(userGroupID, plantID, menuToSearchID, stmt, userLanguage, laundryLanguage);
			rs = stmt.executeQuery();

			// licensedDialogs caches each dialog built in this call by ID, so a dialog used by
			// several items is filled from the row once and shared.
			ArrayList<Dialogs> dialogs = serverMgr.getAllDialogsPerPlant(plantID);
			HashMap<Long, Dialogs> licensedDialogs = new HashMap<>();
			// rows come ordered by menu and menu group, so a changed ID starts a new node
			while (rs.next()) {
				id = rs.getLong(1);
				// A new menu ID closes the previous menu; the guard skips the first row, when
				// menuID still holds -1 and menu is only the placeholder object.
				if (id != menuID) {
					if (menuID > 0) {
						menus.add(menu);
					}
					menu = retrieveMenuFromResultSet(id, rs, userLanguage, laundryLanguage);
					menuID = id;
				}

				id = rs.getLong(3);
				// retrieveMenuGroupFromResultSet adds the new group to the current menu itself, so
				// nothing is added here.
				if (id != menuGroupID) {
					menuGroup = retrieveMenuGroupFromResultSet(menu, id, rs, userLanguage, laundryLanguage);
					menuGroupID = id;
				}

				id = rs.getLong(4);
				// Each row yields exactly one menu item.
				MenuItem mi = retrieveMenuItemFromResultSet(menuGroup, id, rs, userLanguage, laundryLanguage);
				menuItem = mi;

				id = rs.getLong(5);
				// A cached dialog is attached directly and the item added to its group; otherwise
				// configureDialogForMenuItem builds the dialog from this row and adds the item
				// itself.
				Dialogs dialog = licensedDialogs.get(id);
				if (dialog != null) {
					menuItem.setDialogs(dialog);
					menuGroup.setMenuItem(menuItem);
				} else {
					configureDialogForMenuItem(menuGroup, menuItem, id, rs, dialogs, licensedDialogs, mi);
				}
				// Column 32 is READONLY, 'N' when no access-rights row exists for the item and
				// always 'N' for the -999 group.
				menuItem.setReadOnly("Y".equals(rs.getString(32)));
			}
			// The last menu has no following ID change, so it is added after the loop.
			menus.add(menu);

			// Descriptions of all cached dialogs are loaded in one query once the tree is
			// complete.
			fillDialogsDescriptions(licensedDialogs);
			return menus;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return new ArrayList<>();
	}

	/**
	 * Builds an item from columns 25 to 28 and 31; a null or empty description becomes '???'. The
	 * language is userLanguage when column 31 equals its ID, else the laundry language, because
	 * the query puts the laundry ID there when no user-language text exists; with user language 2
	 * and laundry 1, a value of 1 labels the text as laundry language.
	 */
	private MenuItem retrieveMenuItemFromResultSet(MenuGroup menuGroup, long menuItemID, ResultSet rs, Language userLanguage, Language laundryLanguage) throws SQLException {
		MenuItem mi = new MenuItem();
		mi.setID(menuItemID);
		mi.setSequenceNumber(rs.getInt(25));
		mi.setSystemUserID(rs.getLong(26));
		mi.setTimestamp(rs.getTimestamp(27));
		mi.setDbFlag('U');

		ArrayList<DescriptionObject> menuItemDescriptions = new ArrayList<>(1);
		DescriptionObject dObj = new DescriptionObject();
		dObj.setDbFlag('U');
		String desc = rs.getString(28);
		dObj.setDescription((desc == null || "".equals(desc)) ? "???" : desc);
		dObj.setLanguage(rs.getLong(31) == userLanguage.getID() ? userLanguage : laundryLanguage);
		menuItemDescriptions.add(dObj);
		mi.setAllDescriptions(menuItemDescriptions);

		mi.setMenuGroup(menuGroup);

		return mi;
	}

	/**
	 * Same scheme as the item builder using columns 21 to 24 and 30; it also links group and menu
	 * in both directions, which is how the caller's loop attaches groups.
	 */
	private MenuGroup retrieveMenuGroupFromResultSet(Menu menu, long menuGroupID, ResultSet rs, Language userLanguage, Language laundryLanguage) throws SQLException {
		MenuGroup mg = new MenuGroup();
		mg.setID(menuGroupID);
		mg.setSequenceNumber(rs.getInt(21));
		mg.setSystemUserID(rs.getLong(22));
		mg.setTimestamp(rs.getTimestamp(23));
		mg.setDbFlag('U');

		ArrayList<DescriptionObject> menuGroupDescriptions = new ArrayList<>(1);
		DescriptionObject dObj = new DescriptionObject();
		dObj.setDbFlag('U');
		String desc = rs.getString(24);
		dObj.setDescription((desc == null || "".equals(desc)) ? "???" : desc);
		dObj.setLanguage(rs.getLong(30) == userLanguage.getID() ? userLanguage : laundryLanguage);
		menuGroupDescriptions.add(dObj);
		mg.setAllDescriptions(menuGroupDescriptions);

		mg.setMenu(menu);
		menu.setMenuGroup(mg);

		return mg;
	}

	/**
	 * Reads the menu part of a tree row: column 2 is DEFAULTMENU ('N' for the -999 query), columns
	 * 16 to 20 and 29 give sequence, plant, audit fields, description and its language. Groups are
	 * added as later rows for this menu arrive.
	 */
	private Menu retrieveMenuFromResultSet(long menuID, ResultSet rs, Language userLanguage, Language laundryLanguage) throws SQLException {
		Menu m = new Menu();
		m.setID(menuID);
		m.setDefaultMenu("Y".equals(rs.getString(2)));
		m.setSequenceNumber(rs.getInt(16));
		m.setPlantID(rs.getLong(17));
		m.setSystemUserID(rs.getLong(18));
		m.setTimestamp(rs.getTimestamp(19));
		m.setDbFlag('U');

		ArrayList<DescriptionObject> menuDescriptions = new ArrayList<>(1);
		DescriptionObject dObj = new DescriptionObject();
		dObj.setDbFlag('U');
		String desc = rs.getString(20);
		dObj.setDescription((desc == null || "".equals(desc)) ? "???" : desc);
		dObj.setLanguage(rs.getLong(29) == userLanguage.getID() ? userLanguage : laundryLanguage);
		menuDescriptions.add(dObj);
		m.setAllDescriptions(menuDescriptions);
		return m;
	}

	/**
	 * Builds the dialog for the first item using dialogID: fillDialogInfo completes it from the
	 * plant's dialog list, then columns 6 to 15 and 33 set code, flags and audit fields. The item
	 * joins its group only after fillDialogInfo returns, so if that call throws
	 * DialogNotFoundException the message is logged, the item stays out of the group and the
	 * dialog is not cached; a later row with the same ID tries again.
	 */
	private void configureDialogForMenuItem(MenuGroup menuGroup, MenuItem menuItem, long dialogID, ResultSet rs, ArrayList<Dialogs> dialogs, HashMap<Long, Dialogs> licensedDialogs, MenuItem mi) throws Exception {
		try {
			Dialogs dialog = new Dialogs(dialogID);
			serverMgr.fillDialogInfo(dialog, dialogs);
			menuGroup.setMenuItem(mi);
			dialog.setCode(rs.getString(6));
			// Each flag is true only for exactly 'Y'; null or any other text gives false.
			dialog.setActive("Y".equals(rs.getString(7)));
			dialog.setDialogOnly("Y".equals(rs.getString(8)));
			dialog.setGridOnly("Y".equals(rs.getString(9)));
			dialog.setConfPrintPreview("Y".equals(rs.getString(10)));
			dialog.setContainerScan("Y".equals(rs.getString(11)));
			dialog.setOrPackScan("Y".equals(rs.getString(12)));
			dialog.setGarmentScan("Y".equals(rs.getString(13)));
			dialog.setResidentialItemScan("Y".equals(rs.getString(33)));
			dialog.setSystemUserID(rs.getLong(14));
			dialog.setTimestamp(rs.getTimestamp(15));

			menuItem.setDialogs(dialog);

			licensedDialogs.put(dialogID, dialog);
		} catch (DialogNotFoundException ex) {
			ExceptionHandlerServer.addToLog(ex.getMessage(), false, 2, false);
		}
	}

	/**
	 * Binds in the order the chosen query expects: six user/laundry language pairs for the three
	 * description and three language-ID columns, then plant ID and the value 10 compared to
	 * DIALOGTYPE, then the user group unless it is -999 and the menu ID unless it is -1. A regular
	 * group with one menu searched binds 16 values; the -999 group without one binds 14.
	 */
	private void configureSqlStamentForMenuTree(long userGroupID, long plantID, long menuToSearchID, PreparedStatement stmt, Language userLanguage, Language laundryLanguage) throws SQLException {
		int index = 1;
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, plantID);
		stmt.setLong(index++, 10L);
		if (userGroupID != -999L) {
			stmt.setLong(index++, userGroupID);
		}
		if (menuToSearchID != -1) {
			stmt.setLong(index, menuToSearchID);
		}
	}

	/**
	 * Joins the group's MENUSPERUSERGROUP rows to menu, group, item and dialog, limited to the
	 * plant, to dialog types other than the bound value and optionally to one menu. Groups with
	 * any MENUGROUPSPERUSERGROUP row for the user group are left out, as are items whose access
	 * rights say VISIBLE 'N'. The ORDER BY keeps rows of one menu and one group contiguous, which
	 * the row-by-row tree builder depends on.
	 */
	private String getSqlStatementForMenuTreeOfRegularMenuGroup(long menuToSearchID) {
		return getSelectSqlStatementForMenuTreeOfRegularMenuGroup() +
				"  from " + 
				"MENUSPERUSERGROUP M,\n" +
				"       MENUGROUP         MG,\n" +
				"       MENUITEM          MI,\n" +
				"       DIALOGS           D,\n" +
				"       MENU              MM\n" +
				" where M.MENU_ID = MG.MENU_ID\n" +
				"   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"   and MI.DIALOG_ID = D.DIALOG_ID\n" +
				"   and M.MENU_ID = MM.MENU_ID\n" +
				"   and MM.PLANT_ID = ?\n" +
				"   and D.DIALOGTYPE <> ?\n" +
				"   and M.USERGROUP_ID = ?\n" +
				"   and MG.MENU_ID = MM.MENU_ID\n" +
				(menuToSearchID != -1 ? " and MM.MENU_ID = ?\n" : " ") + 
				"   and not exists (select MUG.MENUGROUP_ID\n" +
				"          from MENUGROUPSPERUSERGROUP MUG\n" +
				"         where MUG.USERGROUP_ID = M.USERGROUP_ID\n" +
				"           and MUG.MENUGROUP_ID = MG.MENUGROUP_ID)\n" +
				"   and not exists (select AUG.MENUITEM_ID\n" +
				"          from ACCESSRIGHTSPERUSERGROUP AUG\n" +
				"         where AUG.USERGROUP_ID = M.USERGROUP_ID\n" +
				"           and AUG.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"           and AUG.VISIBLE = 'N')" + 
				" order by MM.SEQUENCE, M.MENU_ID, MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE";
	}

	/**
	 * Its 33 columns are read by position, so adding or moving one shifts every index used in the
	 * retrieve methods and configureDialogForMenuItem. Each description COALESCE takes the
	 * user-language text, else the laundry-language text, and each LAN column reports the user
	 * language when that text exists, else the bound laundry ID.
	 */
	private String getSelectSqlStatementForMenuTreeOfRegularMenuGroup() {
		return "select /*+index(d XPKDIALOGS) */ " +
				"distinct M.MENU_ID,\n" +
				"         M.DEFAULTMENU,\n" +
				"         MG.MENUGROUP_ID,\n" +
				"         MI.MENUITEM_ID,\n" +
				"         MI.DIALOG_ID,\n" +
				"         D.CODE,\n" +
				"         D.ACTIVE,\n" +
				"         D.DIALOGONLY,\n" +
				"         D.GRIDONLY,\n" +
				"         D.CONFPRINTPREVIEW,\n" +
				"         D.CONTAINERSCAN,\n" +
				"         D.ORPACKSCAN,\n" +
				"         D.GARMENTSCAN,\n" +
				"         D.SYSTEMUSER_ID,\n" +
				"         D.TIMESTAMP,\n" +
				"         MM.SEQUENCE,\n" +
				"         MM.PLANT_ID,\n" +
				"         MM.SYSTEMUSER_ID,\n" +
				"         MM.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENU_DESC MMD\n" +
				"                   where MMD.MENU_ID = MM.MENU_ID\n" +
				"                     and MMD.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENU_DESC MMD\n" +
				"                    where MMD.MENU_ID = MM.MENU_ID\n" +
				"                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\n" +
				"         MG.SEQUENCE,\n" +
				"         MG.SYSTEMUSER_ID,\n" +
				"         MG.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENUGROUP_DESC MGD\n" +
				"                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                     and MGD.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENUGROUP_DESC MGD\n" +
				"                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\n" +
				"         MI.SEQUENCE,\n" +
				"         MI.SYSTEMUSER_ID,\n" +
				"         MI.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENUITEM_DESC MID\n" +
				"                   where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                     and MID.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENUITEM_DESC MID\n" +
				"                    where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\n" +
				"         COALESCE((select MMD.LANGUAGE_ID\n" +
				"                    from MENU_DESC MMD\n" +
				"                   where MMD.MENU_ID = MM.MENU_ID\n" +
				"                     and MMD.LANGUAGE_ID = ?),\n" +
				"                  ?) MENULAN,\n" +
				"         COALESCE((select MGD.LANGUAGE_ID\n" +
				"                    from MENUGROUP_DESC MGD\n" +
				"                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                     and MGD.LANGUAGE_ID = ?),\n" +
				"                  ?) MENUGROUPLAN,\n" +
				"         COALESCE((select MID.LANGUAGE_ID\n" +
				"                    from MENUITEM_DESC MID\n" +
				"                   where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                     and MID.LANGUAGE_ID = ?),\n" +
				"                  ?) MENUITEMLAN,\n" +
				"         COALESCE((select A.READONLY\n" +
				"                    from ACCESSRIGHTSPERUSERGROUP A\n" +
				"                   where A.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                     and A.USERGROUP_ID = M.USERGROUP_ID),\n" +
				"                  'N') READONLY,\n" + 
				"         D.RESIDENTIALITEMSCAN\n";
	}

	/**
	 * Unlike the regular query, this one does not join MENUSPERUSERGROUP, so every menu of the
	 * plant is returned. Its ORDER BY uses menu and group ID tie-breakers, so rows of menus or
	 * groups with equal SEQUENCE values stay together.
	 */
	private String getSqlStatementForMenuTreeOfABSADMMenuGroup(long menuToSearchID) {
		// The select list matches the regular one column for column, with constants 'N' for
		// DEFAULTMENU and READONLY, so the same retrieve methods read either result.
		return "select /*+index(d XPKDIALOGS) */ " +
				"distinct MM.MENU_ID,\n" +
				"         'N',\n" +
				"         MG.MENUGROUP_ID,\n" +
				"         MI.MENUITEM_ID,\n" +
				"         MI.DIALOG_ID,\n" +
				"         D.CODE,\n" +
				"         D.ACTIVE,\n" +
				"         D.DIALOGONLY,\n" +
				"         D.GRIDONLY,\n" +
				"         D.CONFPRINTPREVIEW,\n" +
				"         D.CONTAINERSCAN,\n" +
				"         D.ORPACKSCAN,\n" +
				"         D.GARMENTSCAN,\n" +
				"         D.SYSTEMUSER_ID,\n" +
				"         D.TIMESTAMP,\n" +
				"         MM.SEQUENCE,\n" +
				"         MM.PLANT_ID,\n" +
				"         MM.SYSTEMUSER_ID,\n" +
				"         MM.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENU_DESC MMD\n" +
				"                   where MMD.MENU_ID = MM.MENU_ID\n" +
				"                     and MMD.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENU_DESC MMD\n" +
				"                    where MMD.MENU_ID = MM.MENU_ID\n" +
				"                      and MMD.LANGUAGE_ID = ?)) MENUDESC,\n" +
				"         MG.SEQUENCE,\n" +
				"         MG.SYSTEMUSER_ID,\n" +
				"         MG.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENUGROUP_DESC MGD\n" +
				"                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                     and MGD.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENUGROUP_DESC MGD\n" +
				"                    where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                      and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\n" +
				"         MI.SEQUENCE,\n" +
				"         MI.SYSTEMUSER_ID,\n" +
				"         MI.TIMESTAMP,\n" +
				"         COALESCE((select DESCRIPTION\n" +
				"                    from MENUITEM_DESC MID\n" +
				"                   where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                     and MID.LANGUAGE_ID = ?),\n" +
				"                  (select DESCRIPTION\n" +
				"                     from MENUITEM_DESC MID\n" +
				"                    where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                      and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\n" +
				"         COALESCE((select MMD.LANGUAGE_ID\n" +
				"                    from MENU_DESC MMD\n" +
				"                   where MMD.MENU_ID = MM.MENU_ID\n" +
				"                     and MMD.LANGUAGE_ID = ?),\n" +
				"                  ?) MENULAN,\n" +
				"         COALESCE((select MGD.LANGUAGE_ID\n" +
				"                    from MENUGROUP_DESC MGD\n" +
				"                   where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"                     and MGD.LANGUAGE_ID = ?),\n" +
				"                  ?) MENUGROUPLAN,\n" +
				"         COALESCE((select MID.LANGUAGE_ID\n" +
				"                    from MENUITEM_DESC MID\n" +
				"                   where MID.MENUITEM_ID = MI.MENUITEM_ID\n" +
				"                     and MID.LANGUAGE_ID = ?),\n" +
				"                  ?) MENUITEMLAN,\n" +
				"         'N' READONLY,\n" +
				"         D.RESIDENTIALITEMSCAN\n" +
				"  from MENUGROUP MG, MENUITEM MI, DIALOGS D, MENU MM\n" +
				" where MM.MENU_ID = MG.MENU_ID\n" +
				"   and MI.MENUGROUP_ID = MG.MENUGROUP_ID\n" +
				"   and MI.DIALOG_ID = D.DIALOG_ID\n" +
				"   and MM.PLANT_ID = ?\n" +
				"   and D.DIALOGTYPE <> ?\n" +
				(menuToSearchID != -1 ? " and MM.MENU_ID = ?\n" : " ") + 
				" order by MM.SEQUENCE, MM.MENU_ID, MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE";
	}

	/**
	 * Marks which of the given menus the user group has: each with a MENUSPERUSERGROUP row gets
	 * its default flag, user flag 'U' and visible true, while others keep their flags. All their
	 * groups, flattened into one list, then go to PDMenuGroup for the same marking, and the same
	 * list is returned.
	 */
	public List<Menu> getMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// One placeholder is generated per menu ID; a plant without menus adds no condition.
			stmt = con.prepareStatement(LOAD_USERMENU + (menus.isEmpty() ? "" : " and " + prepareConditionsForSqlInSplitted("MENU_ID", menus.size()))); 
			// Bind order: user group first, then one menu ID per generated placeholder, in list
			// order.
			int idx = 1;
			stmt.setLong(idx++, userGroupID);
			for (Menu menu : menus) {
				stmt.setLong(idx++, menu.getID());
			}

			rs = stmt.executeQuery();

			// Keyed by MENU_ID; the value is true only when DEFAULTMENU is 'Y'.
			Map<Long, Boolean> selectedMenus = new HashMap<>();
			while (rs.next()) {
				idx = 1;
				selectedMenus.put(rs.getLong(idx++), "Y".equals(rs.getString(idx)));
			}
			for (Menu menu : menus) {
				if (selectedMenus.containsKey(menu.getID())) {
					menu.setDefaultMenu(selectedMenus.get(menu.getID()));
					menu.setDbUserFlag('U');
					menu.setVisible(true);
				}
			}

			List<MenuGroup> menuGroupList = menus.stream()
					.flatMap(m -> m.getMenuGroups().stream())
					.collect(Collectors.toList());
			pdMenuGroup.getMenuGroupsPerUserGroup(userGroupID, menuGroupList);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return menus; 
	}

	/**
	 * Applies pending assignment changes by each menu's user flag: 'D' deletes and resets the flag
	 * to 'X', 'I' inserts and 'U' updates, both leaving 'U', and any other flag changes no row.
	 * Group changes run for every menu whatever its flag, and a null list is returned as is. Each
	 * helper commits its own statement, so rows written before a failure stay committed.
	 */
	public List<Menu> updateMenusPerUserGroup(long userGroupID, List<Menu> menus) throws ServerArchipelException {
		if (menus == null) {
			return menus;
		}

		try {
			Iterator<Menu> itm = menus.iterator();
			while (itm.hasNext()) {
				Menu menu = itm.next();
				switch (menu.getDbUserFlag()) {
				case 'D':
					removeMenusPerUserGroup(userGroupID, menu.getID());
					menu.setDbUserFlag('X');
					break;
				case 'I':
					createMenusPerUserGroup(userGroupID, menu);
					menu.setDbUserFlag('U');
					break;
				case 'U':
					storeMenusPerUserGroup(userGroupID, menu);
					menu.setDbUserFlag('U');
					break;
				}
				// The group list is replaced by what PDMenuGroup returns, so callers see its
				// updated flags.
				menu.setMenuGroups(pdMenuGroup.updateMenuGroupsPerUserGroup(userGroupID, menu.getMenuGroups()));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		}

		return menus;
	}

	/**
	 * Inserts one MENUSPERUSERGROUP row stamped with the session's system user and the current
	 * time, then commits at once.
	 */
	private void createMenusPerUserGroup(long userGroupID, PersistentObject obj) throws ServerArchipelException {
		Menu menu = (Menu) obj;
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(CREATE_USERMENU);
			int idx = 1;
			stmt.setLong(idx++, userGroupID);
			stmt.setLong(idx++, menu.getID());
			stmt.setString(idx++, menu.isDefaultMenu() ? "Y" : "N");
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
			stmt.execute();
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Deletes one assignment; a delete matching no row raises SQLException, which goes to the
	 * handler, and the commit is skipped.
	 */
	private void removeMenusPerUserGroup(long userGroupID, long menuID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(REMOVE_USERMENU);
			stmt.setLong(1, userGroupID);
			stmt.setLong(2, menuID);
			int rows = stmt.executeUpdate();
			if (rows == 0) throw new SQLException("", "", 1403);
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Updates the default flag and audit fields of an existing assignment; as with the delete,
	 * zero matched rows raises SQLException before the commit.
	 */
	private void storeMenusPerUserGroup(long userGroupID, PersistentObject obj) throws ServerArchipelException {
		Menu menu = (Menu) obj;
		Connection con = Transaction.getConnection();
		long sysUserID = getSysUserID();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(STORE_USERMENU);
			int idx = 1;

			stmt.setString(idx++, menu.isDefaultMenu() ? "Y" : "N");
			stmt.setLong(idx++, sysUserID);
			stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));

			stmt.setLong(idx++, userGroupID);
			stmt.setLong(idx++, menu.getID());
			int rows = stmt.executeUpdate();
			if (rows == 0) throw new SQLException("", "", 1403);
			Transaction.commit();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Copies parentID into each group's menu before dispatching on its DB flag to the generic
	 * delete, insert or update; other flags are skipped and a null list does nothing. Each group
	 * must already reference a menu object, since its ID is overwritten here.
	 */
	private void storeMenuGroups(long parentID, ArrayList menuGroups) throws ServerArchipelException {
		if (menuGroups == null) {
			return;
		}
		Iterator it = menuGroups.iterator();
		while (it.hasNext()) {
			MenuGroup menuGroup = (MenuGroup)it.next();
			menuGroup.getMenu().setID(parentID);
			switch (menuGroup.getDbFlag()) {
			case 'D':
				genericRemove(menuGroup.getID(), MenuGroup.class);
				break;
			case 'I':
				genericCreate(menuGroup);
				break;
			case 'U':
				genericStore(menuGroup);
				break;
			}
		}//while (it.hasNext())
	}


	/**
	 * Returns the IDs of menu items that open the dialog with this code in menus assigned to the
	 * user group in the plant. A group is excluded only by a MENUGROUPSPERUSERGROUP row with
	 * VISIBLE 'N' and an item by an access-rights row with VISIBLE 'N'. One ID is added per
	 * matching row, so a dialog on two items yields two IDs.
	 */
	public List<Long> getMenuItemsIDsIfDialogDefinedForUserGroup(long userGroupID, String dialogCode, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<Long> menuItemsIDs = new ArrayList<>();
		try {
			String sqlStmt = "select m.menu_id, mg.menugroup_id, mi.menuitem_id, d.code, m.plant_id \n" +  
					"from MENUSPERUSERGROUP mu, MENU m, menugroup mg, menuitem mi, dialogs d \n" + 
					"where mu.usergroup_id = ? \n" + 
					"      and mu.menu_id = m.menu_id \n" + 
					"      and mg.menu_id = m.menu_id \n" + 
					"      and mi.menugroup_id = mg.menugroup_id \n" + 
					"      and d.dialog_id = mi.dialog_id \n" + 
					"      and d.code = ? \n" + 
					"      and m.plant_id = ? \n" + 
					"      and not exists (select msg.usergroup_id from menugroupsperusergroup msg " +
					"            where msg.usergroup_id = mu.usergroup_id and msg.menugroup_id = mg.menugroup_id " +  
					"                  and msg.visible = 'N') " +
					"      and not exists (select arug.usergroup_id from  accessrightsperusergroup arug \n" + 
					"            where arug.usergroup_id = mu.usergroup_id \n" + 
					"                  and arug.menuitem_id = mi.menuitem_id \n" + 
					"                  and arug.visible = 'N') ";
			stmt = con.prepareStatement(sqlStmt);
			stmt.setLong(1, userGroupID);
			stmt.setString(2, dialogCode);
			stmt.setLong(3, plantID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				menuItemsIDs.add(rs.getLong(3));                             
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return menuItemsIDs;
	}

	/**
	 * True when at least one visible item opens the dialog, checked in the session's current
	 * plant.
	 */
	public boolean isDialogDefinedForUserGroup(long userGroupID, String dialogCode) throws ServerArchipelException {
		List<Long> menuItems = getMenuItemsIDsIfDialogDefinedForUserGroup(userGroupID, dialogCode, (getSession() ).getCurrentPlantID());
		return !menuItems.isEmpty();
	}

	/**
	 * Loads all description texts of the cached dialogs in one query, one placeholder per dialog
	 * ID, and stores each under its license-language code; an empty map runs no query.
	 */
	private void fillDialogsDescriptions(Map<Long, Dialogs> dialogs) throws ServerArchipelException {
		if (dialogs.isEmpty()) {
			return;
		}

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select DD.DIALOG_ID, LL.CODE, DD.DESCRIPTION\n" +
				"  from DIALOGS_DESC DD\n" +
				"  join LICENSE_LANGUAGES LL\n" +
				"    on DD.LICENSE_LANGUAGE_ID = LL.LICENSE_LANGUAGE_ID\n" +
				" where " + prepareConditionsForSqlInSplitted("DD.DIALOG_ID", dialogs.size());

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Placeholders are bound in the map's iteration order; rows are matched back by
			// DIALOG_ID, so that order does not matter.
			for (Map.Entry<Long, Dialogs> dlg : dialogs.entrySet()) {
				stmt.setLong(index++, dlg.getKey());
			}
			rs = stmt.executeQuery();

			while (rs.next()) {
				index = 1;
				long dialogID = rs.getLong(index++);
				String languageCode = rs.getString(index++);
				String dialogDescription = rs.getString(index);
				// Every returned DIALOG_ID came from the map's keys, so the lookup finds its
				// dialog.
				dialogs.get(dialogID).setDescription(languageCode, dialogDescription);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Returns, as DTOs, the menus assigned to the user group in the plant that hold at least one
	 * item whose dialog type equals the bound value 10, ordered by menu sequence. Descriptions use
	 * the language from getLanguageForMenu and fall back to the laundry language.
	 */
	public List<MenuDTO> getMenusV10(long userGroupID, long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<MenuDTO> menuResources = new ArrayList<>();

		try {
			Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();
			Language userLanguage = getLanguageForMenu(laundryLanguage);

			String sqlStatement = "select M.MENU_ID,\r\n" +
					"       MUG.DEFAULTMENU,\r\n" +
					"       M.SEQUENCE,\r\n" +
					"       COALESCE((select DESCRIPTION\r\n" +
					"                  from MENU_DESC MMD\r\n" +
					"                 where MMD.MENU_ID = M.MENU_ID\r\n" +
					"                   and MMD.LANGUAGE_ID = ?),\r\n" +
					"                (select DESCRIPTION\r\n" +
					"                   from MENU_DESC MMD\r\n" +
					"                  where MMD.MENU_ID = M.MENU_ID\r\n" +
					"                    and MMD.LANGUAGE_ID = ?)) MENUDESC\r\n" +
					"  from MENU M\r\n" +
					"  join MENUSPERUSERGROUP MUG\r\n" +
					"    on MUG.MENU_ID = M.MENU_ID\r\n" +
					" where MUG.USERGROUP_ID = ?\r\n" +
					"   and M.PLANT_ID = ?\r\n" +
					"   and exists (select 1\r\n" +
					"          from MENUITEM MI\r\n" +
					"          join DIALOGS D\r\n" +
					"            on D.DIALOG_ID = MI.DIALOG_ID\r\n" +
					"          join MENUGROUP MG\r\n" +
					"            on MG.MENUGROUP_ID = MI.MENUGROUP_ID\r\n" +
					"         where MG.MENU_ID = M.MENU_ID\r\n" +
					"           and D.DIALOGTYPE = ?)\r\n" +
					" order by M.SEQUENCE";
			stmt = con.prepareStatement(sqlStatement);
			int idx = 1;
			stmt.setLong(idx++, userLanguage.getID());
			stmt.setLong(idx++, laundryLanguage.getID());
			stmt.setLong(idx++, userGroupID);
			stmt.setLong(idx++, plantID);
			// The tree queries exclude this same value 10, while this query and the V10 group and
			// read-only queries require it.
			stmt.setLong(idx, 10L);

			rs = stmt.executeQuery();
			while (rs.next()) {
				idx = 1;
				MenuDTO menu = new MenuDTO();
				menu.setId(rs.getLong(idx++));
				menu.setDefaultMenu("Y".equals(rs.getString(idx++)));
				menu.setMenuSequence(rs.getInt(idx++));
				menu.setDescription(rs.getString(idx));
				menuResources.add(menu);
			}

		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return menuResources;
	}

	/**
	 * Builds the group and item query for one menu: active dialogs of the bound type, ordered by
	 * group sequence, group ID and item sequence. For the -999 group READONLY is the constant 'N'
	 * and both visibility filters are dropped, giving three fewer placeholders, so
	 * configureSqlStatementForMenu must follow the same switch.
	 */
	private String getSqlStatementForMenu(boolean isABSADMUserGroup) {
		return "select MG.MENUGROUP_ID,\r\n" +
				"       MG.SEQUENCE,\r\n" +
				"       COALESCE((select DESCRIPTION\r\n" +
				"                  from MENUGROUP_DESC MGD\r\n" +
				"                 where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
				"                   and MGD.LANGUAGE_ID = ?),\r\n" +
				"                (select DESCRIPTION\r\n" +
				"                   from MENUGROUP_DESC MGD\r\n" +
				"                  where MGD.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
				"                    and MGD.LANGUAGE_ID = ?)) MENUGROUPDESC,\r\n" +
				"       MI.MENUITEM_ID,\r\n" +
				"       D.CODE,\r\n" +
				"       MI.SEQUENCE,\r\n" +
				"       COALESCE((select DESCRIPTION\r\n" +
				"                  from MENUITEM_DESC MID\r\n" +
				"                 where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
				"                   and MID.LANGUAGE_ID = ?),\r\n" +
				"                (select DESCRIPTION\r\n" +
				"                   from MENUITEM_DESC MID\r\n" +
				"                  where MID.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
				"                    and MID.LANGUAGE_ID = ?)) MENUITEMDESC,\r\n" +
				(isABSADMUserGroup ? "                'N'\r\n" : 
					"       COALESCE((select A.READONLY\r\n" +
						"                  from ACCESSRIGHTSPERUSERGROUP A\r\n" +
						"                 where A.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
						"                   and A.USERGROUP_ID = ?),\r\n" +
						"                'N')") + " READONLY\r\n" + 
				"  from MENUGROUP MG\r\n" +
				"  join MENUITEM MI\r\n" +
				"    on MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
				"  join DIALOGS D\r\n" +
				"    on D.DIALOG_ID = MI.DIALOG_ID\r\n" +
				" where MG.MENU_ID = ?\r\n" +
				"   and D.ACTIVE = 'Y'\r\n" +
				"   and D.DIALOGTYPE = ?\r\n" +
				(isABSADMUserGroup ? "" : 
					"   and not exists (select MUG.MENUGROUP_ID\r\n" +
							"          from MENUGROUPSPERUSERGROUP MUG\r\n" +
							"         where MUG.USERGROUP_ID = ?\r\n" +
							"           and MUG.MENUGROUP_ID = MG.MENUGROUP_ID)\r\n" +
							"   and not exists (select AUG.MENUITEM_ID\r\n" +
							"          from ACCESSRIGHTSPERUSERGROUP AUG\r\n" +
							"         where AUG.USERGROUP_ID = ?\r\n" +
							"           and AUG.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
							"           and AUG.VISIBLE = 'N')\r\n") +
				" order by MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE";
	}

	/**
	 * The session's menu language, else its current language, else defaultLanguage; orElse takes a
	 * value already computed, so the inner getCurrentLanguage call runs even when a menu language
	 * is set.
	 */
	private Language getLanguageForMenu(Language defaultLanguage) {
		return Optional.ofNullable((getSession()).getCurrentLanguageForMenu())
				.orElse(Optional.ofNullable((getSession()).getCurrentLanguage())
						.orElse(defaultLanguage));
	}

	/**
	 * Binds two user/laundry language pairs for the group and item descriptions, then the user
	 * group for READONLY, the menu ID, the value 10, and the user group for each NOT EXISTS
	 * filter. For -999 the three user-group values are skipped: 9 values for a regular group, 6
	 * for -999.
	 */
	private void configureSqlStatementForMenu(long menuID, long userGroupID, PreparedStatement stmt, Language userLanguage, Language laundryLanguage) throws SQLException {
		int index = 1;
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		stmt.setLong(index++, userLanguage.getID());
		stmt.setLong(index++, laundryLanguage.getID());
		if (userGroupID != -999L) {
			stmt.setLong(index++, userGroupID);
		}
		stmt.setLong(index++, menuID);
		stmt.setInt(index++, 10);
		if (userGroupID != -999L) {
			stmt.setLong(index++, userGroupID);
			stmt.setLong(index, userGroupID);
		}
	}

	/**
	 * Groups the flat item rows of one menu into group DTOs; the LinkedHashMap keeps groups in
	 * first-appearance order, which follows the ORDER BY, and items are appended in item sequence.
	 * Rows (group 7, item 1), (group 7, item 2), (group 3, item 5) give group 7 with two dialogs,
	 * then group 3 with one.
	 */
	public List<MenuGroupDTO> getMenuGroupsV10(long menuID, long userGroupID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<MenuGroupDTO> menuGroups = new ArrayList<>();
		Map<Long, MenuGroupDTO> menuGroupsFound = new LinkedHashMap<>();

		String sqlStatement = getSqlStatementForMenu(userGroupID == -999L);

		Language laundryLanguage = serverSessionMgr.getServerSession().getCurrentLanguage();
		Language userLanguage = getLanguageForMenu(laundryLanguage);

		try {
			stmt = con.prepareStatement(sqlStatement);
			configureSqlStatementForMenu(menuID, userGroupID, stmt, userLanguage, laundryLanguage);

			rs = stmt.executeQuery();

			while (rs.next()) {
				int idx = 1;
				long menuGroupID = rs.getLong(idx++);
				int menuGroupSequence = rs.getInt(idx++);
				String menuGroupDesc = rs.getString(idx++);

				MenuItemDialogDTO menuItemDialog = new MenuItemDialogDTO();
				menuItemDialog.setMenuItemID(rs.getLong(idx++));
				menuItemDialog.setDialogCode(rs.getString(idx++));
				menuItemDialog.setMenuItemSequence(rs.getInt(idx++));
				menuItemDialog.setDialogDescription(rs.getString(idx++));
				menuItemDialog.setReadOnly("Y".equals(rs.getString(idx++)));

				if (menuGroupsFound.get(menuGroupID) != null) {
					menuGroupsFound.get(menuGroupID).getDialogs().add(menuItemDialog);
				} else {
					MenuGroupDTO menuGroup = new MenuGroupDTO();
					menuGroup.setMenuID(menuID);
					menuGroup.setMenuGroupID(menuGroupID);
					menuGroup.setMenuGroupSequence(menuGroupSequence);
					menuGroup.setMenuGroupDescription(menuGroupDesc);
					List<MenuItemDialogDTO> menuItemDialogsPerMenuGroupList = new ArrayList<>();
					menuItemDialogsPerMenuGroupList.add(menuItemDialog);
					menuGroup.setDialogs(menuItemDialogsPerMenuGroupList);
					menuGroupsFound.put(menuGroupID, menuGroup);
				}
			}//rs.next()
			menuGroups = menuGroupsFound.values().stream().collect(Collectors.toList());
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return menuGroups;
	}

	/**
	 * Returns the active dialogs of the bound type that the user group sees as read-only in the
	 * listed menus. menuIDs is a comma-separated list such as "12, 15", parsed to [12, 15] with
	 * whitespace trimmed; null or empty returns an empty list, and a token that is not a number
	 * throws NumberFormatException before any database access.
	 */
	public List<MenuItemDialogDTO> getReadOnlyDialogsV10(String menuIDs, long userGroupID) throws ServerArchipelException {
		List<MenuItemDialogDTO> dialogs = new ArrayList<>();

		if (menuIDs == null || !(menuIDs.length() > 0)) {
			return dialogs;
		}
		List<Long> menuIDsList = Arrays.asList(menuIDs.split(","))
				.stream()
				.map(s -> Long.parseLong(s.trim()))
				.collect(Collectors.toList());

		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sqlStatement = "select MG.MENU_ID, MI.MENUITEM_ID, D.CODE\r\n" +
				"  from MENUGROUP MG\r\n" +
				"  join MENUITEM MI\r\n" +
				"    on MI.MENUGROUP_ID = MG.MENUGROUP_ID\r\n" +
				"  join DIALOGS D\r\n" +
				"    on D.DIALOG_ID = MI.DIALOG_ID\r\n" +
				"  join ACCESSRIGHTSPERUSERGROUP A\r\n" +
				"    on A.MENUITEM_ID = MI.MENUITEM_ID\r\n" +
				"   and A.USERGROUP_ID = ? where " + 
				prepareConditionsForSqlInSplitted("MG.MENU_ID", menuIDsList.size()) +
				" and D.ACTIVE = 'Y'\r\n" +
				"   and D.DIALOGTYPE = ?\r\n" +
				"   and A.READONLY = 'Y'\r\n" + 
				"   and not exists (select MUG.MENUGROUP_ID\r\n" +
				"          from MENUGROUPSPERUSERGROUP MUG\r\n" +
				"         where MUG.USERGROUP_ID = ?\r\n" + 
				"           and MUG.MENUGROUP_ID = MG.MENUGROUP_ID)\r\n" + 
				"   and not exists (select AUG.MENUITEM_ID\r\n" + 
				"          from ACCESSRIGHTSPERUSERGROUP AUG\r\n" + 
				"         where AUG.USERGROUP_ID = ?\r\n" + 
				"           and AUG.MENUITEM_ID = MI.MENUITEM_ID\r\n" + 
				"           and AUG.VISIBLE = 'N')\r\n" + 
				" order by MG.SEQUENCE, MG.MENUGROUP_ID, MI.SEQUENCE";

		try {
			stmt = con.prepareStatement(sqlStatement);
			int index = 1;
			// Bind order: user group for the access-rights join, the parsed menu IDs, the value
			// 10, then the user group for each NOT EXISTS filter.
			stmt.setLong(index++, userGroupID);
			for(long menuID : menuIDsList) {
				stmt.setLong(index++, menuID);
			}
			stmt.setInt(index++, 10);
			stmt.setLong(index++, userGroupID);
			stmt.setLong(index, userGroupID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				index = 1;
				MenuItemDialogDTO dialog = new MenuItemDialogDTO();
				dialog.setMenuID(rs.getLong(index++));
				dialog.setMenuItemID(rs.getLong(index++));
				dialog.setDialogCode(rs.getString(index));

				dialogs.add(dialog);
			}

		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return dialogs;
	}
	
	/**
	 * Returns MENU_DESC texts in the given language for the menus holding the listed items, one
	 * per matching item row and in no set order; the PLANT join drops menus whose plant has no
	 * PLANT row. Only SQLException is caught, and it is logged without the general handler.
	 */
	public List<String> getMenuDescriptionForMenuItem(List<Long> lastUsedMenuItems, long languageID) {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<String> descriptions = new ArrayList<>();
		
		String sqlStatement = "select MD.DESCRIPTION\n" +
				"  from MENUITEM MI\n" +
				"  join MENUGROUP MG on MG.MENUGROUP_ID = MI.MENUGROUP_ID\n" +
				"  join MENU M on M.MENU_ID = MG.MENU_ID\n" +
				"  join MENU_DESC MD on MD.MENU_ID = M.MENU_ID\n" +
				"  join PLANT P on P.PLANT_ID = M.PLANT_ID\n" +
				" where " + prepareConditionsForSqlInSplitted("MI.MENUITEM_ID", lastUsedMenuItems.size()) +
				"   and MD.LANGUAGE_ID = ?";

		try {
			stmt = con.prepareStatement(sqlStatement);

			int index = 1;
			// Item IDs fill the IN placeholders first; the language ID takes the last one.
			for (Long menuId : lastUsedMenuItems) {
			stmt.setLong(index++, menuId);
			}
			stmt.setLong(index, languageID);
			
			rs = stmt.executeQuery();
			while (rs.next()) {
				descriptions.add(rs.getString(1));
			}

		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close(rs, stmt);
		}
		return descriptions;
	}
	
}
