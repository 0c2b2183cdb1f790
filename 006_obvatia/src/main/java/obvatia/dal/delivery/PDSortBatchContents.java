/*
 * Stores the lines of sort batches in SORTBATCHCONTENTS, each tied to a batch, customer, wearer,
 * route stop and unique item, with its position, sort string and sequence. Besides the generic
 * delegate path, a private select joins every line to its SORTBATCH row so the finders can filter
 * on batch status and date, using PDSortBatch.NEW for new batches. The update methods re-point
 * lines to another batch or route stop and renumber positions. getNextSequenceNumber gives the
 * number for a line added to a batch.
 */
package obvatia.dal.delivery;

import obvatia.bl.customer.Customer;
import obvatia.bl.delivery.RouteStop;
import obvatia.bl.delivery.SortBatch;
import obvatia.bl.delivery.SortBatchContents;
import obvatia.bl.garment.Wearer;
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
import java.sql.Date;

@Repository
public class PDSortBatchContents extends PersistenceDelegate<SortBatchContents> {

	/**
	 * Fourteen columns, which with the ID make the fifteen placeholders of CREATE. readRow,
	 * bindRow, STORE and the prefixed list in select all follow this order.
	 */
	private static final String COLUMNS = "CUSTOMER_ID, POSITION, SORTBATCH_ID, UNIQUEITEM_ID, WEARER_ID, ALTSORTPACKINGSEQUENCE, EXPECTATIONLEVEL, IDCODE, LASTSCANTIME, ROUTESTOP_ID, SEQUENCENUMBER, SORTSTRING, SYSTEMUSER_ID, TIMESTAMP";

	public PDSortBatchContents() {
		CREATE = "insert into SORTBATCHCONTENTS (SORTBATCHCONTENTS_ID, " + COLUMNS + ") values (" + getParams(15) + ")";
		STORE = "update SORTBATCHCONTENTS set CUSTOMER_ID = ?, POSITION = ?, SORTBATCH_ID = ?, UNIQUEITEM_ID = ?, WEARER_ID = ?, ALTSORTPACKINGSEQUENCE = ?, EXPECTATIONLEVEL = ?, IDCODE = ?, LASTSCANTIME = ?, ROUTESTOP_ID = ?, SEQUENCENUMBER = ?, SORTSTRING = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?";
		LOAD = "select " + COLUMNS + " from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
		REMOVE = "delete from SORTBATCHCONTENTS where SORTBATCHCONTENTS_ID = ?";
	}

