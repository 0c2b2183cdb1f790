/*
 * Reads and writes rows of the LANGUAGES table and keeps every language in a memory cache that the
 * lookups by code, id, customer and business unit are answered from. The cache is filled on first
 * need by refreshLanguageCache, which selects all rows ordered by code, and reset empties it. A
 * second map, from licence language ids to languages, is built lazily from the cached languages,
 * so it can only be built once the first cache loads. Every row read goes through
 * readDataIntoObject, which also derives a Locale from the language code.
 */
package obvatia.dal.customer;

import obvatia.bl.customer.Language;
import obvatia.dal.DbUtils;
import obvatia.dal.PersistenceDelegate;
import obvatia.dal.Transaction;
import obvatia.exceptions.ExceptionHandlerServer;
import obvatia.exceptions.ServerArchipelException;
import obvatia.util.SelectionCriteria;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Repository;

@Repository
public class PDLanguage extends PersistenceDelegate<Language> {

	/**
	 * The column order of TABLE_FIELDS is the one bind and readLanguage follow: LANGUAGE_ID first,
	 * then the seven columns bind sets, so CREATE takes 8 parameters.
	 */
	public PDLanguage() {
		TABLE_FIELDS = "LANGUAGE_ID, CODE, DESCRIPTION, LEGACYLANGUAGECODE, TRANSLATEDESCRIPTION, USEFORSYSTEMUSER, SYSTEMUSER_ID, TIMESTAMP";
		LOAD = "select " + TABLE_FIELDS + " from LANGUAGES where LANGUAGE_ID = ?";
		CREATE = "insert into LANGUAGES (" + TABLE_FIELDS + ") values (" + getParams(8) + ")";
		STORE = "update LANGUAGES set CODE = ?, DESCRIPTION = ?, LEGACYLANGUAGECODE = ?, TRANSLATEDESCRIPTION = ?, USEFORSYSTEMUSER = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where LANGUAGE_ID = ?";
		REMOVE = "delete from LANGUAGES where LANGUAGE_ID = ?";
		LOCK_AND_GET_UPD_INFO = "select SYSTEMUSER_ID, TIMESTAMP from LANGUAGES where LANGUAGE_ID = ? for update";
	}

