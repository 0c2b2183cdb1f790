/*
 * Maps ContractPrimaryToSecLink objects to CONTRACTPRIMARYTOSECLINK rows, each linking a secondary
 * contract to a primary contract, and looks links up in both directions. LOAD, STORE and REMOVE
 * address a row by SECONDARYCONTRACT_ID, taken from the object's id, while a primary contract can
 * be found on many rows. create, store and loadInfo share bind and readDataIntoObject, which
 * handle the three non-key columns in TABLE_FIELDS order. The two lookups open and close their own
 * statements on the current transaction's connection.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractPrimaryToSecLink;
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
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractPrimaryToSecLink extends PersistenceDelegate<ContractPrimaryToSecLink> {

	public PDContractPrimaryToSecLink() {
		TABLE_FIELDS = "SECONDARYCONTRACT_ID, PRIMARYCONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?";
		CREATE = "insert into CONTRACTPRIMARYTOSECLINK (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update CONTRACTPRIMARYTOSECLINK set PRIMARYCONTRACT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SECONDARYCONTRACT_ID = ?";
		REMOVE = "delete from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractPrimaryToSecLink obj, long sysUserID) throws Exception {
		// No id is generated here. The object's id must already be the secondary contract's id,
		// and it is returned unchanged.
		long id = obj.getID();
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPrimaryToSecLink obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 3 and returns 4, where STORE expects the secondary contract
		// id.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			// Zero updated rows means no link exists for this secondary contract. This is raised
			// as an SQLException with error code 1403.
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractPrimaryToSecLink obj, long sysUserID, int idx) throws SQLException {
		stmt.setLong(idx++, obj.getPrimaryContractID());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP gets the current time and SYSTEMUSER_ID the caller's user, whatever obj holds.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPrimaryToSecLink obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the key obj already has, so reading begins at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractPrimaryToSecLink obj, int idx) throws SQLException {
		obj.setPrimaryContractID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * The ids of the secondary contracts linked to the primary contract.
	 */
	public ArrayList<Long> getAllSecondaryContracts(long primaryContractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Long> result = new ArrayList<>();
		try {
			// Ordering by id gives ascending secondary ids. With no links the returned list is
			// empty, never null.
			stmt = con.prepareStatement("select SECONDARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where PRIMARYCONTRACT_ID = ? order by SECONDARYCONTRACT_ID");
			stmt.setLong(1, primaryContractID);
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The primary contract of the secondary contract (id only), or null when it is not linked.
	 */
	public Contract getPrimaryContract(long secondaryContractID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select PRIMARYCONTRACT_ID from CONTRACTPRIMARYTOSECLINK where SECONDARYCONTRACT_ID = ?");
			stmt.setLong(1, secondaryContractID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// The returned Contract holds only the id; none of its other data is loaded.
				return new Contract(rs.getLong(1));
			}
		} catch (Exception e) {
			// If handle returns without throwing, the method ends with null, the same result as
			// for an unlinked contract.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
