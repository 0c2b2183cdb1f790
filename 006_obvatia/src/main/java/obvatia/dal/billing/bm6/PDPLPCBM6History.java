/*
 * Persists history rows that carry only an ID, the writing user and a timestamp. create and store
 * both run through createOrStore, which draws a new ID from the table's sequence for an insert and
 * binds parameters in the order CREATE or STORE expects. loadInfo reads a row back through
 * readDataIntoObject.
 */
package obvatia.dal.billing.bm6;

import obvatia.bl.billing.PLPCBM6History;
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
public class PDPLPCBM6History extends PersistenceDelegate<PLPCBM6History> {

	public PDPLPCBM6History() {
		TABLE_FIELDS = "PLPCBM6HISTORY_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "PLPCBM6HISTORY";
		TABLENAME_ID = "PLPCBM6HISTORY_ID";
		LOAD = "select " + TABLE_FIELDS + " from PLPCBM6HISTORY where PLPCBM6HISTORY_ID = ?";
		CREATE = "insert into PLPCBM6HISTORY (" + TABLE_FIELDS + ") values (" + getParams(3) + ")";
		STORE = "update PLPCBM6HISTORY set SYSTEMUSER_ID = ?, TIMESTAMP = ? where PLPCBM6HISTORY_ID = ?";
		REMOVE = "delete from PLPCBM6HISTORY where PLPCBM6HISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from PLPCBM6HISTORY where PLPCBM6HISTORY_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PLPCBM6History po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Index 2 skips the ID column, which the object already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PLPCBM6History po, int idx, boolean loadAll) throws SQLException {
		// The loadAll flag makes no difference; both forms read the same two columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, PLPCBM6History po, int idx) throws SQLException {
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, PLPCBM6History po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID comes from getTableNextID on the transaction's connection and is set on
			// the object before the insert runs, so the object holds it as well as the caller.
			id = getTableNextID(Transaction.getConnection(), "PLPCBM6HISTORY");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Create binds 1 = ID, 2 = user and 3 = timestamp; store binds 1 = user, 2 = timestamp and
		// 3 = ID, matching the WHERE clause of STORE.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// Only an update that matched nothing is an error; an insert's row count is not checked,
		// and store gets 0 back.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Every property falls to the default, so none maps to a column.
		switch (property) {
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, PLPCBM6History po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, PLPCBM6History po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
