/*
 * Persists the header field values kept by a grid view, one VIEWMISCFILTER row per component name
 * and value, through the PersistenceDelegate statements set in the constructor. read and bind
 * share the column order of SELECT and of the insert and update. The view link is nullable: NULL
 * is read as a null view, and a null view or an ID of zero or less is written as NULL. Rows can be
 * listed per view or across all views of a grid, and deleted per view.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewMiscFilter;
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
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The values of the header fields (other than column filters) a grid view keeps.
 */
@Repository
public class PDViewMiscFilter extends PersistenceDelegate<ViewMiscFilter> {

	private static final String SELECT = "select VIEWMISCFILTER_ID, GRIDVIEW_ID, COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP from VIEWMISCFILTER";

	public PDViewMiscFilter() {
		CREATE = "insert into VIEWMISCFILTER (VIEWMISCFILTER_ID, GRIDVIEW_ID, COMPONENTNAME, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update VIEWMISCFILTER set GRIDVIEW_ID = ?, COMPONENTNAME = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VIEWMISCFILTER_ID = ?";
		LOAD = SELECT + " where VIEWMISCFILTER_ID = ?";
		REMOVE = "delete from VIEWMISCFILTER where VIEWMISCFILTER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ViewMiscFilter obj) throws Exception {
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
	static void read(ResultSet rs, ViewMiscFilter obj) throws SQLException {
		int index = 2;
		// readID tests column 2 for NULL while index++ moves on, so getLong(index - 1) reads
		// column 2 again for the GridView; a stored 0 also yields no view.
		obj.setGridView(readID(rs, index++) > 0 ? new GridView(rs.getLong(index - 1)) : null);
		obj.setComponentName(rs.getString(index++));
		obj.setValue(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// Checked directly after getLong, because getLong returns 0 for NULL and could not tell it
		// apart from a stored 0.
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
	public void loadDetails(ViewMiscFilter obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ViewMiscFilter obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "VIEWMISCFILTER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ViewMiscFilter obj, long sysUserID) throws Exception {
		// bind fills view, component name, value, system user and timestamp at 1 to 5 and returns
		// 6 for the VIEWMISCFILTER_ID in the WHERE clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ViewMiscFilter obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getGridView() == null ? -1 : obj.getGridView().getID());
		stmt.setString(index++, obj.getComponentName());
		stmt.setString(index++, obj.getValue());
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current server time and the system user the caller's
		// argument, not values from the object.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public List<ViewMiscFilter> loadAll(long gridViewID) throws ServerArchipelException {
		return SqlRunner.list(SELECT + " where GRIDVIEW_ID = ? order by VIEWMISCFILTER_ID", rs -> {
			ViewMiscFilter filter = new ViewMiscFilter(rs.getLong(1));
			read(rs, filter);
			return filter;
		}, gridViewID);
	}

	/**
	 * The header filters of all views of the grid.
	 */
	public ArrayList<ViewMiscFilter> getViewMiscFiltersForGrid(long gridID) throws ServerArchipelException {
		// The subquery selects every view of the grid, so filters of all its views come back
		// together in VIEWMISCFILTER_ID order rather than grouped per view. The list is copied
		// into an ArrayList to match the return type.
		return new ArrayList<>(SqlRunner.list(SELECT + " where GRIDVIEW_ID in (select GRIDVIEW_ID from GRIDVIEW where GRID_ID = ?) "
				+ "order by VIEWMISCFILTER_ID", rs -> {
					ViewMiscFilter filter = new ViewMiscFilter(rs.getLong(1));
					read(rs, filter);
					return filter;
				}, gridID));
	}

	public void deleteViewMiscFiltersForGridView(long gridViewID) throws ServerArchipelException {
		// The deleted row count is not checked, so a view without header filters passes without
		// error.
		SqlRunner.update("delete from VIEWMISCFILTER where GRIDVIEW_ID = ?", gridViewID);
	}

}