	@Override
	public ArrayList<SortBatchContents> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<SortBatchContents> list = new ArrayList<>();
		try {
			String sqlStatement = "select SORTBATCHCONTENTS_ID, " + COLUMNS + " from SORTBATCHCONTENTS where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			// Rows come back in ID order whatever the criteria.
			stmt = con.prepareStatement(sqlStatement + " order by SORTBATCHCONTENTS_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				SortBatchContents obj = new SortBatchContents(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "SORTBATCHCONTENTS_ID";
		}
		// The generic rule below would turn this property into UNIQUEITEMNONPOOL_ID, but the
		// column is UNIQUEITEM_ID; "routeStop.id", by contrast, becomes ROUTESTOP_ID.
		if ("uniqueItemNonPool.id".equals(property)) {
			return "UNIQUEITEM_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, SortBatchContents obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			// Vendor code 1403 signals that no row has the ID.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, SortBatchContents obj, int idx) throws SQLException {
		// References get no NULL check: a NULL column yields an object with ID 0, not null.
		obj.setCustomer(new Customer(rs.getLong(idx++)));
		obj.setPosition(rs.getLong(idx++));
		obj.setSortBatch(new SortBatch(rs.getLong(idx++)));
		obj.setUniqueItemNonPool(new UniqueItemNonPool(rs.getLong(idx++)));
		obj.setWearer(new Wearer(rs.getLong(idx++)));
		obj.setAltSortPackingSequence(rs.getInt(idx++));
		obj.setExpectationLevel(rs.getInt(idx++));
		obj.setIdCode(rs.getString(idx++));
		obj.setLastScanTime(rs.getTimestamp(idx++));
		obj.setRouteStop(new RouteStop(rs.getLong(idx++)));
		obj.setSequenceNumber(rs.getLong(idx++));
		obj.setSortString(rs.getString(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	private int bindRow(PreparedStatement stmt, SortBatchContents obj, long sysUserID, int idx) throws SQLException {
		// Null references bind as NUMERIC NULL through the Object cast.
		stmt.setObject(idx++, obj.getCustomer() != null ? (Object) obj.getCustomer().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, obj.getPosition());
		stmt.setObject(idx++, obj.getSortBatch() != null ? (Object) obj.getSortBatch().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getUniqueItemNonPool() != null ? (Object) obj.getUniqueItemNonPool().getID() : null, Types.NUMERIC);
		stmt.setObject(idx++, obj.getWearer() != null ? (Object) obj.getWearer().getID() : null, Types.NUMERIC);
		stmt.setInt(idx++, obj.getAltSortPackingSequence());
		stmt.setInt(idx++, obj.getExpectationLevel());
		stmt.setString(idx++, obj.getIdCode());
		stmt.setTimestamp(idx++, obj.getLastScanTime());
		stmt.setObject(idx++, obj.getRouteStop() != null ? (Object) obj.getRouteStop().getID() : null, Types.NUMERIC);
		stmt.setLong(idx++, obj.getSequenceNumber());
		stmt.setString(idx++, obj.getSortString());
		stmt.setLong(idx++, sysUserID);
		// TIMESTAMP takes the current time at binding, not the object's value.
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		// A fresh ID from getTableNextID replaces whatever the object holds; only the returned
		// value is the row's key.
		long id = getTableNextID(Transaction.getConnection(), "SORTBATCHCONTENTS");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, SortBatchContents obj, long sysUserID) throws Exception {
		// bindRow returns 15, where STORE expects SORTBATCHCONTENTS_ID.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private ArrayList<SortBatchContents> select(String where, Object... params) throws ServerArchipelException {
		// Every column is prefixed with "C." because SORTBATCH shares names such as SORTBATCH_ID,
		// SYSTEMUSER_ID and TIMESTAMP; "CUSTOMER_ID, POSITION" becomes "C.CUSTOMER_ID,
		// C.POSITION". The where text is appended after the join condition, so callers supply
		// placeholders matching params in order. Lines with no matching batch row never appear.
		return BillingSql.list("select C.SORTBATCHCONTENTS_ID, C." + COLUMNS.replace(", ", ", C.") + " from SORTBATCHCONTENTS C, SORTBATCH SB where SB.SORTBATCH_ID = C.SORTBATCH_ID and "
				+ where, rs -> {
					SortBatchContents sbc = new SortBatchContents(rs.getLong(1));
					readRow(rs, sbc, 2);
					return sbc;
				}, params);
	}

	/** The contents for the route stop in batches that are still new, on the batch date when given, batch by batch. */
	public ArrayList getNewSortBatchesForRouteStop(long routeStopID, Date batchDate) throws ServerArchipelException {
		// There are two query forms because the date filter adds a placeholder; without a date,
		// new batches of any date are included.
		return batchDate == null
				? select("C.ROUTESTOP_ID = ? and SB.STATUS = ? order by C.SORTBATCH_ID, C.SEQUENCENUMBER", routeStopID, PDSortBatch.NEW)
				: select("C.ROUTESTOP_ID = ? and SB.STATUS = ? and SB.BATCHDATE = ? order by C.SORTBATCH_ID, C.SEQUENCENUMBER", routeStopID, PDSortBatch.NEW, batchDate);
	}

	/** The contents of the batch in sort order, for the export to the sorting system of the date. */
	public ArrayList getSortBatcheContentsForExportToLuumaki(long sortBatchID, Date exportDate) throws ServerArchipelException {
		// BATCHDATE <= ? leaves out batches dated after the export date, and undated batches too,
		// since a NULL date fails the comparison. Lines are ordered by position first, with sort
		// string and sequence number as tie-breakers.
		return select("C.SORTBATCH_ID = ? and SB.BATCHDATE <= ? order by C.POSITION, C.SORTSTRING, C.SEQUENCENUMBER", sortBatchID, exportDate);
	}

	public void updateSortBatchAndRS(long sortBatchContentsID, long sortBatchID, long routeStopID) throws ServerArchipelException {
		// Moves one line to another batch and route stop; no batch counts in SORTBATCH are touched
		// by this method.
		BillingSql.update("update SORTBATCHCONTENTS set SORTBATCH_ID = ?, ROUTESTOP_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?", sortBatchID, routeStopID,
				getSysUserID(), new Timestamp(System.currentTimeMillis()), sortBatchContentsID);
	}

	/**
	 * Moves the contents of the exported batches into the batch they were exported as, numbering
	 * their sort sequence anew (by the alternative packing sequence when alternateSorting).
	 */
	public void updateSortbatchContentsFromExport(ArrayList batches, long sortBatchID, boolean alternateSorting) throws ServerArchipelException {
		// A null list returns at once; an empty one runs no loop and leaves every line as it is.
		if (batches == null) {
			return;
		}
		// Positions run on across batches. If the first batch has three lines they get 1 to 3, and
		// the next batch starts at 4, so the target batch ends with one unbroken sequence.
		int position = 1;
		for (Object o : batches) {
			SortBatch sb = (SortBatch) o;
			// Lines of each batch are read in full before any of them is re-pointed. They are
			// ordered by ALTSORTPACKINGSEQUENCE and then SEQUENCENUMBER when alternateSorting is
			// set, otherwise by SEQUENCENUMBER alone. Batches are taken in list order.
			for (SortBatchContents sbc : select("C.SORTBATCH_ID = ? order by " + (alternateSorting ? "C.ALTSORTPACKINGSEQUENCE, " : "") + "C.SEQUENCENUMBER", sb.getID())) {
				BillingSql.update("update SORTBATCHCONTENTS set SORTBATCH_ID = ?, POSITION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where SORTBATCHCONTENTS_ID = ?", sortBatchID, position++,
						getSysUserID(), new Timestamp(System.currentTimeMillis()), sbc.getID());
			}
		}
	}

	/** The contents line of the item in the batch, or null. */
	public SortBatchContents getSortBatchContentsForInscan(long sortBatchID, long uniqueItemID) throws ServerArchipelException {
		// When the item appears more than once in the batch, the line with the lowest ID is
		// returned.
		ArrayList<SortBatchContents> found = select("C.SORTBATCH_ID = ? and C.UNIQUEITEM_ID = ? order by C.SORTBATCHCONTENTS_ID", sortBatchID, uniqueItemID);
		return found.isEmpty() ? null : found.get(0);
	}

	/** The sequence number following the highest one in the batch (1 for an empty batch). */
	public long getNextSequenceNumber(long sortBatchID) throws ServerArchipelException {
		// The result is the highest number plus one: a batch whose highest sequence is 7 gives 8.
		return BillingSql.longValue("select max(SEQUENCENUMBER) from SORTBATCHCONTENTS where SORTBATCH_ID = ?", sortBatchID) + 1;
	}
}
