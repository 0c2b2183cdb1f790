/*
 * Persists license languages in the LICENSE_LANGUAGES table and keeps the full list in a static
 * in-memory cache shared by all instances and guarded by the class lock. getCollection without
 * criteria fills the cache lazily, and load and loadInfo answer from it. create, store and remove
 * write through to the database, update the cached list, and then ask PDLanguage to rebuild its
 * own mapping. refreshLicenseLanguageCache reloads the list and rebuilds a
 * code-to-license-language-ID map from the languages known to PDLanguage.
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
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Repository;

@Repository
public class PDLicenseLanguage extends PersistenceDelegate<Language> {
	/* At the moment, we will use a cache mechanism for this PersistenceDelegate */
	private static ArrayList<Language> licenseLanguages = null; // just kept in memory. storing is not needed because
																// does not persist between reboots
	private static Map<String, Long> licenseLanguagesIDs = new HashMap<>();

	/**
	 * Supplies the general language list for refreshLicenseLanguageCache and is told to refresh
	 * its license-language mapping after each write.
	 */
	private PDLanguage pdLanguage;

	/**
	 * Sets the statements the PersistenceDelegate base class prepares for create, load, store and
	 * remove; the order of placeholders here must match the binding order in create and store.
	 */
	public PDLicenseLanguage() {
		CREATE = "insert into LICENSE_LANGUAGES\n" +
				"  (LICENSE_LANGUAGE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP)\n" +
				"values(\n"
				+ getParams(5) + ")";

		LOAD = "select LICENSE_LANGUAGE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP\n" +
				"  from LICENSE_LANGUAGES\n" +
				" where LICENSE_LANGUAGE_ID = ?";

		STORE = "update LICENSE_LANGUAGES\n" +
				"   set CODE = ?, DESCRIPTION = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ?\n" +
				" where LICENSE_LANGUAGE_ID = ?";

		REMOVE = "delete from LICENSE_LANGUAGES where LICENSE_LANGUAGE_ID = ?";
	}

	/**
	 * Always queries the database, bypassing the cache; criteria become a where clause and their
	 * values are bound by the base class. Rows come back ordered by CODE.
	 */
	public ArrayList<Language> loadCollection(SelectionCriteria sc) throws ServerArchipelException {
		ArrayList<Language> languageList = null;
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			String sqlStatement = "select LICENSE_LANGUAGE_ID, CODE, DESCRIPTION, SYSTEMUSER_ID, TIMESTAMP\n" +
					"  from LICENSE_LANGUAGES\n";
			String sqlWhere = getSQLWhere(sc);
			if (sqlWhere != null)
				sqlStatement = sqlStatement.concat("where " + sqlWhere);

			sqlStatement = sqlStatement.concat(" order by LICENSE_LANGUAGES.CODE");
			stmt = con.prepareStatement(sqlStatement);
			if (sqlWhere != null)
				doBindVariables(stmt, sc);
			rs = stmt.executeQuery();
			// The fetch size is only a capacity hint for the list; an empty result still yields an
			// empty list, not null.
			languageList = new ArrayList<>(rs.getFetchSize());
			while (rs.next()) {
				int index = 1;
				Language language = new Language(rs.getLong(index++));
				language.setCode(rs.getString(index++));
				language.setDescription(rs.getString(index++));
				language.setSystemUserID((rs.getLong(index++)));
				language.setTimestamp((rs.getTimestamp(index++)));
				languageList.add(language);
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return languageList;
	}

	@Override
	public ArrayList<Language> getCollection(SelectionCriteria sc) throws ServerArchipelException {
		if (sc != null)
			return loadCollection(sc);

		synchronized (PDLicenseLanguage.class) {
			if (licenseLanguages != null)
				return licenseLanguages;

			licenseLanguages = loadCollection(null);
			return licenseLanguages;
		}
	}

	/*
	 * refresh all the licenses languages from the database and update the map licenseLanguagesIDs
	 */
	public void refreshLicenseLanguageCache() throws ServerArchipelException {
		// Holds the class lock for the whole rebuild, so readers waiting on that lock see the list
		// and the map updated together. A language code is mapped to the first license language
		// with the same code, e.g. "en" matched by license language 7 maps "en" to 7. Codes absent
		// from LICENSE_LANGUAGES are left out.
		synchronized (PDLicenseLanguage.class) {
			licenseLanguages = loadCollection(null);

			List<Language> languages = pdLanguage.getCollection(null);

			licenseLanguagesIDs.clear();

			for (Language language : languages) {
				for (Language licenseLanguage : licenseLanguages) {
					if (language.getCode().contentEquals(licenseLanguage.getCode())) {
						licenseLanguagesIDs.put(language.getCode(), licenseLanguage.getID());
						break;
					}
				}
			}
		}
	}

	/*
	 * retrieve the mapping between language code and licenseLanguageID
	 */
	synchronized public Map<String, Long> getLicenseLanguagesIDs() {
		return licenseLanguagesIDs;
	}

	@Override
	public void load(Language obj) throws ServerArchipelException {

		if (licenseLanguages == null) {
			getCollection(null);
		}
		synchronized (PDLicenseLanguage.class) {
			int index = licenseLanguages.indexOf(obj);

			if (index == -1) {
				licenseLanguages = loadCollection(null);
				index = (licenseLanguages != null) ? licenseLanguages.indexOf(obj) : -1;
				if (index == -1) {
					index = 0;
				}
			}

			if (licenseLanguages == null)
				return;

			Language language = obj;
			language.setCode(licenseLanguages.get(index).getCode());
			language.setDescription(licenseLanguages.get(index).getDescription());
			language.setSystemUserID(licenseLanguages.get(index).getSystemUserID());
			language.setTimestamp(licenseLanguages.get(index).getTimestamp());
		}
	}

	@Override
	public void loadInfo(PreparedStatement stmt, Language obj) throws Exception {
		if (licenseLanguages == null) {
			getCollection(null);
		}
		synchronized (PDLicenseLanguage.class) {
			int index = licenseLanguages.indexOf(obj);

			Language language = obj;
			language.setCode(licenseLanguages.get(index).getCode());
			language.setDescription(licenseLanguages.get(index).getDescription());
			language.setSystemUserID(licenseLanguages.get(index).getSystemUserID());
			language.setTimestamp(licenseLanguages.get(index).getTimestamp());
		}
	}

	/**
	 * Takes the next ID for LICENSE_LANGUAGES, writes it into obj, inserts the row and then
	 * appends obj itself to the cache, so later changes to obj are visible there.
	 */
	@Override
	public long create(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
		Language language = obj;

		if (licenseLanguages == null) {
			getCollection(null);
		}

		long id = this.getTableNextID(Transaction.getConnection(), "LICENSE_LANGUAGES");
		int index = 1;
		stmt.setLong(index++, id);
		obj.setID(id);
		stmt.setString(index++, language.getCode());
		stmt.setString(index++, language.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index, Timestamp.valueOf(LocalDateTime.now()));

		stmt.execute();

		synchronized (PDLicenseLanguage.class) {
			licenseLanguages.add(language);
		}

		pdLanguage.refreshLicenseLanguageIDToLanguage();

		return id;
	}

	@Override
	public void store(PreparedStatement stmt, Language obj, long sysUserID) throws Exception {
		Language language = obj;

		int index = 1;
		stmt.setString(index++, language.getCode());
		stmt.setString(index++, language.getDescription());
		stmt.setLong(index++, sysUserID);
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		stmt.setLong(index, obj.getID());

		int rows = stmt.executeUpdate();

		// Zero updated rows means no row had this ID; 1403 is the code the delegates use for "no
		// data found".
		if (rows == 0) {
			throw new SQLException("", "", 1403);
		}
		if (licenseLanguages == null) {
			getCollection(null);
		}
		// Removing and re-adding replaces the cached entry equal to the stored object with the
		// stored object itself, moving it to the end of the list.
		synchronized (PDLicenseLanguage.class) {
			licenseLanguages.remove(language);
			licenseLanguages.add(language);
		}

		pdLanguage.refreshLicenseLanguageIDToLanguage();
	}

	/*
	 * @see obvatia.dal.PersistenceDelegate#remove(long)
	 */
	@Override
	public void remove(long id) throws ServerArchipelException {
		// The database row goes first; the cache entry is then removed through a Language carrying
		// only the ID, found by Language's equality.
		super.remove(id);

		Language lang = new Language(id);

		if (licenseLanguages == null) {
			getCollection(null);
		}
		synchronized (PDLicenseLanguage.class) {
			licenseLanguages.remove(lang);
		}

		pdLanguage.refreshLicenseLanguageIDToLanguage();
	}

	/**
	 * Translates a client property name into a qualified column for sorting or criteria: "code"
	 * gives CODE, "name" gives DESCRIPTION, and any other value, including null, throws
	 * IllegalArgumentException.
	 */
	public static String getDBColumnByPropertyName(String property) {

		if ("code".equals(property)) {
			return "LICENSE_LANGUAGES.CODE";
		} else if ("name".equals(property)) {
			return "LICENSE_LANGUAGES.DESCRIPTION";
		} else {
			throw new IllegalArgumentException("Wrong property : " + property);
		}
	}

	@Override
	public String getDBColumnByProperty(String property) {
		return getDBColumnByPropertyName(property);
	}

	/**
	 * Clears only the list, so the next getCollection without criteria reloads it; the code-to-ID
	 * map keeps its contents until the next refresh.
	 */
	public void reset() {
		synchronized (PDLicenseLanguage.class) {
			licenseLanguages = null;
		}
	}

	/**
	 * The method get the Language Code for the License Language ID
	 *
	 * @param licenseLanguageID
	 * @return Language with ID and code, or null if not found
	 * @throws ServerArchipelException
	 */
	public Language getLanguageCode(long licenseLanguageID) throws ServerArchipelException {
		// Reads straight from the database, not the cache, and fills only the ID and code of the
		// returned Language.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		Language language = null;
		try {
			String sqlStatement = "select LICENSE_LANGUAGE_ID, CODE from LICENSE_LANGUAGES where LICENSE_LANGUAGE_ID = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, licenseLanguageID);
			rs = stmt.executeQuery();
			if (rs.next()) {
				int index = 1;
				language = new Language();
				language.setID(rs.getLong(index++));
				language.setCode(rs.getString(index));
			}
		} catch (Exception e) {
			ExceptionHandlerServer.handle(e);
		} finally {
			DbUtils.close(rs, stmt);
		}
		return language;
	}

	/**
	 * The method check if a license language exists
	 *
	 * @param licenseLanguage
	 * @return boolean
	 * @throws ServerArchipelException
	 */
	public boolean existsLicenseLanguage(Language licenseLanguage) throws ServerArchipelException {
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			// True when at least one row has the same code; only the code is compared, not the ID.
			String sqlStatement = "select 1 from LICENSE_LANGUAGES LL where LL.CODE = ?";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setString(1, licenseLanguage.getCode());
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
	 * The method removes the license language having the code of the given language
	 *
	 * @param languageID
	 */
	public void deleteLicenseLanguage(long languageID) {
		// Deletes, in one statement, the license languages whose code equals the code of the
		// LANGUAGES row with this ID; if no such row exists, nothing is deleted. SQL errors are
		// logged and not passed to the caller.
		Connection con = Transaction.getConnection();
		PreparedStatement stmt = null;
		try {
			String sqlStatement = "delete from LICENSE_LANGUAGES LL\n" +
					"where LL.CODE = (select L.CODE from LANGUAGES L where L.LANGUAGE_ID = ?)\n";
			stmt = con.prepareStatement(sqlStatement);
			stmt.setLong(1, languageID);
			stmt.executeUpdate();
		} catch (SQLException ex) {
			ExceptionHandlerServer.handleWithLogOnly(ex, "");
		} finally {
			DbUtils.close(stmt);
		}
	}
}
