/*
 * Maps GPS readings recorded against stops to the STOPGPSDATA table, one row per reading, for the
 * PersistenceDelegate base class. The constructor fills the SQL strings the base class works with.
 * Every method keeps the column order of TABLE_FIELDS. loadInfo and getCollection take the ID from
 * column 1 and pass column 2 onward to readDataIntoObject. create and store both go through
 * createOrStore, which binds the same columns either after a new ID or before the ID of the WHERE
 * clause. The stop, employee and mobile device links are stored as nullable IDs and read back as
 * objects holding only that ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.Stop;
import obvatia.bl.billing.StopGPSData;
import obvatia.bl.garment.MobileDevice;
import obvatia.bl.plant.Employee;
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
public class PDStopGPSData extends PersistenceDelegate<StopGPSData> {

	public PDStopGPSData() {
		// LOAD, CREATE and getCollection all use TABLE_FIELDS, so its order must match the reads
		// in readDataIntoObject and the binds in createOrStore. Adding a column means changing all
		// three and the count passed to getParams.
		TABLE_FIELDS = "STOPGPSDATA_ID, STOP_ID, EMPLOYEE_ID, MOBILEDEVICE_ID, EVENTTYPE, GPSLATITUDE, GPSLONGITUDE, GPSTIMESTAMP, ALLOWEDDISTANCE, CALCULATEDDISTANCE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "STOPGPSDATA";
		TABLENAME_ID = "STOPGPSDATA_ID";
		LOAD = "select " + TABLE_FIELDS + " from STOPGPSDATA where STOPGPSDATA_ID = ?";
		// The 12 placeholders match the 12 columns of TABLE_FIELDS, ID included.
		CREATE = "insert into STOPGPSDATA (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update STOPGPSDATA set STOP_ID = ?, EMPLOYEE_ID = ?, MOBILEDEVICE_ID = ?, EVENTTYPE = ?, GPSLATITUDE = ?, GPSLONGITUDE = ?, GPSTIMESTAMP = ?, ALLOWEDDISTANCE = ?, CALCULATEDDISTANCE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where STOPGPSDATA_ID = ?";
		REMOVE = "delete from STOPGPSDATA where STOPGPSDATA_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from STOPGPSDATA where STOPGPSDATA_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, StopGPSData po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// A missing row becomes an SQLException with vendor code 1403, the same code store
			// raises when its update touches no row.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Starting at 2 skips the ID in column 1, which po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, StopGPSData po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, StopGPSData po, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to tell a
		// missing link from ID 0.
		long stopID = rs.getLong(idx++);
		po.setStop(rs.wasNull() ? null : new Stop(stopID));
		long employeeID = rs.getLong(idx++);
		po.setEmployee(rs.wasNull() ? null : new Employee(employeeID));
		long mobileDeviceID = rs.getLong(idx++);
		po.setMobileDevice(rs.wasNull() ? null : new MobileDevice(mobileDeviceID));
		// getInt and getDouble return 0 for a NULL column, so a NULL event type or distance comes
		// back as 0.
		po.setEventType(rs.getInt(idx++));
		po.setGpsLatitude(rs.getString(idx++));
		po.setGpsLongitude(rs.getString(idx++));
		po.setGpsTimestamp(rs.getTimestamp(idx++));
		po.setAllowedDistance(rs.getDouble(idx++));
		po.setCalculatedDistance(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read. From idx 2 that is 13, so a caller can go
		// on reading later columns of the same row.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, StopGPSData po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before binding, so the caller's object holds it as well as
			// the return value.
			id = getTableNextID(Transaction.getConnection(), "STOPGPSDATA");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getStop() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStop().getID());
		}
		if (po.getEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getEmployee().getID());
		}
		if (po.getMobileDevice() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getMobileDevice().getID());
		}
		stmt.setInt(idx++, po.getEventType());
		stmt.setString(idx++, po.getGpsLatitude());
		stmt.setString(idx++, po.getGpsLongitude());
		stmt.setTimestamp(idx++, po.getGpsTimestamp());
		stmt.setDouble(idx++, po.getAllowedDistance());
		stmt.setDouble(idx++, po.getCalculatedDistance());
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp comes from the application server's clock at bind time, not from the
		// database; po's own timestamp is not written.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For STORE the ID binds last, as parameter 12, to fill the WHERE clause.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matches no row fails, with code 1403. An insert's row count is not
		// checked, and store discards the returned 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// The property must not be null, since a switch on a null String throws
		// NullPointerException. Properties not listed, the audit fields among them, map to null.
		switch (property) {
		case "stop":
			return "STOP_ID";
		case "employee":
			return "EMPLOYEE_ID";
		case "mobileDevice":
			return "MOBILEDEVICE_ID";
		case "eventType":
			return "EVENTTYPE";
		case "gpsLatitude":
			return "GPSLATITUDE";
		case "gpsLongitude":
			return "GPSLONGITUDE";
		case "gpsTimestamp":
			return "GPSTIMESTAMP";
		case "allowedDistance":
			return "ALLOWEDDISTANCE";
		case "calculatedDistance":
			return "CALCULATEDDISTANCE";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<StopGPSData> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Without a WHERE every row is read; rows always come back ordered by ID.
		String sql = "select " + TABLE_FIELDS + " from STOPGPSDATA" + (where == null ? "" : " where " + where) + " order by STOPGPSDATA_ID";
		ArrayList<StopGPSData> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			// Binds only when a WHERE was built, because without one the SQL has no placeholders.
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				StopGPSData po = new StopGPSData(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer; the finally block closes the result set and
			// statement either way.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, StopGPSData po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, StopGPSData po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
