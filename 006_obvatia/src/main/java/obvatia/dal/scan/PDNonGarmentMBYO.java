/*
 * Maps rows of NONGARMENTMBYO, buy out charges tied to a customer's product list line, to
 * NonGarmentMBYO objects for the inherited create, store, load and remove statements. It also adds
 * billing queries. readRow and bindRow share the column order of COLUMNS, and readWithID wraps
 * readRow for rows that start with the key, which is how the BillingSql queries build objects.
 * Invoicing calls getLinesToInvoice to find uninvoiced rows whose charge date has come, then
 * updateMBYOInvoiceLine to write back the line each charged row received, which keeps it out of
 * later selections.
 */
package obvatia.dal.scan;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.scan.NonGarmentMBYO;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import org.springframework.stereotype.Repository;
import obvatia.dal.billing.BillingSql;

@Repository
public class PDNonGarmentMBYO extends PersistenceDelegate<NonGarmentMBYO> {

	/**
	 * Eight columns follow the key, and CREATE's getParams(9) counts the key plus these. STORE,
	 * readRow and bindRow follow the same order.
	 */
	private static final String COLUMNS = "INVOICELINE_ID, CHARGEAFTERDATE, MBYOPROTECTION, PLPC_ID, QUANTITY, RENTALQTYADJUSTMENT_ID, SYSTEMUSER_ID, TIMESTAMP";

	public PDNonGarmentMBYO() {
		CREATE = "insert into NONGARMENTMBYO (NONGARMENTMBYO_ID, " + COLUMNS + ") values (" + getParams(9) + ")";
		STORE = "update NONGARMENTMBYO set INVOICELINE_ID = ?, CHARGEAFTERDATE = ?, MBYOPROTECTION = ?, PLPC_ID = ?, QUANTITY = ?, RENTALQTYADJUSTMENT_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONGARMENTMBYO_ID = ?";
		LOAD = "select " + COLUMNS + " from NONGARMENTMBYO where NONGARMENTMBYO_ID = ?";
		REMOVE = "delete from NONGARMENTMBYO where NONGARMENTMBYO_ID = ?";
	}

