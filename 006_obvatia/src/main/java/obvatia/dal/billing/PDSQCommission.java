/*
 * Stores SQCOMMISSION rows, each linking an AR transaction to a status quo header, through the
 * generic persistence base. The constructor holds the SQL texts, readDataIntoObject maps a row,
 * and createOrStore binds both the insert and the update. Both links are optional: a NULL column
 * reads back as a null reference, and a null reference is written as SQL NULL. A separate remove
 * deletes by the pair of links rather than by ID.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.ARTransaction;
import obvatia.bl.billing.SQCommission;
import obvatia.bl.garment.StatusQuoHeader;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDSQCommission extends PersistenceDelegate<SQCommission> {

	public PDSQCommission() {
		TABLE_FIELDS = "SQCOMMISSION_ID, ARTRANSACTION_ID, STATUSQUOHEADER_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "SQCOMMISSION";
		TABLENAME_ID = "SQCOMMISSION_ID";
		LOAD = "select " + TABLE_FIELDS + " from SQCOMMISSION where SQCOMMISSION_ID = ?";
		// CREATE has five markers, one per column of TABLE_FIELDS.
		CREATE = "insert into SQCOMMISSION (" + TABLE_FIELDS + ") values (" + getParams(5) + ")";
		STORE = "update SQCOMMISSION set ARTRANSACTION_ID = ?, STATUSQUOHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SQCOMMISSION_ID = ?";
		REMOVE = "delete from SQCOMMISSION where SQCOMMISSION_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from SQCOMMISSION where SQCOMMISSION_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SQCommission po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported with vendor code 1403, the same code a store that
				// changes no row raises.
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID, which po already holds.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, SQCommission po, int idx, boolean loadAll) throws SQLException {
		// Every column is always read, whatever loadAll says.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, SQCommission po, int idx) throws SQLException {
		long arTransactionID = rs.getLong(idx++);
		// getLong gives 0 for NULL, so wasNull decides between no link and a stub that holds only
		// the ID.
		po.setARTransaction(rs.wasNull() ? null : new ARTransaction(arTransactionID));
		long statusQuoHeaderID = rs.getLong(idx++);
		po.setStatusQuoHeader(rs.wasNull() ? null : new StatusQuoHeader(statusQuoHeaderID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, SQCommission po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The new ID is set on po before binding, so po carries it from here on.
			id = getTableNextID(Transaction.getConnection(), "SQCOMMISSION");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// Bind order on a store: AR transaction 1, status quo header 2, user 3, time 4, ID 5,
		// matching STORE; on a create each shifts up one behind the ID at 1.
		if (po.getARTransaction() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getARTransaction().getID());
		}
		if (po.getStatusQuoHeader() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getStatusQuoHeader().getID());
		}
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the server clock at binding time.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// A store that updates no row fails with vendor code 1403.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Only the two links map to columns; any other property gives null.
		switch (property) {
		case "arTransaction":
			return "ARTRANSACTION_ID";
		case "statusQuoHeader":
			return "STATUSQUOHEADER_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, SQCommission po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, SQCommission po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** Removes the commission of the same transaction and status quo header as the given one. */
	public void remove(SQCommission sqCommission) throws ServerArchipelException {
		// Matching is on both link columns, so every row with that pair is removed; a missing link
		// is bound as -1.
		BillingSql.update("delete from SQCOMMISSION where ARTRANSACTION_ID = ? and STATUSQUOHEADER_ID = ?",
				sqCommission.getARTransaction() == null ? -1 : sqCommission.getARTransaction().getID(),
				sqCommission.getStatusQuoHeader() == null ? -1 : sqCommission.getStatusQuoHeader().getID());
	}
}
