/*
 * Maps the currency amounts of an invoice, one row per invoice header and currency type, between
 * INVOICEHEADERCURRENCY and InvoiceHeaderCurrency objects. The object's ID is the invoice header
 * ID, so the currency type must also be set before loadInfo or store, because LOAD and STORE match
 * on both columns. createOrStore binds inserts and updates in TABLE_FIELDS order. loadAll and
 * getInvoiceHeaderCurrencies read many rows through readDataIntoObject: the first reads the rows
 * of one header, the second the rows picked by SelectionCriteria.
 */
package obvatia.dal.billing;

import obvatia.bl.billing.InvoiceHeaderCurrency;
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
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class PDInvoiceHeaderCurrency extends PersistenceDelegate<InvoiceHeaderCurrency> {

	public PDInvoiceHeaderCurrency() {
		TABLE_FIELDS = "INVOICEHEADER_ID, INVOICECURRENCYTYPE, CURRENCY_ID, EXCHANGERATE, EXCHANGERATEDATE, PAYTHISAMOUNT, PREBILLAMOUNT, ROUNDINGAMOUNT, TOTALAMOUNTEXCLVAT, UNDERUSEAMOUNT, SYSTEMUSER_ID, TIMESTAMP";
		TABLENAME = "INVOICEHEADERCURRENCY";
		// TABLENAME_ID names only the header column, although a row is identified by header and
		// currency type together.
		TABLENAME_ID = "INVOICEHEADER_ID";
		LOAD = "select " + TABLE_FIELDS + " from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ? and INVOICECURRENCYTYPE = ?";
		CREATE = "insert into INVOICEHEADERCURRENCY (" + TABLE_FIELDS + ") values (" + getParams(12) + ")";
		STORE = "update INVOICEHEADERCURRENCY set INVOICECURRENCYTYPE = ?, CURRENCY_ID = ?, EXCHANGERATE = ?, EXCHANGERATEDATE = ?, PAYTHISAMOUNT = ?, PREBILLAMOUNT = ?, ROUNDINGAMOUNT = ?, TOTALAMOUNTEXCLVAT = ?, UNDERUSEAMOUNT = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where INVOICEHEADER_ID = ? and INVOICECURRENCYTYPE = ?";
		// REMOVE and the lock below match the header ID alone, so they cover every currency row of
		// that header at once.
		REMOVE = "delete from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ? for update";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, InvoiceHeaderCurrency po) throws Exception {
		ResultSet rs = null;
		try {
			stmt.setLong(1, po.getID());
			stmt.setInt(2, po.getInvoiceCurrencyType());
			rs = stmt.executeQuery();
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Reading from column 2 sets the currency type again from the row, the same value that
			// was bound as parameter 2.
			readDataIntoObject(rs, po, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderCurrency po, int idx, boolean loadAll) throws SQLException {
		return readDataIntoObject(rs, po, idx);
	}

	/** Reads the columns of TABLE_FIELDS that follow the ID, starting at idx. */
	@Override
	public int readDataIntoObject(ResultSet rs, InvoiceHeaderCurrency po, int idx) throws SQLException {
		po.setInvoiceCurrencyType(rs.getInt(idx++));
		long currencyID = rs.getLong(idx++);
		// CURRENCY_ID may be NULL, and wasNull turns it into a null currency. NULL rates and
		// amounts are read as 0 by getDouble.
		po.setCurrency(rs.wasNull() ? null : new Currency(currencyID));
		po.setExchangeRate(rs.getDouble(idx++));
		po.setExchangeRateDate(rs.getDate(idx++));
		po.setPayThisAmount(rs.getDouble(idx++));
		po.setPreBillAmount(rs.getDouble(idx++));
		po.setRoundingAmount(rs.getDouble(idx++));
		po.setTotalAmountExclVAT(rs.getDouble(idx++));
		po.setUnderUseAmount(rs.getDouble(idx++));
		po.setSystemUserID(rs.getLong(idx++));
		po.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/** Binds CREATE (new ID first) or STORE (ID last, for the WHERE clause) in TABLE_FIELDS order. */
	private long createOrStore(PreparedStatement stmt, InvoiceHeaderCurrency po, long sysUserID, boolean createOperation) throws Exception {
		int idx = 1;
		long id = 0;
		if (createOperation) {
			// An insert takes the ID already on po, the invoice header ID, instead of drawing a
			// new one, so that ID must be set on po first; create returns it.
			id = po.getID();
			stmt.setLong(idx++, id);
		}
		// The currency type is bound in the SET list and, for an update, again in the WHERE clause
		// from the same getter. So store cannot move a row to another type; it rewrites the row of
		// the type po already has.
		stmt.setInt(idx++, po.getInvoiceCurrencyType());
		if (po.getCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, po.getCurrency().getID());
		}
		stmt.setDouble(idx++, po.getExchangeRate());
		stmt.setDate(idx++, po.getExchangeRateDate());
		stmt.setDouble(idx++, po.getPayThisAmount());
		stmt.setDouble(idx++, po.getPreBillAmount());
		stmt.setDouble(idx++, po.getRoundingAmount());
		stmt.setDouble(idx++, po.getTotalAmountExclVAT());
		stmt.setDouble(idx++, po.getUnderUseAmount());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, Timestamp.valueOf(LocalDateTime.now()));
		if (!createOperation) {
			// In an update the eleven SET values take positions 1 to 11, then the header ID goes
			// to 12 and the type to 13, matching the thirteen placeholders in STORE. An insert
			// uses positions 1 to 12.
			stmt.setLong(idx++, po.getID());
			stmt.setInt(idx++, po.getInvoiceCurrencyType());
		}
		int rows = stmt.executeUpdate();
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
		case "exchangeRate":
			return "EXCHANGERATE";
		case "exchangeRateDate":
			return "EXCHANGERATEDATE";
		case "payThisAmount":
			return "PAYTHISAMOUNT";
		case "preBillAmount":
			return "PREBILLAMOUNT";
		case "roundingAmount":
			return "ROUNDINGAMOUNT";
		case "totalAmountExclVAT":
			return "TOTALAMOUNTEXCLVAT";
		case "underUseAmount":
			return "UNDERUSEAMOUNT";
		default:
			return null;
		}
	}

	@Override
	public long create(PreparedStatement stmt, InvoiceHeaderCurrency po, long sysUserID) throws Exception {
		return createOrStore(stmt, po, sysUserID, true);
	}

	@Override
	public void store(PreparedStatement stmt, InvoiceHeaderCurrency po, long sysUserID) throws Exception {
		createOrStore(stmt, po, sysUserID, false);
	}

	public List<InvoiceHeaderCurrency> loadAll(long invoiceHeaderID) throws ServerArchipelException {
		// Ordering by currency type returns one header's rows in a fixed order, and the mapper
		// reads the header ID from column 1.
		return BillingSql.list("select " + TABLE_FIELDS + " from INVOICEHEADERCURRENCY where INVOICEHEADER_ID = ? order by INVOICECURRENCYTYPE", rs -> {
			InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(rs.getLong(1));
			readDataIntoObject(rs, ihc, 2);
			return ihc;
		}, invoiceHeaderID);
	}

	public ArrayList<InvoiceHeaderCurrency> getInvoiceHeaderCurrencies(SelectionCriteria sc) throws ServerArchipelException {
		// A null WHERE text from getSQLWhere selects every row of the table, and variables are
		// bound only when a WHERE clause exists.
		String where = getSQLWhere(sc);
		ArrayList<InvoiceHeaderCurrency> result = new ArrayList<>();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = Transaction.getConnection().prepareStatement("select " + TABLE_FIELDS + " from INVOICEHEADERCURRENCY"
					+ (where == null ? "" : " where " + where) + " order by INVOICEHEADER_ID, INVOICECURRENCYTYPE");
			if (where != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				InvoiceHeaderCurrency ihc = new InvoiceHeaderCurrency(rs.getLong(1));
				readDataIntoObject(rs, ihc, 2);
				result.add(ihc);
			}
		} catch (Exception e) {
			// Any failure, SQL errors included, goes to ExceptionHandlerServer.handle. This method
			// prepared the statement itself, so unlike loadInfo it closes both the statement and
			// the result set.
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}
}
