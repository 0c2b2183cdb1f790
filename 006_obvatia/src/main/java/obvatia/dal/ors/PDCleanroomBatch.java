/*
 * Maps CLEANROOMBATCH rows to CleanroomBatch objects and runs the batch lookups and status updates
 * used around scanning and packing notes. The constructor fills the inherited SQL strings, and
 * create, store and loadInfo bind or read values in the column order of those strings.
 * readDataIntoObject reads the six TABLE_FIELDS columns by position; the private read mapper
 * reuses it for the list queries, which select the same columns under the alias CRB. Most queries
 * count a batch as open while BATCHSTATUS is below STATUS_COMPLETED, so the numeric order of the
 * status codes matters. Status and wash cycle updates also stamp the current system user and the
 * time.
 */
package obvatia.dal.ors;

import obvatia.bl.ors.CleanroomBatch;
import obvatia.bl.product.TreatmentType;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

/**
 * Cleanroom batches (CLEANROOMBATCH); BATCHSTATUS 5 is completed, 6 shipped, 8 out-scanned.
 */
@Repository
public class PDCleanroomBatch extends PersistenceDelegate<CleanroomBatch> {

	/**
	 * The queries below treat every BATCHSTATUS lower than this as not completed: 4 is open, while
	 * 5, 6 and 8 are not.
	 */
	public static final int STATUS_COMPLETED = 5;

	public PDCleanroomBatch() {
		TABLE_FIELDS = "CLEANROOMBATCH_ID, BATCHSTATUS, CLEANROOMBATCHNUMBER, TREATMENTTYPE_ID, SYSTEMUSER_ID, TIMESTAMP";
		// The 6 passed to getParams matches the six columns of TABLE_FIELDS and must change
		// whenever a column is added or removed.
		CREATE = "insert into CLEANROOMBATCH (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?";
		// STORE puts the ID last, so store binds it last; SYSTEMUSER_ID and TIMESTAMP are
		// rewritten on every store.
		STORE = "update CLEANROOMBATCH set BATCHSTATUS = ?, CLEANROOMBATCHNUMBER = ?, TREATMENTTYPE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?";
		REMOVE = "delete from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?";
		TABLENAME = "CLEANROOMBATCH";
	}

