/*
 * Reads and writes rows of the WEBSERVICELOG table. The constructor sets the statement texts that
 * the inherited delegate works with. The create, store and loadInfo overrides bind and read
 * columns in one shared order through bind and readDataIntoObject. getWebSrvLog finds the newest
 * entry for a message ID and application. write turns the logging data of an outside call into an
 * entry, and create(RestWebServiceLog) inserts a wider row that adds process, transaction type,
 * customer and web user columns.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.WebServiceLog;
import obvatia.bl.webservices.rest.RestWebServiceLog;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dto.ws.freedompay.LoggingDataDTO;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDWebServiceLog extends PersistenceDelegate<WebServiceLog> {

	public PDWebServiceLog() {
		// Column order here drives every index: the id is column 1, and the ten data and audit
		// columns follow in the order bind sets them and readDataIntoObject reads them.
		TABLE_FIELDS = "WEBSERVICELOG_ID, CODE, FUNCTION, REQUESTTIMESTAMP, DATA, RETURNCODE, MESSAGE, APPLICATION, MESSAGEID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from WEBSERVICELOG where WEBSERVICELOG_ID = ?";
		CREATE = "insert into WEBSERVICELOG (" + TABLE_FIELDS + ") values (" + getParams(11) + ")";
		STORE = "update WEBSERVICELOG set CODE = ?, FUNCTION = ?, REQUESTTIMESTAMP = ?, DATA = ?, RETURNCODE = ?, MESSAGE = ?, APPLICATION = ?, MESSAGEID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBSERVICELOG_ID = ?";
		REMOVE = "delete from WEBSERVICELOG where WEBSERVICELOG_ID = ?";
		// Selects only the two audit columns that bind rewrites on every insert and update, and
		// locks the row.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WEBSERVICELOG where WEBSERVICELOG_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, WebServiceLog obj, long sysUserID) throws Exception {
		// The id is taken before the insert and set on the object, so the object carries it even
		// before the row exists; bind then fills placeholders 2 to 11 of the 11 in CREATE.
		long id = getTableNextID(Transaction.getConnection(), "WEBSERVICELOG");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebServiceLog obj, long sysUserID) throws Exception {
		// bind fills placeholders 1 to 10 and returns 11, the index of WEBSERVICELOG_ID in the
		// where clause of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// No updated row means no row had this id; the SQLException carries vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the ten non-id columns from idx on and returns the next free index; SYSTEMUSER_ID
	 * comes from the caller and TIMESTAMP is always the current time, not values from obj.
	 */
	private int bind(PreparedStatement stmt, WebServiceLog obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getFunction());
		stmt.setDate(idx++, obj.getRequestTimestamp());
		stmt.setString(idx++, obj.getData());
		stmt.setString(idx++, obj.getReturnCode());
		stmt.setString(idx++, obj.getMessage());
		stmt.setString(idx++, obj.getApplication());
		stmt.setString(idx++, obj.getMessageID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebServiceLog obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 of LOAD is the id already on the object, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WebServiceLog obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setFunction(rs.getString(idx++));
		obj.setRequestTimestamp(rs.getDate(idx++));
		obj.setData(rs.getString(idx++));
		obj.setReturnCode(rs.getString(idx++));
		obj.setMessage(rs.getString(idx++));
		obj.setApplication(rs.getString(idx++));
		obj.setMessageID(rs.getString(idx++));
		// getLong yields 0 when SYSTEMUSER_ID is SQL NULL.
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is WEBSERVICELOG_ID.
	 */
	private WebServiceLog readRow(ResultSet rs) throws SQLException {
		WebServiceLog obj = new WebServiceLog(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The latest log entry written for the message ID by the given application.
	 */
	public WebServiceLog getWebSrvLog(String messageID, String application) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Descending id order puts the entry with the highest WEBSERVICELOG_ID first, and only
			// that row is read.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from WEBSERVICELOG where MESSAGEID = ? and APPLICATION = ? order by WEBSERVICELOG_ID desc ");
			stmt.setString(1, messageID);
			stmt.setString(2, application);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// Reached when no entry matches, or when the exception handler returns without throwing.
		return null;
	}

	/**
	 * Logs a call of an outside web service: the transaction as code and message ID, the function and the
	 * transaction type, the customer and user as data, and the return code and message.
	 */
	public void write(LoggingDataDTO loggingData, String transactionType, String returnCode, String message) throws ServerArchipelException {
		WebServiceLog log = new WebServiceLog();
		// Code and message ID hold the same text, the transaction ID as a decimal string, so
		// getWebSrvLog with this ID and application SOAP finds the entry.
		log.setCode(String.valueOf(loggingData.getTransactionID()));
		log.setMessageID(log.getCode());
		// Example: function "capture" with transaction type "refund" gives "capture refund"; a
		// null type becomes the text null.
		log.setFunction(loggingData.getFunction() + " " + transactionType);
		log.setApplication("SOAP");
		log.setRequestTimestamp(new java.sql.Date(System.currentTimeMillis()));
		// Example: customer number 42 and user u1 give "customer=42;user=u1".
		log.setData("customer=" + loggingData.getBillToCustomerNumber() + ";user=" + loggingData.getUsername());
		log.setReturnCode(returnCode);
		log.setMessage(message);
		// The static type WebServiceLog selects the inherited create overload, not
		// create(RestWebServiceLog) below.
		create(log);
	}

	/**
	 * Writes one row for a call of the server's own REST interface, with its application,
	 * message ID, process, transaction type, customer (found by its number) and web user.
	 */
	public long create(RestWebServiceLog wsl) throws ServerArchipelException {
		PreparedStatement stmt = null;
		long id = -1;
		try {
			Connection con = Transaction.getConnection();
			// If getTableNextID fails and the handler returns, -1 is returned; a failure after
			// this line returns the reserved id without setting it on wsl.
			id = getTableNextID(con, "WEBSERVICELOG");
			// Fifteen values are bound: the eleven placeholders of getParams(11) take id through
			// TRANSACTIONTYPE, the subselect takes the customer number, and the last three take
			// web user, system user and time.
			stmt = con.prepareStatement("insert into WEBSERVICELOG (WEBSERVICELOG_ID, CODE, FUNCTION, REQUESTTIMESTAMP, DATA, RETURNCODE, MESSAGE, "
					+ "APPLICATION, MESSAGEID, WEBSERVICEPROCESS_ID, TRANSACTIONTYPE, CUSTOMER_ID, WEBUSER, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(11)
					+ ", (select max(CUSTOMER_ID) from CUSTOMER where CUSTOMERNUMBER = ?), ?, ?, ?)");
			int idx = 1;
			stmt.setLong(idx++, id);
			stmt.setString(idx++, wsl.getCode());
			stmt.setString(idx++, wsl.getFunction());
			stmt.setTimestamp(idx++, wsl.getRequestTimestamp());
			// DATA is stored as the toString text of the data object, or as NULL.
			stmt.setString(idx++, wsl.getData() != null ? wsl.getData().toString() : null);
			stmt.setString(idx++, wsl.getReturnCode());
			stmt.setString(idx++, wsl.getMessage());
			stmt.setString(idx++, wsl.getApplication());
			stmt.setString(idx++, wsl.getMessageID());
			// Without a web service process, WEBSERVICEPROCESS_ID is written as NULL.
			if (wsl.getWebServiceProcess() != null) {
				stmt.setLong(idx++, wsl.getWebServiceProcess().getID());
			} else {
				stmt.setNull(idx++, Types.NUMERIC);
			}
			stmt.setString(idx++, wsl.getTransactionType());
			stmt.setString(idx++, wsl.getCustomer());
			stmt.setString(idx++, wsl.getWebUser());
			stmt.setLong(idx++, getSysUserID());
			stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
			stmt.executeUpdate();
			// The id is set on wsl only after the insert has run.
			wsl.setID(id);
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return id;
	}
}
