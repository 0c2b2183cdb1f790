/*
 * Maps InvoiceCorrectionType objects, which carry only a code besides the audit fields, to the
 * INVOICECORRECTIONTYPE table. The constructor fixes the SQL text. loadInfo binds the ID and
 * passes the row to readDataIntoObject, and create and store both run createOrStore, which binds
 * in TABLE_FIELDS order. No queries beyond plain row access are defined here.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceCorrectionType;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceCorrectionType extends PersistenceDelegate<InvoiceCorrectionType> {

	public PDInvoiceCorrectionType() {
		TABLE_FIELDS = "INVOICECORRECTIONTYPE_ID, CODE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICECORRECTIONTYPE";
		TABLENAME_ID = "INVOICECORRECTIONTYPE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		CREATE = "insert into INVOICECORRECTIONTYPE (" + TABLE_FIELDS + ") values (" + getParams(4) + ")";
		STORE = "update INVOICECORRECTIONTYPE set CODE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICECORRECTIONTYPE_ID = ?";
		REMOVE = "delete from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ?";
		// The row lock taken by for update lasts until the transaction that runs this statement
		// ends.
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICECORRECTIONTYPE where INVOICECORRECTIONTYPE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceCorrectionType po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// If no row has the ID, an SQLException with vendor code 1403 is raised and po is
				// left as it was.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceCorrectionType po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceCorrectionType po, int idx) throws SQLException {
		po.setCode(rs.getString(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceCorrectionType po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "INVOICECORRECTIONTYPE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// An insert binds ID, code, user and timestamp at positions 1 to 4. An update binds code,
		// user and timestamp at 1 to 3 and the ID at 4, matching STORE.
		stmt.setString(idx++, po.getCode());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// Only the update path checks the count, so store fails when no row has the ID, while
			// create returns the new ID.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		// Code is the only property that maps to a column; any other name gives null.
		case "code":
			return "CODE";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceCorrectionType po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceCorrectionType po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
