/*
 * Persists MESSAGE_EMAIL rows, one email per MESSAGE_ID with sender, recipients, subject, body and
 * importance. create and store share createOrStore, which binds the key first for the insert and
 * last for the update's where clause. The three SQL strings and the binding order must therefore
 * list the columns in the same sequence. loadInfo reads a row back by ID into the object it is
 * given.
 */
package obvatia.dal.message;

import obvatia.bl.message.MessageEmail;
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
public class PDMessageEmail extends PersistenceDelegate<MessageEmail> {
	public PDMessageEmail() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList<MessageEmail> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<MessageEmail>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MessageEmail po) throws SQLException {
		MessageEmail messageEmail = po;
		stmt.setLong(1, messageEmail.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			int index = 2;
			messageEmail.setMessageType(rs.getInt(index++));
			// SENDDATE travels as java.sql.Date through getDate and setDate, not as a timestamp.
			messageEmail.setSendDate(rs.getDate(index++));
			messageEmail.setSender(rs.getString(index++));
			messageEmail.setTo(rs.getString(index++));
			messageEmail.setCc(rs.getString(index++));
			messageEmail.setBcc(rs.getString(index++));
			messageEmail.setSubject(rs.getString(index++));
			messageEmail.setMessage(rs.getString(index++));
			messageEmail.setImportance(rs.getInt(index++));
			messageEmail.setSystemUserID(rs.getLong(index));

		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(MessageEmail messageEmail) throws ServerArchipelException {
	}

	/**
	 * Insert order: ID 1, type 2, send date 3, sender 4, to 5, cc 6, bcc 7, subject 8, body 9,
	 * importance 10, user 11, time 12. For an update, every field moves down one place and the ID
	 * is bound at 12. Zero rows on update throws SQLException with vendor code 1403.
	 */
	public long createOrStore(PreparedStatement stmt, MessageEmail messageEmail, long sysUserID,
			boolean createOperation) throws SQLException {
		int index = 1;
		if (createOperation) {
			stmt.setLong(index++, messageEmail.getID());
		}
		stmt.setInt(index++, messageEmail.getMessageType());
		stmt.setDate(index++, messageEmail.getSendDate());
		stmt.setString(index++, messageEmail.getSender());
		stmt.setString(index++, messageEmail.getTo());
		// A null cc or bcc is bound with setNull as VARCHAR, while the other string fields go
		// through setString even when null.
		if (messageEmail.getCc() != null)
			stmt.setString(index++, messageEmail.getCc());
		else
			stmt.setNull(index++, Types.VARCHAR);
		if (messageEmail.getBcc() != null)
			stmt.setString(index++, messageEmail.getBcc());
		else
			stmt.setNull(index++, Types.VARCHAR);
		stmt.setString(index++, messageEmail.getSubject());
		stmt.setString(index++, messageEmail.getMessage());
		stmt.setInt(index++, messageEmail.getImportance());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation)
			stmt.setLong(index, messageEmail.getID());
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0)
			throw new SQLException("", "", 1403);
		// Returns 0 in both modes, so create does not report the email's ID.
		return 0;
	}

	@Override
	public long create(PreparedStatement stmt, MessageEmail messageEmail, long sysUserID) throws SQLException {
		return createOrStore(stmt, messageEmail, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MessageEmail messageEmail, long sysUserID) throws SQLException {
		createOrStore(stmt, messageEmail, sysUserID, false);
	}

	private static String getSQLSelectOneRecord() {
		return " select MESSAGE_ID, MESSAGE_TYPE, SENDDATE, SENDER, TO_, CC_, "
				+ "BCC, SUBJECT, MESSAGE, IMPORTANCE, SYSTEMUSER_ID, TIMESTAMP\n" + " from MESSAGE_EMAIL\n"
				+ " where MESSAGE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into MESSAGE_EMAIL  (MESSAGE_ID, MESSAGE_TYPE, SENDDATE, SENDER, TO_, CC_, "
				+ "BCC, SUBJECT, MESSAGE, IMPORTANCE, SYSTEMUSER_ID, TIMESTAMP) " + " values ( " + getParams(12) + " )";
	}

	private static String getSQLUpdate() {
		return " update MESSAGE_EMAIL\n"
				+ " set MESSAGE_TYPE = ?, SENDDATE = ?, SENDER = ?, TO_ = ?, CC_ = ?, BCC = ?, "
				+ "SUBJECT = ?, MESSAGE = ?, IMPORTANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? \n"
				+ " where MESSAGE_ID = ?";
	}
}
