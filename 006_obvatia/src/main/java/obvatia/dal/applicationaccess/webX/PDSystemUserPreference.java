/*
 * Maps SYSTEMUSERPREFERENCE rows to SystemUserPreference objects. The constructor sets the
 * statement texts, loadInfo and read turn a row into an object, and create and store share bind to
 * write one. read skips the ID column, so every caller sets the ID itself, as
 * getSystemUserPreferences does through the constructor.
 */
package obvatia.dal.applicationaccess.webX;

import obvatia.bl.applicationaccess.webX.SystemUserPreference;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.springframework.stereotype.Repository;

/**
 * The preferences of a system user in the web client, by name (the row belongs to the user in SYSTEMUSER_ID).
 */
@Repository
public class PDSystemUserPreference extends PersistenceDelegate<SystemUserPreference> {

	/**
	 * Its column order fixes the indexes read uses: ID at 1, then NAME, VALUE, SYSTEMUSER_ID and
	 * TIMESTAMP at 2 to 5.
	 */
	private static final String SELECT = "select SYSTEMUSERPREFERENCE_ID, NAME, VALUE, SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERPREFERENCE";

	public PDSystemUserPreference() {
		CREATE = "insert into SYSTEMUSERPREFERENCE (SYSTEMUSERPREFERENCE_ID, NAME, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update SYSTEMUSERPREFERENCE set NAME = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSERPREFERENCE_ID = ?";
		LOAD = SELECT + " where SYSTEMUSERPREFERENCE_ID = ?";
		REMOVE = "delete from SYSTEMUSERPREFERENCE where SYSTEMUSERPREFERENCE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserPreference obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			// A missing ID raises an SQLException with vendor code 1403 rather than leaving the
			// object half filled.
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
	static void read(ResultSet rs, SystemUserPreference obj) throws SQLException {
		int index = 2;
		obj.setName(rs.getString(index++));
		obj.setValue(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(SystemUserPreference obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, SystemUserPreference obj, long sysUserID) throws Exception {
		// The new ID is set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "SYSTEMUSERPREFERENCE");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserPreference obj, long sysUserID) throws Exception {
		// bind fills positions 1 to 4 and returns 5, the WHERE placeholder. Zero updated rows
		// raise the same 1403 SQLException as loadInfo.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the four non-ID columns starting at index and returns the next free index.
	 * SYSTEMUSER_ID takes the caller's sysUserID, and TIMESTAMP takes the current time.
	 */
	private static int bind(PreparedStatement stmt, SystemUserPreference obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getName());
		stmt.setString(index++, obj.getValue());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The user's preferences by name.
	 */
	public static Map<String, SystemUserPreference> getSystemUserPreferences(long systemUserID) throws ServerArchipelException {
		Map<String, SystemUserPreference> preferences = new HashMap<>();
		// Each row is put into the map as it is read. When two rows share a name the later one
		// wins, and a user without rows gets an empty map.
		SqlRunner.list(SELECT + " where SYSTEMUSER_ID = ?", rs -> {
			SystemUserPreference preference = new SystemUserPreference(rs.getLong(1));
			read(rs, preference);
			return preferences.put(preference.getName(), preference);
		}, systemUserID);
		return preferences;
	}

}
