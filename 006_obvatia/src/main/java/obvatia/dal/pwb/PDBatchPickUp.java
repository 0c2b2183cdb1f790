/*
 * Persists batch pick-up rows through the PersistenceDelegate SQL, storing batch, customer and day
 * as IDs. It also works out the pick-up date of a batch from its batch date and the customer's
 * pick-up day, where a batch-specific row rules over a general one.
 */
package obvatia.dal.pwb;

import obvatia.bl.customer.Customer;
import obvatia.bl.customer.Day;
import obvatia.bl.pwb.Batch;
import obvatia.bl.pwb.BatchPickUp;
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
 * The day of the week the batches of a customer are picked up (BATCHPICKUP).
 */
@Repository
public class PDBatchPickUp extends PersistenceDelegate<BatchPickUp> {

	/**
	 * getParams is given the six-column count of TABLE_FIELDS; STORE takes the ID last.
	 */
	public PDBatchPickUp() {
		TABLE_FIELDS = "BATCHPICKUP_ID, BATCH_ID, CUSTOMER_ID, DAY_ID, SYSTEMUSER_ID, TIMESTAMP";
		CREATE = "insert into BATCHPICKUP (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		LOAD = "select " + TABLE_FIELDS + " from BATCHPICKUP where BATCHPICKUP_ID = ?";
		STORE = "update BATCHPICKUP set BATCH_ID = ?, CUSTOMER_ID = ?, DAY_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where BATCHPICKUP_ID = ?";
		REMOVE = "delete from BATCHPICKUP where BATCHPICKUP_ID = ?";
		TABLENAME = "BATCHPICKUP";
	}

	@Override
	public long create(PreparedStatement stmt, BatchPickUp obj, long sysUserID) throws Exception {
		obj.setID(getTableNextID(Transaction.getConnection(), "BATCHPICKUP"));
		// Batch, customer and day are written as their IDs through PDRowSupport.id.
		BillingSql.bind(stmt, obj.getID(), PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDay()), sysUserID, PDRowSupport.now());
		stmt.execute();
		return obj.getID();
	}

	@Override
	public void store(PreparedStatement stmt, BatchPickUp obj, long sysUserID) throws Exception {
		BillingSql.bind(stmt, PDRowSupport.id(obj.getBatch()), PDRowSupport.id(obj.getCustomer()), PDRowSupport.id(obj.getDay()), sysUserID, PDRowSupport.now(), obj.getID());
		if (stmt.executeUpdate() == 0)
			throw new SQLException("", "", 1403);
	}

	@Override
	public void loadInfo(PreparedStatement stmt, BatchPickUp obj) throws Exception {
		stmt.setLong(1, obj.getID());
		try (ResultSet rs = stmt.executeQuery()) {
			if (!rs.next())
				throw new SQLException("", "", 1403);
			readDataIntoObject(rs, obj, 1);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, BatchPickUp obj, int idx) throws SQLException {
		obj.setID(rs.getLong(idx++));
		// PDRowSupport.ref builds a reference object of the given type from the ID column.
		obj.setBatch(PDRowSupport.ref(rs, idx++, Batch::new));
		obj.setCustomer(PDRowSupport.ref(rs, idx++, Customer::new));
		obj.setDay(PDRowSupport.ref(rs, idx++, Day::new));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	public void removeBatchPickUpForBatch(long batchID) throws ServerArchipelException {
		// Rows with a null BATCH_ID never match BATCH_ID = ?, so the customer's general pick-up
		// day stays.
		BillingSql.update("delete from BATCHPICKUP where BATCH_ID = ?", batchID);
	}

	/**
	 * The first date from the batch date on that falls on the customer's pick-up day for the batch
	 * (or for the customer in general), or null when none is set.
	 */
	public Date determinePickUpDateForBPU(long batchID, long customerID) throws ServerArchipelException {
		Date batchDate = BillingSql.first("select BATCHDATE from BATCH where BATCH_ID = ?", rs -> rs.getDate(1), batchID);
		// Reads the customer's rows for this batch or for no batch, ordered so the batch's own row
		// comes before the general one with a null BATCH_ID.
		long dayNumber = BillingSql.longValue("select D.DAYNUMBER from BATCHPICKUP BPU join DAY D on D.DAY_ID = BPU.DAY_ID where BPU.CUSTOMER_ID = ?"
				+ " and (BPU.BATCH_ID = ? or BPU.BATCH_ID is null) order by BPU.BATCH_ID nulls last", customerID, batchID);
		// No batch date or no day number above 0 gives null.
		if (batchDate == null || dayNumber <= 0) {
			return null;
		}
		LocalDate date = batchDate.toLocalDate();
		// getValue runs from 1 for Monday to 7 for Sunday, so for those day numbers the loop moves
		// at most six days. A Wednesday batch (3) with day number 5 lands on the Friday, and a
		// matching day returns the batch date itself.
		while (date.getDayOfWeek().getValue() != dayNumber) {
			date = date.plusDays(1);
		}
		return Date.valueOf(date);
	}

	/** The days of the week, in day number order, described in the language. */
	public ArrayList<Day> determineDayDescriptionsForBPU(long languageID) throws ServerArchipelException {
		// The language sits in the join condition, so days without a description in that language
		// are still listed, with a null description.
		return BillingSql.list("select D.DAY_ID, D.DAYNUMBER, DD.DESCRIPTION from DAY D left outer join DAY_DESC DD on DD.DAY_ID = D.DAY_ID and DD.LANGUAGE_ID = ?"
				+ " order by D.DAYNUMBER", rs -> {
					Day day = new Day(rs.getLong(1));
					day.setDayNumber(rs.getByte(2));
					day.setDescription(rs.getString(3));
					return day;
				}, languageID);
	}
}
