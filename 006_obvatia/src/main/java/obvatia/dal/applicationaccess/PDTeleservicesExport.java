/*
 * Maps TELESERVICESEXPORT rows to and from TeleservicesExport objects: a contact, an integer
 * status and the time the email was sent. The constructor gives PersistenceDelegate its
 * statements, and read and bind fix their column order. getCollection reads rows by criteria in ID
 * order. updateStatusAndProcessedTimestamp sets PROCESSEDTIMESTAMP, a column not in SELECT, so
 * read never loads it.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Contact;
import obvatia.bl.applicationaccess.TeleservicesExport;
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

import org.springframework.stereotype.Repository;

/**
 * Contacts sent by email to the teleservices system, with the status of the sending.
 */
@Repository
public class PDTeleservicesExport extends PersistenceDelegate<TeleservicesExport> {

	/**
	 * read depends on this order: the ID, then contact, status, email time, user and time in
	 * columns 2 to 6.
	 */
	private static final String SELECT = "select TELESERVICESEXPORT_ID, CONTACT_ID, STATUS, EMAILSENTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP from TELESERVICESEXPORT";

	public PDTeleservicesExport() {
		// The ID comes first and bind fills the other five from index 2.
		CREATE = "insert into TELESERVICESEXPORT (TELESERVICESEXPORT_ID, CONTACT_ID, STATUS, EMAILSENTTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update TELESERVICESEXPORT set CONTACT_ID = ?, STATUS = ?, EMAILSENTTIMESTAMP = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TELESERVICESEXPORT_ID = ?";
		LOAD = SELECT + " where TELESERVICESEXPORT_ID = ?";
		REMOVE = "delete from TELESERVICESEXPORT where TELESERVICESEXPORT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TeleservicesExport obj) throws Exception {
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
	static void read(ResultSet rs, TeleservicesExport obj) throws SQLException {
		// Column 1, the ID, is already on obj, so reading starts at column 2.
		int index = 2;
		// A NULL CONTACT_ID reads as -1 and gives a null contact; index - 1 re-reads the column
		// readID consumed.
		obj.setContact(readID(rs, index++) > 0 ? new Contact(rs.getLong(index - 1)) : null);
		obj.setStatus(rs.getInt(index++));
		// Stays null while no email has been sent, since getTimestamp returns null for SQL NULL.
		obj.setEmailSentTimestamp(rs.getTimestamp(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// Any ID of 0 or less, such as the -1 for a missing contact, is written as NULL.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(TeleservicesExport obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, TeleservicesExport obj, long sysUserID) throws Exception {
		// The new ID is drawn before the insert and set on obj.
		long id = getTableNextID(Transaction.getConnection(), "TELESERVICESEXPORT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TeleservicesExport obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 5 and returns 6, the ID placeholder in STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// No row updated is reported as error 1403, like a missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, TeleservicesExport obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getContact() == null ? -1 : obj.getContact().getID());
		stmt.setInt(index++, obj.getStatus());
		// The sent time is copied into a new Timestamp from its milliseconds; a null time is
		// written as NULL.
		stmt.setTimestamp(index++, obj.getEmailSentTimestamp() == null ? null : new Timestamp(obj.getEmailSentTimestamp().getTime()));
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP is always the time of writing, not obj's value.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<TeleservicesExport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Rows come back sorted by export ID.
		return query(sc, "TELESERVICESEXPORT_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<TeleservicesExport> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<TeleservicesExport> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// A null where means no criteria: no clause, no binding, every row.
			String where = getSQLWhere(sc);
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The ID goes to the constructor and read fills the rest.
				TeleservicesExport obj = new TeleservicesExport(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Any failure is passed to ExceptionHandlerServer.handle.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Sets the status and stamps the time the confirmation was processed.
	 */
	public void updateStatusAndProcessedTimestamp(long teleservicesExportID, int status) throws ServerArchipelException {
		// Only the status and the processed time change; SYSTEMUSER_ID and TIMESTAMP keep their
		// values.
		SqlRunner.update("update TELESERVICESEXPORT set STATUS = ?, PROCESSEDTIMESTAMP = ? where TELESERVICESEXPORT_ID = ?", status,
				Timestamp.valueOf(LocalDateTime.now()), teleservicesExportID);
	}

}
