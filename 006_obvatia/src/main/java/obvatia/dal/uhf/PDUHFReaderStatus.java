/*
 * Stores the status of a UHF reader configuration in UHFREADERSTATUS, with the system user and
 * time of the change. The constructor's SQL strings and the binds in create and store share the
 * TABLE_FIELDS order. readDataIntoObject reads that order back for both loadInfo and
 * findUHFReaderStatus, which finds the row by reader configuration ID rather than by its own ID.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UHFReaderStatus;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

/**
 * The last known connection status of a UHF reader configuration (1 connected, -1 not connected).
 */
@Repository
public class PDUHFReaderStatus extends PersistenceDelegate<UHFReaderStatus> {

	public PDUHFReaderStatus() {
		TABLE_FIELDS = "UHFREADERSTATUS_ID, UHFREADERCONFIGURATION_ID, STATUS, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into UHFREADERSTATUS (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		LOAD = "select " + TABLE_FIELDS + " from UHFREADERSTATUS where UHFREADERSTATUS_ID = ?";
		STORE = "update UHFREADERSTATUS set UHFREADERCONFIGURATION_ID = ?, STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREADERSTATUS_ID = ?";
		REMOVE = "delete from UHFREADERSTATUS where UHFREADERSTATUS_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UHFReaderStatus obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "UHFREADERSTATUS"));
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the clock, so any values set on the
		// object for those are ignored.
		BillingSql.bind(stmt, obj.getID(), obj.getUhfReaderConfigurationID(), obj.getStatus(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UHFReaderStatus obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getUhfReaderConfigurationID(), obj.getStatus(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), obj.getID());
		// An update that touches no row raises an SQLException with vendor code 1403, so storing a
		// status whose row was deleted fails instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UHFReaderStatus obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UHFReaderStatus obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setUhfReaderConfigurationID(rs.getLong(idx++));
		// A NULL status reads as 0 through getInt.
		obj.setStatus(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The status row of the reader configuration, or null when none was recorded yet.
	 */
	public UHFReaderStatus findUHFReaderStatus(long uhfReaderConfigurationID) throws ServerArchipelException {
		// When several rows share the reader configuration, only the first row returned is used;
		// the query has no order by, so which row that is depends on the database.
		return BillingSql.first("select " + TABLE_FIELDS + " from UHFREADERSTATUS where UHFREADERCONFIGURATION_ID = ?", rs -> {
			UHFReaderStatus status = new UHFReaderStatus();
			readDataIntoObject(rs, status, 1);
			return status;
		}, uhfReaderConfigurationID);
	}
}