	@Override
	public ArrayList<NonGarmentMBYO> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<NonGarmentMBYO> list = new ArrayList<>();
		try {
			// The 0 = 0 clause gives the optional filter something to attach to with " and ". Rows
			// come back in key order.
			String sqlStatement = "select NONGARMENTMBYO_ID, " + COLUMNS + " from NONGARMENTMBYO where 0 = 0";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null) {
				sqlStatement += " and " + sqlWhere;
			}
			stmt = con.prepareStatement(sqlStatement + " order by NONGARMENTMBYO_ID");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				NonGarmentMBYO obj = new NonGarmentMBYO(rs.getLong(1));
				readRow(rs, obj, 2);
				list.add(obj);
			}
		} catch (Exception e) {
			// Failures go to ExceptionHandlerServer.handle; if it returns, the list read so far is
			// returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return list;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		if ("id".equals(property)) {
			return "NONGARMENTMBYO_ID";
		}
		// "customer.id" and the like name the reference column CUSTOMER_ID
		return property.endsWith(".id") ? property.substring(0, property.length() - 3).toUpperCase() + "_ID" : property.toUpperCase();
	}

	@Override
	public void loadInfo(PreparedStatement stmt, NonGarmentMBYO obj) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, obj.getID());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing ID surfaces as an SQLException with vendor code 1403.
				throw new SQLException("", "", 1403);
			}
			readRow(rs, obj, 1);
		} finally {
			DbUtils.close(rs);
		}
	}

	/** Reads the columns of COLUMNS in their order, starting at idx. */
	int readRow(ResultSet rs, NonGarmentMBYO obj, int idx) throws SQLException {
		// getLong yields 0 for SQL NULL, so wasNull is checked to keep an uninvoiced row's invoice
		// line null. updateMBYOInvoiceLine's null test relies on this.
		long invoiceLineID = rs.getLong(idx++);
		obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
		obj.setChargeAfterDate(rs.getDate(idx++));
		// Only the text "Y" reads as true; "N", any other value and NULL read as false. bindRow
		// writes back "Y" or "N".
		obj.setMBYOProtection("Y".equals(rs.getString(idx++)));
		obj.setPlpcID(rs.getLong(idx++));
		obj.setQuantity(rs.getInt(idx++));
		obj.setRentalQtyAdjustmentID(rs.getLong(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Binds the eight COLUMNS values from idx and returns idx + 8. A null invoice line becomes a
	 * NUMERIC NULL, the user comes from sysUserID, and the timestamp is the current time, not the
	 * one on obj.
	 */
	private int bindRow(PreparedStatement stmt, NonGarmentMBYO obj, long sysUserID, int idx) throws SQLException {
		stmt.setObject(idx++, obj.getInvoiceLine() != null ? (Object) obj.getInvoiceLine().getID() : null, Types.NUMERIC);
		stmt.setDate(idx++, obj.getChargeAfterDate());
		stmt.setString(idx++, obj.isMBYOProtection() ? "Y" : "N");
		stmt.setLong(idx++, obj.getPlpcID());
		stmt.setInt(idx++, obj.getQuantity());
		stmt.setLong(idx++, obj.getRentalQtyAdjustmentID());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public long create(PreparedStatement stmt, NonGarmentMBYO obj, long sysUserID) throws Exception {
		// The key is drawn first because it fills CREATE's placeholder 1. obj itself does not
		// receive it.
		long id = getTableNextID(Transaction.getConnection(), "NONGARMENTMBYO");
		stmt.setLong(1, id);
		bindRow(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, NonGarmentMBYO obj, long sysUserID) throws Exception {
		// bindRow from 1 ends at 9, the key's slot in STORE. Zero updated rows are reported like a
		// missing load.
		int idx = bindRow(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Row mapper for queries that select the key first and COLUMNS after it, as both billing
	 * queries here do.
	 */
	private NonGarmentMBYO readWithID(ResultSet rs) throws SQLException {
		NonGarmentMBYO m = new NonGarmentMBYO(rs.getLong(1));
		readRow(rs, m, 2);
		return m;
	}

	/** The buy out row of the rental quantity adjustment for the customer's product list line, or null. */
	public NonGarmentMBYO getNonGarmentMBYO(long rentalQtyAdjustmentID, long plpcID) throws ServerArchipelException {
		return BillingSql.first("select NONGARMENTMBYO_ID, " + COLUMNS + " from NONGARMENTMBYO where RENTALQTYADJUSTMENT_ID = ? and PLPC_ID = ?", this::readWithID, rentalQtyAdjustmentID, plpcID);
	}

	/** The customer's buy out rows not invoiced yet whose charge date has come. */
	public ArrayList<NonGarmentMBYO> getLinesToInvoice(long customerID, Date invoiceDate) throws ServerArchipelException {
		// COLUMNS.replace puts "M." before every column after the first, and the leading "M."
		// covers the first. For example, "INVOICELINE_ID, CHARGEAFTERDATE" becomes
		// "M.INVOICELINE_ID, M.CHARGEAFTERDATE", so every value comes from NONGARMENTMBYO in the
		// order readWithID expects. The join keeps only rows whose product list line belongs to
		// the customer.
		return BillingSql.list("select M.NONGARMENTMBYO_ID, M." + COLUMNS.replace(", ", ", M.") + " from NONGARMENTMBYO M, PRODUCTLISTPERCUSTOMER PLPC"
				+ " where PLPC.PRODUCTLISTPERCUSTOMER_ID = M.PLPC_ID and PLPC.CUSTOMER_ID = ? and M.INVOICELINE_ID is null and M.CHARGEAFTERDATE <= ? order by M.NONGARMENTMBYO_ID",
				this::readWithID, customerID, invoiceDate);
	}

	/** Stores the invoice line the processed rows were charged on. */
	public void updateMBYOInvoiceLine(ArrayList processed) throws ServerArchipelException {
		if (processed == null) {
			return;
		}
		for (Object o : processed) {
			// The raw list is cast element by element, so every entry must be a NonGarmentMBYO.
			// Rows whose invoice line is still null are skipped and stay selectable by
			// getLinesToInvoice.
			NonGarmentMBYO m = (NonGarmentMBYO) o;
			if (m.getInvoiceLine() != null) {
				// Only the invoice line, user and timestamp change, and each row is written with
				// its own update.
				BillingSql.update("update NONGARMENTMBYO set INVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where NONGARMENTMBYO_ID = ?",
						m.getInvoiceLine().getID(), getSysUserID(), new Timestamp(System.currentTimeMillis()), m.getID());
			}
		}
	}
}
