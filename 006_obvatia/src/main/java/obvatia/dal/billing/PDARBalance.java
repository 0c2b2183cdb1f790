/*
 * Reads and writes ARBALANCE rows, which hold only an ID plus the user and time of the last write,
 * and reads one customer's aging buckets from ARAGINGBALANCE. The constructor sets the column list
 * and statement texts. loadInfo reads a row through readDataIntoObject, while create and store
 * both go through createOrStore, which differs only in where the ID is bound.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARAgingControlDTO;
import obvatia.bl.billing.ARBalance;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDARBalance extends PersistenceDelegate<ARBalance> {

	public PDARBalance() {
		TABLE_FIELDS = "ARBALANCE_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "ARBALANCE";
		TABLENAME_ID = "ARBALANCE_ID";
		LOAD = "select " + TABLE_FIELDS + " from ARBALANCE where ARBALANCE_ID = ?";
		CREATE = "insert into ARBALANCE (" + TABLE_FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update ARBALANCE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where ARBALANCE_ID = ?";
		REMOVE = "delete from ARBALANCE where ARBALANCE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from ARBALANCE where ARBALANCE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ARBalance po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing ID raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ARBalance po, int idx, boolean loadAll) throws SQLException {
		// There are no optional columns, so loadAll changes nothing.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, ARBalance po, int idx) throws SQLException {
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, ARBalance po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// Create binds ID, user and timestamp at 1 to 3. Store binds user and timestamp at 1 and 2
		// and the ID at 3, matching STORE's WHERE clause.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "ARBALANCE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update can find no row, and it then raises the 1403 SQLException. Store returns
		// 0 because id is set only when creating.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// No property maps to a column here, so every name yields null.
		switch (property) {
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, ARBalance po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Reads the aging buckets the external receivables system left for the customer in
	 * ARAGINGBALANCE; null when it holds no row for the customer.
	 */
	public ARAgingControlDTO getARAgingBalanceFromExternalSource(long customerID) throws ServerArchipelException {
		// Columns 1 to 7 are read in select order. A NULL amount reads as 0 through getDouble, and
		// a NULL DUEDATEMIN reads as null. Only the first row is read if the customer has several.
		return BillingSql.first("select AMOUNTCURRENT, AMOUNT30, AMOUNT60, AMOUNT90, AMOUNT120, AMOUNTUNAPPLIED, DUEDATEMIN "
				+ "from ARAGINGBALANCE where CUSTOMER_ID = ?", rs -> {
					ARAgingControlDTO dto = new ARAgingControlDTO();
					dto.setAmountCurrent(rs.getDouble(1));
					dto.setAmount30(rs.getDouble(2));
					dto.setAmount60(rs.getDouble(3));
					dto.setAmount90(rs.getDouble(4));
					dto.setAmount120(rs.getDouble(5));
					dto.setAmountUnapplied(rs.getDouble(6));
					dto.setDueDateMin(rs.getDate(7));
					return dto;
				}, customerID);
	}
}
