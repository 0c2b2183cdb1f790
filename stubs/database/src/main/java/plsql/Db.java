package plsql;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.h2.tools.SimpleResultSet;

/**
 * Stand-in helpers for the Oracle server's PL/SQL: queries on the connection H2 hands to a function,
 * and the one-row result that carries the OUT parameters of a procedure. H2 reads OUT parameter i of
 * a {call ...} from column i of the result of the called function, and calls such a function once at
 * prepare time with a "jdbc:columnlist" connection to learn the columns.
 */
final class Db {

	private Db() {
	}

	/** The columns of the first row, or null when there is none. */
	static Object[] first(Connection c, String sql, Object... params) throws SQLException {
		try (PreparedStatement stmt = c.prepareStatement(sql)) {
			for (int i = 0; i < params.length; i++) {
				stmt.setObject(i + 1, params[i]);
			}
			try (ResultSet rs = stmt.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Object[] row = new Object[rs.getMetaData().getColumnCount()];
				for (int i = 0; i < row.length; i++) {
					row[i] = rs.getObject(i + 1);
				}
				return row;
			}
		}
	}

	/** The first column of the first row, or null. */
	static Object value(Connection c, String sql, Object... params) throws SQLException {
		Object[] row = first(c, sql, params);
		return row == null ? null : row[0];
	}

	static BigDecimal number(Connection c, String sql, Object... params) throws SQLException {
		Object v = value(c, sql, params);
		return v == null ? null : v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
	}

	static long count(Connection c, String sql, Object... params) throws SQLException {
		BigDecimal n = number(c, sql, params);
		return n == null ? 0 : n.longValue();
	}

	static String string(Connection c, String sql, Object... params) throws SQLException {
		Object v = value(c, sql, params);
		return v == null ? null : v.toString();
	}

	/** True when H2 only asks for the columns of the result (prepare time). */
	static boolean template(Connection c) throws SQLException {
		return c.getMetaData().getURL().startsWith("jdbc:columnlist");
	}

	/** The row of the parameters of a procedure call: parameter i (from 1) in column i, a date or time as a timestamp, a number as a decimal, else text. */
	static ResultSet row(Object... params) {
		SimpleResultSet rs = new SimpleResultSet();
		Object[] row = new Object[params.length];
		for (int i = 0; i < params.length; i++) {
			Object p = params[i];
			boolean time = p instanceof java.util.Date;
			boolean number = p instanceof Number;
			rs.addColumn("P" + (i + 1), time ? Types.TIMESTAMP : number ? Types.DECIMAL : Types.VARCHAR, number ? 38 : Integer.MAX_VALUE, number ? 10 : 0);
			row[i] = time ? new java.sql.Timestamp(((java.util.Date) p).getTime()) : number ? new BigDecimal(p.toString()) : p == null ? null : p.toString();
		}
		rs.addRow(row);
		return rs;
	}
}
