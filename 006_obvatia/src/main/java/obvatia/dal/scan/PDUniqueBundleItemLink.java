/*
 * Maps bundle-to-item link records between UniqueBundleItemLink objects and the
 * UNIQUEBUNDLEITEMLINK table, and also points a unique item at its current bundle. The constructor
 * builds the CREATE, STORE, LOAD and REMOVE texts, and create, store and loadInfo work on a
 * statement they are handed. getCollection prepares its own criteria query. readRow and bindRow
 * walk the non-key columns in COLUMNS order with a running index and return the next free
 * position, so a caller can put the key before or after them.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueBundle;
import obvatia.bl.scan.UniqueBundleItemLink;
import obvatia.bl.scan.UniqueItem;
import obvatia.bl.scan.UniqueItemNonPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDUniqueBundleItemLink extends PersistenceDelegate<UniqueBundleItemLink> {

	/**
	 * The order matters: readRow, bindRow and the STORE column list all follow it, so a column
	 * added here must be added to each of them and to the placeholder count.
	 */
	private static final String COLUMNS = "BUNDLESCANDATE, UNIQUEITEM_LINK_ID, UNIQUEBUNDLE_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueBundleItemLink() {
		// getParams(6) covers the key plus the five COLUMNS entries; STORE binds the same five
		// first and the key last, which is the order store uses.
		CREATE = "insert into UNIQUEBUNDLEITEMLINK (UNIQUEBUNDLEITEMLINK_ID, " + COLUMNS + ") values (" + getParams(6) + ")";
		STORE = "update UNIQUEBUNDLEITEMLINK set BUNDLESCANDATE = ?, UNIQUEITEM_LINK_ID = ?, UNIQUEBUNDLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEBUNDLEITEMLINK_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLEITEMLINK_ID = ?";
		REMOVE = "delete from UNIQUEBUNDLEITEMLINK where UNIQUEBUNDLEITEMLINK_ID = ?";
	}

	@Override
	public ArrayList<UniqueBundleItemLink> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueBundleItemLink> list = new ArrayList<>();
		try {
			// The always-true 0 = 0 lets an optional criteria clause be appended with a plain "
			// and ".
			String sqlStatement = "select UNIQUEBUNDLEITEMLINK_ID, " + COLUMNS + " from UNIQUEBUNDLEITEMLINK where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEBUNDLEITEMLINK_ID");
			// Criteria values are bound only when a clause was added, since otherwise the query
			// has no placeholders.
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueBundleItemLink obj = new UniqueBundleItemLink(rs.getLong(1));
				// Column 1 is the key, so the COLUMNS values start at index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, the rows read so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the result set and statement are closed here; the connection comes from the
			// current transaction.
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// "id" maps to the key column; a plain name such as bundleScanDate becomes BUNDLESCANDATE.
		if ("id".equals(property)) {
			return "UNIQUEBUNDLEITEMLINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueBundleItemLink obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row is reported as a SQLException with vendor code 1403 instead of
				// leaving obj unfilled.
				throw new SQLException("", "", 1403);
			}
			// LOAD selects COLUMNS without the key, so reading starts at index 1.
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueBundleItemLink obj, int idx) throws SQLException {
		// Through getLong a NULL reference column reads as 0, so the item and bundle objects are
		// always set, with ID 0 in that case.
		obj.setBundleScanDate(rs.getTimestamp(idx++));
		obj.setUniqueItem(new UniqueItemNonPool(rs.getLong(idx++)));
		obj.setUniqueBundle(new UniqueBundle(rs.getLong(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID, int idx) throws SQLException {
		stmt.setTimestamp(idx++, obj.getBundleScanDate());
		// A missing item or bundle is bound as SQL NULL typed NUMERIC.
		stmt.setObject(idx++, obj.getUniqueItem() != null ? (Object) obj.getUniqueItem().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getUniqueBundle() != null ? (Object) obj.getUniqueBundle().getID() : null, Types.NUMERIC);
		// The audit columns take the caller's user ID and the current time, not the values held on
		// obj.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception {
		// The new key comes from getTableNextID on the transaction's connection and is returned;
		// obj's own ID is not used.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEBUNDLEITEMLINK");
		stmt.setLong(1, id);
		// With the key at position 1, bindRow fills positions 2 to 6.
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueBundleItemLink obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 5 and returns 6, the position of the key in STORE's where
		// clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means the ID does not exist, which raises the same 1403 error as
		// loadInfo.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/** Records the bundle as the item's current bundle. */
	public void updateUniqueItem(long uniqueItemID, long uniqueBundleID) throws ServerArchipelException {
		// Values bind in placeholder order: the bundle ID, the current user from getSysUserID, the
		// current time, and then the item ID that selects the UNIQUEITEM row.
		BillingSql.update("update UNIQUEITEM set CURRENTUNIQUEBUNDLE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?", uniqueBundleID, getSysUserID(),
				new Timestamp(System.currentTimeMillis()), uniqueItemID);
	}
}
