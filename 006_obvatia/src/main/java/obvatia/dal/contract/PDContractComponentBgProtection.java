/*
 * Maps the budget protection settings of one contract to and from its
 * CONTRACTCOMPONENTBGPROTECTION row, keyed by CONTRACT_ID, so the object's ID is the contract's
 * ID. The constructor fills the SQL templates inherited from PersistenceDelegate. create and store
 * fill statements built from those templates, and loadInfo and the by-contract lookup read columns
 * back through readDataIntoObject. Because create and store share the bind helper, the column
 * order in TABLE_FIELDS, the SET list in STORE and the order of the setter calls must stay in
 * step.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBgProtection;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentBgProtection extends PersistenceDelegate<ContractComponentBgProtection> {

	public PDContractComponentBgProtection() {
		// Twelve columns with the key first: getParams(12) in CREATE and the readers' start at
		// column 2 both rely on this count and order.
		TABLE_FIELDS = "CONTRACT_ID, MATERIALMAINTENANCEPERCENTAGE, GARMENTSETUP, GARMENTMAINTENANCE, GARMENTLOSS, GARMENTREPAIR, GARMENTLOSSPERCENTAGE, MBYOPERCENTAGE, MATERIALLOSSPERCENTAGE, GARMENTEMBLEM, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTBGPROTECTION (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update CONTRACTCOMPONENTBGPROTECTION set MATERIALMAINTENANCEPERCENTAGE = ?, GARMENTSETUP = ?, GARMENTMAINTENANCE = ?, GARMENTLOSS = ?, GARMENTREPAIR = ?, GARMENTLOSSPERCENTAGE = ?, MBYOPERCENTAGE = ?, MATERIALLOSSPERCENTAGE = ?, GARMENTEMBLEM = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentBgProtection obj, long sysUserID) throws Exception {
		// No ID is generated here, because the component shares its key with the contract, so the
		// caller must put the contract ID on the object first.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		// The key takes slot 1, so bind fills slots 2 to 12, and its returned index is not needed.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentBgProtection obj, long sysUserID) throws Exception {
		// STORE puts the key last, so bind fills slots 1 to 11 and returns 12, which is where the
		// contract ID goes.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that matches no row is turned into an SQLException with vendor code 1403
		// instead of passing silently.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Writes the eleven non-key values starting at idx and returns the next free index. Booleans
	 * become the strings Y or N, and the audit timestamp is the current clock time, not the one
	 * held by the object.
	 */
	private int bind(PreparedStatement stmt, ContractComponentBgProtection obj, long sysUserID, int idx) throws SQLException {
		stmt.setDouble(idx++, obj.getMaterialMaintenancePercentage());
		stmt.setString(idx++, obj.isGarmentSetup() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentMaintenance() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentLoss() ? "Y" : "N");
		stmt.setString(idx++, obj.isGarmentRepair() ? "Y" : "N");
		stmt.setDouble(idx++, obj.getGarmentLossPercentage());
		stmt.setDouble(idx++, obj.getMBYOPercentage());
		stmt.setDouble(idx++, obj.getMaterialLossPercentage());
		stmt.setString(idx++, obj.isGarmentEmblem() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentBgProtection obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is CONTRACT_ID, which the object already holds, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractComponentBgProtection obj, int idx) throws SQLException {
		obj.setMaterialMaintenancePercentage(rs.getDouble(idx++));
		obj.setGarmentSetup("Y".equals(rs.getString(idx++)));
		obj.setGarmentMaintenance("Y".equals(rs.getString(idx++)));
		obj.setGarmentLoss("Y".equals(rs.getString(idx++)));
		obj.setGarmentRepair("Y".equals(rs.getString(idx++)));
		obj.setGarmentLossPercentage(rs.getDouble(idx++));
		obj.setMBYOPercentage(rs.getDouble(idx++));
		obj.setMaterialLossPercentage(rs.getDouble(idx++));
		obj.setGarmentEmblem("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CONTRACT_ID.
	 */
	private ContractComponentBgProtection readRow(ResultSet rs) throws SQLException {
		ContractComponentBgProtection obj = new ContractComponentBgProtection(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The budget protection component of the contract, or null when it has none.
	 */
	public ContractComponentBgProtection getContractComponentBgProtectionByContractID(long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Same text as LOAD, so keep the two in step if the columns change.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CONTRACTCOMPONENTBGPROTECTION where CONTRACT_ID = ?");
			stmt.setLong(1, contractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The finally block still closes the result set and statement on this early
				// return.
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
