/*
 * Stores the UHF regions in UHFREGION: name, maximum power, the fixed frequency mode flag, and the
 * system user and time of the last change. The constructor's SQL strings, the binds and the reads
 * share the TABLE_FIELDS order. readDataIntoObject serves both loadInfo and the lookup by name.
 */
package obvatia.dal.uhf;

import obvatia.bl.uhf.UhfRegion;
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
 * Persistence delegate for UhfRegion, keyed by UHFREGION_ID; regions can also be found by NAME.
 */
@Repository
public class PDUhfRegion extends PersistenceDelegate<UhfRegion> {

	public PDUhfRegion() {
		TABLE_FIELDS = "UHFREGION_ID, NAME, MAXPOWER, DISABLEFIXEDFREQMODE, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into UHFREGION (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from UHFREGION where UHFREGION_ID = ?";
		STORE = "update UHFREGION set NAME = ?, MAXPOWER = ?, DISABLEFIXEDFREQMODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UHFREGION_ID = ?";
		REMOVE = "delete from UHFREGION where UHFREGION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, UhfRegion obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "UHFREGION"));
		// SYSTEMUSER_ID and TIMESTAMP come from the caller and the current time, not from the
		// object.
		BillingSql.bind(stmt, obj.getID(), obj.getName(), obj.getMaxPower(), obj.isDisableFixedFreqMode(), sysUserID,
				Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, UhfRegion obj, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE; the other five values follow
		// its set list.
		BillingSql.bind(stmt, obj.getName(), obj.getMaxPower(), obj.isDisableFixedFreqMode(), sysUserID,
				Timestamp.valueOf(LocalDateTime.now()), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UhfRegion obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, UhfRegion obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setName(rs.getString(idx++));
		// A NULL maximum power reads as 0.0 through getDouble.
		obj.setMaxPower(rs.getDouble(idx++));
		// The flag is true only when the column holds "Y".
		obj.setDisableFixedFreqMode("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The region with exactly this name, or null.
	 */
	public UhfRegion getUniqueUhfRegionByName(String name) throws ServerArchipelException {
		// If several regions share the name, only the first row returned is used.
		return BillingSql.first("select " + TABLE_FIELDS + " from UHFREGION where NAME = ?", rs -> {
			UhfRegion region = new UhfRegion();
			readDataIntoObject(rs, region, 1);
			return region;
		}, name);
	}
}
