/*
 * Maps CUSTOMERDOWNPAYMENTINVLINE rows to CustomerDownPaymentInvLine objects for the
 * PersistenceDelegate base. The base supplies the SQL strings set in the constructor and hands
 * prepared statements to create, store and loadInfo. Each row links a down payment to an invoice
 * line and, optionally, to a credit invoice line; all three are kept as nullable numeric foreign
 * keys. The shared bind helper writes the non-key columns in TABLE_FIELDS order, so create and
 * store differ only in where the id goes: first in the insert, last in the update's where clause.
 * setLinesToInvoiced updates one link column per line directly on the transaction connection,
 * outside that path.
 */
package obvatia.dal.customer;

import obvatia.bl.billing.InvoiceLine;
import obvatia.bl.customer.CustomerDownPayment;
import obvatia.bl.customer.CustomerDownPaymentInvLine;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDCustomerDownPaymentInvLine extends PersistenceDelegate<CustomerDownPaymentInvLine> {

	/**
	 * The column order in TABLE_FIELDS is the order create binds and readDataIntoObject reads, so
	 * adding a column means changing all three, plus getParams(6) and STORE.
	 */
	public PDCustomerDownPaymentInvLine() {
		TABLE_FIELDS = "CUSTOMERDOWNPAYMENTINVLINE_ID, CUSTOMERDOWNPAYMENT_ID, INVOICELINE_ID, CREDITINVOICELINE_ID, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		CREATE = "insert into CUSTOMERDOWNPAYMENTINVLINE (" + TABLE_FIELDS + ") values (" + getParams(6) + ")";
		STORE = "update CUSTOMERDOWNPAYMENTINVLINE set CUSTOMERDOWNPAYMENT_ID = ?, INVOICELINE_ID = ?, CREDITINVOICELINE_ID = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		REMOVE = "delete from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CUSTOMERDOWNPAYMENTINVLINE where CUSTOMERDOWNPAYMENTINVLINE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception {
		// A new id is drawn for this table and set on the object before binding, so the object
		// carries its id once the insert has run.
		long id = getTableNextID(Transaction.getConnection(), "CUSTOMERDOWNPAYMENTINVLINE");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		// bind fills parameters 2 to 6; the index it returns is not needed here.
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 5 and returns 6, the position of the id in the where clause.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// Zero updated rows means no row has this id; that case is reported as an SQLException
		// with vendor code 1403, the same code loadInfo uses when the row is missing.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private int bind(PreparedStatement stmt, CustomerDownPaymentInvLine obj, long sysUserID, int idx) throws SQLException {
		// Each reference is written as SQL NULL when absent; otherwise only the referenced
		// object's id is stored.
		if (obj.getCustomerDownPayment() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCustomerDownPayment().getID());
		}
		if (obj.getInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getInvoiceLine().getID());
		}
		if (obj.getCreditInvoiceLine() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getCreditInvoiceLine().getID());
		}
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, CustomerDownPaymentInvLine obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the id, which the object already holds, so reading starts at column 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, CustomerDownPaymentInvLine obj, int idx) throws SQLException {
		// getLong returns 0 for SQL NULL, so wasNull is checked right after each read to restore a
		// null reference; a present id yields a new object holding only that id.
		long customerDownPaymentID = rs.getLong(idx++);
		obj.setCustomerDownPayment(rs.wasNull() ? null : new CustomerDownPayment(customerDownPaymentID));
		long invoiceLineID = rs.getLong(idx++);
		obj.setInvoiceLine(rs.wasNull() ? null : new InvoiceLine(invoiceLineID));
		long creditInvoiceLineID = rs.getLong(idx++);
		obj.setCreditInvoiceLine(rs.wasNull() ? null : new InvoiceLine(creditInvoiceLineID));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Records on each down payment line the invoice line it was invoiced with; for a credit
	 * invoice the credit line.
	 */
	public void setLinesToInvoiced(List<CustomerDownPaymentInvLine> lines, boolean creditInvoice) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			// The flag picks the single column to update, so the other link column of each row
			// keeps its value.
			stmt = con.prepareStatement("update CUSTOMERDOWNPAYMENTINVLINE set " + (creditInvoice ? "CREDITINVOICELINE_ID" : "INVOICELINE_ID")
					+ " = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CUSTOMERDOWNPAYMENTINVLINE_ID = ?");
			for (CustomerDownPaymentInvLine line : lines) {
				InvoiceLine invoiceLine = creditInvoice ? line.getCreditInvoiceLine() : line.getInvoiceLine();
				// Lines without the chosen invoice line are skipped and their rows are not
				// touched; an empty list issues no update at all.
				if (invoiceLine == null) {
					continue;
				}
				stmt.setLong(1, invoiceLine.getID());
				// The audit user and timestamp come from the delegate's current user and the
				// clock, not from the line objects.
				stmt.setLong(2, getSysUserID());
				stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
				stmt.setLong(4, line.getID());
				stmt.executeUpdate();
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(stmt);
		}
	}
}
