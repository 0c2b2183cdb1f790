package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.AbsLog;
import obvatia.bl.plant.Plant;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The application log (ABSLOG) and the transfer logs of the ERP and EDI interfaces. An interface
 * log table (e.g. ERP_I_CUSTOMER_LOG) holds one row per transfer with its STATUS; a transfer that
 * failed is processed again by the interface's database package.
 */
@Repository
public class PDAbsLog extends PersistenceDelegate<AbsLog> {

	private static final String SELECT = "select ABSLOG_ID, LOGTYPE, LOGSOURCE, PLANT_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP from ABSLOG";

	public PDAbsLog() {
		// The placeholders are bound in column order, with the ID first and the rest through bind
		// from position 2.
		CREATE = "insert into ABSLOG (ABSLOG_ID, LOGTYPE, LOGSOURCE, PLANT_ID, PRIORITY, MESSAGE, SYSTEMUSER_ID, TIMESTAMP) values ("
				+ getParams(8) + ")";
		// ABSLOG_ID is the last placeholder, at the position that bind returns.
		STORE = "update ABSLOG set LOGTYPE = ?, LOGSOURCE = ?, PLANT_ID = ?, PRIORITY = ?, MESSAGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? "
				+ "where ABSLOG_ID = ?";
		LOAD = SELECT + " where ABSLOG_ID = ?";
		REMOVE = "delete from ABSLOG where ABSLOG_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, AbsLog absLog) throws Exception {
		stmt.setLong(1, absLog.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as an SQLException with vendor code 1403, the same as
				// store uses for an unmatched update.
				throw new SQLException("", "", 1403);
			}
			read(rs, absLog);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	private static void read(ResultSet rs, AbsLog absLog) throws SQLException {
		// Starts at column 2 because the ID in column 1 is set by the caller.
		int index = 2;
		absLog.setLogType(rs.getInt(index++));
		absLog.setLogSource(rs.getString(index++));
		long plantID = rs.getLong(index++);
		// wasNull tells a NULL plant apart from plant ID 0.
		absLog.setPlant(rs.wasNull() ? null : new Plant(plantID));
		absLog.setPriority(rs.getInt(index++));
		absLog.setMessage(rs.getString(index++));
		absLog.setSystemUserID(rs.getLong(index++));
		absLog.setTimestamp(rs.getTimestamp(index));
	}

	@Override
	public void loadDetails(AbsLog absLog) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, AbsLog absLog, long sysUserID) throws Exception {
		// The ID is taken from the table's counter before the insert and is also set on the
		// object.
		long id = getTableNextID(Transaction.getConnection(), "ABSLOG");
		absLog.setID(id);
		stmt.setLong(1, id);
		bind(stmt, absLog, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, AbsLog absLog, long sysUserID) throws Exception {
		// bind fills positions 1 to 7 and returns 8, the position of the ID.
		stmt.setLong(bind(stmt, absLog, sysUserID, 1), absLog.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, AbsLog absLog, long sysUserID, int index) throws SQLException {
		stmt.setInt(index++, absLog.getLogType());
		stmt.setString(index++, absLog.getLogSource());
		// A plant without a positive ID is stored as NULL.
		if (absLog.getPlant() != null && absLog.getPlant().getID() > 0) {
			stmt.setLong(index++, absLog.getPlant().getID());
		} else {
			stmt.setNull(index++, Types.NUMERIC);
		}
		stmt.setInt(index++, absLog.getPriority());
		stmt.setString(index++, absLog.getMessage());
		// The caller's system user is written, not the one held by the log object.
		stmt.setLong(index++, sysUserID);
		// The timestamp is always the current time, on create and on store; the object's own
		// timestamp is not written.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	@Override
	public ArrayList<AbsLog> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getMessages(null, sc);
	}

	public ArrayList<AbsLog> getDynamicCollection(SelectionCriteria sc) throws ServerArchipelException {
		return getMessages(null, sc);
	}

	/**
	 * The log messages written by the ERP interface (log source starting with ERP_).
	 */
	public ArrayList<AbsLog> getAllERPLogMessages(SelectionCriteria sc) throws ServerArchipelException {
		return getMessages("ERP_%", sc);
	}

	/**
	 * The log messages written by the EDI interface (log source starting with EDI_).
	 */
	public ArrayList<AbsLog> getAllEDILogMessages(SelectionCriteria sc) throws ServerArchipelException {
		return getMessages("EDI_%", sc);
	}

	private ArrayList<AbsLog> getMessages(String sourcePattern, SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<AbsLog> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// "0 = 0" lets every optional condition be appended with " and ".
			StringBuilder sql = new StringBuilder(SELECT).append(" where 0 = 0");
			if (sourcePattern != null) {
				sql.append(" and LOGSOURCE like ?");
			}
			String where = getSQLWhere(sc);
			if (where != null) {
				sql.append(" and ").append(where);
			}
			stmt = Transaction.getConnection().prepareStatement(sql.append(" order by ABSLOG_ID desc").toString());
			// The source pattern is bound first because its placeholder comes before the criteria
			// conditions.
			int index = 1;
			if (sourcePattern != null) {
				stmt.setString(index++, sourcePattern);
			}
			if (where != null) {
				doBindVariables(index, stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				AbsLog absLog = new AbsLog(rs.getLong(1));
				read(rs, absLog);
				list.add(absLog);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * The most frequent messages among the log rows of the criteria: per row the message, its
	 * log source, its priority and how often it occurs, most frequent first; at most
	 * noOfMessages rows.
	 */
	public List<Object[]> getAbsLogMessagesStatistics(SelectionCriteria sc, long noOfMessages) throws ServerArchipelException {
		List<Object[]> list = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			StringBuilder sql = new StringBuilder("select MESSAGE, LOGSOURCE, PRIORITY, count(*) NUMBEROFMESSAGES from ABSLOG");
			String where = getSQLWhere(sc);
			if (where != null) {
				sql.append(" where ").append(where);
			}
			sql.append(" group by MESSAGE, LOGSOURCE, PRIORITY order by NUMBEROFMESSAGES desc");
			stmt = Transaction.getConnection().prepareStatement(sql.toString());
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			// The limit is applied while reading; a limit of 0 gives an empty list.
			while (rs.next() && list.size() < noOfMessages) {
				list.add(new Object[] { rs.getString(1), rs.getString(2), rs.getInt(3), rs.getLong(4) });
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	/**
	 * Has the ERP package process an incoming transfer again; true when the call ran.
	 */
	public boolean callErpProcedure(String erpTableName, long transferID) throws ServerArchipelException {
		return callInterfaceProcedure("{call pack_erp.reprocess_transfer(?, ?)}", erpTableName, transferID);
	}

	/**
	 * Has the EDI package process an incoming transfer again; true when the call ran.
	 */
	public boolean callEdiProcedure(String ediTableName, long transferID) throws ServerArchipelException {
		return callInterfaceProcedure("{call pack_edi.reprocess_transfer(?, ?)}", ediTableName, transferID);
	}

	private boolean callInterfaceProcedure(String call, String tableName, long transferID) throws ServerArchipelException {
		CallableStatement stmt = null;
		try {
			// The procedure runs on the current transaction's connection, so its work is committed
			// or rolled back with it.
			stmt = Transaction.getConnection().prepareCall(call);
			stmt.setString(1, tableName);
			stmt.setLong(2, transferID);
			stmt.execute();
			return true;
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		// This is reached only when the exception handler returns instead of throwing.
		return false;
	}

	/**
	 * An outgoing transfer is sent again: its log row goes back to status N (new).
	 */
	public void reprocess_ERP_O_tables(String logTableName, long transferID) throws ServerArchipelException {
		updateColumn(checkedTableName(logTableName), "TRANSFER_ID", transferID, "STATUS", "N", Types.VARCHAR);
	}

	/**
	 * The transfer's log row is marked to be deleted (status D).
	 */
	public void markToDeleteERPLogMessage(String erpTableName, long transferID) throws ServerArchipelException {
		updateColumn(checkedTableName(erpTableName), "TRANSFER_ID", transferID, "STATUS", "D", Types.VARCHAR);
	}

	public void markToDeleteEDILogMessage(String ediTableName, long transferID) throws ServerArchipelException {
		updateColumn(checkedTableName(ediTableName), "TRANSFER_ID", transferID, "STATUS", "D", Types.VARCHAR);
	}

	/**
	 * Table names go into the statement text, so only plain identifiers are accepted.
	 */
	private static String checkedTableName(String tableName) {
		// Only a letter followed by letters, digits and underscores is accepted:
		// ERP_I_CUSTOMER_LOG passes, while A-1 or a null name is rejected.
		if (tableName == null || !tableName.matches("[A-Za-z][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Wrong table name: " + tableName);
		}
		return tableName;
	}
}
