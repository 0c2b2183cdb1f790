/*
 * Stores one grid setting value per web user and page in WEBUSERGRIDSETTINGS, on top of the
 * PersistenceDelegate base class that runs the statements the constructor sets. read and bind are
 * the two directions of the same column mapping. readID and setID turn an SQL NULL web user into a
 * null reference and back. getByWebUserIDAndPage looks a row up by user and page rather than by
 * ID.
 */
package obvatia.dal.applicationaccess;

import obvatia.bl.applicationaccess.WebUserGridSettings;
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
 * The grid settings a web user saved per page.
 */
@Repository
public class PDWebUserGridSettings extends PersistenceDelegate<WebUserGridSettings> {

	/**
	 * Column 1 is the ID; read takes web user, page, value, system user and timestamp from index 2
	 * on.
	 */
	private static final String SELECT = "select WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE, SYSTEMUSER_ID, TIMESTAMP from WEBUSERGRIDSETTINGS";

	public PDWebUserGridSettings() {
		CREATE = "insert into WEBUSERGRIDSETTINGS (WEBUSERGRIDSETTINGS_ID, WEBUSER_ID, PAGE, VALUE, SYSTEMUSER_ID, TIMESTAMP) values (" + getParams(6) + ")";
		STORE = "update WEBUSERGRIDSETTINGS set WEBUSER_ID = ?, PAGE = ?, VALUE = ?, SYSTEMUSER_ID = ?, TIMESTAMP = ? where WEBUSERGRIDSETTINGS_ID = ?";
		LOAD = SELECT + " where WEBUSERGRIDSETTINGS_ID = ?";
		REMOVE = "delete from WEBUSERGRIDSETTINGS where WEBUSERGRIDSETTINGS_ID = ?";
	}

	@Override
	public void loadInfo(PreparedStatement stmt, WebUserGridSettings obj) throws Exception {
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
	static void read(ResultSet rs, WebUserGridSettings obj) throws SQLException {
		int index = 2;
		// readID moves index past the web user column, so index - 1 reads that same column again;
		// NULL, or an ID of 0 or less, gives no web user.
		obj.setWebUser(readID(rs, index++) > 0 ? new WEBUser(rs.getLong(index - 1)) : null);
		obj.setPage(rs.getString(index++));
		obj.setValue(rs.getString(index++));
		obj.setSystemUserID(rs.getLong(index++));
		obj.setTimestamp(rs.getTimestamp(index));
	}

	private static long readID(ResultSet rs, int index) throws SQLException {
		long id = rs.getLong(index);
		// getLong returns 0 for SQL NULL, so wasNull is what tells an absent ID apart and turns it
		// into -1.
		return rs.wasNull() ? -1 : id;
	}

	private static void setID(PreparedStatement stmt, int index, long id) throws SQLException {
		// IDs of 0 or less are written as NULL, so a null web user, passed in as -1, is stored as
		// NULL and read back as null.
		if (id > 0) {
			stmt.setLong(index, id);
		} else {
			stmt.setNull(index, Types.NUMERIC);
		}
	}

	@Override
	public void loadDetails(WebUserGridSettings obj) throws ServerArchipelException {
	}

	@Override
	public long create(PreparedStatement stmt, WebUserGridSettings obj, long sysUserID) throws Exception {
		long id = getTableNextID(Transaction.getConnection(), "WEBUSERGRIDSETTINGS");
		obj.setID(id);
		stmt.setLong(1, id);
		// After the ID at 1, bind fills web user 2, page 3, value 4, system user 5 and timestamp
		// 6, matching the six placeholders.
		bind(stmt, obj, sysUserID, 2);
		stmt.executeUpdate();
		return id;
	}

	@Override
	public void store(PreparedStatement stmt, WebUserGridSettings obj, long sysUserID) throws Exception {
		// bind starts at 1 and returns 6, the index of the where placeholder for the ID.
		stmt.setLong(bind(stmt, obj, sysUserID, 1), obj.getID());
		if (stmt.executeUpdate() == 0) {
			throw new SQLException("", "", 1403);
		}
	}

	private static int bind(PreparedStatement stmt, WebUserGridSettings obj, long sysUserID, int index) throws SQLException {
		setID(stmt, index++, obj.getWebUser() == null ? -1 : obj.getWebUser().getID());
		stmt.setString(index++, obj.getPage());
		stmt.setString(index++, obj.getValue());
		stmt.setLong(index++, sysUserID);
		// The timestamp is the server clock at binding time; the object keeps its old timestamp.
		stmt.setTimestamp(index++, Timestamp.valueOf(LocalDateTime.now()));
		return index;
	}

	/**
	 * The user's settings of the page, null when there are none.
	 */
	public WebUserGridSettings getByWebUserIDAndPage(long webUserID, String page) throws ServerArchipelException {
		// There is no order by, so if the user has more than one row for the page, the database
		// decides which comes first.
		return SqlRunner.first(SELECT + " where WEBUSER_ID = ? and PAGE = ?", rs -> {
			WebUserGridSettings settings = new WebUserGridSettings(rs.getLong(1));
			read(rs, settings);
			return settings;
		}, webUserID, page);
	}

}
