/*
 * Keeps PRESORTBATCH rows, one per batch and presort number, with a closed flag, delivery date and
 * count of created delivery notes. The constructor sets the base class's SQL strings, which
 * create, store and loadInfo use through readDataIntoObject. The other methods address a part by
 * batch ID and presort number, not by its own ID. They close or reopen it, record counts, and ask
 * whether it or the other parts are closed. Closing stamps a delivery date that
 * getDeliveryDateForClosedPresortBatch later takes the latest of.
 */
package obvatia.dal.pwb;

import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.PresortBatch;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.dal.billing.BillingSql;
import obvatia.dal.garment.PDRowSupport;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

/**
 * The presort parts of a batch (one per presort number) and whether they are closed.
 */
@Repository
public class PDPresortBatch extends PersistenceDelegate<PresortBatch> {

	public PDPresortBatch() {
		// Shared column order for create, store (minus the ID) and readDataIntoObject;
		// getParams(8) must match.
		TABLE_FIELDS = "PRESORTBATCH_ID, BATCH_ID, CLOSED, DELIVERYDATE, PRESORTNUMBER, RDNCREATED, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into PRESORTBATCH (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		LOAD = "select " + TABLE_FIELDS + " from PRESORTBATCH where PRESORTBATCH_ID = ?";
		STORE = "update PRESORTBATCH set BATCH_ID = ?, CLOSED = ?, DELIVERYDATE = ?, PRESORTNUMBER = ?, RDNCREATED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where PRESORTBATCH_ID = ?";
		REMOVE = "delete from PRESORTBATCH where PRESORTBATCH_ID = ?";
		TABLENAME = "PRESORTBATCH";
	}

	@Override
	public long create(PreparedStatement stmt, PresortBatch obj, long sysUserID) throws Exception {
		// The ID is set on obj before binding, so the row and the returned ID match.
		obj.setID(getTableNextID(Transaction.getConnection(), "PRESORTBATCH"));
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBatch()), obj.isClosed(), obj.getDeliveryDate(), obj.getPresortNumber(), obj.getRdnCreated(), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, PresortBatch obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBatch()), obj.isClosed(), obj.getDeliveryDate(), obj.getPresortNumber(), obj.getRdnCreated(), sysUserID, PDRowSupport.now(), obj.getID());
		// Vendor code 1403 reports that no row had this ID.
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, PresortBatch obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, PresortBatch obj, int idx) throws SQLException {
		// Eight columns from idx on; 1 in gives 9 out.
		obj.setID(rs.getLong(idx++));
		obj.setBatch(PDRowSupport.ref(rs, idx++, Batch::new));
		// Only the text "Y" reads as closed; "N", null or any other value reads as open.
		obj.setClosed("Y".equals(rs.getString(idx++)));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setPresortNumber(rs.getInt(idx++));
		obj.setRdnCreated(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** @return the presort batch of the batch and number, -1 when there is none */
	public long getUniquePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// A result of zero or below is returned as -1, so callers test for -1 rather than 0.
		long id = BillingSql.longValue("select PRESORTBATCH_ID from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ?", batchID, presortNumber);
		return id > 0 ? id : -1;
	}

	public void closePresortBatch(long batchID, int presortNumber) throws ServerArchipelException {
		// Closing is the default; the three-argument form can also reopen.
		closePresortBatch(batchID, presortNumber, true);
	}

	/** Closes (or opens again) the presort part; with the delivery date of today when closing. */
	public void closePresortBatch(long batchID, int presortNumber, boolean closed) throws ServerArchipelException {
		// Reopening binds a null delivery date, so a reopened part drops out of
		// getDeliveryDateForClosedPresortBatch. Closing stamps today's date from the server clock.
		// Every row with this batch and number is changed.
		BillingSql.update("update PRESORTBATCH set CLOSED = ?, DELIVERYDATE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ? and PRESORTNUMBER = ?",
				closed, closed ? Date.valueOf(LocalDate.now()) : null, getSysUserID(), PDRowSupport.now(), batchID, presortNumber);
	}

	/** Whether another presort part of the batch is still open. */
	public boolean existPresortBatchesNotClosed(long batchID, int presortNumber) throws ServerArchipelException {
		// The given number is left out, so the caller's own part does not count. Only CLOSED = 'N'
		// counts as open here, so a null CLOSED is neither open here nor closed in
		// isPresortBatchClosed.
		return BillingSql.exists("select 1 from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER <> ? and CLOSED = 'N'", batchID, presortNumber);
	}

	/** Records for the presort part how many resident delivery notes were created. */
	public void updatePresortBatches(long batchID, int rdnCreated, int presortNumber) throws ServerArchipelException {
		// Only RDNCREATED and the user and timestamp columns change; CLOSED and DELIVERYDATE stay
		// as they are.
		BillingSql.update("update PRESORTBATCH set RDNCREATED = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCH_ID = ? and PRESORTNUMBER = ?",
				rdnCreated, getSysUserID(), PDRowSupport.now(), batchID, presortNumber);
	}

	public boolean isPresortBatchClosed(long batchID, int presortNumber) throws ServerArchipelException {
		// True only when a matching row has CLOSED = 'Y'.
		return BillingSql.exists("select 1 from PRESORTBATCH where BATCH_ID = ? and PRESORTNUMBER = ? and CLOSED = 'Y'", batchID, presortNumber);
	}

	/** Whether one of the customer's clients is sorted with the presort number. */
	public boolean isPresortDefinedForCustomer(long customerID, int presortNumber) throws ServerArchipelException {
		// Reads the CLIENT table, not PRESORTBATCH, so it answers even before any presort part of
		// a batch exists.
		return BillingSql.exists("select 1 from CLIENT where CUSTOMER_ID = ? and PRESORTNUMBER = ?", customerID, presortNumber);
	}

	/** The latest delivery date of the batch's closed presort parts, or null. */
	public Date getDeliveryDateForClosedPresortBatch(long batchID) throws ServerArchipelException {
		// With no closed part, max yields SQL null, which getDate returns as null.
		return BillingSql.first("select max(DELIVERYDATE) from PRESORTBATCH where BATCH_ID = ? and CLOSED = 'Y'", rs -> rs.getDate(1), batchID);
	}

	/** The presort parts of the batch in presort number order. */
	public ArrayList<PresortBatch> getPresortBatchDetails(long batchID) throws ServerArchipelException {
		// Full rows in TABLE_FIELDS order, read by readDataIntoObject.
		return BillingSql.list("select " + TABLE_FIELDS + " from PRESORTBATCH where BATCH_ID = ? order by PRESORTNUMBER", rs -> {
			PresortBatch pb = new PresortBatch();
			readDataIntoObject(rs, pb, 1);
			return pb;
		}, batchID);
	}
}
