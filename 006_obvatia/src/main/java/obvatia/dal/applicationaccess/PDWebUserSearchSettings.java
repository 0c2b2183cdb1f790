/*
 * Stores the search field values of web users in WEBUSERSEARCHSETTINGS, one row per user, page and
 * property, through the statements the constructor gives the PersistenceDelegate base class. read
 * and bind map the same columns in opposite directions. readID and setID turn a missing web user
 * into SQL NULL and back. Two queries look rows up by user and page: one returns every property of
 * the page, the other the row of a single property.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserSearchSettings;
import obvatia.bl.customer.WEBUser;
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

/**
 * The search field values a web user saved per page and field.
 */
@Repository
public class PDWebUserSearchSettings extends PersistenceDelegate<WebUserSearchSettings> {

	/**
	 * Column 1 is the ID; read takes web user, page, property, value, system user and timestamp
	 * from index 2 on.
	 */
	private static final String SELECT = "select WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE, SYSTEMUSER_ID, TIMESTAMP from WEBUSERSEARCHSETTINGS";

	public PDWebUserSearchSettings() {
		CREATE = "insert into WEBUSERSEARCHSETTINGS (WEBUSERSEARCHSETTINGS_ID, WEBUSER_ID, PAGE, PROPERTY, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(7) + ")";
		STORE = "update WEBUSERSEARCHSETTINGS set WEBUSER_ID = ?, PAGE = ?, PROPERTY = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERSEARCHSETTINGS_ID = ?";
		LOAD = SELECT + " where WEBUSERSEARCHSETTINGS_ID = ?";
		REMOVE = "delete from WEBUSERSEARCHSETTINGS where WEBUSERSEARCHSETTINGS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebUserSearchSettings obj) throws Exception {
		stmt.setLong(1, obj.getID());
		ResultSet rs = null;
		try {
			rs = stmt.executeQuery();
			if (!rs.next()) {
				// A missing row becomes an SQLException with error code 1403, as in store.
				throw new SQLException("", "", 1403);
			}
			read(rs, obj);
		} finally {
			DbUtils.close(rs, stmt);
		}
	}

	/**
	 * Reads a row of SELECT into the object.
	 */
	static void read(ResultSet rs, WebUserSearchSettings obj) throws SQLException {
		int index = 2;
		// readID moves index past the web user column, so index - 1 reads that same column again;
		// NULL, or an ID of 0 or less, gives no web user.
		obj.setWebUser(readID(rs, index++) > 0 ? new WEBUser(rs.getLong(index - 1)) : null);
		obj.setPage(rs.getString(index++));
		obj.setProperty(rs.getString(index++));
		obj.setValue(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for SQL NULL, so wasNull is what turns an absent ID into -1.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less are written as NULL, so a null web user, passed in as -1, round-trips
		// as NULL and back to null.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(WebUserSearchSettings obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, WebUserSearchSettings obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBUSERSEARCHSETTINGS");
		obj.setID(id);
		stmt.setLong(1, id);
		// After the ID at 1, bind fills web user 2, page 3, property 4, value 5, system user 6 and
		// timestamp 7, matching the seven placeholders.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebUserSearchSettings obj, long sysUserID) throws Exception {
		// bind fills indexes 1 to 6 and returns 7, the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WebUserSearchSettings obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getWebUser() == null ? -1 : obj.getWebUser().getID());
		stmt.setString(index++, obj.getPage());
		stmt.setString(index++, obj.getProperty());
		stmt.setString(index++, obj.getValue());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time; the object keeps its old timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	public ArrayList<WebUserSearchSettings> getSearchSettingsForPage(long webUserID, String page) throws ServerArchipelException {
		// Ordered by property, so the fields of a page come back in the same order each time.
		return new ArrayList<>(SqlRunner.list(SELECT + " where WEBUSER_ID = ? and PAGE = ? order by PROPERTY", rs -> {
			WebUserSearchSettings settings = new WebUserSearchSettings(rs.getLong(1));
			read(rs, settings);
			return settings;
		}, webUserID, page));
	}

	/**
	 * The user's value of the field on the page, null when there is none.
	 */
	public WebUserSearchSettings getByWebUserIDPageAndProperty(long webUserID, String page, String property) throws ServerArchipelException {
		// There is no order by, so if the same user, page and property occur in more than one row,
		// the database decides which one is returned.
		return SqlRunner.first(SELECT + " where WEBUSER_ID = ? and PAGE = ? and PROPERTY = ?", rs -> {
			WebUserSearchSettings settings = new WebUserSearchSettings(rs.getLong(1));
			read(rs, settings);
			return settings;
		}, webUserID, page, property);
	}

}
