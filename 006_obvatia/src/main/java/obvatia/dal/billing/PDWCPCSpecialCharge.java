/*
 * Persists rows of WCPCSPECIALCHARGE through the PersistenceDelegate pattern. TABLE_FIELDS covers
 * only the ID and the two audit columns, so loading reads, and storing writes, nothing but
 * SYSTEMUSER_ID and TIMESTAMP. create and store share createOrStore, as in the other delegates.
 * removeAll deletes all rows of one weighing category per customer in a single statement and can
 * treat an empty delete as an error.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.WCPCSpecialCharge;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDWCPCSpecialCharge extends PersistenceDelegate<WCPCSpecialCharge> {

	public PDWCPCSpecialCharge() {
		TABLE_FIELDS = "WCPCSPECIALCHARGE_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "WCPCSPECIALCHARGE";
		TABLENAME_ID = "WCPCSPECIALCHARGE_ID";
		LOAD = "select " + TABLE_FIELDS + " from WCPCSPECIALCHARGE where WCPCSPECIALCHARGE_ID = ?";
		// The 3 placeholders match the ID and the two audit columns.
		CREATE = "insert into WCPCSPECIALCHARGE (" + TABLE_FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update WCPCSPECIALCHARGE set SYSTEMUSER_ID = ?, TIMESTAMP = ? where WCPCSPECIALCHARGE_ID = ?";
		REMOVE = "delete from WCPCSPECIALCHARGE where WCPCSPECIALCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from WCPCSPECIALCHARGE where WCPCSPECIALCHARGE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WCPCSpecialCharge po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, WCPCSpecialCharge po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, WCPCSpecialCharge po, int idx) throws SQLException {
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// From idx 2 this returns 4, the index after the timestamp.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, WCPCSpecialCharge po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "WCPCSPECIALCHARGE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		stmt.setLong(idx++, sysUserID);
		// The audit timestamp comes from the application server's clock; a store rewrites only
		// these two columns.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// For STORE the ID fills the WHERE clause as parameter 3.
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matches no row fails, with code 1403.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Every property maps to null, and a null property throws NullPointerException from the
		// switch.
		switch (property) {
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, WCPCSpecialCharge po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, WCPCSpecialCharge po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Removes the special charges of the weighing category per customer. */
	public void removeAll(long weighingCategoryPerCustomerID, boolean throwNoDataFound) throws ServerArchipelException {
		// Filters on WEIGHINGCATEGPERCUSTOMER_ID, a column not among TABLE_FIELDS, so this class
		// never reads or writes it.
		int rows = BillingSql.update("delete from WCPCSPECIALCHARGE where WEIGHINGCATEGPERCUSTOMER_ID = ?", weighingCategoryPerCustomerID);
		// Zero deleted rows are reported only when throwNoDataFound is set, as an SQLException
		// with code 1403 passed to ExceptionHandlerServer. Otherwise an empty delete passes
		// without notice.
		if (rows == 0 && throwNoDataFound) {
			ExceptionHandlerServer.handle(new SQLException("", "", 1403));
		}
	}
}
