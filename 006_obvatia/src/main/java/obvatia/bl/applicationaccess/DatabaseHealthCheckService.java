package obvatia.bl.applicationaccess;

import obvatia.bl.GenericService;
import obvatia.dal.applicationaccess.SqlRunner;
import obvatia.exceptions.ServerArchipelException;

import java.sql.ResultSetMetaData;

import org.springframework.stereotype.Service;

/**
 * Reports on the health of the database sessions of a database user: the objects locked, the
 * sessions blocking others and the queries running, each as a text section of the health check
 * report.
 */
@Service
public class DatabaseHealthCheckService extends GenericService {

	/**
	 * These queries read the Oracle V$ and DBA_ views; without rights on them for the database
	 * user the call fails.
	 */
	public String getLockedObjects(String databaseUsername) throws ServerArchipelException {
		return section("Locked objects", "select O.OWNER, O.OBJECT_NAME, O.OBJECT_TYPE, L.SESSION_ID, L.ORACLE_USERNAME, L.LOCKED_MODE "
				+ "from V$LOCKED_OBJECT L join DBA_OBJECTS O on O.OBJECT_ID = L.OBJECT_ID where L.ORACLE_USERNAME = ?", databaseUsername);
	}

	public String getBlockingSessions(String databaseUsername) throws ServerArchipelException {
		return section("Blocking sessions", "select S.SID, S.SERIAL#, S.BLOCKING_SESSION, S.EVENT, S.SECONDS_IN_WAIT, S.MACHINE, S.PROGRAM "
				+ "from V$SESSION S where S.BLOCKING_SESSION is not null and S.USERNAME = ?", databaseUsername);
	}

	public String getRecentActiveQueries(String databaseUsername) throws ServerArchipelException {
		return section("Active queries", "select S.SID, S.SQL_ID, S.LAST_CALL_ET, Q.SQL_TEXT from V$SESSION S join V$SQL Q on Q.SQL_ID = S.SQL_ID "
				+ "where S.STATUS = 'ACTIVE' and S.USERNAME = ? order by S.LAST_CALL_ET desc", databaseUsername);
	}

	/**
	 * A title line and one line per row, the columns as name=value.
	 */
	private static String section(String title, String sql, String databaseUsername) throws ServerArchipelException {
		StringBuilder text = new StringBuilder(title).append(System.lineSeparator());
		SqlRunner.list(sql, rs -> {
			ResultSetMetaData meta = rs.getMetaData();
			for (int i = 1; i <= meta.getColumnCount(); i++) {
				// Columns are 1-based, and the comma comes only before the second and later
				// columns, for example SID=12, SQL_ID=abc.
				text.append(i > 1 ? ", " : "").append(meta.getColumnName(i)).append('=').append(rs.getString(i));
			}
			return text.append(System.lineSeparator());
		}, databaseUsername.toUpperCase());
		// A trailing blank line ends the section, so sections joined one after another stay apart.
		return text.append(System.lineSeparator()).toString();
	}
}
