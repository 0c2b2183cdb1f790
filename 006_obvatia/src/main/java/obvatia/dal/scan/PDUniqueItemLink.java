/*
 * Persists UniqueItemLink rows in UNIQUEITEM_LINK, each with a primary ID string and a
 * customer-owned flag, and clears wearer inventory assignments for a batch of items.
 * getCollection, create, store and loadInfo share readRow and bindRow, which follow COLUMNS order
 * and return the next index. updateForLCTTransaction works on UNIQUEITEMNONPOOL through BillingSql
 * and reads the affected inventories before it clears them.
 */
package obvatia.dal.scan;

import obvatia.bl.scan.UniqueItemLink;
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
import java.util.List;

@Repository
public class PDUniqueItemLink extends PersistenceDelegate<UniqueItemLink> {

	private static final String COLUMNS = "PRIMARYID, CUSTOMEROWNED, SYSTEMUSER_ID, TIMESTAMP";

	public PDUniqueItemLink() {
		// Five placeholders: the key plus the four columns.
		CREATE = "insert into UNIQUEITEM_LINK (UNIQUEITEM_LINK_ID, " + COLUMNS + ") values (" + getParams(5) + ")";
		STORE = "update UNIQUEITEM_LINK set PRIMARYID = ?, CUSTOMEROWNED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_LINK_ID = ?";
		LOAD = "select " + COLUMNS + " from UNIQUEITEM_LINK where UNIQUEITEM_LINK_ID = ?";
		REMOVE = "delete from UNIQUEITEM_LINK where UNIQUEITEM_LINK_ID = ?";
	}

	@Override
	public ArrayList<UniqueItemLink> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<UniqueItemLink> list = new ArrayList<>();
		try {
			// The constant 0 = 0 lets an optional criteria clause be added with " and ".
			String sqlStatement = "select UNIQUEITEM_LINK_ID, " + COLUMNS + " from UNIQUEITEM_LINK where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by UNIQUEITEM_LINK_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				UniqueItemLink obj = new UniqueItemLink(rs.getLong(1));
				// Column 1 is the key, so the link fields start at index 2.
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// If the handler returns instead of throwing, whatever was read is returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			// "id" maps to the key column, and "primaryID" becomes PRIMARYID.
			return "UNIQUEITEM_LINK_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, UniqueItemLink obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row raises a SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, UniqueItemLink obj, int idx) throws SQLException {
		obj.setPrimaryID(rs.getString(idx++));
		// Only "Y" reads as customer-owned; NULL or any other value reads as false.
		obj.setCustomerOwned("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, UniqueItemLink obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getPrimaryID());
		stmt.setString(idx++, obj.isCustomerOwned() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, UniqueItemLink obj, long sysUserID) throws Exception {
		// A new key comes from getTableNextID and is returned; bindRow then fills positions 2 to
		// 5.
		long id = getTableNextID(Transaction.getConnection(), "UNIQUEITEM_LINK");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, UniqueItemLink obj, long sysUserID) throws Exception {
		// bindRow fills positions 1 to 4 and returns 5, the key's position in the where clause.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Takes the unique items off their wearer inventories (the lost, cancelled or transferred
	 * items of the transaction) and returns the inventories they were on.
	 */
	public ArrayList updateForLCTTransaction(ArrayList uniqueItemIDs) throws ServerArchipelException {
		ArrayList<Long> inventoryIDs = new ArrayList<>();
		// A null or empty input returns an empty list and runs no SQL.
		if (uniqueItemIDs == null || uniqueItemIDs.isEmpty()) {
			return inventoryIDs;
		}
		List<Long> ids = new ArrayList<>();
		for (Object id : uniqueItemIDs) {
			// Each element must be a Long; anything else fails this cast.
			ids.add((Long) id);
		}
		// There is one placeholder per ID, and the select and the update share the clause; IDs 5
		// and 6 give UNIQUEITEM_ID in (?, ?).
		String in = " UNIQUEITEM_ID in (" + BillingSql.marks(ids) + ")";
		// The inventories are read before the update clears them, and distinct lists each
		// inventory once: items 5 and 6, both on inventory 9, return [9].
		inventoryIDs.addAll(BillingSql.list("select distinct WEARERINVENTORY_ID from UNIQUEITEMNONPOOL where WEARERINVENTORY_ID is not null and" + in,
				rs -> rs.getLong(1), ids.toArray()));
		// Only the inventory column of the matched rows is set to NULL; the rows stay in place.
		BillingSql.update("update UNIQUEITEMNONPOOL set WEARERINVENTORY_ID = null where" + in, ids.toArray());
		return inventoryIDs;
	}
}
