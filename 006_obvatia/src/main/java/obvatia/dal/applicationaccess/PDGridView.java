/*
 * Maps GRIDVIEW rows to GridView objects and keeps their dependent rows: descriptions per language
 * through DescriptionObjectPDHelper on GRIDVIEW_DESC, plus columns, filters and misc filters
 * through their own delegates. read and bind translate the optional grid and owner with readID and
 * setID, which map SQL NULL to -1. After a create or store, the descriptions are stored and only
 * children flagged 'I' are created; before a remove, all dependent rows of the view are deleted.
 * The list queries share views, which reads the matching rows and then loads the details of each.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.SysUserProfile;
import obvatia.bl.applicationaccess.ViewColumn;
import obvatia.bl.applicationaccess.ViewFilter;
import obvatia.bl.applicationaccess.ViewMiscFilter;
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
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.PostConstruct;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * The views of a grid: shared ones and personal ones of a user, each with its visible columns, filters and
 * header (misc) filters. A view has a description per language.
 */
@Repository
public class PDGridView extends PersistenceDelegate<GridView> {

	/**
	 * read and bind follow this column order by position.
	 */
	private static final String SELECT = "select GRIDVIEW_ID, GRID_ID, SHARED, OWNERSYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP from GRIDVIEW";

	public PDGridView() {
		CREATE = "insert into GRIDVIEW (GRIDVIEW_ID, GRID_ID, SHARED, OWNERSYSTEMUSER_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update GRIDVIEW set GRID_ID = ?, SHARED = ?, OWNERSYSTEMUSER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRIDVIEW_ID = ?";
		LOAD = SELECT + " where GRIDVIEW_ID = ?";
		REMOVE = "delete from GRIDVIEW where GRIDVIEW_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GridView obj) throws Exception {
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
	static void read(ResultSet rs, GridView obj) throws SQLException {
		// Column 1, the ID, is skipped because every caller sets it first.
		int index = 2;
		// readID moves index past the column, so getLong(index - 1) reads it again; a NULL or an
		// ID of 0 or less gives no grid, and the owner is read the same way.
		obj.setGrid(readID(rs, index++) > 0 ? new Grid(rs.getLong(index - 1)) : null);
		// Anything but "Y", NULL included, reads as not shared.
		obj.setShared("Y".equals(rs.getString(index++)));
		obj.setOwnerUser(readID(rs, index++) > 0 ? new SysUserProfile(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		// getLong gives 0 for NULL, so wasNull right after it marks the missing value with -1.
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public long create(PreparedStatement stmt, GridView obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "GRIDVIEW");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, GridView obj, long sysUserID) throws Exception {
		// bind fills 1 to 5 and returns 6, the placeholder of GRIDVIEW_ID; when no row is updated,
		// an SQLException follows.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * From 2 in create, the grid, shared flag, owner, user and timestamp take 2 to 6. A missing
	 * grid or owner is written as NULL, and TIMESTAMP is the current server time.
	 */
	private static int bind(PreparedStatement stmt, GridView obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getGrid() == null ? -1 : obj.getGrid().getID());
		stmt.setString(index++, obj.isShared() ? "Y" : "N");
		setID(stmt, index++, obj.getOwnerUser() == null ? -1 : obj.getOwnerUser().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<GridView> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "GRIDVIEW_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<GridView> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<GridView> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria the select runs over all views with nothing bound. orderBy goes in
			// as SQL text.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				GridView obj = new GridView(rs.getLong(1));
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

	@Autowired
	private DescriptionObjectPDHelper pdDescriptionObject;
	private PDViewColumn pdViewColumn;
	private PDViewFilter pdViewFilter;
	private PDViewMiscFilter pdViewMiscFilter;

	@PostConstruct
	public void postConstruct() {
		// Runs once after injection, because the helper must know its table before
		// loadDescriptions or storeDescriptions are called.
		pdDescriptionObject.initialize("GRIDVIEW_DESC");
	}

	/**
	 * The descriptions, columns and filters of the view; without columns the column list stays
	 * null.
	 */
	@Override
	public void loadDetails(GridView view) throws ServerArchipelException {
		try {
			// An SQLException from the helper is passed to ExceptionHandlerServer.handle, and the
			// columns and filters are loaded after it.
			view.setAllDescriptions(new ArrayList<>(pdDescriptionObject.loadDescriptions(view.getID())));
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		List<ViewColumn> columns = pdViewColumn.loadAll(view.getID());
		view.setViewColumns(columns.isEmpty() ? null : columns);
		view.setViewFilters(pdViewFilter.loadAll(view.getID()));
		view.setViewMiscFilters(pdViewMiscFilter.loadAll(view.getID()));
	}

	/**
	 * The descriptions and the columns and filters marked new ('I') are stored with the view.
	 */
	@Override
	protected void actionsAfterCreatePO(GridView view) throws ServerArchipelException {
		// A new view goes through the same steps as a stored one, once its row with the new ID
		// exists.
		actionsAfterStorePO(view);
	}

	@Override
	protected void actionsAfterStorePO(GridView view) throws ServerArchipelException {
		try {
			// The full description list is handed to the helper together with the view ID and the
			// current user ID.
			pdDescriptionObject.storeDescriptions(view.getID(), getSysUserID(), view.getAllDescriptions());
		} catch (SQLException e) {
			ExceptionHandlerServer.handle(e);
		}
		if (view.getViewColumns() != null) {
			for (ViewColumn column : view.getViewColumns()) {
				// Only children flagged 'I' are created, and this method leaves the others as they
				// are. Each child gets the view set first, so it is written under the view's ID;
				// filters and misc filters below follow the same rule.
				if (column.getDbFlag() == 'I') {
					column.setGridView(view);
					pdViewColumn.create(column);
				}
			}
		}
		if (view.getViewFilters() != null) {
			for (ViewFilter filter : view.getViewFilters()) {
				if (filter.getDbFlag() == 'I') {
					filter.setGridView(view);
					pdViewFilter.create(filter);
				}
			}
		}
		if (view.getViewMiscFilters() != null) {
			for (ViewMiscFilter filter : view.getViewMiscFilters()) {
				if (filter.getDbFlag() == 'I') {
					filter.setGridView(view);
					pdViewMiscFilter.create(filter);
				}
			}
		}
	}

	@Override
	protected void actionsBeforeRemovePO(long id) throws ServerArchipelException {
		// Descriptions, columns, filters and misc filters are deleted by GRIDVIEW_ID before the
		// view's own row is removed.
		SqlRunner.update("delete from GRIDVIEW_DESC where GRIDVIEW_ID = ?", id);
		pdViewColumn.deleteViewColumnsForGridView(id);
		SqlRunner.update("delete from VIEWFILTER where GRIDVIEW_ID = ?", id);
		pdViewMiscFilter.deleteViewMiscFiltersForGridView(id);
	}

	private ArrayList<GridView> views(String where, Object... values) throws ServerArchipelException {
		// where is inserted as SQL text, and its placeholders are bound from values in order. The
		// rows come sorted by GRIDVIEW_ID.
		ArrayList<GridView> views = new ArrayList<>(SqlRunner.list(SELECT + " where " + where + " order by GRIDVIEW_ID", rs -> {
			GridView view = new GridView(rs.getLong(1));
			read(rs, view);
			return view;
		}, values));
		// Loading each view's details takes further queries for every view in the list.
		for (GridView view : views) {
			loadDetails(view);
		}
		return views;
	}

	/**
	 * The view of the grid made last, null when the grid has none.
	 */
	public GridView getLastGridView(long gridID) throws ServerArchipelException {
		ArrayList<GridView> views = views("GRID_ID = ?", gridID);
		// Last in GRIDVIEW_ID order: IDs 4, 7 and 9 give 9. The details of every view of the grid
		// are loaded first.
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	public ArrayList<GridView> getAllGridViewsForGrid(long gridID) throws ServerArchipelException {
		return views("GRID_ID = ?", gridID);
	}

	/**
	 * The shared views of the grid and the user's own; with user -1 all views of the grid.
	 */
	public ArrayList<GridView> getGridViewsForGrid(long gridID, long systemUserID) throws ServerArchipelException {
		// -1 is the only value that skips the user filter; any other ID, 0 included, is applied.
		if (systemUserID == -1) {
			return views("GRID_ID = ?", gridID);
		}
		return views("GRID_ID = ? and (SHARED = 'Y' or OWNERSYSTEMUSER_ID = ?)", gridID, systemUserID);
	}

	public ArrayList<GridView> getPersonalNonSharedGridViews(long gridID, long systemUserID) throws ServerArchipelException {
		// Views with SHARED 'Y' or NULL are left out, as are views of other owners.
		return views("GRID_ID = ? and SHARED = 'N' and OWNERSYSTEMUSER_ID = ?", gridID, systemUserID);
	}

	/**
	 * The view of the grid with this description (in any language), null when there is none.
	 */
	public GridView findGridViewByName(String name, long gridID) throws ServerArchipelException {
		// Matches the exact description in any language; when several views match, the one with
		// the lowest GRIDVIEW_ID is returned.
		ArrayList<GridView> views = views("GRID_ID = ? and GRIDVIEW_ID in (select D.GRIDVIEW_ID from GRIDVIEW_DESC D where D.DESCRIPTION = ?)",
				gridID, name);
		return views.isEmpty() ? null : views.get(0);
	}

}
