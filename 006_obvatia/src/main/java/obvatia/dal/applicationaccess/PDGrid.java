/*
 * Maps GRID rows to Grid objects, each with a name, an optional default view and its columns,
 * which are kept in GRIDCOLUMN through PDGridColumn. The constructor fills the statements of
 * PersistenceDelegate. read and bind translate between columns and fields, and readID and setID
 * map SQL NULL to -1 for the default view. loadDetails loads the columns, they are written only
 * after the grid row is created, and findGridByName returns a grid together with its columns.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.dal.DbUtils;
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

import org.springframework.stereotype.Repository;

/**
 * The grids of the client screens, by name, with their columns and the view shown first.
 */
@Repository
public class PDGrid extends PersistenceDelegate<Grid> {

	private static final String SELECT = "select GRID_ID, NAME, DEFAULTGRIDVIEW_ID, SYSTEMUSER_ID, TIMESTAMP from GRID";

	public PDGrid() {
		CREATE = "insert into GRID (GRID_ID, NAME, DEFAULTGRIDVIEW_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update GRID set NAME = ?, DEFAULTGRIDVIEW_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GRID_ID = ?";
		LOAD = SELECT + " where GRID_ID = ?";
		REMOVE = "delete from GRID where GRID_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Grid obj) throws Exception {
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
	static void read(ResultSet rs, Grid obj) throws SQLException {
		// Column 1, the ID, is skipped because loadInfo and query set it before calling.
		int index = 2;
		obj.setName(rs.getString(index++));
		// readID reads column 3 and moves index to 4, so getLong(index - 1) reads it again; a NULL
		// or an ID of 0 or less leaves no default view.
		obj.setDefaultGridView(readID(rs, index++) > 0 ? new GridView(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for NULL, so wasNull right after it tells the two apart.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less are written as SQL NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public long create(PreparedStatement stmt, Grid obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "GRID");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Grid obj, long sysUserID) throws Exception {
		// bind fills 1 to 4 and returns 5, the placeholder of GRID_ID in the where clause; when no
		// row is updated, an SQLException follows.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * From 2 in create, the name, default view, user and timestamp take 2 to 5. TIMESTAMP always
	 * gets the current server time.
	 */
	private static int bind(PreparedStatement stmt, Grid obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getName());
		setID(stmt, index++, obj.getDefaultGridView() == null ? -1 : obj.getDefaultGridView().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Grid> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "GRID_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Grid> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Grid> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String where = getSQLWhere(sc);
			// Without criteria getSQLWhere yields null, and every grid is read with nothing bound.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Grid obj = new Grid(rs.getLong(1));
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
	 * Delegate for the grid's GRIDCOLUMN rows, used by loadDetails and actionsAfterCreatePO.
	 */
	private PDGridColumn pdGridColumn;

	@Override
	public void loadDetails(Grid grid) throws ServerArchipelException {
		grid.setGridColumns(pdGridColumn.loadAll(grid.getID()));
	}

	@Override
	protected void actionsAfterCreatePO(Grid grid) throws ServerArchipelException {
		// Runs after the grid row exists, so the columns are stored under the grid's new ID; a
		// grid without a column list stores no columns.
		if (grid.getGridColumns() != null) {
			pdGridColumn.storeAll(grid.getID(), grid.getGridColumns());
		}
	}

	/**
	 * The grid with this name and its columns, null when there is none.
	 */
	public Grid findGridByName(String gridName) throws ServerArchipelException {
		// Reads the first grid with this name, and its columns only when one is found.
		Grid grid = SqlRunner.first(SELECT + " where NAME = ?", rs -> {
			Grid found = new Grid(rs.getLong(1));
			read(rs, found);
			return found;
		}, gridName);
		if (grid != null) {
			loadDetails(grid);
		}
		return grid;
	}

	public void updateDefaultGridView(long gridID, long gridViewID) throws ServerArchipelException {
		// Only DEFAULTGRIDVIEW_ID changes, so SYSTEMUSER_ID and TIMESTAMP keep their old values.
		// The view ID is bound as given, without the NULL mapping of setID.
		SqlRunner.update("update GRID set DEFAULTGRIDVIEW_ID = ? where GRID_ID = ?", gridViewID, gridID);
	}

}
