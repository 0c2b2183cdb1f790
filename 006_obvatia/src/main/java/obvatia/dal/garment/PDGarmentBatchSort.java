/*
 * Maps GARMENTBATCHSORT rows, each a box of a garment batch with its box number, customer link,
 * sort string and unique item, to GarmentBatchSort objects and back. The constructor builds the
 * SQL that the inherited PersistenceDelegate prepares and hands to create, store and loadInfo.
 * loadInfo and getCollection both fill objects through readDataIntoObject, so the column order of
 * TABLE_FIELDS must stay in step with its reads and with the bind order in create. Two lookups
 * answer whether a customer has a box in a batch and which box an item's delivery scan leads to.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchSort;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDGarmentBatchSort extends PersistenceDelegate<GarmentBatchSort> {

	public PDGarmentBatchSort() {
		// The column order here fixes the positional binding in create and the reads in
		// readDataIntoObject; a column added or moved here must be added or moved in both.
		TABLE_FIELDS = "GARMENTBATCHSORT_ID, BOXNUMBER, CUSTOMERLINK_ID, GARMENTBATCH_ID, SORTSTRING, GARMENTBATCHSORTING, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GARMENTBATCHSORT (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		LOAD = "select " + TABLE_FIELDS + " from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
		STORE = "update GARMENTBATCHSORT set BOXNUMBER = ?, CUSTOMERLINK_ID = ?, GARMENTBATCH_ID = ?, SORTSTRING = ?, GARMENTBATCHSORTING = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSORT_ID = ?";
		REMOVE = "delete from GARMENTBATCHSORT where GARMENTBATCHSORT_ID = ?";
		TABLENAME = "GARMENTBATCHSORT";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		// The new ID is drawn and set on the object before binding, so the caller gets it back
		// both on the object and as the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "GARMENTBATCHSORT"));
		BillingSql.bind(stmt, obj.getID(), obj.getBoxNumber(), PDRowSupport.id(obj.getCustomerLink()), PDRowSupport.id(obj.getGarmentBatch()), obj.getSortString(), obj.getGarmentBatchSorting(), obj.getUniqueItemID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GarmentBatchSort obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getBoxNumber(), PDRowSupport.id(obj.getCustomerLink()), PDRowSupport.id(obj.getGarmentBatch()), obj.getSortString(), obj.getGarmentBatchSorting(), obj.getUniqueItemID(), sysUserID, PDRowSupport.now(), obj.getID());
		// STORE binds the ID last because it is the final placeholder, in the where clause; an
		// update that touches no row means the ID no longer exists and is raised as an
		// SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentBatchSort obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			// Reading starts at column 1 because LOAD selects TABLE_FIELDS in full, ID included.
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GarmentBatchSort obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBoxNumber(rs.getLong(idx++));
		obj.setCustomerLink(PDRowSupport.ref(rs, idx++, CustomerLink::new));
		obj.setGarmentBatch(PDRowSupport.ref(rs, idx++, GarmentBatch::new));
		obj.setSortString(rs.getString(idx++));
		obj.setGarmentBatchSorting(rs.getInt(idx++));
		obj.setUniqueItemID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<GarmentBatchSort> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria object yields no where clause, so every row of the table is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<GarmentBatchSort> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from GARMENTBATCHSORT" + (where == null ? "" : " where " + where) + " order by GARMENTBATCHSORT_ID");
			// Variables are bound only when a where clause was built, since the statement has no
			// placeholders otherwise.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					GarmentBatchSort obj = new GarmentBatchSort();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Errors go to the shared handler; if it does not throw, the rows read so far are
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
		return list;
	}

	public boolean isCustomerScannedInBatch(long garmentBatchID, long customerID) throws ServerArchipelException {
		return BillingSql.exists("select 1 from GARMENTBATCHSORT where GARMENTBATCH_ID = ? and CUSTOMER_LINK_ID = ?", garmentBatchID, customerID);
	}

	/** @return the box of the batch the item lies in, -1 when it is not in the batch */
	public int getBoxNumberInBatchForId(long garmentBatchID, long uniqueItemID) throws ServerArchipelException {
		long box = BillingSql.longValue("select GBS.BOXNUMBER from GARMENTBATCHSORT GBS join DELIVERYSCAN DS on DS.GARMENTBATCH_ID = GBS.GARMENTBATCH_ID"
				+ " and DS.CUSTOMER_LINK_ID = GBS.CUSTOMER_LINK_ID where GBS.GARMENTBATCH_ID = ? and DS.UNIQUEITEM_LINK_ID = ?", garmentBatchID, uniqueItemID);
		// Any box number of zero or below is reported as -1, the same as an item not found in the
		// batch.
		return box > 0 ? (int) box : -1;
	}
}