	@Override
	public long create(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
		// The new id is written into the object before the insert, so the caller's object carries
		// it as well as the return value.
		long id = getTableNextID(Transaction.getConnection(), "LANGUAGES");
		obj.setID(id);
		int idx = 1;
		stmt.setLong(idx++, id);
		bind(stmt, obj, sysUserID, idx);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
		// bind fills parameters 1 to 7 and returns 8, the index of LANGUAGE_ID in the where clause
		// of STORE.
		int idx = bind(stmt, obj, sysUserID, 1);
		stmt.setLong(idx, obj.getID());
		// An update that touches no row is reported with the same vendor code 1403 that loadInfo
		// uses for a missing row.
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	/**
	 * Binds the seven columns after the id, in TABLE_FIELDS order, starting at idx, and returns
	 * the next free index; the timestamp is always the current time, not the object's own.
	 */
	private int bind(PreparedStatement stmt, Language obj, long sysUserID, int idx) throws SQLException {
		stmt.setString(idx++, obj.getCode());
		stmt.setString(idx++, obj.getDescription());
		stmt.setString(idx++, obj.getLegacyLanguageCode());
		// Booleans are stored as "Y" or "N"; readLanguage turns only "Y" back into true, so NULL
		// or any other value reads as false.
		stmt.setString(idx++, obj.isTranslateDescription() ? "Y" : "N");
		stmt.setString(idx++, obj.isUseForSystemUser() ? "Y" : "N");
		stmt.setLong(idx++, sysUserID);
		stmt.setTimestamp(idx++, new Timestamp(System.currentTimeMillis()));
		return idx;
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Language obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = stmt.executeQuery();
		try {
			if (!rs.next()) {
				throw new SQLException("", "", 1403);
			}
			// Column 1 is LANGUAGE_ID, which the object already has, so reading starts at column
			// 2.
			readDataIntoObject(rs, obj, 2);
		} finally {
			DbUtils.close(rs);
		}
	}

	/**
	 * Reads the seven columns that follow the id, in bind's order, and returns the index after the
	 * last one.
	 */
	private int readLanguage(ResultSet rs, Language obj, int idx) throws SQLException {
		obj.setCode(rs.getString(idx++));
		obj.setDescription(rs.getString(idx++));
		obj.setLegacyLanguageCode(rs.getString(idx++));
		obj.setTranslateDescription("Y".equals(rs.getString(idx++)));
		obj.setUseForSystemUser("Y".equals(rs.getString(idx++)));
		obj.setSystemUserID(rs.getLong(idx++));
		obj.setTimestamp(rs.getTimestamp(idx++));
		return idx;
	}

	/**
	 * Reads one full row whose first column is LANGUAGE_ID.
	 */
	private Language readRow(ResultSet rs) throws SQLException {
		Language obj = new Language(rs.getLong(1));
		readDataIntoObject(rs, obj, 2);
		return obj;
	}

	/** All languages by id, read once; reset() empties it. */
	private final Map<Long, Language> languages = new ConcurrentHashMap<>();
	/** Languages by the id of the licence language with the same code. */
	private volatile Map<Long, Language> licenseLanguageIDToLanguage;

	@Override
	public int readDataIntoObject(ResultSet rs, Language obj, int idx) throws SQLException {
		// The fields are read before setLocale runs, because the locale is built from the code
		// just set on the object.
		int next = readLanguage(rs, obj, idx);
		setLocale(obj);
		return next;
	}

	/**
	 * The locale of the language code: language and country separated by an underscore, e.g.
	 * FI_FI.
	 */
	private static void setLocale(Language language) {
		// A null code leaves the locale and locale country as this method found them.
		if (language.getCode() == null) {
			return;
		}
		String[] parts = language.getCode().split("_");
		// Example: "FI_FI" splits into FI and FI, giving locale fi_FI and country FI; "EN" has no
		// underscore and gives country "" and a locale with a language only. Anything after a
		// second underscore is ignored.
		String country = parts.length > 1 ? parts[1] : "";
		language.setLocaleCountry(country);
		language.setLocale(new Locale(parts[0].toLowerCase(), country.toUpperCase()));
	}

	public static String getDBColumnByPropertyName(String property) {
		// A null property makes the switch throw NullPointerException; any name other than these
		// three throws IllegalArgumentException.
		switch (property) {
			case "code":
				return "LANGUAGES.CODE";
			case "description":
				return "LANGUAGES.DESCRIPTION";
			case "id":
				return "LANGUAGES.LANGUAGE_ID";
			default:
				throw new IllegalArgumentException("Unknown language property " + property);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	private Map<Long, Language> getLanguages() throws ServerArchipelException {
		// An empty map counts as not loaded, so while LANGUAGES has no rows every call selects
		// again.
		if (languages.isEmpty()) {
			refreshLanguageCache();
		}
		return languages;
	}

	/**
	 * Reads all languages again.
	 */
	public void refreshLanguageCache() throws ServerArchipelException {
		// The rows are collected apart and copied in only after the select has finished; they
		// arrive in CODE order, but the ConcurrentHashMap they go into keeps no order.
		Map<Long, Language> all = new LinkedHashMap<>();
		for (Language language : select(null, null)) {
			all.put(language.getID(), language);
		}
		languages.clear();
		languages.putAll(all);
	}

	/**
	 * Forgets the cached languages so they are read again when next needed.
	 */
	public void reset() {
		languages.clear();
		// A null licence map makes getLicenseLanguageIDToLanguage rebuild it on next use, from the
		// reloaded languages.
		licenseLanguageIDToLanguage = null;
	}

	@Override
	public ArrayList<Language> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		return select(getSQLWhere(sc), sc);
	}

	private ArrayList<Language> select(String sqlWhere, SelectionCriteria sc) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		ArrayList<Language> result = new ArrayList<>();
		try {
			// Without a where clause no variables are bound, which is how refreshLanguageCache
			// reads every row; with one, doBindVariables fills its placeholders from the criteria.
			stmt = con.prepareStatement("select " + getTableFields("LANGUAGES") + " from LANGUAGES" + (sqlWhere != null ? " where " + sqlWhere : "") + " order by LANGUAGES.CODE");
			if (sqlWhere != null) {
				doBindVariables(stmt, sc);
			}
			rs = stmt.executeQuery();
			while (rs.next()) {
				result.add(readRow(rs));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return result;
	}

	/**
	 * The language with the code (e.g. FI_FI), or null.
	 */
	public Language getLanguageForCode(String code) throws ServerArchipelException {
		// The match ignores case, so "fi_fi" finds FI_FI; languages without a code never match,
		// and a null argument matches nothing.
		for (Language language : getLanguages().values()) {
			if (language.getCode() != null && language.getCode().equalsIgnoreCase(code)) {
				return language;
			}
		}
		return null;
	}

	/**
	 * The languages of the language (e.g. EN) whose country is another than the one given (e.g.
	 * US): the additional variants of the language.
	 */
	public ArrayList<Language> getAllLanguagesForCode(String languageCode, String exceptCountry) throws ServerArchipelException {
		ArrayList<Language> result = new ArrayList<>();
		for (Language language : getLanguages().values()) {
			// Example with "en" and "US": EN_US is left out, while EN_GB and a plain EN with
			// country "" are kept. A null exceptCountry equals no country, so every variant of the
			// language is returned.
			if (language.getLocale() != null && language.getLocale().getLanguage().equalsIgnoreCase(languageCode)
					&& !language.getLocale().getCountry().equalsIgnoreCase(exceptCountry)) {
				result.add(language);
			}
		}
		return result;
	}

	/**
	 * The cached language (with its code) of the ID, or null.
	 */
	public Language getLanguageCode(long languageID) throws ServerArchipelException {
		return getLanguages().get(languageID);
	}

	private Language getLanguageBy(String sql, Object key) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			stmt = con.prepareStatement(sql);
			stmt.setObject(1, key);
			rs = stmt.executeQuery();
			// Only the first row counts, and its id is looked up in the cache, so an id the cache
			// lacks also gives null.
			if (rs.next()) {
				return getLanguages().get(rs.getLong(1));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return null;
	}

	/**
	 * The language of the customer, or null.
	 */
	public Language getLanguageForCustomer(long customerID) throws ServerArchipelException {
		return getLanguageBy("select LANGUAGE_ID from CUSTOMER where CUSTOMER_ID = ?", customerID);
	}

	/**
	 * The language of the plant of the business unit with the code, or null.
	 */
	public Language getLanguageForBusinessUnitCode(String businessUnitCode) throws ServerArchipelException {
		return getLanguageBy("select P.LANGUAGE_ID from PLANT P join BUSINESSUNIT BU on BU.PLANT_ID = P.PLANT_ID where BU.CODE = ?", businessUnitCode);
	}

	public Map<Long, Language> getLicenseLanguageIDToLanguage() throws ServerArchipelException {
		if (licenseLanguageIDToLanguage == null) {
			refreshLicenseLanguageIDToLanguage();
		}
		return licenseLanguageIDToLanguage;
	}

	/**
	 * Maps the licence languages again to the languages with the same code.
	 */
	public void refreshLicenseLanguageIDToLanguage() throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Map<Long, Language> map = new HashMap<>();
		try {
			// The join pairs each licence language with the languages of the same code; ids the
			// language cache does not hold are left out of the map.
			stmt = con.prepareStatement("select LL.LICENSE_LANGUAGE_ID, L.LANGUAGE_ID from LICENSE_LANGUAGES LL join LANGUAGES L on L.CODE = LL.CODE");
			rs = stmt.executeQuery();
			while (rs.next()) {
				Language language = getLanguages().get(rs.getLong(2));
				if (language != null) {
					map.put(rs.getLong(1), language);
				}
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		// The finished map is published by one assignment to the volatile field and cannot be
		// changed by callers.
		licenseLanguageIDToLanguage = Collections.unmodifiableMap(map);
	}
}
