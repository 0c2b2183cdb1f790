/*
 * Maps CLEANROOMBATCHCONTENT rows, each placing one unique item in a batch with its batch
 * customer, container, weight and its in-scan and out-scan records, and answers the lookups and
 * deletes needed when items are scanned in, scanned out, undone or replaced. create, store and
 * loadInfo bind and read the twelve TABLE_FIELDS columns in one order, and readDataIntoObject is
 * shared by loadInfo and getCollection. getCollection builds its filter from SelectionCriteria,
 * for which getDBColumnByProperty maps two property names onto ID columns. Several queries join
 * SCAN through OUTSCANRECORD_ID to tie rows to a packing note line.
 */
package obvatia.dal.ors;

import obvatia.bl.applicationaccess.Workstation;
import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.ors.CleanroomBatchContent;
import obvatia.bl.ors.CleanroomBatchCustomer;
import obvatia.bl.scan.Scan;
import obvatia.bl.scan.UniqueItemPool;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.dto.DTONumber;
import obvatia.dto.scan.DTOUniqueItemForUndoOutScan;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * The unique items in a cleanroom batch, with the scans that put them in and took them out.
 */
@Repository
public class PDCleanroomBatchContent extends PersistenceDelegate<CleanroomBatchContent> {

	public PDCleanroomBatchContent() {
		TABLE_FIELDS = "CLEANROOMBATCHCONTENT_ID, CLEANROOMBATCH_ID, CLEANROOMBATCHCUSTOMER_ID, CUSTOMERCONTAINER, INSCANRECORD_ID, OUTSCANRECORD_ID, PRODUCTWEIGHT, WORKSTATION_ID, REQUIREDSTERILIZATIONDATE, UNIQUEITEM_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The 12 passed to getParams matches the twelve columns of TABLE_FIELDS and must change
		// with them.
		CREATE = "insert into CLEANROOMBATCHCONTENT (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?";
		STORE = "update CLEANROOMBATCHCONTENT set CLEANROOMBATCH_ID = ?, CLEANROOMBATCHCUSTOMER_ID = ?, CUSTOMERCONTAINER = ?, INSCANRECORD_ID = ?, OUTSCANRECORD_ID = ?, PRODUCTWEIGHT = ?, WORKSTATION_ID = ?, REQUIREDSTERILIZATIONDATE = ?, UNIQUEITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCHCONTENT_ID = ?";
		REMOVE = "delete from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCONTENT_ID = ?";
		TABLENAME = "CLEANROOMBATCHCONTENT";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatchContent obj, long sysUserID) throws Exception {
		// The ID is assigned before binding so it can go into the first column and also be
		// returned.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCHCONTENT"));
		// Each reference is stored as its ID through PDRowSupport.id, in CREATE column order; keep
		// this order in step with TABLE_FIELDS.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getCleanroomBatch()), PDRowSupport.id(obj.getCleanroomBatchCustomer()), obj.getCustomerContainer(), PDRowSupport.id(obj.getInscanRecord()), PDRowSupport.id(obj.getOutscanRecord()), obj.getProductWeight(), PDRowSupport.id(obj.getScanningWorkstation()), obj.getRequiredSterilizationDate(), PDRowSupport.id(obj.getUniqueItem()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatchContent obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getCleanroomBatch()), PDRowSupport.id(obj.getCleanroomBatchCustomer()), obj.getCustomerContainer(), PDRowSupport.id(obj.getInscanRecord()), PDRowSupport.id(obj.getOutscanRecord()), obj.getProductWeight(), PDRowSupport.id(obj.getScanningWorkstation()), obj.getRequiredSterilizationDate(), PDRowSupport.id(obj.getUniqueItem()), sysUserID, PDRowSupport.now(), obj.getID());
		// When no row is updated, the ID is unknown, and this is reported as an SQLException with
		// error code 1403.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatchContent obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CleanroomBatchContent obj, int idx) throws SQLException {
		// Each reference column becomes a bare object through PDRowSupport.ref and the matching
		// constructor, and the method returns idx plus 12.
		obj.setID(rs.getLong(idx++));
		obj.setCleanroomBatch(PDRowSupport.ref(rs, idx++, CleanroomBatch::new));
		obj.setCleanroomBatchCustomer(PDRowSupport.ref(rs, idx++, CleanroomBatchCustomer::new));
		obj.setCustomerContainer(rs.getString(idx++));
		obj.setInscanRecord(PDRowSupport.ref(rs, idx++, Scan::new));
		obj.setOutscanRecord(PDRowSupport.ref(rs, idx++, Scan::new));
		// getDouble yields 0 for an SQL NULL, so a missing weight reads as 0.
		obj.setProductWeight(rs.getDouble(idx++));
		obj.setScanningWorkstation(PDRowSupport.ref(rs, idx++, Workstation::new));
		// Only the date part is read, because getDate returns a java.sql.Date.
		obj.setRequiredSterilizationDate(rs.getDate(idx++));
		obj.setUniqueItem(PDRowSupport.ref(rs, idx++, UniqueItemPool::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** The criteria name the batch and the item by their tables (CLEANROOMBATCH, UNIQUEITEM): their ID columns. */
	@Override
	public String getDBColumnByProperty(String property) {
		// Matching ignores case: "uniqueItem" becomes "UNIQUEITEM_ID" and "cleanroomBatch" becomes
		// "CLEANROOMBATCH_ID", while every other property is returned unchanged.
		return "CLEANROOMBATCH".equalsIgnoreCase(property) || "UNIQUEITEM".equalsIgnoreCase(property) ? property.toUpperCase() + "_ID" : property;
	}

	@Override
	public ArrayList<CleanroomBatchContent> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		// Null criteria leave out the where clause, so every row of the table is returned.
		String where = sc == null ? null : getSQLWhere(sc);
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ArrayList<CleanroomBatchContent> list = new ArrayList<>();
		try {
			// Sorting by ID gives callers a stable order.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from CLEANROOMBATCHCONTENT" + (where == null ? "" : " where " + where) + " order by CLEANROOMBATCHCONTENT_ID");
			// Variables are bound only when a where clause was built, because without one the
			// statement has no marks.
			if (where != null)
				doBindVariables(stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					CleanroomBatchContent obj = new CleanroomBatchContent();
					readDataIntoObject(rs, obj, 1);
					list.add(obj);
				}
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if that returns, the rows read so far
			// are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			// Only the statement is closed here, on both paths; the connection obtained from
			// Transaction is not closed.
			DbUtils.close(stmt);
		}
		return list;
	}

	/**
	 * The content row of the unique item that the out-scan of the packing note line filled: its ID,
	 * and number -1 when the row has no in-scan (it was created by the out-scan, so it is deleted
	 * on undo), else 0.
	 */
	public DTONumber getInfoForUndoOutscanPerCust(DTOUniqueItemForUndoOutScan dto) throws ServerArchipelException {
		// The row is found through its out-scan, whose SCAN row carries the packing note line of
		// the DTO.
		return BillingSql.first("select CRBC.CLEANROOMBATCHCONTENT_ID, CRBC.INSCANRECORD_ID from CLEANROOMBATCHCONTENT CRBC"
				+ " join SCAN S on S.SCAN_ID = CRBC.OUTSCANRECORD_ID where CRBC.UNIQUEITEM_ID = ? and S.PACKINGNOTELINE_ID = ?", rs -> {
					long id = rs.getLong(1);
					// Column 2 is read only so that wasNull can be checked; a NULL INSCANRECORD_ID
					// gives -1 and any value gives 0.
					rs.getLong(2);
					return new DTONumber(id, rs.wasNull() ? -1L : 0L);
				}, dto.getID(), dto.getPackingNoteLine().getID());
	}

	/** An undone out scan: deletes the item's rows out scanned without a packing note line yet. */
	public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// IN never matches NULL, so rows without an out-scan are kept; only rows whose out-scan
		// has no packing note line are deleted.
		BillingSql.update("delete from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and OUTSCANRECORD_ID in (select SCAN_ID from SCAN where PACKINGNOTELINE_ID is null)",
				uniqueItemID);
	}

	/**
	 * Deletes the rows of the unique item in the batch, or whose out-scan belongs to the packing
	 * note line: the second ID is matched against both.
	 */
	public void deleteCleanroomBatchContentForUniqueItem(long uniqueItemID, long cleanroomBatchOrPackingNoteLineID) throws ServerArchipelException {
		BillingSql.update("delete from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and (CLEANROOMBATCH_ID = ?"
				+ " or OUTSCANRECORD_ID in (select SCAN_ID from SCAN where PACKINGNOTELINE_ID = ?))",
				uniqueItemID, cleanroomBatchOrPackingNoteLineID, cleanroomBatchOrPackingNoteLineID);
	}

	public int countBatchContent(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// The count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ?", cleanroomBatch.getID());
	}

	public boolean existsOutscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException {
		// This checks whether the item already has an out-scanned row in this batch.
		return BillingSql.exists("select 1 from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ? and OUTSCANRECORD_ID is not null",
				cleanroomBatchID, uniqueItemID);
	}

	public boolean existsInscanRecordForCurrentBatch(long cleanroomBatchID, long uniqueItemID) throws ServerArchipelException {
		// This is the same check as the one above, but it looks for a recorded in-scan instead of
		// an out-scan.
		return BillingSql.exists("select 1 from CLEANROOMBATCHCONTENT where CLEANROOMBATCH_ID = ? and UNIQUEITEM_ID = ? and INSCANRECORD_ID is not null",
				cleanroomBatchID, uniqueItemID);
	}

	/**
	 * Moves the unique item's rows of the completed batches to the ragged item that replaces it.
	 */
	public void updateCleanroomBatchContentForUniqueItem(long uniqueItemID, long raggedItemID, List<Long> completedCleanroomBatchIDs) throws ServerArchipelException {
		// A null or empty list returns early, which also keeps an empty IN list out of the SQL
		// text.
		if (completedCleanroomBatchIDs == null || completedCleanroomBatchIDs.isEmpty()) {
			return;
		}
		// params must yield the ragged item, user, time and item ID ahead of the batch IDs,
		// matching the order of the marks in the text.
		BillingSql.update("update CLEANROOMBATCHCONTENT set RAGGEDITEM_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where UNIQUEITEM_ID = ?"
				+ " and CLEANROOMBATCH_ID in (" + BillingSql.marks(completedCleanroomBatchIDs) + ")",
				BillingSql.params(completedCleanroomBatchIDs, raggedItemID, getSysUserID(), PDRowSupport.now(), uniqueItemID));
	}

	/** @return the IDs of the batch customers of the unique item's rows in the batch */
	public List<Long> getCleanroomBatchCustomerForUniqueItem(long uniqueItemID, long cleanroomBatchID) throws ServerArchipelException {
		// Rows without a batch customer are left out, and distinct returns each customer ID once.
		return BillingSql.list("select distinct CLEANROOMBATCHCUSTOMER_ID from CLEANROOMBATCHCONTENT where UNIQUEITEM_ID = ? and CLEANROOMBATCH_ID = ?"
				+ " and CLEANROOMBATCHCUSTOMER_ID is not null", rs -> rs.getLong(1), uniqueItemID, cleanroomBatchID);
	}

	public boolean areStillRecordsForCleanroomBatchCustomer(long cleanroomBatchCustomerID) throws ServerArchipelException {
		// This is true while any content row of the item still points at the batch customer.
		return BillingSql.exists("select 1 from CLEANROOMBATCHCONTENT where CLEANROOMBATCHCUSTOMER_ID = ?", cleanroomBatchCustomerID);
	}
}
