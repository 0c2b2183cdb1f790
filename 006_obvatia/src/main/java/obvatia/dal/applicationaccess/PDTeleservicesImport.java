/*
 * Maps TELESERVICESIMPORT rows to and from TeleservicesImport objects. A row holds task and note
 * IDs, several dates, status and problem codes, service request text fields and a PROCESSED value.
 * processBringDataFromTeleservicesOracleIntoDB has the stored procedure
 * PACK_TELESERVICES.IMPORTTELESERVICESDATA fill the table, and setStatusAsProcessed writes back
 * the processed value a caller set. cleanTeleserviceEmailData deletes every row whose PROCESSED is
 * 1. read and bind keep the same order of the 20 columns after the ID, and CREATE, STORE and
 * SELECT must list them in that order.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ScheduledProcessLogFile;
import obvatia.bl.applicationaccess.TeleservicesImport;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Tasks and notes of the teleservices system, brought into the database to become contacts.
 */
@Repository
public class PDTeleservicesImport extends PersistenceDelegate<TeleservicesImport> {

	/**
	 * read depends on this order: the ID in column 1, then PROCESSED through TIMESTAMP in columns
	 * 2 to 21.
	 */
	private static final String SELECT = "select TELESERVICESIMPORT_ID, PROCESSED, TASK_ID, NOTE_ID, TASKNOTECREATIONDATE, STATUSCODE, TASKSCHENDDATE, CUSTOMER_ID, TASKCREATIONDATE, PROBLEMCODE, SRNUMBER, SRCONTACT, SRCONTACTEMAIL, SRCONTACTPHONE, SRNOTEDETAILS1CLEAN, SRNOTEDETAILS2CLEAN, SRNOTES, SRSUMMARY, SUBJECT, SYSTEMUSER_ID, TIMESTAMP from TELESERVICESIMPORT";

