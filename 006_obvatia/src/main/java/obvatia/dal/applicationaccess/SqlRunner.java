package obvatia.dal.applicationaccess;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a statement with its values bound in order on the connection of the current transaction.
 * A java.util.Date value is bound as a timestamp, a null value as a null. Errors go through
 * ExceptionHandlerServer like in the persistence delegates.
 */
public final class SqlRunner {

	/**
	 * Reads one row of a result.
	 */
	@FunctionalInterface
	public interface RowReader<T> {
		/**
		 * Called once per row, with the cursor already on that row.
		 */
		T read(ResultSet rs) throws SQLException, ServerArchipelException;
	}

	private SqlRunner() {
	}

	public static <T> List<T> list(String sql, RowReader<T> reader, Object... values) throws ServerArchipelException {
		List<T> rows = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(sql, values);
			rs = stmt.executeQuery();
			while (rs.next()) {
				rows.add(reader.read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Empty when the query finds no row.
		return rows;
	}

	/**
	 * The first row read, null when there is none.
	 */
	public static <T> T first(String sql, RowReader<T> reader, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = prepare(sql, values);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return reader.read(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Also reached when a failure was passed to the handler and the handler returned.
		return null;
	}

	/**
	 * The number in the first column of the first row; ifNone without a row or for a null.
	 */
	public static long firstLong(String sql, long ifNone, Object... values) throws ServerArchipelException {
		Long value = first(sql, rs -> {
			long number = rs.getLong(1);
			// Without the wasNull check, a NULL would read as 0 and hide ifNone.
			return rs.wasNull() ? null : number;
		}, values);
		return value == null ? ifNone : value;
	}

	public static boolean exists(String sql, Object... values) throws ServerArchipelException {
		// The reader returns non-null for any row, so null here only means no row.
		return first(sql, rs -> Boolean.TRUE, values) != null;
	}

	/**
	 * @return the number of rows changed
	 */
	public static int update(String sql, Object... values) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = prepare(sql, values);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only after a failure the handler did not throw on.
		return 0;
	}

	private static PreparedStatement prepare(String sql, Object... values) throws SQLException, ServerArchipelException {
		PreparedStatement stmt = Transaction.getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < values.length; i++) {
				Object value = values[i];
				// JDBC parameters are numbered from 1.
				if (value == null) {
					stmt.setNull(i + 1, Types.VARCHAR);
				} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
					stmt.setTimestamp(i + 1, new Timestamp(((java.util.Date) value).getTime()));
				} else {
					stmt.setObject(i + 1, value);
				}
			}
		} catch (SQLException e) {
			// The caller never receives the statement, so it is closed here before the error is
			// rethrown.
			DbUtils.close(stmt);
			throw e;
		}
		return stmt;
	}
}
