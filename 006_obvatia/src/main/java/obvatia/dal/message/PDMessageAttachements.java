/*
 * Reads and writes MESSAGE_ATTACHEMENTS rows keyed by MESSAGE_ID, each holding a name, a sequence
 * number, a character body and a byte body. create and store both run createOrStore. That method's
 * flag decides whether the key is bound first, for the insert, or last, for the update's where
 * clause. loadInfo copies back only the audit columns.
 */
package obvatia.dal.message;

import obvatia.bl.message.MessageAttachements;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDMessageAttachements extends PersistenceDelegate<MessageAttachements> {
	public PDMessageAttachements() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList<MessageAttachements> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MessageAttachements messageAttachements) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, messageAttachements.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Only SYSTEMUSER_ID and TIMESTAMP are read back, at columns 7 and 8 of the select.
			index = 7;
			messageAttachements.setSystemUserID(rs.getLong(index++));
			messageAttachements.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(MessageAttachements messageAttachements) throws ServerArchipelException {
	}

	/**
	 * With createOperation true, the eight insert slots are ID 1, type 2, sequence 3, name 4, text
	 * body 5, bytes 6, user 7 and time 8. With it false, the same fields move down to 1 through 7
	 * and the ID lands at 8.
	 */
	public long createOrStore(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, messageAttachements.getID());
		}
		stmt.setInt(index++, messageAttachements.getMessageType());
		stmt.setInt(index++, messageAttachements.getMessageSeq());
		stmt.setString(index++, messageAttachements.getAttachementName());
		stmt.setString(index++, messageAttachements.getAttachementClob());
		stmt.setBytes(index++, messageAttachements.getAttachementBlob());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, messageAttachements.getID());
		int rows = stmt.executeUpdate();
		// Only an update's row count is checked; zero rows throws SQLException with vendor code
		// 1403.
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		// Returns 0 in both modes, so create reports 0 rather than the attachment's ID.
		return 0;
	}

	@Override
	public long create(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID)
			throws SQLException {
		return createOrStore(stmt, messageAttachements, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MessageAttachements messageAttachements, long sysUserID)
			throws SQLException {
		createOrStore(stmt, messageAttachements, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
		return " select MESSAGE_ID, MESSAGE_TYPE, ATTACHEMENT_SEQ, ATTACHEMENTNAME, ATTACHEMENT_CLOB, "
				+ "ATTACHEMENT_BLOB, SYSTEMUSER_ID, TIMESTAMP  from MESSAGE_ATTACHEMENTS  where MESSAGE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into MESSAGE_ATTACHEMENTS  (MESSAGE_ID, MESSAGE_TYPE, ATTACHEMENT_SEQ, ATTACHEMENTNAME, ATTACHEMENT_CLOB, "
				+ "ATTACHEMENT_BLOB, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(8) + " )";
	}

	private static String getSQLUpdate() {
		return " update MESSAGE_ATTACHEMENTS  set MESSAGE_TYPE = ?, ATTACHEMENT_SEQ = ?, ATTACHEMENTNAME = ?, "
				+ "ATTACHEMENT_CLOB = ?, ATTACHEMENT_BLOB = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where MESSAGE_ID = ? ";
	}
}
