/*
 * Maps runs of database scripts onto the DATABASESCRIPTEXECUTION table for the PersistenceDelegate
 * base class, and the constructor fills in the SQL strings that base class uses. The public create
 * prepares CREATE on the current transaction's connection and passes it to the overriding create.
 * That method draws the next ID and binds the row. Both create and store use bind, so bind's order
 * must match COLUMNS and the SET list of STORE. loadInfo reads a row back by its ID and turns a
 * NULL script reference or NULL script text into null.
 */
package obvatia.dal.database;

import obvatia.bl.database.DatabaseScript;
import obvatia.bl.database.DatabaseScriptExecution;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The runs of database scripts (DATABASESCRIPTEXECUTION).
 */
@Repository
public class PDDatabaseScriptExecution extends PersistenceDelegate<DatabaseScriptExecution> {

	/**
	 * CREATE, LOAD and bind all use this column order. LOAD puts the ID first, so loadInfo reads
	 * these as columns 2 to 8.
	 */
	private static final String COLUMNS = "DATABASESCRIPT_ID, RESULT, REFERENCE, REMARK, SCRIPT, SYSTEMUSER_ID, TIMESTAMP";

	public PDDatabaseScriptExecution() {
		super();
		CREATE = "insert into DATABASESCRIPTEXECUTION (DATABASESCRIPTEXECUTION_ID, " + COLUMNS + ") values (?, ?, ?, ?, ?, ?, ?, ?)";
		STORE = "update DATABASESCRIPTEXECUTION set DATABASESCRIPT_ID = ?, RESULT = ?, REFERENCE = ?, REMARK = ?, SCRIPT = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? where DATABASESCRIPTEXECUTION_ID = ?";
		REMOVE = "delete from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
		LOAD = "select DATABASESCRIPTEXECUTION_ID, " + COLUMNS + " from DATABASESCRIPTEXECUTION where DATABASESCRIPTEXECUTION_ID = ?";
		TABLENAME = "DATABASESCRIPTEXECUTION";
		TABLENAME_ID = "DATABASESCRIPTEXECUTION_ID";
	}

	/**
	 * Records the run for the given system user (the owner of the plant process that ran it).
	 */
	public long create(DatabaseScriptExecution execution, long sysUserID) throws ServerArchipelException {
		PreparedStatement stmt = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(CREATE);
			execution.setID(create(stmt, execution, sysUserID));
			return execution.getID();
		} catch (Exception e) {
			// On any failure the handler is called and -1 is returned in place of an ID. The
			// statement is closed in either case.
			ExceptionHandlerServer.handle(e);
			return -1;
		} finally {
			DbUtils.close(stmt);
		}
	}

	@Override
	public long create(PreparedStatement stmt, DatabaseScriptExecution obj, long sysUserID) throws Exception {
		// The ID comes from getTableNextID and not from the insert, so it is known before
		// executeUpdate and is returned whatever the update count.
		long id = getTableNextID(TABLENAME);
		stmt.setLong(1, id);
		bind(stmt, 2, obj, sysUserID);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, DatabaseScriptExecution obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 7 and returns 8, the index of the WHERE ID. In create it
		// starts at 2 and fills 2 to 8 after the ID.
		int index = bind(stmt, 1, obj, sysUserID);
		stmt.setLong(index, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// 1403 = no data found
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven COLUMNS values starting at index and returns the next free index. A missing
	 * script reference binds a NUMERIC NULL and a missing script binds a CLOB NULL. Otherwise the
	 * script text is streamed together with its length in chars.
	 */
	private static int bind(PreparedStatement stmt, int index, DatabaseScriptExecution obj, long sysUserID) throws SQLException {
		if (obj.getDatabaseScript() == null) {
			stmt.setNull(index++, Types.NUMERIC);
		} else {
			stmt.setLong(index++, obj.getDatabaseScript().getID());
		}
		stmt.setInt(index++, obj.getResult());
		stmt.setString(index++, obj.getReference());
		stmt.setString(index++, obj.getComment());
		if (obj.getScript() == null) {
			stmt.setNull(index++, Types.CLOB);
		} else {
			stmt.setCharacterStream(index++, new StringReader(obj.getScript().toString()), obj.getScript().length());
		}
		stmt.setLong(index++, sysUserID);
		// A timestamp already set on the object is kept. Only a null one is replaced by the
		// current local time.
		stmt.setTimestamp(index++, obj.getTimestamp() != null ? obj.getTimestamp() : Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, DatabaseScriptExecution obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// 1403 = no data found
				throw new SQLException("", "", 1403);
			}
			// getLong returns 0 for SQL NULL, so wasNull must be checked right after this read to
			// tell a missing script apart from ID 0.
			long scriptID = rs.getLong(2);
			obj.setDatabaseScript(rs.wasNull() ? null : new DatabaseScript(scriptID));
			obj.setResult(rs.getInt(3));
			obj.setReference(rs.getString(4));
			obj.setComment(rs.getString(5));
			String script = rs.getString(6);
			obj.setScript(script == null ? null : new StringBuilder(script));
			obj.setSystemUserID(rs.getLong(7));
			obj.setTimestamp(rs.getTimestamp(8));
		} finally {
			DbUtils.close(rs);
		}
	}
}
