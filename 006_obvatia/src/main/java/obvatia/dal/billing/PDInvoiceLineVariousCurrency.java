/*
 * Stores the currency variants of an invoice line in INVOICELINEVARIOUSCURRENCY, one row per
 * invoice line ID and INVOICECURRENCYTYPE. The row takes its ID from the invoice line rather than
 * from a generated sequence. Loading and storing therefore key on that ID together with the
 * currency type, and the caller must set both on the object first. readDataIntoObject is shared by
 * loadInfo, loadAll and loadIfExists, and always starts at column 2.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceLineVariousCurrency;
import obvatia.bl.customer.Currency;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.exceptions.ServerArchipelException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceLineVariousCurrency extends PersistenceDelegate<InvoiceLineVariousCurrency> {

	public PDInvoiceLineVariousCurrency() {
		TABLE_FIELDS = "INVOICELINE_ID, INVOICECURRENCYTYPE, CURRENCY_ID, OVERAMOUNT, PRICE, VATAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICELINEVARIOUSCURRENCY";
		TABLENAME_ID = "INVOICELINE_ID";
		// LOAD and STORE both key on line ID and currency type, so loadInfo, loadIfExists and
		// createOrStore bind both values.
		LOAD = "select " + TABLE_FIELDS + " from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		CREATE = "insert into INVOICELINEVARIOUSCURRENCY (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update INVOICELINEVARIOUSCURRENCY set INVOICECURRENCYTYPE = ?, CURRENCY_ID = ?, OVERAMOUNT = ?, PRICE = ?, VATAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICELINE_ID = ? and INVOICECURRENCYTYPE = ?";
		REMOVE = "delete from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceLineVariousCurrency po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			stmt.setInt(2, po.getInvoiceCurrencyType());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 2 is INVOICECURRENCYTYPE, so the type already set on the object is read back
			// from the row.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineVariousCurrency po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceLineVariousCurrency po, int idx) throws SQLException {
		po.setInvoiceCurrencyType(rs.getInt(idx++));
		// getLong returns 0 for NULL, so wasNull decides whether the currency is absent or only
		// its ID is known.
		long currencyID = rs.getLong(idx++);
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		po.setOverAmount(rs.getDouble(idx++));
		po.setPrice(rs.getDouble(idx++));
		po.setVatAmount(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceLineVariousCurrency po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// No ID is generated here: create binds the invoice line ID that the caller put on the
			// object and returns that same value.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		stmt.setInt(idx++, po.getInvoiceCurrencyType());
		if (po.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCurrency().getID());
		}
		stmt.setDouble(idx++, po.getOverAmount());
		stmt.setDouble(idx++, po.getPrice());
		stmt.setDouble(idx++, po.getVatAmount());
		stmt.setLong(idx++, sysUserID);
		// The current local time and sysUserID replace whatever the object held, on create and
		// store alike.
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// STORE ends with two WHERE parameters, the ID and then the currency type, nine in all
			// against eight for CREATE. The type is also written unchanged in the SET part.
			stmt.setLong(idx++, po.getID());
			stmt.setInt(idx++, po.getInvoiceCurrencyType());
		}
		int rows = stmt.executeUpdate();
		// An update that matched no row raises the same SQLException as a failed load.
		if (!createOperation && rows == 0) {
			throw new SQLException("", "", 1403);
		}
		return id;
	}

	@Override
	public String getDBColumnByProperty(String property) {
		switch (property) {
		case "invoiceCurrencyType":
			return "INVOICECURRENCYTYPE";
		case "currency":
			return "CURRENCY_ID";
		case "overAmount":
			return "OVERAMOUNT";
		case "price":
			return "PRICE";
		case "vatAmount":
			return "VATAMOUNT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceLineVariousCurrency po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceLineVariousCurrency po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	/**
	 * Returns every currency row of one invoice line, in no fixed order, each read from column 2
	 * after its ID.
	 */
	public List<InvoiceLineVariousCurrency> loadAll(long invoiceLineID) throws ServerArchipelException {
		return BillingSql.list("select " + TABLE_FIELDS + " from INVOICELINEVARIOUSCURRENCY where INVOICELINE_ID = ?", rs -> {
			InvoiceLineVariousCurrency ilvc = new InvoiceLineVariousCurrency(rs.getLong(1));
			readDataIntoObject(rs, ilvc, 2);
			return ilvc;
		}, invoiceLineID);
	}

	/** Loads the row of the line and currency type; false when there is none. */
	public boolean loadIfExists(InvoiceLineVariousCurrency ilvc) throws ServerArchipelException {
		// The mapper returns the next column index, which is never null for a found row. A
		// non-null result therefore means the row existed and ilvc has been filled.
		return BillingSql.first(LOAD, rs -> readDataIntoObject(rs, ilvc, 2), ilvc.getID(), ilvc.getInvoiceCurrencyType()) != null;
	}
}
