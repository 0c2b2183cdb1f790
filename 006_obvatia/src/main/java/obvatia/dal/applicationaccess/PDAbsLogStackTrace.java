/*
 * Stores the stack trace of an application log row in ABSLOGSTACKTRACE, which has no ID of its
 * own. Every statement is keyed by ABSLOG_ID, taken from the trace's log row. Each trace therefore
 * needs its AbsLog set before it is loaded, created or stored.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLogStackTrace;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The stack trace stored with an application log row; it is found by the ID of that row.
 */
@Repository
public class PDAbsLogStackTrace extends PersistenceDelegate<AbsLogStackTrace> {

	public PDAbsLogStackTrace() {
		CREATE = "insert into ABSLOGSTACKTRACE (ABSLOG_ID, STACKTRACE, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update ABSLOGSTACKTRACE set STACKTRACE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where ABSLOG_ID = ?";
		LOAD = "select STACKTRACE, SYSTEMUSER_ID, TIMESTAMP from ABSLOGSTACKTRACE where ABSLOG_ID = ?";
		REMOVE = "delete from ABSLOGSTACKTRACE where ABSLOG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLogStackTrace trace) throws Exception {
		stmt.setLong(1, trace.getAbsLog().getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// The trace takes the log row's ID as its own, the same ID that create returns.
			trace.setID(trace.getAbsLog().getID());
			trace.setStackTrace(rs.getString(1));
			trace.setSystemUserID(rs.getLong(2));
			trace.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(AbsLogStackTrace trace) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AbsLogStackTrace trace, long sysUserID) throws Exception {
		// No next ID is drawn, because the log row's ID is the key. create therefore returns that
		// ID rather than a new one.
		stmt.setLong(1, trace.getAbsLog().getID());
		stmt.setString(2, trace.getStackTrace());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return trace.getAbsLog().getID();
	}

	@Override
	public void store(PreparedStatement stmt, AbsLogStackTrace trace, long sysUserID) throws Exception {
		stmt.setString(1, trace.getStackTrace());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, trace.getAbsLog().getID());
		// Updating a trace that was never created changes no row and fails with error code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}
}
