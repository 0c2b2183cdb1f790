/*
 * Persists garment batches in GARMENTBATCH and moves them through their statuses. A batch's boxes
 * are GARMENTBATCHSORT rows, and setStatus changes the status for closeGarmentBatch,
 * sortBoxesForBatch and setToCompletedGarmentBatch, each write also stamping the user and the
 * time. Batch and box numbers are taken as the current maximum plus one. The list methods pick
 * batches by status, boxes for a completeness check with extra criteria, and customer and
 * department details for delivery notes from the scans.
 */
package obvatia.dal.garment;

import obvatia.bl.customer.CustomerLink;
import obvatia.bl.garment.GarmentBatch;
import obvatia.bl.garment.GarmentBatchCustDep;
import obvatia.bl.garment.GarmentBatchSort;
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

/**
 * Garment batches: items scanned per customer into boxes (GARMENTBATCHSORT); status 1 open, 2 closed, 3 sorted, 4 completed.
 */
@Repository
public class PDGarmentBatch extends PersistenceDelegate<GarmentBatch> {

	public PDGarmentBatch() {
		// This column order is the bind order of create and the read order of readDataIntoObject.
		TABLE_FIELDS = "GARMENTBATCH_ID, BATCHSTATUS, CURRENTGARMENTBATCHSORT_ID, DELIVERYDATE, GARMENTBATCHNUMBER, WORKSTATION_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into GARMENTBATCH (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from GARMENTBATCH where GARMENTBATCH_ID = ?";
		STORE = "update GARMENTBATCH set BATCHSTATUS = ?, CURRENTGARMENTBATCHSORT_ID = ?, DELIVERYDATE = ?, GARMENTBATCHNUMBER = ?, WORKSTATION_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCH_ID = ?";
		REMOVE = "delete from GARMENTBATCH where GARMENTBATCH_ID = ?";
		TABLENAME = "GARMENTBATCH";
	}