	@Override
	public long create(PreparedStatement stmt, CleanroomBatch obj, long sysUserID) throws Exception {
		// The new ID is drawn on the current transaction's connection and set on the object before
		// binding, so the caller's object carries it as well as the return value.
		obj.setID(getTableNextID(Transaction.getConnection(), "CLEANROOMBATCH"));
		// Values follow the CREATE column order; the treatment type is stored by its ID, and the
		// timestamp is the time of binding.
		BillingSql.bind(stmt, obj.getID(), obj.getBatchStatus(), obj.getCleanRoomBatchNumber(), PDRowSupport.id(obj.getTreatmentType()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, CleanroomBatch obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, obj.getBatchStatus(), obj.getCleanRoomBatchNumber(), PDRowSupport.id(obj.getTreatmentType()), sysUserID, PDRowSupport.now(), obj.getID());
		// An update that touches no row means the ID has no row; this is reported as an
		// SQLException with error code 1403 instead of passing silently.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CleanroomBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			// An ID without a row raises the same 1403 error as store, rather than leaving the
			// object unfilled.
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CleanroomBatch obj, int idx) throws SQLException {
		// Reads the columns in TABLE_FIELDS order starting at idx and returns the index after the
		// last one, so a caller can read further columns of a joined row from there; a call with
		// idx 1 returns 7.
		obj.setID(rs.getLong(idx++));
		obj.setBatchStatus(rs.getInt(idx++));
		obj.setCleanRoomBatchNumber(rs.getLong(idx++));
		// Only a reference to the treatment type is built from the stored ID; no other treatment
		// type data is loaded here.
		obj.setTreatmentType(PDRowSupport.ref(rs, idx++, TreatmentType::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public String getNumber(long cleanroomBatchID) throws ServerArchipelException {
		return BillingSql.stringValue("select CLEANROOMBATCHNUMBER from CLEANROOMBATCH where CLEANROOMBATCH_ID = ?", cleanroomBatchID);
	}

	/**
	 * The numbers, comma separated, of the batches of the packing note that are not completed yet;
	 * empty when there are none.
	 */
	public String getOpenCRBforPN(long packingNoteID) throws ServerArchipelException {
		// distinct lists a batch number only once, even when several customer rows of the packing
		// note point at the same batch.
		List<String> numbers = BillingSql.list("select distinct CRB.CLEANROOMBATCHNUMBER from CLEANROOMBATCH CRB"
				+ " join CLEANROOMBATCHCUSTOMER CRBC on CRBC.CLEANROOMBATCH_ID = CRB.CLEANROOMBATCH_ID"
				+ " where CRBC.PACKINGNOTE_ID = ? and CRB.BATCHSTATUS < ? order by 1", rs -> rs.getString(1), packingNoteID, STATUS_COMPLETED);
		// Numbers 12 and 15 give "12, 15"; when no row is found, the result is the empty string.
		return String.join(", ", numbers);
	}

	public void updateCleanroomBatchStatusToCompleted(List<Long> cleanroomBatchIDs) throws ServerArchipelException {
		// Runs one update per ID, each with its own timestamp; an empty list updates nothing.
		for (Long id : cleanroomBatchIDs) {
			BillingSql.update("update CLEANROOMBATCH set BATCHSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?",
					STATUS_COMPLETED, getSysUserID(), PDRowSupport.now(), id);
		}
	}

	public void changeCleanroomBatchStatus(CleanroomBatch cleanroomBatch) throws ServerArchipelException {
		// Only status, user and time are written; other changes to the passed object are not
		// saved, unlike store.
		BillingSql.update("update CLEANROOMBATCH set BATCHSTATUS = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?",
				cleanroomBatch.getBatchStatus(), getSysUserID(), PDRowSupport.now(), cleanroomBatch.getID());
	}

	/**
	 * The batches with the status that hold the unique item with the primary ID.
	 */
	public List<CleanroomBatch> findCleanroomBatchForUIAndStatus(int batchStatus, String primaryID) throws ServerArchipelException {
		// The selected columns must come out in TABLE_FIELDS order because read maps them by
		// position; distinct collapses a batch that holds the item in several content rows.
		return BillingSql.list("select distinct " + getTableFields("CRB") + " from CLEANROOMBATCH CRB"
				+ " join CLEANROOMBATCHCONTENT CRBC on CRBC.CLEANROOMBATCH_ID = CRB.CLEANROOMBATCH_ID"
				+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = CRBC.UNIQUEITEM_ID"
				+ " where CRB.BATCHSTATUS = ? and UI.PRIMARYID = ?", this::read, batchStatus, primaryID);
	}

	/**
	 * The batches not completed yet that hold the unique item.
	 */
	public List<CleanroomBatch> getCleanroomBatchForUniqueItem(long uniqueItemID) throws ServerArchipelException {
		// This works like the primary ID lookup, but it matches by item ID and it keeps only
		// batches whose status is below completed.
		return BillingSql.list("select distinct " + getTableFields("CRB") + " from CLEANROOMBATCH CRB"
				+ " join CLEANROOMBATCHCONTENT CRBC on CRBC.CLEANROOMBATCH_ID = CRB.CLEANROOMBATCH_ID"
				+ " where CRBC.UNIQUEITEM_ID = ? and CRB.BATCHSTATUS < ?", this::read, uniqueItemID, STATUS_COMPLETED);
	}

	/**
	 * Whether an item of one of the wearer inventories (or other owners named by searchField, a
	 * UNIQUEITEM column such as WEARERINVENTORY_ID) is in a batch that is not completed.
	 */
	public boolean isWearerInventoryInBatch(String searchField, long[] searchIDs) throws ServerArchipelException {
		// searchField is placed into the SQL text rather than bound, so only letters, digits and
		// underscores are accepted; a null or empty ID array, or any other field text, gives false
		// without a query.
		if (searchIDs == null || searchIDs.length == 0 || !searchField.matches("\\w+")) {
			return false;
		}
		// The primitive IDs are boxed into a list because BillingSql.marks and params work on a
		// list.
		List<Long> ids = new ArrayList<>();
		for (long id : searchIDs) {
			ids.add(id);
		}
		// The status mark comes before the IN list in the text, so params must yield
		// STATUS_COMPLETED first and then the IDs. The same ordering is used in
		// updateCleanroomBatchContentForUniqueItem.
		return BillingSql.exists("select 1 from CLEANROOMBATCHCONTENT CRBC"
				+ " join CLEANROOMBATCH CRB on CRB.CLEANROOMBATCH_ID = CRBC.CLEANROOMBATCH_ID"
				+ " join UNIQUEITEM UI on UI.UNIQUEITEM_ID = CRBC.UNIQUEITEM_ID"
				+ " where CRB.BATCHSTATUS < ? and UI." + searchField + " in (" + BillingSql.marks(ids) + ")",
				BillingSql.params(ids, STATUS_COMPLETED));
	}

	/**
	 * Writes only the wash cycle number, and it stamps the current user and the time the same way
	 * the status updates do.
	 */
	public void storeWashCycleNumber(long cleanroomBatchID, String washCycleNumber) throws ServerArchipelException {
		BillingSql.update("update CLEANROOMBATCH set WASHCYCLENUMBER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CLEANROOMBATCH_ID = ?",
				washCycleNumber, getSysUserID(), PDRowSupport.now(), cleanroomBatchID);
	}

	/**
	 * The batch with the number (of the business unit when buID > 0) with ID and status only, or
	 * null.
	 */
	public CleanroomBatch getCleanroomBatchIDAndStatusByNumber(long batchNumber, long businessUnitID) throws ServerArchipelException {
		// The "? <= 0 or" test lets one statement serve both cases: businessUnitID 0 matches the
		// number in any business unit, and first then returns a single row.
		return BillingSql.first("select CLEANROOMBATCH_ID, BATCHSTATUS from CLEANROOMBATCH where CLEANROOMBATCHNUMBER = ?"
				+ " and (? <= 0 or BUSINESSUNIT_ID = ?)", rs -> {
					CleanroomBatch batch = new CleanroomBatch(rs.getLong(1));
					batch.setBatchStatus(rs.getInt(2));
					// The number is bound as a string, and the returned batch carries only its ID
					// and status.
					return batch;
				}, String.valueOf(batchNumber), businessUnitID, businessUnitID);
	}

	/** @return the ID of the batch with the number, -1 when there is none */
	public long getCleanroomBatchID(long batchNumber, long businessUnitID) throws ServerArchipelException {
		// A missing batch gives -1, so callers test for that value instead of null.
		CleanroomBatch batch = getCleanroomBatchIDAndStatusByNumber(batchNumber, businessUnitID);
		return batch == null ? -1 : batch.getID();
	}

	/**
	 * This is the row mapper for the list queries, and it expects the TABLE_FIELDS columns to
	 * start at position 1.
	 */
	private CleanroomBatch read(ResultSet rs) throws SQLException {
		CleanroomBatch batch = new CleanroomBatch();
		readDataIntoObject(rs, batch, 1);
		return batch;
	}
}
