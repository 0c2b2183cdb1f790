/*
 * Maps SYSTEMUSERAPPDEFAULTS rows to and from SystemUserAppDefaults objects. The row's ID is the
 * system user's ID, so create inserts obj's own ID instead of drawing a new one. The left-handed
 * flag is stored as "Y" or "N". existsRecordForCurrentSystemUser and getBPASystemUserInfo look a
 * user's row up by ID or by user name.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.SystemUserAppDefaults;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.bpa.response.BPASystemUserResponseDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The defaults a system user has in the mobile apps; the row has the ID of the user.
 */
@Repository
public class PDSystemUserAppDefaults extends PersistenceDelegate<SystemUserAppDefaults> {

	/**
	 * read depends on this order: the ID, then the flag, user and time in columns 2 to 4.
	 */
	private static final String SELECT = "select SYSTEMUSERAPPDEFAULTS_ID, BPALEFTHANDEDOPERATION, SYSTEMUSER_ID, TIMESTAMP from SYSTEMUSERAPPDEFAULTS";

	public PDSystemUserAppDefaults() {
		CREATE = "insert into SYSTEMUSERAPPDEFAULTS (SYSTEMUSERAPPDEFAULTS_ID, BPALEFTHANDEDOPERATION, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update SYSTEMUSERAPPDEFAULTS set BPALEFTHANDEDOPERATION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SYSTEMUSERAPPDEFAULTS_ID = ?";
		LOAD = SELECT + " where SYSTEMUSERAPPDEFAULTS_ID = ?";
		REMOVE = "delete from SYSTEMUSERAPPDEFAULTS where SYSTEMUSERAPPDEFAULTS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SystemUserAppDefaults obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID becomes an SQLException with vendor code 1403.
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
	static void read(ResultSet rs, SystemUserAppDefaults obj) throws SQLException {
		// Column 1, the ID, is already on obj, so reading starts at column 2.
		int index = 2;
		// Only "Y" is true; NULL or any other text is false.
		obj.setBpaLeftHandedOperation("Y".equals(rs.getString(index++)));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(SystemUserAppDefaults obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, SystemUserAppDefaults obj, long sysUserID) throws Exception {
		// No ID is drawn, so obj must already carry the user's ID before create.
		// existsRecordForCurrentSystemUser shows whether a row with that ID is already there.
		stmt.setLong(1, obj.getID());
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, SystemUserAppDefaults obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 3 and returns 4, the ID placeholder in STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, SystemUserAppDefaults obj, long sysUserID, int index) throws SQLException {
		// The flag is written as "Y" or "N", the values read and getBPASystemUserInfo test for.
		stmt.setString(index++, obj.isBpaLeftHandedOperation() ? "Y" : "N");
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always holds the time of writing.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public boolean existsRecordForCurrentSystemUser(long systemUserID) throws ServerArchipelException {
		// True when a row's ID equals the given user ID, which is how rows are keyed.
		return SqlRunner.exists("select 1 from SYSTEMUSERAPPDEFAULTS where SYSTEMUSERAPPDEFAULTS_ID = ?", systemUserID);
	}

	/**
	 * The bulk packing assistant settings of the user with this name; null when the user has no
	 * defaults.
	 */
	public BPASystemUserResponseDTO getBPASystemUserInfo(String systemUserName) throws ServerArchipelException {
		// Joins on the user ID being the defaults row ID and uses only the first row found; the
		// flag is true only for "Y".
		return SqlRunner.first("select D.BPALEFTHANDEDOPERATION from SYSTEMUSERAPPDEFAULTS D join SYSTEMUSER U "
				+ "on U.SYSTEMUSER_ID = D.SYSTEMUSERAPPDEFAULTS_ID where U.USERNAME = ?", rs -> {
					BPASystemUserResponseDTO response = new BPASystemUserResponseDTO();
					response.setLeftHandedOperation("Y".equals(rs.getString(1)));
					return response;
				}, systemUserName);
	}

}
