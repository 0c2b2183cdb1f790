/*
 * Persists MESSAGE_LOG rows holding a message's type, status and optional status text, keyed by
 * MESSAGE_ID. create and store both go through createOrStore, which binds the key first for the
 * insert and last for the update's where clause.
 */
package obvatia.dal.message;

import obvatia.bl.message.MessageLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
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

@Repository
public class PDMessageLog extends PersistenceDelegate<MessageLog> {
	public PDMessageLog() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList<MessageLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<MessageLog>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MessageLog po) throws SQLException {
		MessageLog messageLog = po;
		stmt.setLong(1, messageLog.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			int index = 2;
			messageLog.setMessageType(rs.getInt(index++));
			messageLog.setStatus(rs.getInt(index++));
			messageLog.setStatusText(rs.getString(index++));
			messageLog.setSystemUserID(rs.getLong(index++));
			messageLog.setTimestamp(rs.getTimestamp(index++));

		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(MessageLog messageLog) throws ServerArchipelException {
	}

	/**
	 * Insert slots: ID 1, type 2, status 3, status text 4, user 5, time 6. Update slots: type 1
	 * through time 5, then the ID at 6. A null status text is bound as a VARCHAR null.
	 */
	public long createOrStore(PreparedStatement stmt, MessageLog messageLog, long sysUserID, boolean createOperation)
			throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, messageLog.getID());
		}
		stmt.setInt(index++, messageLog.getMessageType());
		stmt.setInt(index++, messageLog.getStatus());
		if (messageLog.getStatusText() != null)
			stmt.setString(index++, messageLog.getStatusText());
		else
			stmt.setNull(index++, Types.VARCHAR);
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, messageLog.getID());
		int rows = stmt.executeUpdate();
		// Only an update's row count is checked, and zero rows throws SQLException with vendor
		// code 1403. The return value is 0 in both modes.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		return 0;
	}

	@Override
	public long create(PreparedStatement stmt, MessageLog messageLog, long sysUserID) throws SQLException {
		return createOrStore(stmt, messageLog, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MessageLog messageLog, long sysUserID) throws SQLException {
		createOrStore(stmt, messageLog, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
		return " select MESSAGE_ID, MESSAGE_TYPE, STATUS, STATUS_TEXT, "
				+ "SYSTEMUSER_ID, TIMESTAMP  from MESSAGE_LOG  " + "where MESSAGE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into MESSAGE_LOG\r\n (MESSAGE_ID, MESSAGE_TYPE, STATUS, STATUS_TEXT, SYSTEMUSER_ID, TIMESTAMP)\r\n"
				+ " values ( " + getParams(6) + " )";
	}

	private static String getSQLUpdate() {
		return " update MESSAGE_LOG  set MESSAGE_TYPE = ?, STATUS = ?, STATUS_TEXT = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ? " + "where MESSAGE_ID = ? ";
	}
}
