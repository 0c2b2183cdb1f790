/*
 * Persists Message rows in the MESSAGE table and links a message to business documents through
 * per-document link tables. The constructor gives the inherited CREATE, STORE, REMOVE and LOAD
 * fields SQL text. The create, store and loadInfo methods fill that text's placeholders by
 * position, so each binding order must track its column list. create draws the new ID from
 * getTableNextID and writes it onto the Message, and actionsAfterCreatePO creates a MessageLog
 * under that same ID. The link methods choose an insert by link-table name and run it on the
 * connection from Transaction.getConnection.
 */
package obvatia.dal.message;

import obvatia.bl.message.Message;
import obvatia.bl.message.MessageLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDMessage extends PersistenceDelegate<Message> {

	/**
	 * Link-table names accepted by the link methods; each value must equal a case in
	 * getSqlInsertDocumentdMessageLink, or the lookup returns an empty string.
	 */
	public static final String PURCHASEORDERMESSAGE = "PURCHASEORDERMESSAGE";
	public static final String PACKINGNOTEMESSAGE = "PACKINGNOTEMESSAGE";
	public static final String CONSIGNMENTNOTEMESSAGE = "CONSIGNMENTNOTEMESSAGE";
	public static final String WORKORDERMESSAGE = "WORKORDERMESSAGE";
	public static final String INVOICEHEADERMESSAGE = "INVOICEHEADERMESSAGE";
	public static final String WEBORDERMESSAGE = "WEBORDERMESSAGE";
	public static final String INTERNETORDERMESSAGE = "INTERNETORDERMESSAGE";

	public PDMessage() {
		CREATE = getSQLInsert();
		STORE = getSQLUpdate();
		REMOVE = getSQLDelete();
		LOAD = getSQLSelectOneRecord();
	}

	@Override
	public ArrayList<Message> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return new ArrayList<>();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Message message) throws SQLException {
		int index = 1;
		ResultSet rs = null;
		try {
			stmt.setLong(1, message.getID());
			rs = stmt.executeQuery();
			if (!rs.next())
				throw new SQLException("", "", 1403);
			index = 2;
			message.setBusinessUnitID(rs.getLong(index++));
			message.setMessageType(rs.getInt(index++));
			message.setMessageSource(rs.getString(index++));
			message.setStatus(rs.getInt(index++));
			message.setToBeSentDateTime(rs.getTimestamp(index++));
			message.setCreationUserID(rs.getLong(index++));
			message.setCreationTimeStamp(rs.getTimestamp(index++));
			message.setSystemUserID(rs.getLong(index++));
			message.setTimestamp(rs.getTimestamp(index));
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public void loadDetails(Message message) throws ServerArchipelException {
	}

	@Override
	protected void actionsAfterCreatePO(Message obj) throws ServerArchipelException {
		MessageLog messageLog = new MessageLog();
		messageLog.setID(obj.getID());
		messageLog.setMessageType(obj.getMessageType());
		messageLog.setStatus(obj.getStatus());
		super.genericCreate(messageLog);
	}

	@Override
	public long create(PreparedStatement stmt, Message message, long sysUserID) throws SQLException {
		// If getTableNextID fails, the cause is wrapped in an SQLException carrying the
		// msgFail_to_get_nextID resource-bundle text, and the message keeps its previous ID.
		try {
			message.setID(getTableNextID("MESSAGE"));
		} catch (Exception ex) {
			throw new SQLException(getResourceBundle().getString("msgFail_to_get_nextID"), ex);
		}
		// Ten placeholders in insert order: ID 1, business unit 2, type 3, source 4, status 5,
		// send time 6, then sysUserID at 7 and 9, each followed by the current time at 8 and 10.
		int index = 1;
		stmt.setLong(index++, message.getID());
		stmt.setLong(index++, message.getBusinessUnitID());
		stmt.setInt(index++, message.getMessageType());
		stmt.setString(index++, message.getMessageSource());
		stmt.setInt(index++, message.getStatus());
		stmt.setTimestamp(index++, message.getToBeSentDateTime());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
		stmt.executeUpdate();
		return message.getID();
	}

	@Override
	public void store(PreparedStatement stmt, Message message, long sysUserID) throws SQLException {
		int index = 1;
		stmt.setLong(index++, message.getBusinessUnitID());
		stmt.setInt(index++, message.getMessageType());
		stmt.setString(index++, message.getMessageSource());
		stmt.setInt(index++, message.getStatus());
		stmt.setTimestamp(index++, message.getToBeSentDateTime());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index, message.getID());
		int rows = stmt.executeUpdate();
		// Zero updated rows means no MESSAGE row has that ID, reported with the same vendor code
		// 1403 that loadInfo uses.
		if (rows == 0)
			throw new SQLException("", "", 1403);
	}

	/**
	 * Every link insert binds four values in this order: document ID, message ID, acting user,
	 * current time.
	 */
	private final static String INSERT_PO_MESS = "insert into PURCHASEORDERMESSAGE (PURCHASEORDERHEADER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_PN_MESS = "insert into PACKINGNOTEMESSAGE (PACKINGNOTE_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_CN_MESS = "insert into CONSIGNMENTNOTEMESSAGE (CONSIGNMENTNOTE_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_WO_MESS = "insert into WORKORDERMESSAGE (WORKORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_IH_MESS = "insert into INVOICEHEADERMESSAGE (INVOICEHEADER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_WEBORDER_MESS = "insert into WEBORDERMESSAGE (WEBORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";
	private final static String INSERT_INTERNETORDER_MESS = "insert into INTERNETORDERMESSAGE (INTERNETORDER_ID, MESSAGE_ID, SYSTEMUSER_ID, TIMESTAMP) values ("
			+ getParams(4) + " )";

	/**
	 * An unknown or differently cased name returns an empty string rather than throwing; a null
	 * name throws NullPointerException from the string switch.
	 */
	private static String getSqlInsertDocumentdMessageLink(String childTable) {
		switch (childTable) {
		case PURCHASEORDERMESSAGE:
			return INSERT_PO_MESS;
		case PACKINGNOTEMESSAGE:
			return INSERT_PN_MESS;
		case CONSIGNMENTNOTEMESSAGE:
			return INSERT_CN_MESS;
		case WORKORDERMESSAGE:
			return INSERT_WO_MESS;
		case INVOICEHEADERMESSAGE:
			return INSERT_IH_MESS;
		case WEBORDERMESSAGE:
			return INSERT_WEBORDER_MESS;
		case INTERNETORDERMESSAGE:
			return INSERT_INTERNETORDER_MESS;
		default:
			return "";
		}
	}

	/**
	 * Inserts one link row and stamps it with getSysUserID and the current time. Any exception,
	 * including from prepareStatement, is passed to ExceptionHandlerServer.handle; the statement
	 * is closed in every case, while the connection is left open.
	 */
	public void createDocumentMessageLink(long documentID, long messageID, String documentMessageLinkTable)
			throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		String sqlStatement = getSqlInsertDocumentdMessageLink(documentMessageLinkTable);
		try {
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(index++, documentID);
			stmt.setLong(index++, messageID);
			stmt.setLong(index++, super.getSysUserID());
			stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	/**
	 * Queues one row per document ID, all pointing at messageID, and sends them with a single
	 * executeBatch; three IDs give three rows. The index is reset to 1 for each row because the
	 * parameter slots are reused between batch entries. A null element fails on unboxing and goes
	 * to the exception handler.
	 */
	public void createDocumentMessageLinksInBatch(List<Long> documentIDs, long messageID,
			String documentMessageLinkTable) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		int index = 1;
		String sqlStatement = getSqlInsertDocumentdMessageLink(documentMessageLinkTable);
		try {
			stmt = con.prepareStatement(sqlStatement);
			for (Long documentID : documentIDs) {
				index = 1;
				stmt.setLong(index++, documentID);
				stmt.setLong(index++, messageID);
				stmt.setLong(index++, super.getSysUserID());
				stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));
				stmt.addBatch();
			}
			stmt.executeBatch();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}

	private static String getSQLSelectOneRecord() {
		return " select MESSAGE_ID, BUSINESSUNIT_ID, MESSAGE_TYPE, MESSAGE_SOURCE, STATUS, TOBESENT_DATETIME, "
				+ "CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP  from MESSAGE  where MESSAGE_ID = ? ";
	}

	private static String getSQLInsert() {
		return " insert into MESSAGE  (MESSAGE_ID, BUSINESSUNIT_ID, MESSAGE_TYPE, MESSAGE_SOURCE, STATUS, TOBESENT_DATETIME, "
				+ "CREATIONUSER_ID, CREATIONTIMESTAMP, SYSTEMUSER_ID, TIMESTAMP )  values ( " + getParams(10) + " )";
	}

	private static String getSQLUpdate() {
		return " update MESSAGE  set  BUSINESSUNIT_ID = ?, MESSAGE_TYPE = ?, MESSAGE_SOURCE = ?, STATUS = ?, TOBESENT_DATETIME = ?, "
				+ "SYSTEMUSER_ID = ?, TIMESTAMP = ?  where MESSAGE_ID = ? ";
	}

	private static String getSQLDelete() {
		return " delete from MESSAGE where MESSAGE_ID = ? ";
	}
}
