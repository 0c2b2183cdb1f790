/*
 * Maps the billing settings of one contract to and from its CONTRACTCOMPONENTBILLING row, keyed by
 * CONTRACT_ID. create and store share the bind helper, and loadInfo reads through
 * readDataIntoObject. The column order in TABLE_FIELDS, STORE and both helpers must therefore
 * match.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentBilling;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractComponentBilling extends PersistenceDelegate<ContractComponentBilling> {

	public PDContractComponentBilling() {
		// Six columns with the key first, which matches getParams(6) and a read start at column 2.
		TABLE_FIELDS = "CONTRACT_ID, SPLITINVOICESPERACTIVITY, CHARGELOSSFORPOOLITEMS, CHARGELOSSFORUNIQUEPOOLDAYS, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTBILLING (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CONTRACTCOMPONENTBILLING set SPLITINVOICESPERACTIVITY = ?, CHARGELOSSFORPOOLITEMS = ?, CHARGELOSSFORUNIQUEPOOLDAYS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTBILLING where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentBilling obj, long sysUserID) throws Exception {
		// The key is the contract ID that the caller has already set; nothing is generated.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentBilling obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 5 and returns 6, the key's place at the end of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Two flags are stored as Y or N, followed by a plain integer day count, the audit user and
	 * the current time. The method returns the next free slot.
	 */
	private int bind(PreparedStatement stmt, ContractComponentBilling obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.isSplitInvoicesPerActivity() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeLossForPoolItems() ? "Y" : "N");
		stmt.setInt(idx++, obj.getChargeLossForUniquePoolDays());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentBilling obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Skips column 1, the key, which the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractComponentBilling obj, int idx) throws SQLException {
		// Only the exact string Y gives true; null or any other value gives false.
		obj.setSplitInvoicesPerActivity("Y".equals(rs.getString(idx++)));
		obj.setChargeLossForPoolItems("Y".equals(rs.getString(idx++)));
		obj.setChargeLossForUniquePoolDays(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
