/*
 * Maps currencies to CURRENCY rows and looks up the currency of a customer or of a business unit's
 * plant. create, store and loadInfo share bind and readDataIntoObject for the eight data columns.
 * The lookups that return a whole Currency read SELECT_CURRENCY rows through selectOne and
 * readRow, while getCurrencyMinimalInfo builds a Currency from three columns only. Every write
 * stamps the given system user and the current time.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Currency;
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

import org.springframework.stereotype.Repository;

@Repository
public class PDCurrency extends PersistenceDelegate<Currency> {

	public PDCurrency() {
		// This column order is shared by CREATE, bind, readDataIntoObject and SELECT_CURRENCY.
		TABLE_FIELDS = "CURRENCY_ID, CODE, DESCRIPTION, DECIMALS, INVOICEAMOUNTDECIMALS, EXCHANGERATE, ROUNDINGMETHOD, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from CURRENCY where CURRENCY_ID = ?";
		CREATE = "insert into CURRENCY (" + TABLE_FIELDS + ") values (" + getParams(9) + ")";
		STORE = "update CURRENCY set CODE = ?, DESCRIPTION = ?, DECIMALS = ?, INVOICEAMOUNTDECIMALS = ?, EXCHANGERATE = ?, ROUNDINGMETHOD = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where CURRENCY_ID = ?";
		REMOVE = "delete from CURRENCY where CURRENCY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from CURRENCY where CURRENCY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Currency obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "CURRENCY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Currency obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Eight values from idx. It returns 10 when create starts at 2, and 9 when store starts at 1,
	 * the position of the WHERE ID in STORE.
	 */
	private int bind(PreparedStatement stmt, Currency obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setInt(idx++, obj.getDecimals());
		stmt.setInt(idx++, obj.getInvoiceAmountDecimals());
		stmt.setDouble(idx++, obj.getExchangeRate());
		stmt.setInt(idx++, obj.getRoundingMethod());
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Currency obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is the ID the object already holds, so reading starts at 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	@Override
	public int readDataIntoObject(ResultSet rs, Currency obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setDecimals(rs.getInt(idx++));
		obj.setInvoiceAmountDecimals(rs.getInt(idx++));
		// DECIMALS, INVOICEAMOUNTDECIMALS and ROUNDINGMETHOD are read with getInt and EXCHANGERATE
		// with getDouble, mirroring the setters in bind.
		obj.setExchangeRate(rs.getDouble(idx++));
		obj.setRoundingMethod(rs.getInt(idx++));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is CURRENCY_ID.
	 */
	private Currency readRow(ResultSet rs) throws SQLException {
		Currency obj = new Currency(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * The column order must match TABLE_FIELDS, because readRow takes CURRENCY_ID from column 1
	 * and hands the rest to readDataIntoObject.
	 */
	private static final String SELECT_CURRENCY = "select CUR.CURRENCY_ID, CUR.CODE, CUR.DESCRIPTION, CUR.DECIMALS, CUR.INVOICEAMOUNTDECIMALS, CUR.EXCHANGERATE, CUR.ROUNDINGMETHOD, CUR.SYSTEMUSER_ID, CUR.TIMESTAMP from CURRENCY CUR ";

	/**
	 * The currency the customer is invoiced in (CUSTOMER.CURRENCY_ID).
	 */
	public Currency getCurrencyInfoBasedOnCustomerID(long customerID) throws ServerArchipelException {
		// Null when the customer does not exist or has a NULL currency, since the inner join then
		// gives no row.
		return selectOne(SELECT_CURRENCY + " join CUSTOMER C on C.CURRENCY_ID = CUR.CURRENCY_ID where C.CUSTOMER_ID = ? ", customerID);
	}

	/**
	 * Code and decimals of the currency only.
	 */
	public Currency getCurrencyMinimalInfo(long currencyID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The three columns go to the Currency constructor in this order: code, invoice amount
			// decimals, decimals.
			stmt = con.prepareStatement("select CODE, INVOICEAMOUNTDECIMALS, DECIMALS from CURRENCY where CURRENCY_ID = ? ");
			stmt.setLong(1, currencyID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				// Only the ID, the code and the two decimal settings come from the row.
				// Description, exchange rate and rounding method are not read.
				return new Currency(currencyID, rs.getString(1), rs.getInt(2), rs.getInt(3));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The default currency of the country of the plant the business unit belongs to.
	 */
	public Currency getPlantCurrencyByBU(long businessUnitID) throws ServerArchipelException {
		// Inner joins from business unit to plant, country and the country's default currency. If
		// any link is missing, including a country without a default currency, the result is null.
		return selectOne(SELECT_CURRENCY + " join COUNTRY CO on CO.DEFAULTCURRENCY_ID = CUR.CURRENCY_ID "
				+ " join PLANT P on P.COUNTRY_ID = CO.COUNTRY_ID "
				+ " join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID where BU.BUSINESSUNIT_ID = ? ", businessUnitID);
	}

	/**
	 * Unlike the country delegate's selectOne, this one always binds parameter 1, so every SQL
	 * passed in needs that placeholder. Only the first row is read, and no row gives null.
	 */
	private Currency selectOne(String sql, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setLong(1, id);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return readRow(rs);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}
}
