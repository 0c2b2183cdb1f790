/*
 * Stores an invoice line's amounts, price and repair price per minute in a currency. Each row is
 * keyed by the invoice line ID together with an invoice currency type, so one line can hold a row
 * per type. The key is not generated: create writes the ID the object already carries. loadInfo
 * and store bind both key parts, readDataIntoObject turns a row into an object, and getCollection
 * selects by criteria whose columns getDBColumnByProperty supplies.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineCurrency extends PersistenceDelegate<InvoiceLineCurrency> {

	public PDInvoiceLineCurrency() {
		TABLE_FIELDS = "INVOICELINE_ID, INVOICECURRENCYTYPE, CURRENCY_ID, AMOUNT, PRICE, REPAIRPRICEPERMINUTE, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINECURRENCY";
		// TABLENAME_ID names only INVOICELINE_ID, even though LOAD and STORE identify a row by
		// INVOICECURRENCYTYPE as well.
		TABLENAME_ID = "INVOICELINE_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINECURRENCY where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		CREATE = "insert into INVOICELINECURRENCY (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINECURRENCY set INVOICECURRENCYTYPE = ?, CURRENCY_ID = ?, AMOUNT = ?, PRICE = ?, REPAIRPRICEPERMINUTE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		// REMOVE and LOCK_AND_GET_UPD_INFO match on the line ID alone, so they act on every
		// currency type row of that line.
		REMOVE = "delete from INVOICELINECURRENCY where INVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINECURRENCY where INVOICELINE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineCurrency po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			// Both key parts are bound, matching the two parameters of LOAD.
			stmt.setInt(2, po.getInvoiceCurrencyType());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the line ID, so reading starts with the currency type in column 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineCurrency po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineCurrency po, int idx) throws SQLException {
		po.setInvoiceCurrencyType(rs.getInt(idx++));
		long currencyID = rs.getLong(idx++);
		// wasNull must follow getLong of the same column. A NULL currency becomes null rather than
		// a Currency with ID 0.
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		po.setAmount(rs.getDouble(idx++));
		po.setPrice(rs.getDouble(idx++));
		po.setRepairPricePerMinute(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		// Starting at column 2 and reading seven columns, this returns 9.
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineCurrency po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// The key is the invoice line ID already set on the object, not a value from
			// getTableNextID, so the caller must set it before create.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// The type is written in both modes. On update it is set to the same value it is matched
		// by, so it never changes.
		stmt.setInt(idx++, po.getInvoiceCurrencyType());
		if (po.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCurrency().getID());
		}
		stmt.setDouble(idx++, po.getAmount());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDouble(idx++, po.getRepairPricePerMinute());
		stmt.setLong(idx++, sysUserID);
		// The timestamp is the time of binding; the object's own timestamp is neither used nor
		// updated.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// The last two parameters are the WHERE key: line ID, then type.
			stmt.setLong(idx++, po.getID());
			stmt.setInt(idx++, po.getInvoiceCurrencyType());
		}
		int rows = stmt.executeUpdate();
		// An update that matches no row throws with vendor code 1403; inserts are not checked.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		// invoiceCurrencyType can be a criterion, so getCollection can pick out one type. A null
		// property throws NullPointerException from the switch.
		switch (property) {
		case "invoiceCurrencyType":
			return "INVOICECURRENCYTYPE";
		case "currency":
			return "CURRENCY_ID";
		case "amount":
			return "AMOUNT";
		case "price":
			return "PRICE";
		case "repairPricePerMinute":
			return "REPAIRPRICEPERMINUTE";
		default:
			return null;
		}
	}

	@Override
	public ArrayList<InvoiceLineCurrency> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		String where = getSQLWhere(sc);
		// Rows are ordered by line ID only, so the rows of one line come in no set type order.
		String sql = "select " + TABLE_FIELDS + " from INVOICELINECURRENCY" + (where == null ? "" : " where " + where) + " order by INVOICELINE_ID";
		ArrayList<InvoiceLineCurrency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement(sql);
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				// The line ID in column 1 builds the object, and readDataIntoObject fills the
				// rest.
				InvoiceLineCurrency po = new InvoiceLineCurrency(rs.getLong(1));
				readDataIntoObject(rs, po, 2);
				result.add(po);
			}
		} catch (Exception e) {
			// Errors go to ExceptionHandlerServer instead of propagating from here; if it returns,
			// the rows collected so far are returned.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineCurrency po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineCurrency po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}
}
