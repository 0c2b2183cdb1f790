/*
 * Persists column filters of grid views as VIEWFILTER rows through the PersistenceDelegate
 * statements set in the constructor. Each row holds an optional view, an optional grid column, an
 * integer operator and a text value. read and bind keep the column order of SELECT and of the
 * insert and update. readID and setID map NULL links to null references, and missing references or
 * IDs of zero or less back to NULL. loadAll returns all filters of a view in ID order.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.GridColumn;
import obvatia.bl.applicationaccess.GridView;
import obvatia.bl.applicationaccess.ViewFilter;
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
 * The filters of a grid view on its columns.
 */
@Repository
public class PDViewFilter extends PersistenceDelegate<ViewFilter> {

	private static final String SELECT = "select VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP from VIEWFILTER";

	public PDViewFilter() {
		CREATE = "insert into VIEWFILTER (VIEWFILTER_ID, GRIDVIEW_ID, GRIDCOLUMN_ID, OPERATOR, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update VIEWFILTER set GRIDVIEW_ID = ?, GRIDCOLUMN_ID = ?, OPERATOR = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where VIEWFILTER_ID = ?";
		LOAD = SELECT + " where VIEWFILTER_ID = ?";
		REMOVE = "delete from VIEWFILTER where VIEWFILTER_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ViewFilter obj) throws Exception {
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
	static void read(ResultSet rs, ViewFilter obj) throws SQLException {
		int index = 2;
		// Each link column is read twice. readID checks column 2 for NULL, then after index++
		// getLong(index - 1) reads it again for the GridView; column 3 works the same way.
		obj.setGridView(readID(rs, index++) > 0 ? new GridView(rs.getLong(index - 1)) : null);
		obj.setGridColumn(readID(rs, index++) > 0 ? new GridColumn(rs.getLong(index - 1)) : null);
		// The operator is read with getInt, so a NULL operator arrives as 0.
		obj.setOperator(rs.getInt(index++));
		obj.setValue(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// wasNull must follow getLong directly, since getLong yields 0 for NULL.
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
	public void loadDetails(ViewFilter obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ViewFilter obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "VIEWFILTER");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ViewFilter obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 6 and returns 7, the VIEWFILTER_ID placeholder of STORE; an
		// update that hits no row raises code 1403.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ViewFilter obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getGridView() == null ? -1 : obj.getGridView().getID());
		setID(stmt, index++, obj.getGridColumn() == null ? -1 : obj.getGridColumn().getID());
		stmt.setInt(index++, obj.getOperator());
		stmt.setString(index++, obj.getValue());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the current server time and the system user is the caller's argument,
		// whatever the object holds.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public List<ViewFilter> loadAll(long gridViewID) throws ServerArchipelException {
		// Rows are read in full through SELECT and read, in VIEWFILTER_ID order.
		return SqlRunner.list(SELECT + " where GRIDVIEW_ID = ? order by VIEWFILTER_ID", rs -> {
			ViewFilter filter = new ViewFilter(rs.getLong(1));
			read(rs, filter);
			return filter;
		}, gridViewID);
	}

}
