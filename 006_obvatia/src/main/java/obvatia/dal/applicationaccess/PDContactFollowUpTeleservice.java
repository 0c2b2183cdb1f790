/*
 * Maps the link between a follow-up note and a teleservices note in CONTACTFOLLOWUPTELESERVICE for
 * the PersistenceDelegate base, keyed by the follow-up note ID. The constructor fills the four
 * base statements. loadInfo and read load one row, while create and store write through bind,
 * which also stamps the user and the current time. No ID is generated: the object's ID is used as
 * the key as given.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ContactFollowUpTeleservice;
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
 * The note of the teleservices system a follow-up note of a contact was made from (the row has the follow-up
 * note ID).
 */
@Repository
public class PDContactFollowUpTeleservice extends PersistenceDelegate<ContactFollowUpTeleservice> {

	/**
	 * Column 1 is the follow-up note ID, and read starts after it.
	 */
	private static final String SELECT = "select CONTACTFOLLOWUPNOTE_ID, NOTE_ID, SYSTEMUSER_ID, TIMESTAMP from CONTACTFOLLOWUPTELESERVICE";

	public PDContactFollowUpTeleservice() {
		CREATE = "insert into CONTACTFOLLOWUPTELESERVICE (CONTACTFOLLOWUPNOTE_ID, NOTE_ID, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(4) + ")";
		STORE = "update CONTACTFOLLOWUPTELESERVICE set NOTE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTACTFOLLOWUPNOTE_ID = ?";
		LOAD = SELECT + " where CONTACTFOLLOWUPNOTE_ID = ?";
		REMOVE = "delete from CONTACTFOLLOWUPTELESERVICE where CONTACTFOLLOWUPNOTE_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContactFollowUpTeleservice obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported with the same SQLException, code 1403, that store
				// uses.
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
	static void read(ResultSet rs, ContactFollowUpTeleservice obj) throws SQLException {
		// Skips column 1 because that ID is already the object's ID.
		int index = 2;
		obj.setNoteId(rs.getLong(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	/**
	 * Empty: there is no dependent data to load.
	 */
	@Override
	public void loadDetails(ContactFollowUpTeleservice obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, ContactFollowUpTeleservice obj, long sysUserID) throws Exception {
		// The caller must set the object's ID to the follow-up note's ID before create; it is
		// inserted unchanged and returned.
		stmt.setLong(1, obj.getID());
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContactFollowUpTeleservice obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 3 and returns 4, the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// Zero updated rows means no row has this ID.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, ContactFollowUpTeleservice obj, long sysUserID, int index) throws SQLException {
		stmt.setLong(index++, obj.getNoteId());
		stmt.setLong(index++, sysUserID);
		// Stamps the server's current time on every write.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

}
