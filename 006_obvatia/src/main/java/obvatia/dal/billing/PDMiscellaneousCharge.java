/*
 * Maps miscellaneous charges between the MISCELLANEOUSCHARGE table and MiscellaneousCharge objects
 * for the generic PersistenceDelegate machinery. It also adds the billing queries that find
 * charges still to invoice and stamp them with an invoice. The constructor sets the SQL strings
 * the base class runs, and loadInfo, create and store fill and execute them, sharing
 * readDataIntoObject for reading and createOrStore for binding. Reading and binding both follow
 * TABLE_FIELDS column order, so a column added there must go at the same position in both.
 * Invoicing picks charges through getNotInvoicedLines, then attaches them to the saved header with
 * setLinesToInvoiced and setCancelledLinesToInvoiced.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeader;
import obvatia.bl.billing.MiscellaneousCharge;
import obvatia.bl.customer.CostCenter;
import obvatia.bl.plant.BusinessUnit;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDMiscellaneousCharge extends PersistenceDelegate<MiscellaneousCharge> {

	public PDMiscellaneousCharge() {
		// TABLE_FIELDS lists the ID first; CREATE's eight placeholders and every reader that
		// starts at column 2 depend on that order.
		TABLE_FIELDS = "MISCELLANEOUSCHARGE_ID, COSTCENTER_ID, DESCRIPTION, AMOUNT, CHARGEDATE, BUSINESSUNIT_ID, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "MISCELLANEOUSCHARGE";
		TABLENAME_ID = "MISCELLANEOUSCHARGE_ID";
		LOAD = "select " + TABLE_FIELDS + " from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
		CREATE = "insert into MISCELLANEOUSCHARGE (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update MISCELLANEOUSCHARGE set COSTCENTER_ID = ?, DESCRIPTION = ?, AMOUNT = ?, CHARGEDATE = ?, BUSINESSUNIT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where MISCELLANEOUSCHARGE_ID = ?";
		REMOVE = "delete from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from MISCELLANEOUSCHARGE where MISCELLANEOUSCHARGE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, MiscellaneousCharge po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			rs = stmt.executeQuery();
			// No row for the ID is reported as an SQLException with vendor code 1403 instead of
			// leaving po unfilled.
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID that po already holds, so reading starts at column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, MiscellaneousCharge po, int idx, boolean loadAll) throws SQLException {
		// loadAll is ignored; both overloads read the same seven columns.
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, MiscellaneousCharge po, int idx) throws SQLException {
		// wasNull must come directly after getLong, because getLong returns 0 for SQL NULL; a NULL
		// cost center becomes a null reference, not an ID of 0.
		long costCenterID = rs.getLong(idx++);
		po.setCostCenter(rs.wasNull() ? null : new CostCenter(costCenterID));
		po.setDescription(rs.getString(idx++));
		po.setAmount(rs.getDouble(idx++));
		po.setChargeDate(rs.getDate(idx++));
		long businessUnitID = rs.getLong(idx++);
		po.setBusinessUnit(rs.wasNull() ? null : new BusinessUnit(businessUnitID));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Returns the index after the last column read: starting at 2 it reads seven columns and
		// returns 9.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, MiscellaneousCharge po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		// On create, a new ID from getTableNextID goes into po and parameter 1, giving cost center
		// 2 through timestamp 8; on store, cost center is 1 through timestamp 7 and the ID is
		// bound at 8 for the WHERE clause.
		if (createOperation) {
			id = getTableNextID(Transaction.getConnection(), "MISCELLANEOUSCHARGE");
			po.setID(id);
			stmt.setLong(idx++, id);
		}
		// A missing cost center is written as NULL, which the read side turns back into null.
		if (po.getCostCenter() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCostCenter().getID());
		}
		stmt.setString(idx++, po.getDescription());
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDate(idx++, po.getChargeDate());
		if (po.getBusinessUnit() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getBusinessUnit().getID());
		}
		// The user and timestamp come from the caller and the clock, not from po, so each save
		// records who saved it and when.
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			stmt.setLong(idx++, po.getID());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row fails with vendor code 1403; create returns the new ID,
		// and store ignores the returned 0.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// Unknown names, including the ID, user and timestamp, map to null; a null property throws
		// NullPointerException from the String switch.
		switch (property) {
		case "costCenter":
			return "COSTCENTER_ID";
		case "description":
			return "DESCRIPTION";
		case "amount":
			return "AMOUNT";
		case "chargeDate":
			return "CHARGEDATE";
		case "businessUnit":
			return "BUSINESSUNIT_ID";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, MiscellaneousCharge po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, MiscellaneousCharge po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	private ArrayList<MiscellaneousCharge> read(String where, Object... params) throws ServerArchipelException {
		// The caller's where text is appended to the shared column list, and ordering by charge
		// date and then ID gives charges on the same date a fixed order; each row is built from
		// column 1's ID, with the rest read from column 2.
		return BillingSql.list("select " + TABLE_FIELDS + " from MISCELLANEOUSCHARGE " + where + " order by CHARGEDATE, MISCELLANEOUSCHARGE_ID", rs -> {
			MiscellaneousCharge charge = new MiscellaneousCharge(rs.getLong(1));
			readDataIntoObject(rs, charge, 2);
			return charge;
		}, params);
	}

	/**
	 * @return the customer's charges of that kind not invoiced yet, charged in the period; a
	 *         business unit above 0 narrows them to that invoice business unit
	 */
	public ArrayList<MiscellaneousCharge> getNotInvoicedLines(long customerID, int type, long invoiceBusinessUnitID, Date startDate, Date endDate)
			throws ServerArchipelException {
		// The invoice business unit is bound twice: with 0 the first test holds and every business
		// unit passes, with 7 only charges of business unit 7 do; between includes both end dates.
		return read("where CUSTOMER_ID = ? and TYPE = ? and INVOICEHEADER_ID is null and (? <= 0 or BUSINESSUNIT_ID = ?) "
				+ "and CHARGEDATE between ? and ?", customerID, type, invoiceBusinessUnitID, invoiceBusinessUnitID, startDate, endDate);
	}

	/** @return the customer's charges of that kind not invoiced yet, charged up to the date */
	public ArrayList<MiscellaneousCharge> getNotInvoicedLines(long customerID, int type, long invoiceBusinessUnitID, Date invoiceDate)
			throws ServerArchipelException {
		// Same filter as the period variant, but with no lower bound on the charge date.
		return read("where CUSTOMER_ID = ? and TYPE = ? and INVOICEHEADER_ID is null and (? <= 0 or BUSINESSUNIT_ID = ?) and CHARGEDATE <= ?",
				customerID, type, invoiceBusinessUnitID, invoiceBusinessUnitID, invoiceDate);
	}

	public void setLinesToInvoiced(ArrayList<MiscellaneousCharge> charges, InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// A null list does nothing; each charge gets its own update, and the header is only read
		// when there is at least one charge.
		if (charges != null) {
			for (MiscellaneousCharge charge : charges) {
				BillingSql.update("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where MISCELLANEOUSCHARGE_ID = ?", invoiceHeader.getID(), charge.getID());
			}
		}
	}

	/** Cancelled charges of the invoice's customer are closed with the invoice, so they are not offered again. */
	public void setCancelledLinesToInvoiced(InvoiceHeader invoiceHeader) throws ServerArchipelException {
		// Only charges without an invoice are taken, so charges already on an invoice keep their
		// header.
		BillingSql.update("update MISCELLANEOUSCHARGE set INVOICEHEADER_ID = ? where CUSTOMER_ID = ? and CANCELLED = 'Y' and INVOICEHEADER_ID is null",
				invoiceHeader.getID(), invoiceHeader.getCustomer().getID());
	}
}
