package obvatia.bl;

import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ExhaustedResultSetException;
import obvatia.exceptions.ServerArchipelException;
import obvatia.exceptions.WebServicesException;
import obvatia.util.ABSResourceBundle;
import obvatia.dal.DbUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;

/**
 * Small lookups and updates on single columns of any table, for code that needs one value and not
 * a whole business object. Table and column names come from the code, never from user input; the
 * values are always bound as parameters. A lookup that finds no row throws
 * ExhaustedResultSetException.
 */
@Service
public class HelperService extends GenericService {

	/**
	 * Error code returned to mobile devices for an exception that carries no code of its own.
	 */
	public static final String GENERAL_ERROR_CODE = "999";

	/**
	 * Reads column idFieldName of the row of tableName whose column fieldName holds value.
	 *
	 * @return the value read as a number
	 * @throws ExhaustedResultSetException when no row matches
	 */
	public static long getIDByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
		// In this overload fieldName comes before idFieldName. In the other getIDByCode overloads
		// idFieldName is the second argument.
		return toLong(getObjectByCode(tableName, idFieldName, 1, new String[] { fieldName }, new Object[] { value }));
	}

	/**
	 * Reads column idFieldName of the row of tableName matching both field/value pairs.
	 */
	public static long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2)
			throws ServerArchipelException {
		return toLong(getObjectByCode(tableName, idFieldName, 2, new String[] { fieldName1, fieldName2 }, new Object[] { value1, value2 }));
	}

	/**
	 * Reads column idFieldName of the row of tableName matching the three field/value pairs.
	 */
	public static long getIDByCode(String tableName, String idFieldName, String fieldName1, Object value1, String fieldName2, Object value2, String fieldName3,
			Object value3) throws ServerArchipelException {
		return toLong(getObjectByCode(tableName, idFieldName, 3, new String[] { fieldName1, fieldName2, fieldName3 }, new Object[] { value1, value2, value3 }));
	}

	/**
	 * Reads column idFieldName of the row of tableName matching the first pairs field/value pairs.
	 */
	public static long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values)
			throws ServerArchipelException {
		return toLong(getObjectByCode(tableName, idFieldName, pairs, fieldNames, values));
	}

	/**
	 * As getIDByCode; with throwWhenNotFound false a missing row gives -1 instead of
	 * ExhaustedResultSetException.
	 */
	public static long getIDByCode(String tableName, String idFieldName, int pairs, String[] fieldNames, Object[] values, boolean throwWhenNotFound)
			throws ServerArchipelException {
		// Only a missing row is mapped to -1. A row whose column is null still gives 0, through
		// toLong.
		try {
			return getIDByCode(tableName, idFieldName, pairs, fieldNames, values);
		} catch (ExhaustedResultSetException e) {
			if (throwWhenNotFound) {
				throw e;
			}
			return -1;
		}
	}

	/**
	 * Reads column resultFieldName of the row of tableName matching the first pairs field/value
	 * pairs; a null value matches a null column.
	 *
	 * @return the column value as the driver returns it (null for a null column)
	 * @throws ExhaustedResultSetException when no row matches
	 */
	public static Object getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values)
			throws ServerArchipelException {
		return getObjectByCode(tableName, resultFieldName, pairs, fieldNames, values, Object.class);
	}

	/**
	 * As getObjectByCode, with the column value converted to the given type by the driver.
	 */
	public static <T> T getObjectByCode(String tableName, String resultFieldName, int pairs, String[] fieldNames, Object[] values,
			Class<T> type) throws ServerArchipelException {
		// Table and column names are joined into the SQL text as they are, so they must be SQL
		// identifiers and never come from input.
		StringBuilder sql = new StringBuilder("select ").append(resultFieldName).append(" from ").append(tableName);
		List<Object> binds = appendWhere(sql, pairs, fieldNames, values);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			bind(stmt, binds, 1);
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Only the first row is read. When several rows match, the database decides which
				// one that is, because there is no order by.
				throw new ExhaustedResultSetException("No row in " + tableName + " for " + describe(pairs, fieldNames, values));
			}
			// With Object.class the driver's own mapping of the column is returned. Other types
			// are converted by the driver through getObject(int, Class).
			return Object.class.equals(type) ? type.cast(rs.getObject(1)) : rs.getObject(1, type);
		} catch (ServerArchipelException ex) {
			throw ex;
		} catch (Exception ex) {
			ExceptionHandlerServer.handle(ex);
			// Reached only when handle returns without throwing.
			return null;
		} finally {
			// Runs also when no row is found, so the statement never stays open.
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Maps an exception of a mobile service call to the error code returned to the device: the
	 * code of a WebServicesException (also when it is the cause), else GENERAL_ERROR_CODE. The
	 * exception is logged.
	 */
	public static String parseException(Exception e) {
		// Walks the whole cause chain, so a WebServicesException wrapped by other exceptions still
		// gives its own code. Only exceptions without a code are logged.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof WebServicesException) {
				return ((WebServicesException) t).getErrorCode();
			}
		}
		ExceptionHandlerServer.writeExceptionToLog(e, "");
		return GENERAL_ERROR_CODE;
	}

	/**
	 * Same as the static getIDByCode with one field/value pair.
	 */
	public long getIdByCode(String tableName, String fieldName, String idFieldName, Object value) throws ServerArchipelException {
		return getIDByCode(tableName, fieldName, idFieldName, value);
	}

	/**
	 * Reads column idFieldName of the first row of tableName whose column fieldName holds value,
	 * when several rows may match.
	 *
	 * @throws ExhaustedResultSetException when no row matches
	 */
	public long getFirstID(String tableName, String idFieldName, String fieldName, Object value) throws ServerArchipelException {
		// Same query as getIDByCode. "First" is whichever row the database returns first.
		return getIDByCode(tableName, fieldName, idFieldName, value);
	}

	/**
	 * Returns the ID of the default row of a table: the row of TABLE whose column DEFAULT + TABLE
	 * is 'Y' (e.g. DEFAULTTRANSPORTARTICLE of TRANSPORTARTICLE).
	 *
	 * @param locale language of the message when the table has no default row
	 * @throws ExhaustedResultSetException when no row is marked as default
	 */
	public long getDefaultForTable(String tableName, Locale locale) throws ServerArchipelException {
		try {
			// Example: for TRANSPORTARTICLE this reads TRANSPORTARTICLE_ID where
			// DEFAULTTRANSPORTARTICLE = 'Y'.
			return getIDByCode(tableName, "DEFAULT" + tableName, tableName + "_ID", "Y");
		} catch (ExhaustedResultSetException ex) {
			// The message is replaced in the caller's language, and the original exception is kept
			// as the cause.
			String message = ABSResourceBundle.getBundle(BUNDLE_NAME, locale).getString("msgNoDefaultForTable") + " " + tableName;
			throw new ExhaustedResultSetException(message, ex);
		}
	}

	/**
	 * Sets the given columns (name to value) of the rows of tableName whose column idFieldName
	 * holds id. Booleans are stored as 'Y'/'N'.
	 */
	public void updateColumns(String tableName, String idFieldName, long id, Map<String, Object> columns) throws ServerArchipelException {
		// A null or empty map sends no statement at all.
		if (columns == null || columns.isEmpty()) {
			return;
		}
		StringBuilder sql = new StringBuilder("update ").append(tableName).append(" set ");
		List<Object> binds = new ArrayList<>();
		// Each entry adds exactly one placeholder and one bind, null values included. That keeps
		// the binds in the order of the placeholders and makes binds.isEmpty() a test for the
		// first column.
		for (Map.Entry<String, Object> column : columns.entrySet()) {
			if (!binds.isEmpty()) {
				sql.append(", ");
			}
			sql.append(column.getKey()).append(" = ?");
			binds.add(column.getValue());
		}
		// Every row with this id is updated. The number of rows updated is not checked, so zero
		// rows passes without an error.
		sql.append(" where ").append(idFieldName).append(" = ?");
		binds.add(id);
		PreparedStatement stmt = null;
		try {
			Connection conn = Transaction.getConnection();
			stmt = conn.prepareStatement(sql.toString());
			bind(stmt, binds, 1);
			stmt.executeUpdate();
		} catch (Exception ex) {
			// Database errors go to the general handler. Whether the caller sees them depends on
			// that handler.
			ExceptionHandlerServer.handle(ex);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static List<Object> appendWhere(StringBuilder sql, int pairs, String[] fieldNames, Object[] values) {
		List<Object> binds = new ArrayList<>();
		// pairs must not exceed the length of either array. With pairs 0 there is no where clause,
		// and the first row of the whole table is read.
		for (int i = 0; i < pairs; i++) {
			sql.append(i == 0 ? " where " : " and ").append(fieldNames[i]);
			// A null value becomes "is null" with no placeholder, so binds can be shorter than
			// pairs. Example: {A=null, B=5} gives "where A is null and B = ?" with the single bind
			// 5.
			if (values[i] == null) {
				sql.append(" is null");
			} else {
				sql.append(" = ?");
				binds.add(values[i]);
			}
		}
		return binds;
	}

	private static void bind(PreparedStatement stmt, List<Object> values, int firstIndex) throws SQLException {
		int idx = firstIndex;
		for (Object value : values) {
			if (value == null) {
				// Only update values can be null here, because appendWhere never binds null. The
				// null is sent typed as VARCHAR.
				stmt.setNull(idx++, Types.VARCHAR);
			} else if (value instanceof Boolean) {
				// The same 'Y'/'N' form that getDefaultForTable looks for.
				stmt.setString(idx++, ((Boolean) value) ? "Y" : "N");
			} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)
					&& !(value instanceof java.sql.Time)) {
				// A plain java.util.Date is bound as a Timestamp so the time of day is kept. The
				// java.sql date and time types go to setObject as they are.
				stmt.setTimestamp(idx++, new Timestamp(((java.util.Date) value).getTime()));
			} else {
				stmt.setObject(idx++, value);
			}
		}
	}

	private static long toLong(Object value) throws ServerArchipelException {
		if (value == null) {
			// A null column gives 0. This is distinct from a missing row, which throws.
			return 0;
		}
		if (value instanceof Number) {
			// Decimal values are truncated, e.g. 4.9 gives 4.
			return ((Number) value).longValue();
		}
		try {
			// Text is trimmed first, so " 42 " gives 42. "4.2" fails.
			return Long.parseLong(value.toString().trim());
		} catch (NumberFormatException ex) {
			throw new ServerArchipelException("Value " + value + " is not a number", ex);
		}
	}

	private static String describe(int pairs, String[] fieldNames, Object[] values) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(fieldNames[i]).append('=').append(values[i]);
		}
		return sb.toString();
	}
}
