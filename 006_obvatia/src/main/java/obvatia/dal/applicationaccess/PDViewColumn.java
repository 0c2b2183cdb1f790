/*
 * Persists the columns shown in a grid view as VIEWCOLUMN rows linking a GRIDVIEW to a GRIDCOLUMN,
 * on top of the PersistenceDelegate statements set in the constructor. Both links may be NULL in
 * the database. readID maps NULL to -1, and read turns every ID not above zero into a null
 * reference. bind and setID write NULL for a missing reference or an ID of zero or less. loadAll
 * returns a view's columns with their grid column names, and removeAll clears a view.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewColumn;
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
 * The visible columns of a grid view.
 */
@Repository
public class PDViewColumn extends PersistenceDelegate<ViewColumn> {

	private static final String SELECT = "select VIEWCOLUMN_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, SYSTEMUSER_ID, TIMESTAMP from VIEWCOLUMN";

	public PDViewColumn() {
		CREATE = "insert into VIEWCOLUMN (VIEWCOLUMN_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update VIEWCOLUMN set GRIDVIEW_ID = ?, GRIDCOLUMN_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VIEWCOLUMN_ID = ?";
		LOAD = SELECT + " where VIEWCOLUMN_ID = ?";
		REMOVE = "delete from VIEWCOLUMN where VIEWCOLUMN_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ViewColumn obj) throws Exception {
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
	static void read(ResultSet rs, ViewColumn obj) throws SQLException {
		int index = 2;
		// index++ moves past column 2 after readID has checked it, so getLong(index - 1) rereads
		// column 2 for the GridView; a stored 0 counts as no view, like NULL.
		obj.setGridView(readID(rs, index++) > 0 ? new GridView(rs.getLong(index - 1)) : null);
		obj.setGridColumn(readID(rs, index++) > 0 ? new GridColumn(rs.getLong(index - 1)) : null);
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * getLong returns 0 for SQL NULL, so wasNull is checked right after it to tell NULL (-1) from
	 * a stored value.
	 */
	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			// IDs of zero or less, including the -1 that bind passes for a null reference, are
			// written as NULL.
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(ViewColumn obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ViewColumn obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "VIEWCOLUMN");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ViewColumn obj, long sysUserID) throws Exception {
		// bind fills view, column, system user and timestamp at 1 to 4 and returns 5 for the
		// VIEWCOLUMN_ID in the WHERE clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ViewColumn obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getGridView() == null ? -1 : obj.getGridView().getID());
		setID(stmt, index++, obj.getGridColumn() == null ? -1 : obj.getGridColumn().getID());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The columns of the view with the names of their grid columns.
	 */
	public List<ViewColumn> loadAll(long gridViewID) throws ServerArchipelException {
		// The inner join drops view columns whose grid column is NULL or has no GRIDCOLUMN row.
		// Only the ID, the grid column with its name and the view are set; system user and
		// timestamp stay unset.
		return SqlRunner.list("select V.VIEWCOLUMN_ID, V.GRIDCOLUMN_ID, C.NAME from VIEWCOLUMN V join GRIDCOLUMN C "
				+ "on C.GRIDCOLUMN_ID = V.GRIDCOLUMN_ID where V.GRIDVIEW_ID = ? order by V.VIEWCOLUMN_ID", rs -> {
					ViewColumn column = new ViewColumn(rs.getLong(1));
					GridColumn gridColumn = new GridColumn(rs.getLong(2));
					gridColumn.setName(rs.getString(3));
					column.setGridColumn(gridColumn);
					column.setGridView(new GridView(gridViewID));
					return column;
				}, gridViewID);
	}

	/**
	 * Removes the columns of the view; without columns that is an error when throwNoDataFound.
	 */
	public void removeAll(long gridViewID, boolean throwNoDataFound) throws ServerArchipelException {
		// The row count of the delete decides: zero rows with throwNoDataFound reports code 1403
		// through the exception handler, otherwise an empty view is accepted.
		if (SqlRunner.update("delete from VIEWCOLUMN where GRIDVIEW_ID = ?", gridViewID) == 0 && throwNoDataFound) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}

	public void deleteViewColumnsForGridView(long gridViewID) throws ServerArchipelException {
		// Passes false, so clearing a view that has no columns is not an error.
		removeAll(gridViewID, false);
	}

}
