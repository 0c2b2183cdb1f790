package obvatia.dal.customer;

import obvatia.bl.PersistentObject;
import obvatia.bl.session.ServerSessionMgr;
import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Queries shared by the dated price tables: each row has an id column named after the table
 * (TABLE_ID), a parent column, PRICE and STARTDATE; the price in force on a date is the row with the
 * latest start date not after it. Table and column names are constants of the calling delegates.
 */
final class PricePDSupport {

	/**
	 * Turns one row into a price object; the row starts with the id column followed by the
	 * columns the caller selected.
	 */
	interface RowReader<P> {
		/**
		 * Called once per row with the cursor on it. It must not move the cursor, or the caller's
		 * loop skips rows.
		 */
		P read(ResultSet rs) throws SQLException;
	}

	/**
	 * Holds only static helpers and is not instantiated.
	 */
	private PricePDSupport() {
	}

	/**
	 * The row in force on the date for the parent, or null. typeColumn/typeValue narrow the rows
	 * further when typeColumn is not null.
	 */
	static <P> P getActualPrice(String table, String columns, String parentColumn, long parentID, Date date,
			String typeColumn, long typeValue, RowReader<P> reader) throws ServerArchipelException {
		// Rows are sorted by STARTDATE descending and cut at the date, so the first row is the one
		// in force. Example: rows starting on day 1 and day 10 with date day 5 give the day-1 row.
		// A null date drops the cut and gives the newest row.
		List<P> rows = select(table, columns, parentColumn, parentID, date, typeColumn, typeValue, reader, true);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/**
	 * All rows of the parent, newest start date first.
	 */
	static <P> List<P> loadAll(String table, String columns, String parentColumn, long parentID,
			String typeColumn, long typeValue, RowReader<P> reader) throws ServerArchipelException {
		return select(table, columns, parentColumn, parentID, null, typeColumn, typeValue, reader, false);
	}

	private static <P> List<P> select(String table, String columns, String parentColumn, long parentID, Date date,
			String typeColumn, long typeValue, RowReader<P> reader, boolean first) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		List<P> result = new ArrayList<>();
		try {
			// The names are put into the SQL text, so they must be fixed constants. The parameters
			// follow the clause order: parent, type, date.
			String sql = "select " + table + "_ID, " + columns + " from " + table + " where " + parentColumn + " = ? "
					+ (typeColumn != null ? " and " + typeColumn + " = ? " : "")
					+ (date != null ? " and STARTDATE <= ? " : "")
					+ " order by STARTDATE desc";
			stmt = con.prepareStatement(sql);
			int idx = 1;
			stmt.setLong(idx++, parentID);
			if (typeColumn != null) {
				stmt.setLong(idx++, typeValue);
			}
			if (date != null) {
				stmt.setDate(idx, date);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(reader.read(rs));
				if (first) {
					break;
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * All rows of the given parents, grouped by parent id (the parent column is selected right after
	 * the id column).
	 */
	static <P extends PersistentObject> Map<Long, List<P>> loadAllByParentIds(String table, String columns, String parentColumn,
			List<Long> parentIDs, RowReader<P> reader) throws ServerArchipelException {
		// A null or empty list returns an empty map without a query. Parents without rows get no
		// entry, and keys keep the ascending parent order of the result.
		Map<Long, List<P>> result = new LinkedHashMap<>();
		if (parentIDs == null || parentIDs.isEmpty()) {
			return result;
		}
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder in = new StringBuilder();
			for (int i = 0; i < parentIDs.size(); i++) {
				in.append(i == 0 ? "?" : ", ?");
			}
			// Duplicate ids in the list do not duplicate rows.
			stmt = con.prepareStatement("select " + table + "_ID, " + parentColumn + ", " + columns + " from " + table
					+ " where " + parentColumn + " in (" + in + ") order by " + parentColumn + ", STARTDATE desc");
			for (int i = 0; i < parentIDs.size(); i++) {
				stmt.setLong(i + 1, parentIDs.get(i));
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// Column 2 is the parent id, so a reader used here sees the parent column between
				// the id and the caller's columns.
				result.computeIfAbsent(rs.getLong(2), k -> new ArrayList<>()).add(reader.read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * Copies every row of one parent to another parent under new ids; the copied columns keep their
	 * values, the audit columns get the current user and time.
	 */
	static void copyRows(String table, String parentColumn, String columns, long fromParentID, long toParentID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A single insert-select gives each source row a new id from SEQ_<table>, the target
			// parent, the session user and the current time. Here parentColumn comes before
			// columns, unlike the other helpers. A source without rows inserts nothing, and
			// copying a parent onto itself doubles its rows.
			stmt = con.prepareStatement("insert into " + table + " (" + table + "_ID, " + parentColumn + ", " + columns
					+ ", SYSTEMUSER_ID, TIMESTAMP) select SEQ_" + table + ".nextval, ?, " + columns + ", ?, ? from " + table
					+ " where " + parentColumn + " = ?");
			stmt.setLong(1, toParentID);
			stmt.setLong(2, ServerSessionMgr.getCurrentSession().getSysUserProfile().getID());
			stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(4, fromParentID);
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
