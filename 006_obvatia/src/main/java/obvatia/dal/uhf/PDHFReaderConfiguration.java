/*
 * Maps each HFReaderConfiguration to one HFREADERCONFIGURATION row holding its ID, workstation,
 * last system user and time of change. The constructor fills the SQL strings, and create, store
 * and loadInfo bind or read columns in the order those strings list them. readDataIntoObject is
 * shared by loadInfo and the lookup by workstation. updateHFConfigurationForWorkstation rewrites
 * the workstation link of a row that must already exist, stamping the current system user and
 * time.
 */
package obvatia.dal.uhf;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.uhf.HFReaderConfiguration;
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
 * The HF reader configuration of a workstation: one HFREADERCONFIGURATION row per workstation.
 */
@Repository
public class PDHFReaderConfiguration extends PersistenceDelegate<HFReaderConfiguration> {

	public PDHFReaderConfiguration() {
		// TABLE_FIELDS fixes the column order that CREATE, LOAD and readDataIntoObject all follow,
		// so adding a column means changing the parameter count, the binds and the reads together.
		TABLE_FIELDS = "HFREADERCONFIGURATION_ID, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into HFREADERCONFIGURATION (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		LOAD = "select " + TABLE_FIELDS + " from HFREADERCONFIGURATION where HFREADERCONFIGURATION_ID = ?";
		STORE = "update HFREADERCONFIGURATION set WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where HFREADERCONFIGURATION_ID = ?";
		REMOVE = "delete from HFREADERCONFIGURATION where HFREADERCONFIGURATION_ID = ?";
	}

	@Override
	public long create(PreparedStatement stmt, HFReaderConfiguration obj, long sysUserID) throws Exception {
		// The ID is set on the object before binding, so the object carries its new ID even if the
		// insert then fails.
		obj.setID(getTableNextID(Transaction.getConnection(), "HFREADERCONFIGURATION"));
		// SYSTEMUSER_ID comes from the caller's sysUserID and TIMESTAMP is the current local time,
		// not values held on the object.
		BillingSql.bind(stmt, obj.getID(), obj.getWorkstationID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()));
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, HFReaderConfiguration obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getWorkstationID(), sysUserID, Timestamp.valueOf(LocalDateTime.now()), obj.getID());
		// Zero updated rows means no row has this ID; that is raised as an SQLException with
		// vendor code 1403, the same way loadInfo reports a missing row.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, HFReaderConfiguration obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, HFReaderConfiguration obj, int idx) throws SQLException {
		// Reads four columns from idx on and returns the index after them; starting at 1 it
		// returns 5.
		obj.setID(rs.getLong(idx++));
		obj.setWorkstationID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The configuration of the workstation, or null when it has none.
	 */
	public HFReaderConfiguration findHFConfigurationForWorkstation(Workstation ws) throws ServerArchipelException {
		return BillingSql.first("select " + TABLE_FIELDS + " from HFREADERCONFIGURATION where WORKSTATION_ID = ?", rs -> {
			HFReaderConfiguration config = new HFReaderConfiguration();
			readDataIntoObject(rs, config, 1);
			return config;
		}, ws.getID());
	}

	/**
	 * Links the workstation's (existing) configuration row to the workstation.
	 */
	public void updateHFConfigurationForWorkstation(Workstation ws) throws ServerArchipelException {
		HFReaderConfiguration config = ws.getHfReaderConfiguration();
		// The in-memory configuration gets the workstation ID too, so it matches the row; the row
		// count is not checked, so a configuration without a row changes nothing.
		config.setWorkstationID(ws.getID());
		BillingSql.update("update HFREADERCONFIGURATION set WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where HFREADERCONFIGURATION_ID = ?",
				ws.getID(), getSysUserID(), Timestamp.valueOf(LocalDateTime.now()), config.getID());
	}
}
