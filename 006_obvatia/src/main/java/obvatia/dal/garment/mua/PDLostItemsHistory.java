/*
 * Maps LOSTITEMSHISTORY rows to LostItemsHistory objects for the PersistenceDelegate base. The
 * constructor sets the SQL texts, and create, store and loadInfo bind or read in the column order
 * of those texts. readDataIntoObject is the single reader, used by both loadInfo and
 * getCollection. Two updates mark lost reports as found, one by unique item and one by flag, and
 * both leave rows already at status 2 untouched.
 */
package obvatia.dal.garment.mua;

import obvatia.bl.garment.Flag;
import obvatia.bl.garment.Wearer;
import obvatia.bl.garment.mua.LostItemsHistory;
import obvatia.bl.scan.UniqueItemFlag;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * Items wearers reported lost in the uniform assistant; status 1 lost, 2 found again.
 */
@Repository
public class PDLostItemsHistory extends PersistenceDelegate<LostItemsHistory> {

	/**
	 * TABLE_FIELDS order is the order create binds and readDataIntoObject reads. A new column
	 * means changing these texts, the getParams count, create, store and readDataIntoObject
	 * together.
	 */
	public PDLostItemsHistory() {
		TABLE_FIELDS = "LOSTITEMSHISTORY_ID, FREETEXT, LEFTIN, FLAG_ID, STARTDATE, STATUS, WEARER_ID, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into LOSTITEMSHISTORY (" + TABLE_FIELDS + ") values (" + getParams(10) + ")";
		LOAD = "select " + TABLE_FIELDS + " from LOSTITEMSHISTORY where LOSTITEMSHISTORY_ID = ?";
		// The ID comes last in STORE, after the nine data columns, matching the bind order in
		// store.
		STORE = "update LOSTITEMSHISTORY set FREETEXT = ?, LEFTIN = ?, FLAG_ID = ?, STARTDATE = ?, STATUS = ?, WEARER_ID = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LOSTITEMSHISTORY_ID = ?";
		REMOVE = "delete from LOSTITEMSHISTORY where LOSTITEMSHISTORY_ID = ?";
		TABLENAME = "LOSTITEMSHISTORY";
	}

	@Override
	public long create(PreparedStatement stmt, LostItemsHistory obj, long sysUserID) throws Exception {
		// The new ID is set on the object before binding, so the first bound value and the
		// returned ID are the same.
		obj.setID(getTableNextID(Transaction.getConnection(), "LOSTITEMSHISTORY"));
		// Values follow TABLE_FIELDS order. The system user is the caller's, and the timestamp is
		// the current time from PDRowSupport.
		BillingSql.bind(stmt, obj.getID(), obj.getFreeText(), obj.getLeftIn(), PDRowSupport.id(obj.getLostItemFlag()), obj.getStartDate(), obj.getStatus(), PDRowSupport.id(obj.getWearer()), obj.getUniqueItemID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, LostItemsHistory obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getFreeText(), obj.getLeftIn(), PDRowSupport.id(obj.getLostItemFlag()), obj.getStartDate(), obj.getStatus(), PDRowSupport.id(obj.getWearer()), obj.getUniqueItemID(), sysUserID, PDRowSupport.now(), obj.getID());
		// No updated row means the ID is not in the table. This is raised as an SQLException with
		// vendor code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, LostItemsHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// A missing row raises the same SQLException as store.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, LostItemsHistory obj, int idx) throws SQLException {
		// Reads from idx onward and returns the index after the last column, so a caller can go on
		// reading a wider row. Starting at 1, it returns 11.
		obj.setID(rs.getLong(idx++));
		obj.setFreeText(rs.getString(idx++));
		obj.setLeftIn(rs.getString(idx++));
		obj.setLostItemFlag(PDRowSupport.ref(rs, idx++, Flag::new));
		obj.setStartDate(rs.getDate(idx++));
		obj.setStatus(rs.getInt(idx++));
		obj.setWearer(PDRowSupport.ref(rs, idx++, Wearer::new));
		// A NULL unique item reads as 0 through getLong.
		obj.setUniqueItemID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	@Override
	public ArrayList<LostItemsHistory> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// A null criteria, or a null where from getSQLWhere, selects every row, ordered by ID.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<LostItemsHistory> list = new ArrayList<>();
		try {
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from LOSTITEMSHISTORY" + (where == null ? "" : " where " + where) + " order by LOSTITEMSHISTORY_ID");
			// Variables are bound only when a where clause exists, since otherwise the query has
			// no placeholders.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					LostItemsHistory obj = new LostItemsHistory();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// If the handler returns, the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Closed here because the statement is not in a try-with-resources.
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * Status of a report whose item was found again; 1 marks it lost.
	 */
	public static final int FOUND = 2;

	/** Marks the item's open lost report as found. */
	public void updateLostItemAsFound(long uniqueItemID) throws ServerArchipelException {
		// Every row of the item not yet at FOUND changes, so all its open reports close at once.
		// Rows already found keep their user and timestamp.
		BillingSql.update("update LOSTITEMSHISTORY set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ? and STATUS <> ?",
				FOUND, getSysUserID(), PDRowSupport.now(), uniqueItemID, FOUND);
	}

	/**
	 * Marks the open lost report of the lost and found flag (the flag is the unique item's flag
	 * row: its ID is the flag, with the item when known) as found, for the wearer when known.
	 */
	public void updateLostItemAsFound(UniqueItemFlag uniqueItemFlag, long wearerID) throws ServerArchipelException {
		long uniqueItemID = uniqueItemFlag.getUniqueItemID();
		// Each filter gets its value twice. With uniqueItemID 0 or below, "? <= 0" is true and the
		// item does not filter. For example, wearerID -1 matches any wearer, while 42 matches only
		// WEARER_ID 42. FLAG_ID is compared with the flag row's own ID.
		BillingSql.update("update LOSTITEMSHISTORY set STATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where FLAG_ID = ? and STATUS <> ?"
				+ " and (UNIQUEITEM_ID = ? or ? <= 0) and (WEARER_ID = ? or ? <= 0)",
				FOUND, getSysUserID(), PDRowSupport.now(), uniqueItemFlag.getID(), FOUND, uniqueItemID, uniqueItemID, wearerID, wearerID);
	}
}
