/*
 * Persists invoice job schedules, one row per planned invoicing run with its period dates, option
 * flags, run times and totals. The full row is read and written through readDataIntoObject and
 * createOrStore in TABLE_FIELDS order, and create draws its ID from getTableNextID. Once a run
 * starts, its progress is written by two narrow updates, updateStatus and
 * updateAfterGeneratingProcess. Those updates touch only their own columns and leave SYSTEMUSER_ID
 * and TIMESTAMP as they are. Rows with status 1 are the ones
 * PDInvoiceJob.getInvoiceJobScheduleForProcess picks up.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceJob;
import obvatia.bl.billing.InvoiceJobSchedule;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceJobSchedule extends PersistenceDelegate<InvoiceJobSchedule> {

	public PDInvoiceJobSchedule() {
		TABLE_FIELDS = "INVOICEJOBSCHEDULE_ID, INVOICEJOB_ID, STATUS, PRIORITY, TYPERUN, PROCESSINGDATE, INVOICEDATE, CUTOFFDATE, FROMDATE, TODATE, FROMDATENEXTPERIOD, TODATENEXTPERIOD, WEEKSINADVANCE, CORRECTIONS, CLIENTINVOICES, RESIDENTIALSERVICES, EXPORTREVENUE, GENERATECREDITINVOICE, WEEKSTATISTICS, AUTOSCHEDULENEXTRUN, STARTTIMESTAMP, ENDTIMESTAMP, INVOICECREATED, INVOICEFAILED, TOTALVALUEEXCLVAT, TOTALVALUEINCLVAT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEJOBSCHEDULE";
		TABLENAME_ID = "INVOICEJOBSCHEDULE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
		// Twenty-eight placeholders for the 28 columns; STORE sets the other 27 and takes the key
		// last.
		CREATE = "insert into INVOICEJOBSCHEDULE (" + TABLE_FIELDS + ") values (" + getParams(28) + ")";
		STORE = "update INVOICEJOBSCHEDULE set INVOICEJOB_ID = ?, STATUS = ?, PRIORITY = ?, TYPERUN = ?, PROCESSINGDATE = ?, INVOICEDATE = ?, CUTOFFDATE = ?, FROMDATE = ?, TODATE = ?, FROMDATENEXTPERIOD = ?, TODATENEXTPERIOD = ?, WEEKSINADVANCE = ?, CORRECTIONS = ?, CLIENTINVOICES = ?, RESIDENTIALSERVICES = ?, EXPORTREVENUE = ?, GENERATECREDITINVOICE = ?, WEEKSTATISTICS = ?, AUTOSCHEDULENEXTRUN = ?, STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, INVOICECREATED = ?, INVOICEFAILED = ?, TOTALVALUEEXCLVAT = ?, TOTALVALUEINCLVAT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEJOBSCHEDULE_ID = ?";
		REMOVE = "delete from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEJOBSCHEDULE where INVOICEJOBSCHEDULE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceJobSchedule po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// Raised when no row carries the schedule's ID.
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJobSchedule po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceJobSchedule po, int idx) throws SQLException {
		// wasNull tells a schedule without a job from one linked to job ID 0.
		long invoiceJobID = rs.getLong(idx++);
		po.setInvoiceJob(rs.wasNull() ? null : new InvoiceJob(invoiceJobID));
		// Status, priority, run type, the week count, residential services and the two counters
		// are primitives, so a NULL column reads as 0.
		po.setStatus(rs.getInt(idx++));
		po.setPriority(rs.getInt(idx++));
		po.setTypeRun(rs.getInt(idx++));
		// The seven period dates are java.sql.Date values and carry no time of day; a NULL column
		// gives a null Date.
		po.setProcessingDate(rs.getDate(idx++));
		po.setInvoiceDate(rs.getDate(idx++));
		po.setCutOffDate(rs.getDate(idx++));
		po.setFromDate(rs.getDate(idx++));
		po.setToDate(rs.getDate(idx++));
		po.setFromDateNextPeriod(rs.getDate(idx++));
		po.setToDateNextPeriod(rs.getDate(idx++));
		po.setWeeksInAdvance(rs.getInt(idx++));
		// The six flags are stored as "Y" or "N", and only "Y" reads as true.
		po.setCorrections("Y".equals(rs.getString(idx++)));
		po.setClientInvoices("Y".equals(rs.getString(idx++)));
		po.setResidentialServices(rs.getInt(idx++));
		po.setExportRevenue("Y".equals(rs.getString(idx++)));
		po.setGenerateCreditInvoice("Y".equals(rs.getString(idx++)));
		po.setWeekStatistics("Y".equals(rs.getString(idx++)));
		po.setAutoScheduleNextRun("Y".equals(rs.getString(idx++)));
		po.setStartTimestamp(rs.getTimestamp(idx++));
		po.setEndTimestamp(rs.getTimestamp(idx++));
		po.setInvoiceCreated(rs.getInt(idx++));
		po.setInvoiceFailed(rs.getInt(idx++));
		// The totals are doubles, so a NULL column reads as 0.0.
		po.setTotalValueExclVAT(rs.getDouble(idx++));
		po.setTotalValueInclVAT(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The ID is drawn from getTableNextID and set on po before binding, so the caller has
			// it after create.
			id = getTableNextID(Transaction.getConnection(), "INVOICEJOBSCHEDULE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		if (po.getInvoiceJob() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getInvoiceJob().getID());
		}
		stmt.setInt(idx++, po.getStatus());
		stmt.setInt(idx++, po.getPriority());
		stmt.setInt(idx++, po.getTypeRun());
		stmt.setDate(idx++, po.getProcessingDate());
		stmt.setDate(idx++, po.getInvoiceDate());
		stmt.setDate(idx++, po.getCutOffDate());
		stmt.setDate(idx++, po.getFromDate());
		stmt.setDate(idx++, po.getToDate());
		stmt.setDate(idx++, po.getFromDateNextPeriod());
		stmt.setDate(idx++, po.getToDateNextPeriod());
		stmt.setInt(idx++, po.getWeeksInAdvance());
		stmt.setString(idx++, po.isCorrections() ? "Y" : "N");
		stmt.setString(idx++, po.isClientInvoices() ? "Y" : "N");
		stmt.setInt(idx++, po.getResidentialServices());
		stmt.setString(idx++, po.isExportRevenue() ? "Y" : "N");
		stmt.setString(idx++, po.isGenerateCreditInvoice() ? "Y" : "N");
		stmt.setString(idx++, po.isWeekStatistics() ? "Y" : "N");
		stmt.setString(idx++, po.isAutoScheduleNextRun() ? "Y" : "N");
		// The run's start and end times are written as po holds them, while TIMESTAMP below is
		// always the current time.
		stmt.setTimestamp(idx++, po.getStartTimestamp());
		stmt.setTimestamp(idx++, po.getEndTimestamp());
		stmt.setInt(idx++, po.getInvoiceCreated());
		stmt.setInt(idx++, po.getInvoiceFailed());
		stmt.setDouble(idx++, po.getTotalValueExclVAT());
		stmt.setDouble(idx++, po.getTotalValueInclVAT());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		if (!createOperation && rows == 0) {
			// An update that changes no row is reported with the same vendor-coded exception as a
			// failed load.
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Every column except the key, SYSTEMUSER_ID and TIMESTAMP can be used in criteria; any
		// other name yields null.
		switch (property) {
		case "invoiceJob":
			return "INVOICEJOB_ID";
		case "status":
			return "STATUS";
		case "priority":
			return "PRIORITY";
		case "typeRun":
			return "TYPERUN";
		case "processingDate":
			return "PROCESSINGDATE";
		case "invoiceDate":
			return "INVOICEDATE";
		case "cutOffDate":
			return "CUTOFFDATE";
		case "fromDate":
			return "FROMDATE";
		case "toDate":
			return "TODATE";
		case "fromDateNextPeriod":
			return "FROMDATENEXTPERIOD";
		case "toDateNextPeriod":
			return "TODATENEXTPERIOD";
		case "weeksInAdvance":
			return "WEEKSINADVANCE";
		case "corrections":
			return "CORRECTIONS";
		case "clientInvoices":
			return "CLIENTINVOICES";
		case "residentialServices":
			return "RESIDENTIALSERVICES";
		case "exportRevenue":
			return "EXPORTREVENUE";
		case "generateCreditInvoice":
			return "GENERATECREDITINVOICE";
		case "weekStatistics":
			return "WEEKSTATISTICS";
		case "autoScheduleNextRun":
			return "AUTOSCHEDULENEXTRUN";
		case "startTimestamp":
			return "STARTTIMESTAMP";
		case "endTimestamp":
			return "ENDTIMESTAMP";
		case "invoiceCreated":
			return "INVOICECREATED";
		case "invoiceFailed":
			return "INVOICEFAILED";
		case "totalValueExclVAT":
			return "TOTALVALUEEXCLVAT";
		case "totalValueInclVAT":
			return "TOTALVALUEINCLVAT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceJobSchedule po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/** A schedule comes with its invoice job's info (frequency, cluster), which the invoice job reads from it. */
	@Override
	public void loadDetails(InvoiceJobSchedule po) throws ServerArchipelException {
		// A schedule without a job skips this; otherwise the job's own row is read into the
		// InvoiceJob object the schedule holds.
		if (po.getInvoiceJob() != null) {
			genericLoadInfo(po.getInvoiceJob());
		}
	}

	/** Stores the outcome of a run: times, counts and totals (the run sets the status on its own as it goes). */
	public void updateAfterGeneratingProcess(InvoiceJobSchedule schedule) throws ServerArchipelException {
		// Only the six outcome columns change, so a status written meanwhile through updateStatus
		// is kept, and so are SYSTEMUSER_ID and TIMESTAMP.
		BillingSql.update("update INVOICEJOBSCHEDULE set STARTTIMESTAMP = ?, ENDTIMESTAMP = ?, INVOICECREATED = ?, INVOICEFAILED = ?, "
				+ "TOTALVALUEEXCLVAT = ?, TOTALVALUEINCLVAT = ? where INVOICEJOBSCHEDULE_ID = ?", schedule.getStartTimestamp(),
				schedule.getEndTimestamp(), schedule.getInvoiceCreated(), schedule.getInvoiceFailed(), schedule.getTotalValueExclVAT(),
				schedule.getTotalValueInclVAT(), schedule.getID());
	}

	public void updateStatus(long status, long invoiceJobScheduleID) throws ServerArchipelException {
		// Sets only the status; a schedule set to 1 becomes eligible for
		// getInvoiceJobScheduleForProcess once its processing date is reached.
		BillingSql.update("update INVOICEJOBSCHEDULE set STATUS = ? where INVOICEJOBSCHEDULE_ID = ?", status, invoiceJobScheduleID);
	}
}
