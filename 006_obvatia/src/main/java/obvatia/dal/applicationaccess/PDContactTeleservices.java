/*
 * Maps the teleservices task data for a contact (task ID, SR number, subject email) in
 * CONTACTTELESERVICES, keyed by the contact ID, for the PersistenceDelegate base. The constructor
 * fills the four base statements. read and loadInfo load one row, while create and store write
 * through bind, which stamps the user and the current time. create takes the object's ID as the
 * contact ID instead of generating a new one.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactTeleservices;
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
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The task of the teleservices system a contact was made for (the row has the contact ID).
 */
@Repository
public class PDContactTeleservices extends PersistenceDelegate<ContactTeleservices> {

	/**
	 * Column 1 is the contact ID, and read starts after it.
	 */
	private static final String SELECT = "select CONTACT_ID, TASK_ID, SRNUMBER, SUBJECTEMAIL, SYSTEMUSER_ID, TIMESTAMP from CONTACTTELESERVICES";

	public PDContactTeleservices() {
		CREATE = "insert into CONTACTTELESERVICES (CONTACT_ID, TASK_ID, SRNUMBER, SUBJECTEMAIL, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update CONTACTTELESERVICES set TASK_ID = ?, SRNUMBER = ?, SUBJECTEMAIL = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACT_ID = ?";
		LOAD = SELECT + " where CONTACT_ID = ?";
		REMOVE = "delete from CONTACTTELESERVICES where CONTACT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactTeleservices obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises the same SQLException, code 1403, as an update that changes
				// nothing.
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
	static void read(ResultSet rs, ContactTeleservices obj) throws SQLException {
		// Skips column 1 because the contact ID is already the object's ID.
		int index = 2;
		obj.setTaskId(rs.getLong(index++));
		obj.setSrNumber(rs.getString(index++));
		obj.setSubjectEmail(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Empty: there is no dependent data to load.
	 */
	@Override
	public void loadDetails(ContactTeleservices obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ContactTeleservices obj, long sysUserID) throws Exception {
		// The object's ID must already be the contact's ID; it is inserted unchanged and returned.
		stmt.setLong(1, obj.getID());
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactTeleservices obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the placeholder for the contact ID in the
		// where clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ContactTeleservices obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, obj.getTaskId());
		stmt.setString(index++, obj.getSrNumber());
		stmt.setString(index++, obj.getSubjectEmail());
		stmt.setLong(index++, sysUserID);
		// Each write stores the server's current time, not the object's timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

}
