/*
 * Maps the non-garment charge flags of one contract to and from its CONTRACTCOMPONENTNONGRMCHARGES
 * row, keyed by CONTRACT_ID. create and store share bind, and loadInfo reads back through
 * readDataIntoObject in the same column order. A separate method switches the loss charge and
 * residual value flags together, using the transaction's connection directly.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractComponentNonGrmCharges;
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
public class PDContractComponentNonGrmCharges extends PersistenceDelegate<ContractComponentNonGrmCharges> {

	public PDContractComponentNonGrmCharges() {
		// Five columns with the key first. getParams(5) and the read start at column 2 depend on
		// this.
		TABLE_FIELDS = "CONTRACT_ID, CHARGERESIDUALVALUE, CHARGELOSSCHARGE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ?";
		CREATE = "insert into CONTRACTCOMPONENTNONGRMCHARGES (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update CONTRACTCOMPONENTNONGRMCHARGES set CHARGERESIDUALVALUE = ?, CHARGELOSSCHARGE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTCOMPONENTNONGRMCHARGES where CONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractComponentNonGrmCharges obj, long sysUserID) throws Exception {
		// The key is the contract ID the caller has already put on the object.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractComponentNonGrmCharges obj, long sysUserID) throws Exception {
		// bind fills slots 1 to 4 and returns 5 for the key, which STORE places last.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows raises an SQLException with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractComponentNonGrmCharges obj, long sysUserID, int idx) throws SQLException {
		// The residual value flag comes before the loss charge flag here, matching TABLE_FIELDS
		// and STORE.
		stmt.setString(idx++, obj.isChargeResidualValue() ? "Y" : "N");
		stmt.setString(idx++, obj.isChargeLossCharge() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractComponentNonGrmCharges obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractComponentNonGrmCharges obj, int idx) throws SQLException {
		// Each flag is true only for exactly Y; null or N gives false.
		obj.setChargeResidualValue("Y".equals(rs.getString(idx++)));
		obj.setChargeLossCharge("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Turns loss charge and residual value charging of the contract non-garment items on or off (bill assure).
	 */
	public void updateChargeNonGarmentLossAndResidualValueForBillAssure(boolean enable, long contractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// A single flag feeds both columns, so the two charges cannot differ after this call.
			String flag = enable ? "Y" : "N";
			// The SET list names CHARGELOSSCHARGE first, unlike TABLE_FIELDS, but the order has no
			// effect because both slots get the same value.
			stmt = con.prepareStatement("update CONTRACTCOMPONENTNONGRMCHARGES set CHARGELOSSCHARGE = ?, CHARGERESIDUALVALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACT_ID = ?");
			stmt.setString(1, flag);
			stmt.setString(2, flag);
			// The audit user is taken from getSysUserID.
			stmt.setLong(3, getSysUserID());
			stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
			stmt.setLong(5, contractID);
			// The row count is not checked, so a contract without a row is left as it is without
			// an error.
			stmt.executeUpdate();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
