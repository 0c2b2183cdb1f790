/*
 * Persists contract amendments, each linked to an optional contract and stamped with the writing
 * user and a timestamp. create takes a new ID from the table's sequence, sets it on the object and
 * binds the rest through bind. store reuses bind and then binds the ID for the WHERE clause.
 * loadInfo and readDataIntoObject read the row back, mapping a NULL contract to null.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.Contract;
import obvatia.bl.contract.ContractAmendment;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDContractAmendment extends PersistenceDelegate<ContractAmendment> {

	public PDContractAmendment() {
		TABLE_FIELDS = "CONTRACTAMENDMENT_ID, CONTRACT_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		CREATE = "insert into CONTRACTAMENDMENT (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update CONTRACTAMENDMENT set CONTRACT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTAMENDMENT_ID = ?";
		REMOVE = "delete from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTAMENDMENT where CONTRACTAMENDMENT_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractAmendment obj, long sysUserID) throws Exception {
		// The ID is drawn and set on the object before the insert runs.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTAMENDMENT");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// After the ID at 1, bind fills 2 = contract, 3 = user and 4 = timestamp.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractAmendment obj, long sysUserID) throws Exception {
		// Called with 1, bind fills parameters 1 to 3 and returns 4, the ID slot in STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, ContractAmendment obj, long sysUserID, int idx) throws SQLException {
		// A missing contract is written as NULL, and readDataIntoObject turns NULL back into a
		// null contract.
		if (obj.getContract() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContract().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractAmendment obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, ContractAmendment obj, int idx) throws SQLException {
		long contractID = rs.getLong(idx++);
		// wasNull must follow getLong at once, since getLong gives 0 for NULL.
		obj.setContract(rs.wasNull() ? null : new Contract(contractID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
