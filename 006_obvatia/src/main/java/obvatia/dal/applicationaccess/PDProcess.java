/*
 * Maps the process kinds between the PROCESS table and Process objects for the persistence base
 * class. read fills the description, log file name, user and timestamp after the ID, and bind
 * writes them back in the same order for both insert and update. getCollection queries by
 * criteria, and getProcessesForProcessLog picks the processes that have log jobs since a date.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.Process;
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
 * The kinds of scheduled processes a plant can run.
 */
@Repository
public class PDProcess extends PersistenceDelegate<Process> {

	/**
	 * Column 1 is the ID and columns 2 to 5 are read in this order, which CREATE, STORE and bind
	 * must keep.
	 */
	private static final String SELECT = "select PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP from PROCESS";

	public PDProcess() {
		// CREATE takes five placeholders, the ID plus the four columns bind fills, and STORE
		// carries the ID as its fifth parameter.
		CREATE = "insert into PROCESS (PROCESS_ID, DESCRIPTION, LOGFILENAME, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(5) + ")";
		STORE = "update PROCESS set DESCRIPTION = ?, LOGFILENAME = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PROCESS_ID = ?";
		LOAD = SELECT + " where PROCESS_ID = ?";
		REMOVE = "delete from PROCESS where PROCESS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Process obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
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
	static void read(ResultSet rs, Process obj) throws SQLException {
		// The ID is already on the object, so reading starts at 2 and ends at 5, the TIMESTAMP
		// column.
		int index = 2;
		obj.setDescription(rs.getString(index++));
		obj.setLogFileName(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(Process obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, Process obj, long sysUserID) throws Exception {
		// Takes the next ID from getTableNextID and sets it on the object before the insert; it is
		// bound first and returned.
		long id = getTableNextID(Transaction.getConnection(), "PROCESS");
		obj.setID(id);
		stmt.setLong(1, id);
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Process obj, long sysUserID) throws Exception {
		// bind returns 5, the position of the WHERE ID; an update that matches no row raises
		// vendor code 1403.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the four data columns and returns the next index: 6 after create's start of 2, and 5
	 * after store's start of 1. The user comes from the argument and TIMESTAMP from the clock.
	 */
	private static int bind(PreparedStatement stmt, Process obj, long sysUserID, int index) throws SQLException {
		stmt.setString(index++, obj.getDescription());
		stmt.setString(index++, obj.getLogFileName());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<Process> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return query(sc, "PROCESS_ID");
	}

	/**
	 * The rows of the criteria (all rows without criteria) in the given order.
	 */
	private ArrayList<Process> query(SelectionCriteria sc, String orderBy) throws ServerArchipelException {
		ArrayList<Process> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// When getSQLWhere gives null, neither a WHERE clause nor bind variables are added.
			String where = getSQLWhere(sc);
			// orderBy goes into the SQL text, so callers pass a column name.
			stmt = Transaction.getConnection().prepareStatement(SELECT + (where == null ? "" : " where " + where) + " order by " + orderBy);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				Process obj = new Process(rs.getLong(1));
				read(rs, obj);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The processes that ran (wrote a log job) since the date.
	 */
	public ArrayList<Process> getProcessesForProcessLog(Timestamp fromDate) throws ServerArchipelException {
		// The alias P is appended after the table name in SELECT. EXISTS returns each process
		// once, however many jobs it has, and reaches the jobs through PLANTPROCESS. fromDate is
		// inclusive, and the result is ordered by description.
		return new ArrayList<>(SqlRunner.list(SELECT + " P where exists (select 1 from ABSLOGPROCESSJOB J join PLANTPROCESS PP "
				+ "on PP.PLANTPROCESS_ID = J.PLANTPROCESS_ID where PP.PROCESS_ID = P.PROCESS_ID and J.STARTTIMESTAMP >= ?) order by P.DESCRIPTION", rs -> {
					Process process = new Process(rs.getLong(1));
					read(rs, process);
					return process;
				}, fromDate));
	}

}
