/*
 * Keeps one FAILOVERPROCESS row for each plant process, keyed by the plant process's ID and naming
 * the application server that runs it. create uses the object's existing ID, and store reassigns
 * the server and sets TIMESTAMP to now. The Javadoc states that another server takes the process
 * over when its server fails. removeAllForApplicationServer drops every row of one server in a
 * single statement.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.ApplicationServer;
import obvatia.bl.applicationaccess.FailOverProcess;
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
 * A plant process that a server of the cluster runs (the row has the plant process's ID), so
 * that another server takes it over when that server fails.
 */
@Repository
public class PDFailOverProcess extends PersistenceDelegate<FailOverProcess> {

	public PDFailOverProcess() {
		CREATE = "insert into FAILOVERPROCESS (PLANTPROCESS_ID, APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP) values (?, ?, ?, ?)";
		STORE = "update FAILOVERPROCESS set APPLICATIONSERVER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLANTPROCESS_ID = ?";
		// The key is not selected, so the server ID, user and timestamp are in columns 1 to 3.
		LOAD = "select APPLICATIONSERVER_ID, SYSTEMUSER_ID, TIMESTAMP from FAILOVERPROCESS where PLANTPROCESS_ID = ?";
		REMOVE = "delete from FAILOVERPROCESS where PLANTPROCESS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, FailOverProcess process) throws Exception {
		stmt.setLong(1, process.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// When no row exists for the plant process, an SQLException with vendor code 1403
				// is thrown; the finally block closes the statement in both cases.
				throw new SQLException("", "", 1403);
			}
			process.setApplicationServer(new ApplicationServer(rs.getLong(1)));
			process.setSystemUserID(rs.getLong(2));
			process.setTimestamp(rs.getTimestamp(3));
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	@Override
	public void loadDetails(FailOverProcess process) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, FailOverProcess process, long sysUserID) throws Exception {
		stmt.setLong(1, process.getID());
		// The application server must be set, or getID is called on null before the insert runs.
		stmt.setLong(2, process.getApplicationServer().getID());
		stmt.setLong(3, sysUserID);
		stmt.setTimestamp(4, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		// Returns the plant process ID that the caller supplied, since no key is generated.
		return process.getID();
	}

	@Override
	public void store(PreparedStatement stmt, FailOverProcess process, long sysUserID) throws Exception {
		// Moving a process to another server means storing it with a different application server;
		// the key goes last, to position 4, and an update that changes no row throws code 1403.
		stmt.setLong(1, process.getApplicationServer().getID());
		stmt.setLong(2, sysUserID);
		stmt.setTimestamp(3, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(4, process.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	public void removeAllForApplicationServer(long applicationServerId) throws ServerArchipelException {
		// Deletes every process row of that server with one statement, whatever the number of
		// rows.
		SqlRunner.update("delete from FAILOVERPROCESS where APPLICATIONSERVER_ID = ?", applicationServerId);
	}
}
