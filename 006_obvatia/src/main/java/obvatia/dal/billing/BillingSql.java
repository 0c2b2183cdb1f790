package obvatia.dal.billing;

import obvatia.dal.DbUtils;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plain JDBC steps shared by the billing data-layer classes: runs one statement on the
 * transaction's connection with its values bound in order, and sends any failure to the
 * server's exception handler like the other delegates do.
 */
public final class BillingSql {

	@FunctionalInterface
	public interface RowReader<R> {
		R read(ResultSet rs) throws SQLException, ServerArchipelException;
	}

	private BillingSql() {
	}

	/** Binds the values in order; a null is bound as a NULL of type VARCHAR, booleans as Y/N. */
	public static void bind(PreparedStatement stmt, Object... params) throws SQLException {
		int idx = 1;
		for (Object p : params) {
			if (p == null) {
				stmt.setNull(idx++, Types.VARCHAR);
			} else if (p instanceof Boolean) {
				// Unlike SqlRunner, a Boolean is stored as the string Y or N.
				stmt.setString(idx++, ((Boolean) p) ? "Y" : "N");
			} else if (p instanceof java.util.Date && !(p instanceof java.sql.Date) && !(p instanceof java.sql.Timestamp)) {
				stmt.setTimestamp(idx++, new java.sql.Timestamp(((java.util.Date) p).getTime()));
			} else {
				stmt.setObject(idx++, p);
			}
		}
	}

	public static <R> ArrayList<R> list(String sql, RowReader<R> reader, Object... params) throws ServerArchipelException {
		ArrayList<R> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(reader.read(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** @return the first row read, or null when the statement finds none */
	public static <R> R first(String sql, RowReader<R> reader, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			bind(stmt, params);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return reader.read(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/** @return the first column of the first row as a long, 0 when there is no row or it is NULL */
	public static long longValue(String sql, Object... params) throws ServerArchipelException {
		// getLong already turns NULL into 0, so a NULL and a missing row both give 0.
		Long value = first(sql, rs -> rs.getLong(1), params);
		return value == null ? 0 : value;
	}

	/** @return the first column of the first row as a double, 0 when there is no row or it is NULL */
	public static double doubleValue(String sql, Object... params) throws ServerArchipelException {
		// getDouble already turns NULL into 0, so a NULL and a missing row both give 0.
		Double value = first(sql, rs -> rs.getDouble(1), params);
		return value == null ? 0 : value;
	}

	public static String stringValue(String sql, Object... params) throws ServerArchipelException {
		// null either when there is no row or when the column is NULL. The two cases cannot be
		// told apart.
		return first(sql, rs -> rs.getString(1), params);
	}

	public static boolean exists(String sql, Object... params) throws ServerArchipelException {
		// The reader returns non-null for any row, so null here only means no row.
		return first(sql, rs -> Boolean.TRUE, params) != null;
	}

	/** @return the number of rows changed */
	public static int update(String sql, Object... params) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			stmt = con.prepareStatement(sql);
			bind(stmt, params);
			return stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// Reached only after a failure the handler did not throw on.
		return 0;
	}

	/** @return "?, ?, ?" with one mark per value, for an IN list */
	public static String marks(Collection<?> values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < values.size(); i++) {
			sb.append(i == 0 ? "?" : ", ?");
		}
		// For an empty list, "IN (NULL)" stays valid SQL and matches no row. Three values give "?,
		// ?, ?".
		return sb.length() == 0 ? "NULL" : sb.toString();
	}

	/** @return the fixed values followed by the list values, for statements with an IN list */
	public static Object[] params(Collection<?> values, Object... fixed) {
		List<Object> all = new ArrayList<>();
		for (Object o : fixed) {
			all.add(o);
		}
		all.addAll(values);
		return all.toArray();
	}
}
