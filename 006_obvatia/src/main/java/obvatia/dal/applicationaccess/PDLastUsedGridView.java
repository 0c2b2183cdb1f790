/*
 * Records, for each user and grid, the grid view used last, as LASTUSEDGRIDVIEW rows whose grid
 * and view are nullable ID references. read and bind mirror each other's column order and are
 * shared by load, insert and update. The owning user is not written from the object: bind stores
 * the sysUserID passed to create or store. getLastUsedGridViewForGrid later matches on that stored
 * user. Another query checks whether any user's entry still points at a given view.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Grid;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.LastUsedGridView;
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
 * The view each user used last on a grid (the row belongs to the user in SYSTEMUSER_ID).
 */
@Repository
public class PDLastUsedGridView extends PersistenceDelegate<LastUsedGridView> {

	/**
	 * Column 1 is the ID; read takes the grid, view, user and timestamp from columns 2 to 5 in
	 * this order.
	 */
	private static final String SELECT = "select LASTUSEDGRIDVIEW_ID, GRID_ID, GRIDVIEW_ID, SYSTEMUSER_ID, TIMESTAMP from LASTUSEDGRIDVIEW";

	public PDLastUsedGridView() {
		// Five placeholders: the ID, then the four columns bind fills from index 2.
		CREATE = "insert into LASTUSEDGRIDVIEW (LASTUSEDGRIDVIEW_ID, GRID_ID, GRIDVIEW_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update LASTUSEDGRIDVIEW set GRID_ID = ?, GRIDVIEW_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LASTUSEDGRIDVIEW_ID = ?";
		LOAD = SELECT + " where LASTUSEDGRIDVIEW_ID = ?";
		REMOVE = "delete from LASTUSEDGRIDVIEW where LASTUSEDGRIDVIEW_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LastUsedGridView obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// An unknown ID raises an SQLException instead of leaving the object empty.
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
	static void read(ResultSet rs, LastUsedGridView obj) throws SQLException {
		// The ID in column 1 is already on the object, so reading starts at 2.
		int index = 2;
		// A NULL or non-positive GRID_ID or GRIDVIEW_ID gives a null reference; otherwise an
		// object holding only that ID.
		obj.setGrid(readID(rs, index++) > 0 ? new Grid(rs.getLong(index - 1)) : null);
		obj.setView(readID(rs, index++) > 0 ? new GridView(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong gives 0 for NULL; wasNull is what turns NULL into -1.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Non-positive IDs, used for missing references, are written as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(LastUsedGridView obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, LastUsedGridView obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert, so the caller sees it.
		long id = getTableNextID(Transaction.getConnection(), "LASTUSEDGRIDVIEW");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, LastUsedGridView obj, long sysUserID) throws Exception {
		// bind fills four columns from index 1 and returns 5, the where clause's ID placeholder.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// No updated row means the ID is unknown.
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, LastUsedGridView obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getGrid() == null ? -1 : obj.getGrid().getID());
		setID(stmt, index++, obj.getView() == null ? -1 : obj.getView().getID());
		// The saving user becomes the owner: a store by user 7 sets SYSTEMUSER_ID to 7, whatever
		// the object held.
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public boolean existsLastUsedGridView(long gridViewID) throws ServerArchipelException {
		// Matches entries of any user and any grid.
		return SqlRunner.exists("select 1 from LASTUSEDGRIDVIEW where GRIDVIEW_ID = ?", gridViewID);
	}

	/**
	 * The user's last used view of the grid, null when there is none.
	 */
	public LastUsedGridView getLastUsedGridViewForGrid(long gridID, long systemUserID) throws ServerArchipelException {
		// Both the grid and the user must match; the mapper builds a fresh object from the ID in
		// column 1.
		return SqlRunner.first(SELECT + " where GRID_ID = ? and SYSTEMUSER_ID = ?", rs -> {
			LastUsedGridView last = new LastUsedGridView(rs.getLong(1));
			read(rs, last);
			return last;
		}, gridID, systemUserID);
	}

}