	@Override
	public long create(PreparedStatement stmt, GarmentBatch obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "GARMENTBATCH"));
		// The current box is written as its ID through PDRowSupport.id; values follow TABLE_FIELDS
		// order.
		BillingSql.bind(stmt, obj.getID(), obj.getBatchStatus(), PDRowSupport.id(obj.getCurrentGarmentBatchSort()), obj.getDeliveryDate(), obj.getGarmentBatchNumber(), obj.getWorkstationID(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, GarmentBatch obj, long sysUserID) throws Exception {
		// The ID is bound last to match the where clause of STORE.
		BillingSql.bind(stmt, obj.getBatchStatus(), PDRowSupport.id(obj.getCurrentGarmentBatchSort()), obj.getDeliveryDate(), obj.getGarmentBatchNumber(), obj.getWorkstationID(), sysUserID, PDRowSupport.now(), obj.getID());
		// Zero updated rows means the batch ID is unknown, which is reported as an SQLException.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, GarmentBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, GarmentBatch obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		obj.setBatchStatus(rs.getInt(idx++));
		// CURRENTGARMENTBATCHSORT_ID becomes a GarmentBatchSort reference through
		// PDRowSupport.ref.
		obj.setCurrentGarmentBatchSort(PDRowSupport.ref(rs, idx++, GarmentBatchSort::new));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setGarmentBatchNumber(rs.getInt(idx++));
		obj.setWorkstationID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Values stored in BATCHSTATUS: loadAllActiveGarmentBatches reads OPEN, and
	 * loadAllClosedAndSortedGarmentBatches reads CLOSED and SORTED.
	 */
	public static final int OPEN = 1;
	public static final int CLOSED = 2;
	public static final int SORTED = 3;
	public static final int COMPLETED = 4;

	public int getNumberOfBoxesInBatch(long garmentBatchID) throws ServerArchipelException {
		// The count is narrowed to int.
		return (int) BillingSql.longValue("select count(*) from GARMENTBATCHSORT where GARMENTBATCH_ID = ?", garmentBatchID);
	}

	/** @return the number the next batch gets */
	public long getGarmentBatchNextId() throws ServerArchipelException {
		// The highest batch number plus one, or 1 for an empty table; with numbers 5 and 7 taken,
		// the next is 8.
		return BillingSql.longValue("select coalesce(max(GARMENTBATCHNUMBER), 0) + 1 from GARMENTBATCH");
	}

	/** @return the number the next box of the batch gets */
	public long getNextBoxNumberForBatch(long garmentBatchID) throws ServerArchipelException {
		// The same rule applies per batch: boxes numbered 1 to 3 give 4, and a batch with no
		// numbered boxes gives 1, since max ignores null BOXNUMBER values.
		return BillingSql.longValue("select coalesce(max(BOXNUMBER), 0) + 1 from GARMENTBATCHSORT where GARMENTBATCH_ID = ?", garmentBatchID);
	}

	public ArrayList<GarmentBatch> loadAllActiveGarmentBatches() throws ServerArchipelException {
		// Active means status OPEN here.
		return BillingSql.list("select " + TABLE_FIELDS + " from GARMENTBATCH where BATCHSTATUS = ? order by GARMENTBATCHNUMBER", this::read, OPEN);
	}

	public ArrayList<GarmentBatch> loadAllClosedAndSortedGarmentBatches() throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from GARMENTBATCH where BATCHSTATUS in (?, ?) order by GARMENTBATCHNUMBER", this::read, CLOSED, SORTED);
	}

	private GarmentBatch read(ResultSet rs) throws SQLException {
		GarmentBatch obj = new GarmentBatch();
		readDataIntoObject(rs, obj, 1);
		return obj;
	}

	/**
	 * Every status change also records the session's user and the current time.
	 */
	private void setStatus(long garmentBatchID, int status) throws ServerArchipelException {
		BillingSql.update("update GARMENTBATCH set BATCHSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCH_ID = ?", status, getSysUserID(), PDRowSupport.now(),
				garmentBatchID);
	}

	public void closeGarmentBatch(long garmentBatchID) throws ServerArchipelException {
		setStatus(garmentBatchID, CLOSED);
	}

	public void setToCompletedGarmentBatch(long garmentBatchID) throws ServerArchipelException {
		setStatus(garmentBatchID, COMPLETED);
	}

	/** Frees the workstation the batch was scanned at. */
	public void releaseWorkstationForGarmentBatch(long garmentBatchID) throws ServerArchipelException {
		// WORKSTATION_ID is set to null and the status is left as it is.
		BillingSql.update("update GARMENTBATCH set WORKSTATION_ID = null, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCH_ID = ?", getSysUserID(), PDRowSupport.now(),
				garmentBatchID);
	}

	/** Numbers the boxes of the batch 1, 2, ... in sort string order and marks the batch sorted. */
	public void sortBoxesForBatch(long garmentBatchID) throws ServerArchipelException {
		// Boxes 10, 11 and 12 with sort strings B, A and A get numbers 3, 1 and 2. Ties on
		// SORTSTRING are broken by GARMENTBATCHSORT_ID, so the numbering comes out the same each
		// time, and earlier box numbers are overwritten.
		int box = 1;
		for (Long sortID : BillingSql.list("select GARMENTBATCHSORT_ID from GARMENTBATCHSORT where GARMENTBATCH_ID = ? order by SORTSTRING, GARMENTBATCHSORT_ID",
				rs -> rs.getLong(1), garmentBatchID)) {
			BillingSql.update("update GARMENTBATCHSORT set BOXNUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where GARMENTBATCHSORT_ID = ?", box++, getSysUserID(),
					PDRowSupport.now(), sortID);
		}
		// The status becomes SORTED only after every box has its number.
		setStatus(garmentBatchID, SORTED);
	}

	/** The boxes of the batch the criteria (on GARMENTBATCHSORT) select, to check the batch is complete. */
	public ArrayList<GarmentBatchSort> getCollectionForGarmentBatchCompletnessCheck(long garmentBatchID, SelectionCriteria sc) throws ServerArchipelException {
		// Criteria are appended with "and" to the batch condition, and their bind variables start
		// at index 2 because index 1 holds the batch ID.
		String where = sc == null ? null : getSQLWhere(sc);
		ArrayList<GarmentBatchSort> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		try (PreparedStatement stmt = con.prepareStatement("select GARMENTBATCHSORT_ID, BOXNUMBER, CUSTOMER_LINK_ID, SORTSTRING from GARMENTBATCHSORT where GARMENTBATCH_ID = ?"
				+ (where == null ? "" : " and " + where) + " order by BOXNUMBER")) {
			stmt.setLong(1, garmentBatchID);
			if (where != null)
				doBindVariables(2, stmt, sc);
			try (ResultSet rs = stmt.executeQuery()) {
				while (rs.next()) {
					GarmentBatchSort sort = new GarmentBatchSort(rs.getLong(1));
					sort.setBoxNumber(rs.getLong(2));
					// CUSTOMER_LINK_ID is read through PDRowSupport.ref, and each box gets a
					// GarmentBatch holding only the ID, not a loaded batch.
					sort.setCustomerLink(PDRowSupport.ref(rs, 3, CustomerLink::new));
					sort.setSortString(rs.getString(4));
					sort.setGarmentBatch(new GarmentBatch(garmentBatchID));
					result.add(sort);
				}
			}
		} catch (Exception e) {
			// If the handler returns, the boxes read before the failure are returned;
			// try-with-resources closes the statement.
			ExceptionHandlerServer.handle(e);
		}
		return result;
	}

	/** Per customer and department of the batch's items their delivery date, for the delivery notes. */
	public ArrayList<GarmentBatchCustDep> loadGarmentBatchDetailsForDeliveryNote(long garmentBatchID) throws ServerArchipelException {
		// distinct gives one entry per customer link, department and planned delivery date, so a
		// customer and department appear once for each date their items carry. Scans without a
		// distribution point, or whose point has no department row, drop out of the inner joins.
		return BillingSql.list("select distinct DS.CUSTOMER_LINK_ID, D.DEPARTMENT_ID, DS.PLANNEDDELIVERYDATE from DELIVERYSCAN DS join DISTRIBUTIONPOINT DP"
				+ " on DP.DISTRIBUTIONPOINT_ID = DS.DISTRIBUTIONPOINT_LINK_ID join DEPARTMENT D on D.DEPARTMENT_ID = DP.DEPARTMENT_ID where DS.GARMENTBATCH_ID = ?"
				+ " order by 1, 2", rs -> {
					GarmentBatchCustDep custDep = new GarmentBatchCustDep();
					custDep.setCustomerID(rs.getLong(1));
					custDep.setDepartmentID(rs.getLong(2));
					custDep.setDeliveryDate(rs.getDate(3));
					return custDep;
				}, garmentBatchID);
	}
}
