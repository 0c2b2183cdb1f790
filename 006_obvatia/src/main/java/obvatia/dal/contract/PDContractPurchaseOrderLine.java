/*
 * Maps ContractPurchaseOrderLine objects to rows of CONTRACTPURCHASEORDERLINE through the SQL
 * texts that the base PersistenceDelegate runs. create and store share bind, which sets the six
 * non-key columns in one order: the order of TABLE_FIELDS after the id, and the set list of STORE.
 * loadInfo and readDataIntoObject read the columns back in that same order, starting just after
 * the id column.
 */
package obvatia.dal.contract;

import obvatia.bl.contract.ContractPurchaseOrder;
import obvatia.bl.contract.ContractPurchaseOrderLine;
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
public class PDContractPurchaseOrderLine extends PersistenceDelegate<ContractPurchaseOrderLine> {

	public PDContractPurchaseOrderLine() {
		// This column order is the order bind writes and readDataIntoObject reads, and the seven
		// names match the count passed to getParams.
		TABLE_FIELDS = "CONTRACTPURCHASEORDERLINE_ID, CONTRACTPURCHASEORDER_ID, LINENUMBER, QUANTITY, PRICE, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		CREATE = "insert into CONTRACTPURCHASEORDERLINE (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update CONTRACTPURCHASEORDERLINE set CONTRACTPURCHASEORDER_ID = ?, LINENUMBER = ?, QUANTITY = ?, PRICE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CONTRACTPURCHASEORDERLINE_ID = ?";
		REMOVE = "delete from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CONTRACTPURCHASEORDERLINE where CONTRACTPURCHASEORDERLINE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception {
		// The new id from getTableNextID is put on the object and into parameter 1; bind then
		// fills parameters 2 to 7.
		long id = getTableNextID(Transaction.getConnection(), "CONTRACTPURCHASEORDERLINE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// A zero row count means no row has this id, and it is reported as an SQLException with
		// vendor code 1403.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the non-key columns from idx on and returns the next free index. Starting from 1 it
	 * fills 1 to 6 and returns 7, which store uses for the id in the where clause.
	 */
	private int bind(PreparedStatement stmt, ContractPurchaseOrderLine obj, long sysUserID, int idx) throws SQLException {
		// A line without a purchase order is written as a NUMERIC NULL, so the purchase order is
		// never dereferenced when it is null.
		if (obj.getContractPurchaseOrder() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getContractPurchaseOrder().getID());
		}
		stmt.setInt(idx++, obj.getLineNumber());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setDouble(idx++, obj.getPrice());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is always the current time, not the value held by the object.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, ContractPurchaseOrderLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Index 2 skips the id column, whose value the object already holds.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, ContractPurchaseOrderLine obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull, called straight after it, tells a missing
		// purchase order apart from id 0. Only the id is restored on the new
		// ContractPurchaseOrder.
		long contractPurchaseOrderID = rs.getLong(idx++);
		obj.setContractPurchaseOrder(rs.wasNull() ? null : new ContractPurchaseOrder(contractPurchaseOrderID));
		obj.setLineNumber(rs.getInt(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setPrice(rs.getDouble(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}
}
