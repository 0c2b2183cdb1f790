/*
 * Maps ContractProductDelFreqCompl objects to CONTRACTPRODUCTDELFREQCOMPL rows, which hold one
 * compliancy rule per contract product plus the audit columns. create, store and loadInfo share
 * bind and readDataIntoObject, which handle the rule, SYSTEMUSER_ID and TIMESTAMP in TABLE_FIELDS
 * order. The key is the object's id, and nothing here generates one.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractProductDelFreqCompl;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

import org.springframework.stereotype.Repository;

/**
 * The compliancy rule of a contract product's delivery frequency, keyed by the contract product.
 */
@Repository
public class PDContractProductDelFreqCompl extends PersistenceDelegate<ContractProductDelFreqCompl> {

	public PDContractProductDelFreqCompl() {
		TABLE_FIELDS = "CONTRACTPRODUCT_ID, COMPLIANCYRULE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ?";
		CREATE = "insert into CONTRACTPRODUCTDELFREQCOMPL (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update CONTRACTPRODUCTDELFREQCOMPL set COMPLIANCYRULE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPRODUCT_ID = ?";
		REMOVE = "delete from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRODUCTDELFREQCOMPL where CONTRACTPRODUCT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractProductDelFreqCompl obj, long sysUserID) throws Exception {
		// The key is at parameter 1, so bind fills parameters 2 to 4, matching getParams(4).
		stmt.setLong(1, obj.getID());
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, ContractProductDelFreqCompl obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 3 and returns 4, which is used directly as the index of the
		// key in STORE's where clause.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			// A missing row is raised as an SQLException with error code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractProductDelFreqCompl obj, long sysUserID, int idx) throws SQLException {
		stmt.setInt(idx++, obj.getCompliancyRule());
		stmt.setLong(idx++, sysUserID);
		// The current time is stamped on every write, not obj's timestamp.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractProductDelFreqCompl obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key on obj, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractProductDelFreqCompl obj, int idx) throws SQLException {
		obj.setCompliancyRule(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
