/*
 * Maps the safety checks assigned to trucks, with the date each was last done, to
 * SAFETYCHECKPERTRUCK for the generic persistence base. Single rows go through the constructor's
 * SQL texts, readDataIntoObject and createOrStore. The listing in getCollection instead joins the
 * truck and the safety check to add their codes, description and frequency. getDBColumnByProperty
 * returns names qualified with that query's aliases. A separate update sets the last check date
 * for a truck and safety check pair without knowing the row ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.SafetyCheck;
import obvatia.bl.billing.SafetyCheckPerTruck;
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
public class PDSafetyCheckPerTruck extends PersistenceDelegate<SafetyCheckPerTruck> {

	public PDSafetyCheckPerTruck() {
		TABLE_FIELDS = "SAFETYCHECKPERTRUCK_ID, TRUCK_ID, SAFETYCHECK_ID, LASTCHECKDATE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SAFETYCHECKPERTRUCK";
		TABLENAME_ID = "SAFETYCHECKPERTRUCK_ID";
		LOAD = "select " + TABLE_FIELDS + " from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ?";
		// CREATE has six markers, one per column of TABLE_FIELDS.
		CREATE = "insert into SAFETYCHECKPERTRUCK (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update SAFETYCHECKPERTRUCK set TRUCK_ID = ?, SAFETYCHECK_ID = ?, LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SAFETYCHECKPERTRUCK_ID = ?";
		REMOVE = "delete from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SAFETYCHECKPERTRUCK where SAFETYCHECKPERTRUCK_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SafetyCheckPerTruck po) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, SafetyCheckPerTruck po, int idx, boolean loadAll) throws SQLException {
		// Every column is always read, whatever loadAll says.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SafetyCheckPerTruck po, int idx) throws SQLException {
		long truckID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull decides between no truck and a truck stub holding
		// only its ID.
		po.setTruck(rs.wasNull() ? null : new Truck(truckID));
		long safetyCheckID = rs.getLong(idx++);
		po.setSafetyCheck(rs.wasNull() ? null : new SafetyCheck(safetyCheckID));
		po.setLastCheckDate(rs.getDate(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SafetyCheckPerTruck po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before the insert, so po holds it from here on.
			id = getTableNextID(Transaction.getConnection(), "SAFETYCHECKPERTRUCK");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Bind order on a store: truck 1, safety check 2, last check date 3, user 4, time 5, ID 6,
		// matching STORE; on a create each shifts up one behind the ID at 1.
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
		stmt.setDate(idx++, po.getLastCheckDate());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// A store that updates no row fails with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The SCT, T and SC prefixes exist only in the joined query of getCollection, so criteria
		// built from these names fit that query and not LOAD; "code", "plant" and
		// "safetycheck_code" filter on the truck and safety check tables.
		switch (property) {
		case "truck":
			return "SCT.TRUCK_ID";
		case "safetyCheck":
			return "SCT.SAFETYCHECK_ID";
		case "lastCheckDate":
			return "LASTCHECKDATE";
		case "code":
			return "T.CODE";
		case "plant":
			return "T.PLANT_ID";
		case "safetycheck_code":
			return "SC.CODE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, SafetyCheckPerTruck po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SafetyCheckPerTruck po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * The safety checks of trucks matching the criteria ("code" truck code, "plant" truck's plant, "safetycheck_code"),
	 * with their safety check (code, description, frequency) and truck.
	 */
	@Override
	public ArrayList<SafetyCheckPerTruck> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Unlike the other collections, a null criteria object is accepted here and means no
		// filter.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<SafetyCheckPerTruck> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The inner joins keep only rows whose truck and safety check exist, so TRUCK_ID and
			// SAFETYCHECK_ID are never NULL in the result and getTruck and getSafetyCheck below
			// are never null.
			stmt = Transaction.getConnection().prepareStatement("select SCT.SAFETYCHECKPERTRUCK_ID, SCT.TRUCK_ID, SCT.SAFETYCHECK_ID, SCT.LASTCHECKDATE, "
					+ "SCT.SYSTEMUSER_ID, SCT.TIMESTAMP, T.CODE, SC.CODE, SC.DESCRIPTION, SC.FREQUENCY from SAFETYCHECKPERTRUCK SCT "
					+ "join TRUCK T on T.TRUCK_ID = SCT.TRUCK_ID join SAFETYCHECK SC on SC.SAFETYCHECK_ID = SCT.SAFETYCHECK_ID"
					+ (where == null ? "" : " where " + where) + " order by SC.CODE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SafetyCheckPerTruck po = new SafetyCheckPerTruck(rs.getLong(1));
				// readDataIntoObject reads columns 2 to 6 and returns 7, so truck code is column
				// 7, check code 8, description 9 and frequency 10.
				int idx = readDataIntoObject(rs, po, 2);
				po.getTruck().setCode(rs.getString(idx++));
				po.getSafetyCheck().setCode(rs.getString(idx++));
				po.getSafetyCheck().setDescription(rs.getString(idx++));
				// getInt gives 0 when the frequency is NULL.
				po.getSafetyCheck().setFrequency(rs.getInt(idx));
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

	/** Stores the last check date of the safety check of the truck. */
	public void storeSafetyCheckPerTruck(long truckID, SafetyCheckPerTruck safetyCheckPerTruck) throws ServerArchipelException {
		// The row is found by truck and safety check rather than by ID, so every row with that
		// pair gets the new date; the object must carry a safety check, and the user comes from
		// getSysUserID.
		BillingSql.update("update SAFETYCHECKPERTRUCK set LASTCHECKDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where TRUCK_ID = ? and SAFETYCHECK_ID = ?",
				safetyCheckPerTruck.getLastCheckDate(), getSysUserID(), new Timestamp(System.currentTimeMillis()), truckID,
				safetyCheckPerTruck.getSafetyCheck().getID());
	}
}
