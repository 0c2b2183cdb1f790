/*
 * Maps countries to COUNTRY rows and answers lookups around them: a plant's country, a country's
 * default currency, a customer's country and the first country with tax defined. create, store and
 * loadInfo use bind and readDataIntoObject. The lookups that return a whole Country go through
 * selectOne, which reads SELECT_COUNTRY rows with readRow. DEFINETAX is kept as 'Y' or 'N', and
 * the default currency as an ID that is NULL when the country has none. After a failed query the
 * handler is called and the method falls back to -1, 0 or null.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Country;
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
import java.sql.Types;

import org.springframework.stereotype.Repository;

@Repository
public class PDCountry extends PersistenceDelegate<Country> {

	public PDCountry() {
		// Column order shared by CREATE, bind, readDataIntoObject and SELECT_COUNTRY; a new column
		// has to go in at the same position in each.
		TABLE_FIELDS = "COUNTRY_ID, CODE, DESCRIPTION, DEFAULTCURRENCY_ID, DEFINETAX, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from COUNTRY where COUNTRY_ID = ?";
		CREATE = "insert into COUNTRY (" + TABLE_FIELDS + ") values (" + getParams(7) + ")";
		STORE = "update COUNTRY set CODE = ?, DESCRIPTION = ?, DEFAULTCURRENCY_ID = ?, DEFINETAX = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where COUNTRY_ID = ?";
		REMOVE = "delete from COUNTRY where COUNTRY_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from COUNTRY where COUNTRY_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "COUNTRY");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Country obj, long sysUserID) throws Exception {
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds six values from idx and returns the next index: 8 when create starts at 2, and 7 when
	 * store starts at 1, which is where STORE expects the ID.
	 */
	private int bind(PreparedStatement stmt, Country obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		if (obj.getDefaultCurrency() == null) {
			stmt.setNull(idx++, Types.NUMERIC);
		} else {
			stmt.setLong(idx++, obj.getDefaultCurrency().getID());
		}
		// Stored as 'Y' or 'N'. readDataIntoObject reads anything but 'Y', NULL included, as
		// false.
		stmt.setString(idx++, obj.isDefineTax() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Country obj) throws Exception {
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
	public int readDataIntoObject(ResultSet rs, Country obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		long defaultCurrencyID = rs.getLong(idx++);
		// wasNull is checked because getLong returns 0 for NULL, so a country without a default
		// currency gets null rather than a Currency with ID 0.
		obj.setDefaultCurrency(rs.wasNull() ? null : new Currency(defaultCurrencyID));
		obj.setDefineTax("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is COUNTRY_ID.
	 */
	private Country readRow(ResultSet rs) throws SQLException {
		Country obj = new Country(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/**
	 * Same columns and order as TABLE_FIELDS, qualified by C so joins can be appended. readRow
	 * relies on COUNTRY_ID coming first. The trailing space lets callers append clauses directly.
	 */
	private static final String SELECT_COUNTRY = "select C.COUNTRY_ID, C.CODE, C.DESCRIPTION, C.DEFAULTCURRENCY_ID, C.DEFINETAX, C.SYSTEMUSER_ID, C.TIMESTAMP from COUNTRY C ";

	public long getCountryIdForPlant(long plantID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select COUNTRY_ID from PLANT where PLANT_ID = ? ");
			stmt.setLong(1, plantID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// -1 when the plant does not exist, or when the query failed and the handler returned.
		return -1;
	}

	/** The default currency of the country, -1 when it has none. */
	public long getCurrencyIdForCountry(long countryID) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// The is-not-null filter turns a NULL currency into no row, so the caller gets -1
			// instead of the 0 that getLong would give.
			stmt = con.prepareStatement("select DEFAULTCURRENCY_ID from COUNTRY where COUNTRY_ID = ? and DEFAULTCURRENCY_ID is not null");
			stmt.setLong(1, countryID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getLong(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return -1;
	}

	/**
	 * The country the customer is registered in, or null when the customer is unknown.
	 */
	public Country getCountryOfCustomer(long customerID) throws ServerArchipelException {
		// Inner join: an unknown customer, or one whose COUNTRY_ID is NULL, gives no row and
		// therefore null.
		return selectOne(SELECT_COUNTRY + " join CUSTOMER CU on CU.COUNTRY_ID = C.COUNTRY_ID where CU.CUSTOMER_ID = ? ", customerID);
	}

	/**
	 * The customer's country when tax is defined for it, otherwise null.
	 */
	public Country getTaxableCountryOfCustomer(long customerID) throws ServerArchipelException {
		return selectOne(SELECT_COUNTRY + " join CUSTOMER CU on CU.COUNTRY_ID = C.COUNTRY_ID where CU.CUSTOMER_ID = ? and C.DEFINETAX = 'Y' ", customerID);
	}

	/**
	 * The first country (lowest code) for which tax is defined, or null when there is none.
	 */
	public Country getTaxableCountry() throws ServerArchipelException {
		// This SQL has no placeholder, so -1 tells selectOne to bind nothing. The ordering puts
		// the lowest code first, and that first row is the one returned.
		return selectOne(SELECT_COUNTRY + " where C.DEFINETAX = 'Y' order by C.CODE ", -1);
	}

	/**
	 * The country with the ID (US tax definition: the plant's country); with checkDefineTax only when
	 * tax is defined for it, otherwise null.
	 */
	public Country getTaxableCountry(long countryID, boolean checkDefineTax) throws ServerArchipelException {
		// Without checkDefineTax any existing country is returned. With it, a country whose
		// DEFINETAX is not 'Y' gives null.
		return selectOne(SELECT_COUNTRY + " where C.COUNTRY_ID = ? " + (checkDefineTax ? " and C.DEFINETAX = 'Y' " : ""), countryID);
	}

	/**
	 * Static, unlike the other lookups, so it can be called without an instance; it still runs on
	 * the transaction's connection. Returns 0 when the count cannot be read.
	 */
	public static int getNumberOfTaxableCountries() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement("select count(*) from COUNTRY where DEFINETAX = 'Y' ");
			rs = stmt.executeQuery();
			if (rs.next()) {
				return rs.getInt(1);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return 0;
	}

	/**
	 * Binds the ID as parameter 1 unless it is -1, the marker for SQL without a placeholder. SQL
	 * that has a placeholder must therefore never be called with -1. Only the first row is read,
	 * and no row gives null.
	 */
	private Country selectOne(String sql, long id) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			if (id != -1) {
				stmt.setLong(1, id);
			}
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
