/*
 * Records overuse on a distribution point line in OVERUSEHISTORY: contract, comparison, delivered,
 * overuse and billed quantities for a year and week. Each record can link to a packing note line,
 * a service employee and an email document. Create, store and load share the column order of
 * TABLE_FIELDS through bind and readDataIntoObject, and each optional link is stored as NULL when
 * absent. Beyond that it checks whether a week already has a record, collects records with a
 * billed quantity for given packing note lines, and links such records to an invoice in one
 * update.
 */
package obvatia.dal.customer;

import obvatia.bl.applicationaccess.EmailDocument;
import obvatia.bl.customer.OveruseHistory;
import obvatia.bl.customer.ProductListPerDistributionPoint;
import obvatia.bl.delivery.PackingNoteLine;
import obvatia.bl.plant.Employee;
import obvatia.dal.DbUtils;
import obvatia.dal.billing.BillingSql;
import obvatia.bl.billing.InvoiceHeader;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.ABSDateUtils;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDOveruseHistory extends PersistenceDelegate<OveruseHistory> {

	public PDOveruseHistory() {
		// 17 columns: OVERUSEHISTORY_ID, fourteen data columns, SYSTEMUSER_ID and TIMESTAMP.
		// INVOICEHEADER_ID is not among them, so create, store and reads never touch it and only
		// setLinesToInvoiced writes it.
		TABLE_FIELDS = "OVERUSEHISTORY_ID, PRODUCTLISTPERDISTRIBPOINT_ID, PACKINGNOTELINE_ID, CREATIONTIMESTAMP, DELIVERYDATE, YEAR, WEEK, CONTRACTQTY, COMPARISONQTY, DELIVEREDQTY, OVERUSEQTY, OVERUSETYPE, BILLEDQTY, SERVICEEMPLOYEE_ID, EMAILDOCUMENT_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from OVERUSEHISTORY where OVERUSEHISTORY_ID = ?";
		CREATE = "insert into OVERUSEHISTORY (" + TABLE_FIELDS + ") values (" + getParams(17) + ")";
		STORE = "update OVERUSEHISTORY set PRODUCTLISTPERDISTRIBPOINT_ID = ?, PACKINGNOTELINE_ID = ?, CREATIONTIMESTAMP = ?, DELIVERYDATE = ?, YEAR = ?, WEEK = ?, CONTRACTQTY = ?, COMPARISONQTY = ?, DELIVEREDQTY = ?, OVERUSEQTY = ?, OVERUSETYPE = ?, BILLEDQTY = ?, SERVICEEMPLOYEE_ID = ?, EMAILDOCUMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OVERUSEHISTORY_ID = ?";
		REMOVE = "delete from OVERUSEHISTORY where OVERUSEHISTORY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from OVERUSEHISTORY where OVERUSEHISTORY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, OveruseHistory obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "OVERUSEHISTORY");
		// The new id goes into the object before the insert.
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 17.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, OveruseHistory obj, long sysUserID) throws Exception {
		// bind fills 1 to 16 and returns 17, the OVERUSEHISTORY_ID placeholder.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, OveruseHistory obj, long sysUserID, int idx) throws SQLException {
		// Each of the four links, to distribution point line, packing note line, service employee
		// and email document, is NULL when absent, and readDataIntoObject restores null through
		// wasNull.
		if (obj.getPLPD() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPLPD().getID());
		}
		if (obj.getPackingNoteLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getPackingNoteLine().getID());
		}
		// CREATIONTIMESTAMP is whatever the object holds, while TIMESTAMP below is set to the
		// current time on every write.
		stmt.setTimestamp(idx++, obj.getCreationTimestamp());
		stmt.setDate(idx++, obj.getDeliveryDate());
		stmt.setInt(idx++, obj.getYear());
		stmt.setInt(idx++, obj.getWeek());
		stmt.setInt(idx++, obj.getContractQty());
		stmt.setInt(idx++, obj.getComparisonQty());
		stmt.setInt(idx++, obj.getDeliveredQty());
		stmt.setInt(idx++, obj.getOveruseQty());
		stmt.setInt(idx++, obj.getOveruseType());
		stmt.setInt(idx++, obj.getBilledQty());
		if (obj.getServiceEmployee() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getServiceEmployee().getID());
		}
		if (obj.getEmailDocument() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getEmailDocument().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, OveruseHistory obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, OveruseHistory obj, int idx) throws SQLException {
		// For a full row idx is 2; the method reads sixteen columns and returns 18.
		long pLPDID = rs.getLong(idx++);
		obj.setPLPD(rs.wasNull() ? null : new ProductListPerDistributionPoint(pLPDID));
		long packingNoteLineID = rs.getLong(idx++);
		obj.setPackingNoteLine(rs.wasNull() ? null : new PackingNoteLine(packingNoteLineID));
		obj.setCreationTimestamp(rs.getTimestamp(idx++));
		obj.setDeliveryDate(rs.getDate(idx++));
		obj.setYear(rs.getInt(idx++));
		obj.setWeek(rs.getInt(idx++));
		obj.setContractQty(rs.getInt(idx++));
		obj.setComparisonQty(rs.getInt(idx++));
		obj.setDeliveredQty(rs.getInt(idx++));
		obj.setOveruseQty(rs.getInt(idx++));
		obj.setOveruseType(rs.getInt(idx++));
		obj.setBilledQty(rs.getInt(idx++));
		long serviceEmployeeID = rs.getLong(idx++);
		obj.setServiceEmployee(rs.wasNull() ? null : new Employee(serviceEmployeeID));
		long emailDocumentID = rs.getLong(idx++);
		obj.setEmailDocument(rs.wasNull() ? null : new EmailDocument(emailDocumentID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is OVERUSEHISTORY_ID.
	 */
	private OveruseHistory readRow(ResultSet rs) throws SQLException {
		OveruseHistory obj = new OveruseHistory(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * True when an overuse was already recorded for the distribution point line in the year and
	 * week of the date.
	 */
	public boolean existsOveruseHistoryForPLPD(long plpdID, Date date) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// Only existence matters, so the query selects a constant and the answer is whether a
			// first row exists.
			stmt = con.prepareStatement("select 1 from OVERUSEHISTORY where PRODUCTLISTPERDISTRIBPOINT_ID = ? and YEAR = ? and WEEK = ?");
			stmt.setLong(1, plpdID);
			// YEAR and WEEK are both derived from the date by ABSDateUtils, so a row matches only
			// if it was stored with the same pair these helpers give for that date.
			stmt.setInt(2, ABSDateUtils.getYearNumberOfWeek(date));
			stmt.setInt(3, ABSDateUtils.getWeekNumber(date));
			rs = stmt.executeQuery();
			return rs.next();
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return false;
	}

	/**
	 * The overuse recorded on the packing note lines with a quantity still to bill.
	 */
	public ArrayList<OveruseHistory> getAllOveruseHistoryToInvoice(List<Long> packingNoteLineIDs) throws ServerArchipelException {
		ArrayList<OveruseHistory> result = new ArrayList<>();
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// One statement is prepared and run again for each id; an empty id list gives an empty
			// result without running a query.
			stmt = con.prepareStatement("select " + TABLE_FIELDS + " from OVERUSEHISTORY where PACKINGNOTELINE_ID = ? and BILLEDQTY > 0");
			for (Long packingNoteLineID : packingNoteLineIDs) {
				// Each id is unboxed here, so a null element throws NullPointerException, which
				// goes to ExceptionHandlerServer.
				stmt.setLong(1, packingNoteLineID);
				rs = stmt.executeQuery();
				while (rs.next()) {
					result.add(readRow(rs));
				}
				// Each result set is closed before the next run; the finally block closes the last
				// one and the statement.
				DbUtils.close(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/** Links the overuse lines to the invoice that bills them. */
	public void setLinesToInvoiced(List<?> lines, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Null or empty input does nothing, so no update with an empty in list is ever built.
		if (lines == null || lines.isEmpty()) {
			return;
		}
		List<Long> ids = new ArrayList<>();
		for (Object line : lines) {
			// Each element must be an OveruseHistory, or the cast throws ClassCastException.
			ids.add(((OveruseHistory) line).getID());
		}
		// One update links all the lines at once to the invoice id, with the current system user
		// and the current time, matched by the collected ids.
		BillingSql.update("update OVERUSEHISTORY set INVOICEHEADER_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where OVERUSEHISTORY_ID in (" + BillingSql.marks(ids) + ")",
				BillingSql.params(ids, invoiceHeader.getID(), getSysUserID(), new Timestamp(System.currentTimeMillis())));
	}
}