	public PDTeleservicesImport() {
		// 21 placeholders: the ID first, then the 20 columns bind fills from index 2.
		CREATE = "insert into TELESERVICESIMPORT (TELESERVICESIMPORT_ID, PROCESSED, TASK_ID, NOTE_ID, TASKNOTECREATIONDATE, STATUSCODE, TASKSCHENDDATE, CUSTOMER_ID, TASKCREATIONDATE, PROBLEMCODE, SRNUMBER, SRCONTACT, SRCONTACTEMAIL, SRCONTACTPHONE, SRNOTEDETAILS1CLEAN, SRNOTEDETAILS2CLEAN, SRNOTES, SRSUMMARY, SUBJECT, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(21) + ")";
		// The ID placeholder is the 21st, the index bind returns when started at 1.
		STORE = "update TELESERVICESIMPORT set PROCESSED = ?, TASK_ID = ?, NOTE_ID = ?, TASKNOTECREATIONDATE = ?, STATUSCODE = ?, TASKSCHENDDATE = ?, CUSTOMER_ID = ?, TASKCREATIONDATE = ?, PROBLEMCODE = ?, SRNUMBER = ?, SRCONTACT = ?, SRCONTACTEMAIL = ?, SRCONTACTPHONE = ?, SRNOTEDETAILS1CLEAN = ?, SRNOTEDETAILS2CLEAN = ?, SRNOTES = ?, SRSUMMARY = ?, SUBJECT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TELESERVICESIMPORT_ID = ?";
		LOAD = SELECT + " where TELESERVICESIMPORT_ID = ?";
		REMOVE = "delete from TELESERVICESIMPORT where TELESERVICESIMPORT_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, TeleservicesImport obj) throws Exception {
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
	static void read(ResultSet rs, TeleservicesImport obj) throws SQLException {
		// The ID is already on obj, so reading starts at column 2.
		int index = 2;
		// The integer value that cleanTeleserviceEmailData deletes at 1.
		obj.setProcessed(rs.getInt(index++));
		// Task, note and customer IDs are read with getLong, so an SQL NULL arrives as 0.
		obj.setTaskID(rs.getLong(index++));
		obj.setNoteID(rs.getLong(index++));
		// The date columns use getTimestamp, so a NULL date stays null.
		obj.setTaskNoteCreationDate(rs.getTimestamp(index++));
		obj.setStatusCode(rs.getString(index++));
		obj.setTaskSchEndDate(rs.getTimestamp(index++));
		obj.setCustomerID(rs.getLong(index++));
		obj.setTaskCreationDate(rs.getTimestamp(index++));
		obj.setProblemCode(rs.getString(index++));
		obj.setSrNumber(rs.getString(index++));
		obj.setSrContact(rs.getString(index++));
		obj.setSrContactEmail(rs.getString(index++));
		obj.setSrContactPhone(rs.getString(index++));
		obj.setSrNoteDetails1Clean(rs.getString(index++));
		obj.setSrNoteDetails2Clean(rs.getString(index++));
		obj.setSrNotes(rs.getString(index++));
		obj.setSrSummary(rs.getString(index++));
		obj.setSubject(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		// Last column: no increment needed.
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(TeleservicesImport obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, TeleservicesImport obj, long sysUserID) throws Exception {
		// The new ID is drawn before the insert and set on obj.
		long id = getTableNextID(Transaction.getConnection(), "TELESERVICESIMPORT");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, TeleservicesImport obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 20 and returns 21, the ID placeholder in STORE.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		// No row updated is reported as error 1403, like a missing row in loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, TeleservicesImport obj, long sysUserID, int index) throws SQLException {
		stmt.setInt(index++, obj.getProcessed());
		// Written as plain longs, so an ID of 0 is stored as 0, not as NULL.
		stmt.setLong(index++, obj.getTaskID());
		stmt.setLong(index++, obj.getNoteID());
		// Each date is copied into a new Timestamp from its milliseconds; a null date is written
		// as NULL.
		stmt.setTimestamp(index++, obj.getTaskNoteCreationDate() == null ? null : new Timestamp(obj.getTaskNoteCreationDate().getTime()));
		stmt.setString(index++, obj.getStatusCode());
		stmt.setTimestamp(index++, obj.getTaskSchEndDate() == null ? null : new Timestamp(obj.getTaskSchEndDate().getTime()));
		stmt.setLong(index++, obj.getCustomerID());
		stmt.setTimestamp(index++, obj.getTaskCreationDate() == null ? null : new Timestamp(obj.getTaskCreationDate().getTime()));
		stmt.setString(index++, obj.getProblemCode());
		stmt.setString(index++, obj.getSrNumber());
		stmt.setString(index++, obj.getSrContact());
		stmt.setString(index++, obj.getSrContactEmail());
		stmt.setString(index++, obj.getSrContactPhone());
		stmt.setString(index++, obj.getSrNoteDetails1Clean());
		stmt.setString(index++, obj.getSrNoteDetails2Clean());
		stmt.setString(index++, obj.getSrNotes());
		stmt.setString(index++, obj.getSrSummary());
		stmt.setString(index++, obj.getSubject());
		stmt.setLong(index++, sysUserID);
		// TIMESTAMP always holds the time of writing.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<TeleservicesImport> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Rows come back sorted by import ID.
		return query(sc, "TELESERVICESIMPORT_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<TeleservicesImport> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<TeleservicesImport> list = new ArrayList<>();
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
				// The ID goes to the constructor and read fills the other 20 columns.
				TeleservicesImport obj = new TeleservicesImport(rs.getLong(1));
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
	 * Has the teleservices package copy the new tasks and notes into TELESERVICESIMPORT.
	 */
	public void processBringDataFromTeleservicesOracleIntoDB(ScheduledProcessLogFile processingLog) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// JDBC escape syntax for a call with no arguments, run on the current transaction's
			// connection.
			stmt = Transaction.getConnection().prepareCall("{call PACK_TELESERVICES.IMPORTTELESERVICESDATA}");
			stmt.execute();
		} catch (Exception e) {
			// The message is added to the process log before the exception is passed on, so the
			// log has it whatever handle does.
			processingLog.addMessageLinePlusNewLine("Error while importing the teleservices data: " + e.getMessage(), 3);
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closes the call statement on success and on failure.
			DbUtils.close(stmt);
		}
	}

	/**
	 * Processed rows are removed.
	 */
	public void cleanTeleserviceEmailData() throws ServerArchipelException {
		// Every row with PROCESSED = 1 is removed at once; rows with any other value stay.
		SqlRunner.update("delete from TELESERVICESIMPORT where PROCESSED = 1");
	}

	public void setStatusAsProcessed(TeleservicesImport teleservicesImport) throws ServerArchipelException {
		// Writes the processed value already on the object, so the caller must set it first;
		// TIMESTAMP is refreshed and SYSTEMUSER_ID is left as it was.
		SqlRunner.update("update TELESERVICESIMPORT set PROCESSED = ?, TIMESTAMP = ? where TELESERVICESIMPORT_ID = ?", teleservicesImport.getProcessed(),
				Timestamp.valueOf(LocalDateTime.now()), teleservicesImport.getID());
	}

}
