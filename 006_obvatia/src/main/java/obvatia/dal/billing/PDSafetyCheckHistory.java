/*
 * Maps safety check history rows, each recording one check of a truck on a date and whether
 * maintenance is needed, to SAFETYCHECKHISTORY for the generic persistence base. The constructor
 * provides the SQL texts, readDataIntoObject maps a row onto the object, and createOrStore binds
 * both insert and update in column order. Truck and safety check are optional links: NULL reads
 * back as a null reference and a null reference is written as SQL NULL. The maintenance flag is
 * stored as "Y"/"N" text.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckHistory;
import obvatia.bl.delivery.Truck;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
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
public class PDSafetyCheckHistory extends PersistenceDelegate<SafetyCheckHistory> {

	public PDSafetyCheckHistory() {
		TABLE_FIELDS = "SAFETYCHECKHISTORY_ID, TRUCK_ID, SAFETYCHECK_ID, CHECKDATE, NEEDSMAINTENANCE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SAFETYCHECKHISTORY";
		TABLENAME_ID = "SAFETYCHECKHISTORY_ID";
		LOAD = "select " + TABLE_FIELDS + " from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ?";
		// CREATE has seven markers, one per column of TABLE_FIELDS.
		CREATE = "insert into SAFETYCHECKHISTORY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update SAFETYCHECKHISTORY set TRUCK_ID = ?, SAFETYCHECK_ID = ?, CHECKDATE = ?, NEEDSMAINTENANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKHISTORY_ID = ?";
		REMOVE = "delete from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKHISTORY where SAFETYCHECKHISTORY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SafetyCheckHistory po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// No row for the ID raises vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SafetyCheckHistory po, int idx, boolean loadAll) throws SQLException {
		// Every column is always read, whatever loadAll says.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SafetyCheckHistory po, int idx) throws SQLException {
		long truckID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull is checked right after it to tell no truck from a
		// truck stub.
		po.setTruck(rs.wasNull() ? null : new Truck(truckID));
		long safetyCheckID = rs.getLong(idx++);
		po.setSafetyCheck(rs.wasNull() ? null : new SafetyCheck(safetyCheckID));
		po.setCheckDate(rs.getDate(idx++));
		// Only "Y" reads as needing maintenance; null or any other text reads as false.
		po.setNeedsMaintenance("Y".equals(rs.getString(idx++)));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before the insert, so po holds it from here on.
			id = getTableNextID(Transaction.getConnection(), "SAFETYCHECKHISTORY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Bind order on a store: truck 1, safety check 2, check date 3, maintenance flag 4, user
		// 5, time 6, ID 7, matching STORE; on a create each shifts up one behind the ID at 1.
		if (po.getTruck() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getTruck().getID());
		}
		if (po.getSafetyCheck() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getSafetyCheck().getID());
		}
		stmt.setDate(idx++, po.getCheckDate());
		stmt.setString(idx++, po.getNeedsMaintenance() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the server clock at binding time, not the one on po.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// A store that updates no row fails with vendor code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only these four properties map to columns; any other gives null.
		switch (property) {
		case "truck":
			return "TRUCK_ID";
		case "safetyCheck":
			return "SAFETYCHECK_ID";
		case "checkDate":
			return "CHECKDATE";
		case "needsMaintenance":
			return "NEEDSMAINTENANCE";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<SafetyCheckHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without criteria every history row is listed, ordered by ID.
		String sql = "select " + TABLE_FIELDS + " from SAFETYCHECKHISTORY" + (where == null ? "" : " where " + where) + " order by SAFETYCHECKHISTORY_ID";
		ArrayList<SafetyCheckHistory> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SafetyCheckHistory po = new SafetyCheckHistory(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the list holds only the rows read before
			// the error.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SafetyCheckHistory po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
